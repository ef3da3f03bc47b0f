/*
 * Serves lidar data to a Minerva graph for one diagnostic, delegating the loading to a
 * LidarDataProvider. The provider is created in updateState on first use, picked by the diag
 * value, and is dropped again by tidyUpState. Each update reloads the shot when the pulse input
 * changes and reselects the frame nearest to the time input. The public accessors call update()
 * first, then read from the provider for the current frame, so a caller only sets pulse and time
 * and reads.
 */
package seed.minerva.lidar.dataProvision;

import mds.JetMDSFetcher;

import oneLiners.DataConvertPureJava;
import oneLiners.OneLiners;

import seed.minerva.ConnectionPoint;
import seed.minerva.DataSource;
import seed.minerva.MinervaSettings;
import seed.minerva.StateFullNodeImpl;
import seed.minerva.diagnostics.ServiceManager;
import seed.minerva.nodetypes.DoubleValue;
import seed.minerva.nodetypes.IntegerValue;

/**
 * A proper Minerva data source using a LidarDataProvider to do all the hard work
 *
 */
public class MinervaLidarDataSource extends StateFullNodeImpl implements DataSource {

	// Diag identifiers
	public static final int 				DIAG_KE3_CORE_LIDAR	= 1;
	public static final int 				DIAG_KE9_EDGE_LIDAR	= 2;
	/**
	 * Indexed by the diag value, so index 0 belongs to no diagnostic. A diag of 0 looks up its
	 * name and then throws in the constructor, while any value above 2 fails at the array index.
	 */
	public static final String[] 			defaultNamePerDiag	= {"MinervaLidarDataSource-ERROR", "MinervaLidarDataSource-KE3CoreLIDAR", "MinervaLidarDataSource-KE9EdgeLIDAR"};
	
	public IntegerValue 			pulse;
	public DoubleValue 				time;
	private LidarDataProvider 		dataProv;
	/**
	 * Index into the provider's frameTimes(), set only in updateState.
	 */
	private int 					frame;
	private int						diag;

	public MinervaLidarDataSource(int diag) {
    	this(defaultNamePerDiag[diag],diag);
    }
    public MinervaLidarDataSource(String name, int diag) {
        super(name);
        this.diag = diag;
        if (diag != DIAG_KE3_CORE_LIDAR  &&  diag != DIAG_KE9_EDGE_LIDAR){
            throw new IllegalArgumentException("diag argument must be DIAG_KE3_CORE_LIDAR or DIAG_KE9_EDGE_LIDAR.");        	
        }
        // No data is fetched at construction; the provider is built on the first update.
        dataProv = null;
        addConnectionPoint(new ConnectionPoint("pulse", IntegerValue.class, false,  getField("pulse") ));
        addConnectionPoint(new ConnectionPoint("time", DoubleValue.class, false,  getField("time") ));
    }

    /**
     * Get the "diag enum". That is MinervaLidarDataSource.DIAG_KE3_CORE_LIDAR or MinervaLidarDataSource.DIAG_KE9_EDGE_LIDAR
     */
    public int getDiag(){return diag;}
 	
	@Override
	public void updateState() {
		// Runs on the first update and again after tidyUpState has discarded the provider.
		if (dataProv == null){
			JetMDSFetcher jmds = ServiceManager.getInstance().getJETMDSFetcher();
			switch(diag){
				case DIAG_KE3_CORE_LIDAR: dataProv = new KE3DataProvider(jmds);		break;
				case DIAG_KE9_EDGE_LIDAR: dataProv = new KE9DDataProvider(jmds);	break;
				default:	throw new IllegalArgumentException("diag argument must be DIAG_KE3_CORE_LIDAR or DIAG_KE9_EDGE_LIDAR.");        	
			}

		}
		// Loads the shot when the pulse input changed, and also whenever the provider reports a
		// non-positive pulse, which covers a provider that has no shot loaded yet.
		if (isAncestorChanged("pulse") || (dataProv.getPulse() <=0) ){
			if(MinervaSettings.getDbgLevel() > 1)System.out.println("MinervaLidarDataSource moving to pulse " + pulse.getInteger()+"... ");
			dataProv.setPulse(pulse.getInteger());
		}
		// The frame is chosen only when pulse or time changed. For example, with frame times
		// {40.0, 40.1, 40.2} s and a time of 40.14 s, the nearest frame is index 1.
		if (isAncestorChanged("pulse") || isAncestorChanged("time")){
			frame = OneLiners.getNearestIndex(dataProv.frameTimes(), time.getDouble());
			if(MinervaSettings.getDbgLevel() > 1)System.out.println("MinervaLidarDataSource moving to time " + time.getDouble() + "s. Nearest is frame "+frame+" at " + dataProv.frameTimes()[frame] + "s.");
		}
	}

	/**
	 * "tidy up" allows us to discard the data, which can be bulky
	 */
	@Override
	public void tidyUpState(){
		super.tidyUpState();
		// Releases the bulky data, so the next update must build a new provider.
		dataProv = null;
	}

	
	
	// A bunch of helper routines
	public double laserWavelength(){return 694.0*10;}
	/**
	 * Calling update() before each read makes sure the provider exists and the frame matches the
	 * current pulse and time.
	 */
	public int getFrame(){update();return frame;}
	public double frameTime(){update();return dataProv.frameTimes()[frame];}
	public LidarDataProvider getDataProv(){update();return dataProv;}
	public double[][] getSignal(){update();return dataProv.signalFrame(frame);}
	public double[] getSignalSingleArray(){update();return DataConvertPureJava.doubleFlatten2DTo1D(dataProv.signalFrame(frame));}
	public double laserEnergy(){update();return dataProv.laserEnergy(frame);}
	/**
	 * The baseline's x axis is just the sample index for each channel. For example, a signalLength
	 * of 3 gives {0, 1, 2} on every channel.
	 */
	public double[][] baselineX(){
		update();
		double[][] ret = new double[dataProv.nChannels()][dataProv.signalLength()];
		for (int ch = 0;ch < dataProv.nChannels();ch++)
			for (int i = 0;i<dataProv.signalLength();i++)
				ret[ch][i] = i;
		return ret;
	}
	public double[][] baselineY(){update();return dataProv.baseLine();}

	/**
	 * The photoelectron factor. Conversion = ADC unit * pe fact.
	 */
	public double[] photoElectronFactors(){
		update();
		double[] peFacts = new double[dataProv.nChannels()];
		double[] gains = dataProv.gains();
		double ADCUnit = dataProv.ADCUnit();
		double signalDt = dataProv.signalDt()/1e-9;// Convert to ns
		// Divides the gain by ADCUnit and by the sample time in ns. For example, a gain of 2, an
		// ADCUnit of 0.5 and a dt of 1e-9 s give 2 / 0.5 / 1 = 4.
		for (int i = 0;i<dataProv.nChannels();i++) peFacts[i] = gains[i] / ADCUnit / signalDt; 
		return peFacts;
	}
	public int nChannels(){update();return dataProv.nChannels();}
	public int signalLength(){update();return dataProv.signalLength();}
	
	public double[] vignettingR(){update();return dataProv.vignetting()[0];}
	public double[] vignettingAmp(){update();return dataProv.vignetting()[1];}
	
	public double[][] normalisedSpectrumWavelengths(){return normSpectSlice(0);}
	public double[][] normalisedSpectrumAmplitudes(){return normSpectSlice(1);}
	/**
	 * Get the normalised spectrum wavelengths or amplitudes for each channel.
	 * @param dim 0 for wavelengths, 1 for amplitude
	 */
	private double[][] normSpectSlice(int dim){
		update();
		// This gets messy, first get the data, raggedy and inconvenient and stored as [channel,dim][idx]
		double[][][] normSpectBoth = dataProv.normSpectrums();
		// Return a copy of the selected slice for each channel.
		double[][] ret = new double[dataProv.nChannels()][];
		// Each channel's slice is copied with its own length, since spectra can differ in length
		// between channels. Callers can change the result without touching the provider's arrays.
		for (int ch = 0;ch < dataProv.nChannels();ch++){
			int n = normSpectBoth[ch][dim].length;
			ret[ch] = new double[n];
			System.arraycopy(normSpectBoth[ch][dim], 0, ret[ch], 0, n);
		}
		return ret;
	}
	
	
	public double[] relativeSensitivities(){update();return dataProv.relativeSensitivities();}
	public double[] gains(){update();return dataProv.gains();}
	public double[] timing(){update();return dataProv.timing();}
	public double ADCUnit(){update();return dataProv.ADCUnit();}
	public double signalMax(){update();return dataProv.signalMax();}
	public double signalDt(){update();return dataProv.signalDt();}
	public double[][] lineOfSightCoords(){
		update();
		// Only the KE9D provider gives line-of-sight ends. The back-wall column repeats the end
		// point to fill the [2][3] layout of {R; Z}.
		if (!(dataProv instanceof KE9DDataProvider))
			throw new IllegalArgumentException("Can only get line of sight coords from a KE9DDataProvider");
		double defR0 = ((KE9DDataProvider)dataProv).getR0();
		double defR1 = ((KE9DDataProvider)dataProv).getR1();
		double defZ0 = ((KE9DDataProvider)dataProv).getZ0();
		double defZ1 = ((KE9DDataProvider)dataProv).getZ1();
		return new double[][]{{defR0,defR1,defR1},{defZ0,defZ1,defZ1}};
	}
	
	// PPF profile data: R, Z, and ne and Te for the PPF frame nearest to the current frame.
    public double[] ppfR(){update();return dataProv.ppfR();}
	public double[] ppfZ(){update();return dataProv.ppfZ();}
	/**
	 * Profile frames are numbered apart from lidar frames, so the current lidar frame is first
	 * mapped to the nearest profile frame.
	 */
	public double[] ppfNe(){update();return dataProv.ppfFramene(dataProv.pffNearestFrame(frame));}
	public double[] ppfTe(){update();return dataProv.ppfFrameTe(dataProv.pffNearestFrame(frame));}
}
