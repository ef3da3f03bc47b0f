/*
 * Builds a sub-graph that predicts raw LIDAR ADC signals from electron density and temperature
 * inputs and scores them against the measured signals through a multivariate normal likelihood.
 * build() must run first. It creates the data source, config source, scattering table,
 * photoelectron, instrument-function, timebase and ADC nodes, lets two child handlers add their
 * nodes, and wires the parent connections. Data then flows from the data source and config through
 * the photoelectron signal, its mapping onto the ADC clock and the ADC signal into the observation
 * node. The other methods use the fields build() sets: they save and load state as text files
 * under a per-diagnostic subdirectory, swap in a previously generated signal as the observed data,
 * and run an optimisation over the non-plasma signal components.
 */
package seed.minerva.handlers.diagSystems.lidar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Random;

import oneLiners.AsciiMatrixFile;
import oneLiners.BinaryMatrixFile;
import oneLiners.DataConvertPureJava;
import oneLiners.OneLiners;

import seed.minerva.DoubleArrayImpl;
import seed.minerva.DoubleMatrixImpl;
import seed.minerva.GraphicalModel;
import seed.minerva.MAPInversion;
import seed.minerva.MinervaSettings;
import seed.minerva.MultivariateNormal;
import seed.minerva.Node;
import seed.minerva.ProbabilityNodeImpl;
import seed.minerva.handlers.Handler;
import seed.minerva.handlers.JetCommonHandler;
import seed.minerva.lidar.dataProvision.LidarConfigSource;
import seed.minerva.lidar.dataProvision.MinervaLidarDataSource;
import seed.minerva.lidar.model.ADCSignal;
import seed.minerva.lidar.model.InstrumentFunctions;
import seed.minerva.lidar.model.PhotoElectronPlasmaSignal;
import seed.minerva.lidar.model.PlasmaSignalOnADCTimebase;
import seed.minerva.lidar.model.ThomsonScatteringTable;
import seed.minerva.nodetypes.DoubleArray;
import seed.minerva.nodetypes.DoubleValue;
import seed.minerva.nodetypes.IntegerValue;
import seed.minerva.nodetypes.ScalarND;
import seed.minerva.physics.FluxCoordinateTransform;
import seed.minerva.toBeGeneral.FluxMappedFunction;
import seed.optimization.ConjugateGradientDirectionFR;
import seed.optimization.GoldenSection;
import seed.optimization.IStoppingCondition;
import seed.optimization.MaxIterCondition;
import seed.optimization.genetic.SuperGeneticMk2;

/** 
 * This handler provides access to all existing JET LIDARs TS measurements.
 * @see MinervaLidarDataSource
 * @see CalibrationsHandler
 * @see SignalComponentsHandler
 */
public class JetLidarTSHandler  implements Handler
{
    static public final String defaultName = "LidarTSSystem";

    // main components
    //  top-level graph
    public GraphicalModel g;
    //  data provider
    public MinervaLidarDataSource dataSource;
    //   these two children take care of loading from config
    //   and calibrations for various components 
    public SignalComponentsHandler signalComponentsHandler;
    public CalibrationsHandler calibrationsHandler;
    //  transforms te,ne to elPhot/s/sr at given scattering angle
    public ThomsonScatteringTable thomsonScatteringTable;
    //  solid angle + geometry interface
    public DoubleMatrixImpl lineOfSightCoords;
    //  main photoelectron model
    public PhotoElectronPlasmaSignal photoElectronPlasmaSignal;
    //  scales & blurs photo-elec plasma signal so it is at the same (or better)
    //  resolution as TPULSE shape
    public InstrumentFunctions instrumentFunctions;
    //  scales and combines plasma signal model with non-plasma signal model
    public PlasmaSignalOnADCTimebase plasmaSignalOnADCTimebase;  
    //  takes the signal model and turns it into ADC counts + abs error
    public ADCSignal adcSignal;
    //  likelihood connection
    public MultivariateNormal obs; 
    // interface to the LIDAR configuration for the given pulse
    public LidarConfigSource cfgSource; 
        
    /** Some handy doppelgangers here */
    public DoubleArrayImpl fakeDataNode = null;
    /**
     * Channel-by-sample matrix set by loadSimData; while non-null, smfsCompatibleSaveState writes
     * it as the input signal instead of the data source's signal.
     */
    private double[][] fakeData;
    
    /** Default build */
    public void build(GraphicalModel g,IntegerValue pulse,DoubleValue time,int diag,ScalarND ne,ScalarND te)
    {
        // diag 1 gives the name "LidarTSSystem-ke3-core"; any other value, for example 2, gives
        // "LidarTSSystem-ke9-edge".
        build("LidarTSSystem-"+ (diag == 1 ? "ke3-core" : "ke9-edge"), g, pulse, time, diag, ne, te);
    }
    
    /** Default build */
    public void build(String name,GraphicalModel parent,IntegerValue pulse,DoubleValue time,int diag,ScalarND ne,ScalarND te)
    {
        // The new sub-graph is added to the caller's graph, so g.getRootGraph() in disableAll
        // reaches the parent's nodes as well as these.
        g = new GraphicalModel(name);
        parent.add(g);
        //
        // create all nodes
        //
        dataSource = new MinervaLidarDataSource(diag);
        cfgSource = new LidarConfigSource();
        signalComponentsHandler = new SignalComponentsHandler();
        calibrationsHandler = new CalibrationsHandler();
        // read in the TeTable from cache
        thomsonScatteringTable = new ThomsonScatteringTable("%SIGNALS_CACHE_PATH%/lidar/lastTeTable-"+ (diag == 1 ? "ke3":"ke9") +".bin");
        photoElectronPlasmaSignal = new PhotoElectronPlasmaSignal();
        instrumentFunctions = new InstrumentFunctions("instrumentFunctions");
        plasmaSignalOnADCTimebase = new PlasmaSignalOnADCTimebase();
        adcSignal = new ADCSignal();
        obs = new MultivariateNormal("observations");
        g.add(dataSource,
              thomsonScatteringTable,
              photoElectronPlasmaSignal,
              plasmaSignalOnADCTimebase,
              instrumentFunctions,
              adcSignal,
              cfgSource,
              obs);
        // The connections below use nodes held by the two child handlers, so both are built before
        // any wiring starts.
        signalComponentsHandler.build(g,cfgSource);
        calibrationsHandler.build(g,cfgSource);
        //
        // Set all connections
        //
        // signal components model
        signalComponentsHandler.strayLight.setConnection("nChannels", dataSource, "nChannels");
        signalComponentsHandler.strayLight.setConnection("signalLength", dataSource, "signalLength");
        signalComponentsHandler.nonPlasmaSignal.setConnection("nChannels", dataSource, "nChannels");
        signalComponentsHandler.nonPlasmaSignal.setConnection("signalLength", dataSource, "signalLength");
        signalComponentsHandler.nonPlasmaSignal.setConnection("tpulseWidthAdjust", calibrationsHandler.laserWidthAdjustNode);
        // TS table
        thomsonScatteringTable.setConnection("normalisedSpectrumWavelengths", dataSource, "normalisedSpectrumWavelengths");
        thomsonScatteringTable.setConnection("normalisedSpectrumAmplitudes", dataSource, "normalisedSpectrumAmplitudes");
        thomsonScatteringTable.setConnection("laserWavelength", dataSource, "laserWavelength");
        // instrument functions
        instrumentFunctions.setConnection("dataX", cfgSource, "getTpulseShapeDataX");
        instrumentFunctions.setConnection("dataY", cfgSource, "getTpulseShapeDataY");
        // This cross-link feeds a value computed by the instrument functions into the non-plasma
        // signal model, which makes nonPlasmaSignal depend on the TPULSE shape data wired just
        // above.
        signalComponentsHandler.nonPlasmaSignal.setConnection("cheeseFactors2", instrumentFunctions, "getCheeseFactors2");
        instrumentFunctions.setConnection("signalDt", dataSource, "signalDt");
        instrumentFunctions.setConnection("widthAdjust", calibrationsHandler.laserWidthAdjustNode);
        // photo electron model
        photoElectronPlasmaSignal.setConnection("laserEnergy", dataSource, "laserEnergy");
        photoElectronPlasmaSignal.setConnection("thomsonScatteringTable", thomsonScatteringTable);
        photoElectronPlasmaSignal.setConnection("windowTransmission", cfgSource, "getWindowTransmission");
        photoElectronPlasmaSignal.setConnection("vignetting", calibrationsHandler.vignettingProfile);
        photoElectronPlasmaSignal.setConnection("relativeSensitivity", calibrationsHandler.relativeSensitivityNode);
        photoElectronPlasmaSignal.setConnection("uberConst", calibrationsHandler.uberConstNode);
        photoElectronPlasmaSignal.setConnection("vignettingShift", calibrationsHandler.vignetShift);
        photoElectronPlasmaSignal.setConnection("vignettingAdjustGradient", calibrationsHandler.vignetAdjustGrad);
        photoElectronPlasmaSignal.setConnection("vignettingAdjustPivotR", cfgSource,"getVignetPivotR");
        photoElectronPlasmaSignal.setConnection("lineOfSightCoords", cfgSource, "getLineOfSightCoords");
        // photo electron plasma signal on ADC clock
        plasmaSignalOnADCTimebase.setConnection("photoElectronPlasmaSignal", photoElectronPlasmaSignal);
        plasmaSignalOnADCTimebase.setConnection("instrumentFunctions", instrumentFunctions);
        plasmaSignalOnADCTimebase.setConnection("timingAdjust", calibrationsHandler.timingAdjustNode);
        plasmaSignalOnADCTimebase.setConnection("tpulseToBackwallTime", calibrationsHandler.tpulseToBackwallTimeNode);
        plasmaSignalOnADCTimebase.setConnection("tpulseX0", signalComponentsHandler.tpulseX0);
        plasmaSignalOnADCTimebase.setConnection("signalDt", dataSource, "signalDt" );
        plasmaSignalOnADCTimebase.setConnection("signalLength", dataSource, "signalLength"); 
        // instrument signal
        adcSignal.setConnection("nonPlasmaPhotoElecsPerADCU", signalComponentsHandler.nonPlasmaSignal, "getNonPlasmaPhotoElecsPerADCU" );
        adcSignal.setConnection("nonPlasmaPhotoElecsPerADCUSigma2", signalComponentsHandler.nonPlasmaSignal, "getNonPlasmaPhotoElecsPerADCUSigma2");
        adcSignal.setConnection("elecBasline", signalComponentsHandler.nonPlasmaSignal, "getElecBasline" );
        adcSignal.setConnection("plasmaPhotoElecsPerADCU", plasmaSignalOnADCTimebase, "getPlasmaPhotoElecsPerADCU");
        adcSignal.setConnection("plasmaPhotoElecsPerADCUSigma2", plasmaSignalOnADCTimebase, "getPlasmaPhotoElecsPerADCUSigma2");
        adcSignal.setConnection("photoElectronFactors", cfgSource, "getPhotoElectronFactors");

        // The data source's signalMax feeds both the ADC saturation level here and the config
        // source's saturationLevel further down.
        adcSignal.setConnection("signalSaturationLevel", dataSource, "signalMax");
        adcSignal.setConnection("elecSigma", cfgSource, "getElecSigma");
        adcSignal.setConnection("plasmaRegion", cfgSource, "getPlasmaRegion");
        adcSignal.setConnection("channelEnable", cfgSource, "getChannelEnable");

        // distributions
        obs.setConnection("value", dataSource, "getSignalSingleArray");
        obs.setConnection("mean", adcSignal, "getADCUPerADCUSingleArray");
        obs.setConnection("cov", adcSignal, "getADCUPerADCUSigma2SingleArray");
        obs.setConnection("enable", adcSignal, "getDataPointEvalEnable");
        // Marking the node observed makes it act as the data term; fitSignalComponents sets it
        // again after disableAll.
        obs.setObserved(true);
        // predictive structure: direct call to underlying nodes
        dataSource.setConnection("pulse",(Node) pulse);
        dataSource.setConnection("time",(Node) time);
        cfgSource.setConnection("pulse", (Node) pulse);
        cfgSource.setConnection("frame", dataSource, "getFrame");
        cfgSource.setConnection("nChannels", dataSource, "nChannels");
        cfgSource.setConnection("diag", dataSource, "getDiag");
        cfgSource.setConnection("dSrcBaselineX", dataSource, "baselineX");
        cfgSource.setConnection("dSrcBaselineY", dataSource, "baselineY");
        cfgSource.setConnection("signal", dataSource, "getSignal");
        cfgSource.setConnection("saturationLevel", dataSource, "signalMax");
        cfgSource.setConnection("dSrcRelativeSensitivities", dataSource, "relativeSensitivities");
        cfgSource.setConnection("dSrcTPulseToBackwallTimes", dataSource, "timing");
        cfgSource.setConnection("dSrcPhotoElectronFactors", dataSource, "photoElectronFactors");
        cfgSource.setConnection("dSrcVignettingR", dataSource, "vignettingR");
        cfgSource.setConnection("dSrcVignettingAmp", dataSource, "vignettingAmp");
        cfgSource.setConnection("dSrcLineOfSightCoords", dataSource, "lineOfSightCoords");
        photoElectronPlasmaSignal.setConnection("electronDensity", (Node) ne);
        photoElectronPlasmaSignal.setConnection("electronTemperature", (Node) te);
    }
    
    /**
     * Writes info that would be picked up by smfs compatible current outputting process.
     */    
    public void smfsCompatibleWriteInfo(String infoFile,String outputPath)
    {
	// A fresh Random supplies the "random" line, so each call writes a different value.
	Random randGen;
	String taskID;
	
        randGen = new Random();
	taskID = "minerva-smfs-compat";
        // A null path writes nothing and returns quietly.
        if (infoFile == null)
	{
	    return;
	}
	// Only opening or closing the stream can raise IOException here, because PrintStream records
	// write errors in an internal flag instead of throwing.
	try
        {
            FileOutputStream fos;
            PrintStream ps;
            
            fos = new FileOutputStream(infoFile);
            ps = new PrintStream(fos);
            ps.println("//output dir, taskID, pulse, frame, time, random, diag, profile");
            ps.println(outputPath); // dir
            ps.println(taskID);
            ps.println(dataSource.getDataProv().getPulse());
            ps.println(dataSource.getFrame());
            ps.println(dataSource.frameTime());
            ps.println(randGen.nextInt());
            // diag 2 is written as "ke9d"; any other diag is written as "ke3".
            ps.println(dataSource.getDiag()==2 ? "ke9d" : "ke3");
            ps.println("R");
            ps.println("interp");
	    ps.println("interp");
            
            fos.close();
        }
        catch (IOException err)
        {
            System.err.println(
		"WARNING: Failed to write current outputting info to '"+infoFile+"'. " +
                    "Note: This path must be absolute!");
        }
    }

    public String getSubPath()
    {
	// diag 2 gives "ke9-smfs"; any other value, for example 1, gives "ke3-smfs".
	return (dataSource.getDiag() == 2 ? "ke9":"ke3") + "-smfs";
    }
    
    /** Save state in smfs compatible layout, plus the data along the LOS */    

    public void saveState(String outDir)
    {
	String outPath;
	
	// For example, outDir "/out" with diag 2 puts everything under "/out/ke9-smfs", including
	// losData.bin.
	outPath = outDir + "/" + getSubPath();
	smfsCompatibleSaveState(outPath);

	saveLOSPsiN(outPath+"/losData.bin");
    }
    
    public void loadState(String outDir)
    {
	String outPath;
	
	outPath = outDir + "/" + getSubPath();
	// Uses the same subdirectory rule as saveState but reads only the smfs-layout files;
	// losData.bin is not read back.
	smfsCompatibleLoadState(outPath);
    }

    /** Loads a previously generated signal and uses it as the observed data */
    public void loadSimData(String outDir)
    {
	double[] flatData;
	
	// signal-gen.txt is the model signal written by smfsCompatibleSaveState, so a saved model
	// prediction becomes the new observed data.
	fakeData = AsciiMatrixFile.mustLoad(outDir + "/" + getSubPath() + "/signal-gen.txt",true);
	flatData = DataConvertPureJava.doubleFlatten2DTo1D(fakeData);
	fakeDataNode = new DoubleArrayImpl(g,"fakeData",flatData);
	// Replaces the data-source signal as the likelihood value; mean and covariance stay connected
	// to the ADC model.
	obs.setConnection("value",fakeDataNode);
    }
    
    /** Save R, Z, psiN, ne and Te along the LOS */
    public void saveLOSPsiN(String fileName)
    {
	Node neProvider,TeProvider;
	double[] R,Z,Ne,Te;
	double[][] psiN;
        
	// The parents of these connections are the ne and te nodes passed to build.
	neProvider = photoElectronPlasmaSignal.getConnection("electronDensity").getParent();
	TeProvider = photoElectronPlasmaSignal.getConnection("electronTemperature").getParent();
	
	R = photoElectronPlasmaSignal.getLosR();
	Z = photoElectronPlasmaSignal.getLosZ();
        Ne = photoElectronPlasmaSignal.getLosNe();
        Te = photoElectronPlasmaSignal.getLosTe();
        
	// psiN comes from the flux transform behind the ne provider if that provider is flux-mapped,
	// otherwise from the Te provider; the cast assumes the "flux" parent is a
	// FluxCoordinateTransform.
	if (neProvider instanceof FluxMappedFunction)
	{
	    psiN = ((FluxCoordinateTransform) neProvider.getConnection("flux").getParent())
                        .toFluxCoord(R, null, Z);
	}
	else if (TeProvider instanceof FluxMappedFunction)
	{
	    psiN = ((FluxCoordinateTransform) TeProvider.getConnection("flux").getParent())
                        .toFluxCoord(R, null, Z);
	}
	else
	{// no flux mapping available
	    // With no flux mapping, a single row of NaN the length of R keeps the output at five
	    // equal-length rows.
	    psiN = new double[][] {OneLiners.fillArray(Double.NaN, R.length)};
	}
        
	// Rows in order are R, Z, the first psiN row, Ne and Te.
	BinaryMatrixFile.mustWrite(fileName,
                new double[][] {R,Z,psiN[0],Ne,Te},true);
    }
    
  /**
   * Saves ouputs of interest.
   *
   */
    public void smfsCompatibleSaveState(String outDir)
 {
	// touch writelock one...
	AsciiMatrixFile.mustWrite(outDir + "/writelock", new double[][] {{0}},true);

	// save input signal
        // fakeData handles synthethic data
	double[][] data = (fakeData!=null)? fakeData : dataSource.getSignal();
	// Rows are channels and columns are samples; nCh bounds the ambient-level scaling loop, so
	// peFact and ambientLevel need at least nCh entries.
	int nCh = data.length;
	int sigLen = data[0].length;
	
	AsciiMatrixFile.mustWrite(outDir + "/signal-data.txt", data,true);
	
	// save model generated signal
	AsciiMatrixFile.mustWrite(outDir + "/signal-gen.txt", adcSignal.getADCUPerADCU(),true);
	AsciiMatrixFile.mustWrite(outDir + "/signal-error2.txt", adcSignal.getADCUPerADCUSigma2(),true);
        
        /* save model signal without stray light and backwall */
        signalComponentsHandler.nonPlasmaSignal.setStrayLightInhibit(true);
        signalComponentsHandler.nonPlasmaSignal.setBackwallInhibit(true);
        AsciiMatrixFile.mustWrite(outDir + "/signal-noStrayLight.txt", adcSignal.getADCUPerADCU(),true);
        signalComponentsHandler.nonPlasmaSignal.setStrayLightInhibit(false);
        signalComponentsHandler.nonPlasmaSignal.setBackwallInhibit(false); 

	// save ambient light level
	double[][] ALLevel = {
	    (double[]) (signalComponentsHandler.ambientLevel.getDoubleArray().clone()),
	    signalComponentsHandler.ambientBeginX.getDoubleArray()
	};
	// Get photo electron factors
	double[] peFact = ((DoubleArray)adcSignal.getConnection("photoElectronFactors")
                .getParentImplementingObject())
                .getDoubleArray();
        
        // The factors are read from whichever node is connected to the ADC signal's
        // photoElectronFactors input, which build wires to the config source.
        AsciiMatrixFile.mustWrite(outDir + "/photoElecs.txt",peFact);
        
        // scale ambient light level by the photo electron factors
	for (int ch=0; ch<nCh; ch++)
	{
	    // The level row is a clone, so this in-place scaling leaves the node's own array
	    // unchanged; for example, a level of 2.0 with a factor of 3.5 is saved as 7.0.
	    ALLevel[0][ch] *= peFact[ch];
	}
        
	AsciiMatrixFile.mustWrite(outDir + "/signal-al-level.txt", ALLevel,true);
	
	// save electronic baseline for all channels
	AsciiMatrixFile.mustWrite(outDir + "/signal-base.txt",
                signalComponentsHandler.nonPlasmaSignal.getElecBasline(),true);

	// timing, timingAdjust, laserWidthAdjust, uberConst, sensitivities and vignetAdjust are the
	// files that smfsCompatibleLoadState reads back into the calibration nodes.
	AsciiMatrixFile.mustWrite(outDir + "/timing.txt", calibrationsHandler.tpulseToBackwallTimeNode.getDoubleArray());
	AsciiMatrixFile.mustWrite(outDir + "/timingAdjust.txt", new double[] {calibrationsHandler.timingAdjustNode.getDouble()});
	
	AsciiMatrixFile.mustWrite(outDir + "/laserWidthAdjust.txt", new double[] {calibrationsHandler.laserWidthAdjustNode.getDouble()});
	
	AsciiMatrixFile.mustWrite(outDir + "/uberConst.txt", new double[] {calibrationsHandler.uberConstNode.getDouble()});
	AsciiMatrixFile.mustWrite(outDir + "/sensitivities.txt", calibrationsHandler.relativeSensitivityNode.getDoubleArray());
	
	// The order is shift, pivot R and gradient; the loader reads indices 0 and 2 and leaves the
	// pivot to the config source.
	AsciiMatrixFile.mustWrite(outDir + "/vignetAdjust.txt", new double[] {
	    calibrationsHandler.vignetShift.getDouble(),
	    cfgSource.getVignetPivotR(),
	    calibrationsHandler.vignetAdjustGrad.getDouble()});
	
	// save signal components state
	signalComponentsHandler.dumpState(outDir + "/translations.txt");
	
	// save TS info
    AsciiMatrixFile.mustWrite(outDir + "/pred-dens-data.txt",
		new double[][] {photoElectronPlasmaSignal.getLosR(),photoElectronPlasmaSignal.getLosNe()
		}, true);
		
	// Both prediction files use the line-of-sight R as their first row, followed by density or
	// temperature.
	AsciiMatrixFile.mustWrite(outDir + "/pred-temp-data.txt",
		new double[][] {photoElectronPlasmaSignal.getLosR(),photoElectronPlasmaSignal.getLosTe()
		}, true);
	
	// data about stray light
	AsciiMatrixFile.mustWrite(outDir + "/strayLight.txt", new double[][] {
	    OneLiners.intToDouble(cfgSource.getStrayLightChs()),
	    signalComponentsHandler.strayLightA.getDoubleArray(),
	    signalComponentsHandler.strayLightX.getDoubleArray(),
	    signalComponentsHandler.strayLightW.getDoubleArray()}, false);
	
	// remove writelock thing
	new File(outDir + "/writelock").delete();

	// write info files for smfs compatible readers
	smfsCompatibleWriteInfo(outDir + "/info.txt",outDir);
	// The second copy goes to the path in property minerva.lidar.smfsInfoFile, or to
	// smfsCurrent.txt in the JVM temp directory when that property is unset.
	smfsCompatibleWriteInfo(MinervaSettings.instance().getProperty("minerva.lidar.smfsInfoFile",System.getProperty("java.io.tmpdir") + "/smfsCurrent.txt"),outDir);
    }

    public void smfsCompatibleLoadState(String outDir)
    {
	double[][] tmp;
	
	tmp = AsciiMatrixFile.mustLoad(outDir+"/photoElecs.txt",true);
	
	// load timing stuff
	tmp = AsciiMatrixFile.mustLoad(outDir+"/timing.txt",true);

	// Each node's "value" connection is cleared before its value is set, so the loaded number is
	// held directly and not supplied by a connected parent.
	calibrationsHandler.tpulseToBackwallTimeNode.setConnection("value", null);
	calibrationsHandler.tpulseToBackwallTimeNode.setDoubleArray(tmp[0]);
	
	tmp = AsciiMatrixFile.mustLoad(outDir+"/timingAdjust.txt",false);
	calibrationsHandler.timingAdjustNode.setConnection("value", null);
	// Scalar calibrations are read from the first element of the first row.
	calibrationsHandler.timingAdjustNode.setDouble(tmp[0][0]);
	
	// load calibrations
	tmp = AsciiMatrixFile.mustLoad(outDir+"/laserWidthAdjust.txt", false);
	calibrationsHandler.laserWidthAdjustNode.setConnection("value", null);
	calibrationsHandler.laserWidthAdjustNode.setDouble(tmp[0][0]);
	
	tmp = AsciiMatrixFile.mustLoad(outDir+"/uberConst.txt", false);
	calibrationsHandler.uberConstNode.setConnection("value", null);
	calibrationsHandler.uberConstNode.setDouble(tmp[0][0]);

	tmp = AsciiMatrixFile.mustLoad(outDir+"/sensitivities.txt", true);
	calibrationsHandler.relativeSensitivityNode.setConnection("value", null);
	calibrationsHandler.relativeSensitivityNode.setDoubleArray(tmp[0]);
	
	// Index 1 holds the saved pivot R, which is not restored here.
	tmp = AsciiMatrixFile.mustLoad(outDir+"/vignetAdjust.txt", true);
	calibrationsHandler.vignetShift.setConnection("value", null);
	calibrationsHandler.vignetShift.setDouble(tmp[0][0]);
	calibrationsHandler.vignetAdjustGrad.setConnection("value", null);
	calibrationsHandler.vignetAdjustGrad.setDouble(tmp[0][2]);

	// The translations file restores the signal components' own state.
	signalComponentsHandler.loadState(outDir + "/translations.txt");
        
	// restore stray light state (A, x, and w)
	try
	{
	    int[] strayChFromCfg;
	    
	    // Any RuntimeException while reading or applying this file is reported, and the state
	    // already loaded above is kept.
	    tmp = AsciiMatrixFile.mustLoad(outDir + "/strayLight.txt",false);

	    strayChFromCfg = cfgSource.getStrayLightChs();
	    // Row 0 must match the configured stray-light channels exactly; for example, config [3,7]
	    // and a saved row [3.0,7.0] match, while a different count or order prints a message and
	    // applies none of A, x or w.
	    if(!Arrays.equals(strayChFromCfg, OneLiners.doubleToInt(tmp[0])))
	    {
		System.err.println("Unable to load StrayLight state: "+
			"Configuration has different number of peaks "+
			"or peaks on different channels.");
	    }
	    else
	    {
		signalComponentsHandler.strayLightA.setConnection("value", null);
		signalComponentsHandler.strayLightA.setDoubleArray(tmp[1]);
		signalComponentsHandler.strayLightX.setConnection("value", null);
		signalComponentsHandler.strayLightX.setDoubleArray(tmp[2]);
		signalComponentsHandler.strayLightW.setConnection("value", null);
		signalComponentsHandler.strayLightW.setDoubleArray(tmp[3]);
	    }
	}
        catch (RuntimeException err)
	{
	    System.err.println("WARNING: Unable to read stray light state: "+
                    err.getMessage());
	}
    }
    
    /** @see fitSignalComponents(int nIter,String outDir,double outputPeriod,JetCommonHandler common)*/
    public void fitSignalComponents(int nIter)
    {
	// A NaN outputPeriod keeps the output condition false, so the null path and null common
	// handler are never used.
	this.fitSignalComponents(nIter,null,Double.NaN,null);
    }

    /**
     * Initiates nonlinear inversion on the signal's non-plasma components,
     * with all other probability nodes but the observations deactivated.
     * 
     *  See SignalComponentsHandler for more details and node descriptions.
     */
    public void fitSignalComponents(int nIter,String outPath,double outputPeriod,JetCommonHandler common)
    {
	ConjugateGradientDirectionFR gradDir;
        IStoppingCondition stoppingCondition;
        SuperGeneticMk2 optimizer;
	MAPInversion inv;
	double t0;
        
        /* Create optimization section */
	// Make sure that only this subsystem is active
	disableAll();
	adcSignal.setEvalPlasmaRegion(false);
	adcSignal.setEvalPlasma(false);
	signalComponentsHandler.freeStandardSet(true);
	obs.setActive(true);
	obs.setObserved(true);
        
	/* Actual nonlinear inversion */
	gradDir = new ConjugateGradientDirectionFR();
	stoppingCondition = new MaxIterCondition(100);
	new GoldenSection(stoppingCondition);
	optimizer = new SuperGeneticMk2(20, 5, true);
	// The inversion works on this handler's graph g with the optimizer created on the line above.
	inv = new MAPInversion(g, optimizer, true);
        
        System.out.println("---------------------------------------------\n"+
                "Starting built-in LIDAR signal components nonlinear inversion");
	
	// optimize
	t0 = System.currentTimeMillis();
	// Refinement runs only from the second pass on, so for example nIter 3 calls refine twice, and
	// nIter 0 or 1 calls it not at all.
	for (int i=0; i<nIter; i++)
	{
	    if (i > 0)
	    {
		inv.refine();
	    }

	    // Write if due
	    if (!Double.isNaN(outputPeriod) && (System.currentTimeMillis()-t0)>outputPeriod)
	    {
		System.out.println(i+" "+inv.getOptimizer().getCurrentValue());

		// When outputPeriod is not NaN, common and outPath must be non-null because both saves run
		// here.
		common.saveState(outPath);
		saveState(outPath);
	    }
	}
    }
    
    /** Deactivates all probability nodes of the root graph. */    
    public void disableAll()
    {
	// Iterates the root graph, not just g, so probability nodes anywhere in the enclosing model
	// are deactivated.
	for (Node n : g.getRootGraph().getAllNodes())
	{
	    if (n instanceof ProbabilityNodeImpl)
	    {
		((ProbabilityNodeImpl) n).setActive(false);
	    }
	}
    }
    
    /** Writes the observation enable flags, values and means to a file */    
    public void dumpObsInfo()
    {
	double[] env;
	boolean[] en;
	
	// Writes three rows to a fixed temporary path: the enable flags as 1 or 0, the raw observed
	// values and the raw means.
	en = obs.getEnable();
	obs.getDoubleArrayRaw();
	env = new double[en.length];
	for (int i=0; i<en.length; i++)
	{
	    env[i] = en[i] ? 1 : 0;
	}
	AsciiMatrixFile.mustWrite("/tmp/mvn.txt", new double[][] {
                    env,
                    obs.getDoubleArrayRaw(),
                    obs.meanRaw()}, true);
    }

    /**
     * The sampling hooks are empty, so sampling start, each sample and sampling end record nothing
     * for this handler.
     */
    public void initSampling(String outDir)
    {}

    public void endSampling()
    {}

    public void writeSample(int id)
    {}
}
