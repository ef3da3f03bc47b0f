/*
 * Builds a probabilistic model for one pulse that links an equilibrium source to a flux-mapped
 * electron density profile and to the KG1 and KG4 forward models, then prints and saves KG4 DPsi
 * and Chi predictions. The equilibrium source is either the magnetics handler (CT) or an
 * EFIT-Flush source. run builds the graph once and predicts at the fixed time. doTimeTraces then
 * moves the shared common.time node across the t0..t1 grid, re-running the inversions at each
 * step. The fields g, jetMag, ne, kg1, kg4 and common are shared state: the two invert methods
 * switch which nodes are active, so in CT mode the magnetic inversion must run before the density
 * inversion at each time.
 */
package seed.minerva.handlerApps;

import java.text.DecimalFormat;

import oneLiners.AsciiMatrixFile;
import oneLiners.BinaryMatrixWriter;
import oneLiners.OneLiners;

import seed.minerva.GraphUtil;
import seed.minerva.GraphicalModel;
import seed.minerva.LinearGaussianInversion;
import seed.minerva.MinervaSettings;
import seed.minerva.diagnostics.ServiceManager;
import seed.minerva.diagnostics.UnitManager;
import seed.minerva.efitFlush.EfitFlushBJPsi;
import seed.minerva.handlers.JetCommonHandler;
import seed.minerva.handlers.diagSystems.JetInterferometryHandler;
import seed.minerva.handlers.diagSystems.JetMagneticsHandler;
import seed.minerva.handlers.diagSystems.JetPolarimetryHandler;
import seed.minerva.handlers.profiles.FluxMapped1DProfileHandler;
import seed.minerva.physics.FluxCoordinateTransform;
import seed.minerva.physics.MagneticField;

public class PolarimPredict
{
    // Input data
    // Shot number to analyse
    public final int pulse = 76988;

    // Time to use
    public final double time = 60;

    // Number of ne knots to use
    public final int nNeNodes = 20;

    // Max possible coordinate to draw ne positions for
    public final double maxPsiN = 1.3;

    // Max electron density
    public final double maxNe = 2.0e20;

    // Grid resolution
    public final int numBeamR = 20;
    /**
     * R and Z grid sizes passed to the magnetics handler build, so they only matter when efitBased
     * is false.
     */
    public final int numBeamZ = 20;

    // use CT or EFIT/Flush equilibria as the source for Pickup/Flux Loop positions and identification of flux surfs
    public boolean efitBased = false;

    /**
     * The DDA is used only in EFIT mode, where it also becomes the tag in output file names in
     * place of "ct".
     */
    public String efitDDA = "efit";
    public String efitUID = "";

    // Time varying options
    // Resolution for time traces
    public double t0 = 40;
    /**
     * With t0 = 40, t1 = 75 and dt = 0.5, doTimeTraces evaluates (75-40)/0.5 + 1 = 71 times,
     * including both ends.
     */
    public double t1 = 75;
    public double dt = 0.5;

    // Set to greater than 0 integer to generate sample stats at each point in time
    public int nSamps = 100;

    // Max electron temperature
    public final double maxTe = 1e4;

    // Handler/objects/algorithm
    // Linear Gaussian inverter
    private GraphicalModel g;
    private LinearGaussianInversion linv;

    // Flux coordinate and magnetic field providers
    private FluxCoordinateTransform fluxProvider;
    private MagneticField magFieldProvider;

    // Magnetics CT
    private JetMagneticsHandler jetMag = null;

    // KG1/KG4
    private JetInterferometryHandler kg1 = new JetInterferometryHandler();
    private JetPolarimetryHandler kg4 = new JetPolarimetryHandler();

    /**
     * Holds the pulse, time and first-wall nodes that every other handler is connected to, so
     * writing common.time re-targets the whole model.
     */
    private JetCommonHandler common = new JetCommonHandler();

    // Electron density model
    private FluxMapped1DProfileHandler ne = new FluxMapped1DProfileHandler();


    public static void main(String[] args) throws Exception
    {
        new PolarimPredict().run();
    }

    public void run() throws Exception
    {
        UnitManager unitMan = ServiceManager.getInstance().getUnitManager();
        // Divides physical densities in m^-3 into model units, so every density limit and prior
        // below is expressed relative to this unit.
        double neUnit = unitMan.getUnit("ElectronDensity");
        unitMan.getUnit("ElectronTemperature");

        // Common model setup
        g = new GraphicalModel("Polarimetry predctor based on CT and/or EFIT/Flush");

        // pulse/time
        common.build(g, pulse, time);

        // Magnetics/geometry
        if (efitBased)
        {
            // EFIT-Flush translator
            EfitFlushBJPsi efitSource = new EfitFlushBJPsi();
            // One EFIT-Flush object serves as both the flux-coordinate and the magnetic-field
            // provider, and it is wired to the shared pulse and time nodes.
            efitSource.setName("EFIT-Flush");
            efitSource.setEFITDataSource(efitDDA, efitUID);
            g.add(efitSource);
            efitSource.setConnection("pulse", common.pulse);
            efitSource.setConnection("time", common.time);

            fluxProvider = efitSource;
            magFieldProvider = efitSource;
        }
        else
        {
            jetMag = new JetMagneticsHandler();
            // Builds the CT magnetics on the numBeamR by numBeamZ grid inside the first wall, and
            // exposes its psiNOps and magnetics nodes as the two providers.
            jetMag.build(g, common.pulse, common.time, common.firstwall, numBeamR, numBeamZ, 2, false);
            fluxProvider = jetMag.psiNOps;
            magFieldProvider = jetMag.magnetics;
        }

        // Electron density functional model
        ne.build(g, "ne", fluxProvider, true);
        // Places 20 knots evenly from 0 to 1.2 in the provider's flux coordinate, so the spacing
        // is 1.2/19, about 0.063.
        ne.cfg.setKnotXsLinear(0.0, 1.2, 20);
        // A zero-mean normal prior with width 4e20 m^-3, scaled into model units like the ranges
        // and limits that follow.
        ne.cfg.setPriorNormal(0.0, 4.0e20/neUnit);
        ne.cfg.setKnotTypicalRanges(0.0, 2.0e20/neUnit);

        // Hard bounds on knot values, from 0 to 2e21 m^-3 in model units.
        ne.cfg.setKnotHardLimits(0, 2.0e21/neUnit);


        // Forward predictors for KG1,KG4
        kg1.build(g, common.pulse, common.time, ne.funcND);
        kg4.build(g, common.pulse, common.time, ne.funcND, magFieldProvider, true);


        // Writes an SVG drawing of the model graph, laid out left to right, into the apps output
        // directory.
        GraphUtil.mustCreateDotImageFile(g, true, "svg", "-Grankdir=LR ", MinervaSettings.getAppsOutputPath()+"/model-polarim-predict.svg");

        // Settings after the model graph has been built

        // Use the pre-EP pickup configuration
        if (!efitBased)
        {
            // Runs after the graph is built because pickupsDS1 exists only once jetMag.build has
            // run; EFIT runs have no jetMag.
            jetMag.pickupsDS1.setToPreEP_Pickups();
        }

        // Set all ne knot values to 1.0
        double[] par = ne.knotVals.getDoubleArray();

        // Gives the knots a uniform starting state; each density inversion later overwrites them
        // with zeros before solving.
        for (int i = 0; i < par.length; i++)
            par[i] = 1.0;

        ne.knotVals.setDoubleArray(par);


        // First prediction with nominal density factors
        kg1.dataSrc.setChannelEnable(new int[] { 3, 3, 3, 3, 3, 3, 3, 3 });

        kg4.dataSrc.setEnableRequestDPsi(2);
        kg4.dataSrc.setEnableRequestChi(2);

        // The KG4 observation nodes are switched off, so KG4 data never constrains the inversions
        // and KG4 only predicts from the fitted density.
        kg4.pred.setPredictionEnableRequest(3);
        kg4.obsDPsi.setActive(false);
        kg4.obsChi.setActive(false);


        // In CT mode the equilibrium is solved first, so that the density inversion maps through
        // the fitted flux surfaces.
        if (!efitBased)
            doMagneticLinearInvert();

        doInterfLinearInvert(g, efitBased);

        System.out.println("ne 1 channel, pred, obs");
        OneLiners.dumpArray(kg1.pred.getDoubleArray());
        OneLiners.dumpArray(kg1.obs.getDoubleArray());

        System.out.println("DPsi:");
        OneLiners.dumpArray(kg4.dataSrc.getDPsi());
        OneLiners.dumpArray(kg4.pred.getDPsi());

        System.out.println("Chi:");
        OneLiners.dumpArray(kg4.dataSrc.getChi());
        OneLiners.dumpArray(kg4.pred.getChi());


        doTimeTraces(g, efitBased);

    }

    public void doTimeTraces(GraphicalModel g, boolean efitBased)
    {
        // The cast truncates, so a dt that does not divide t1-t0 evenly stops at the last grid
        // time below t1.
        int nt = (int)((t1-t0)/dt)+1;

        double dPsi[][] = new double[nt][kg4.dataSrc.getNChannels()];
        double chi[][] = new double[nt][kg4.dataSrc.getNChannels()];
        // Holds one extra row: row 0 stores the knot positions, and row ti+1 stores the knot
        // values solved at time t[ti].
        double neOut[][] = new double[nt+1][ne.cfg.getNKnots()];
        double t[] = new double[nt];

        neOut[0] = ne.cfg.getKnotX();

        String outPath = MinervaSettings.getAppsOutputPath()+ "/polarim/" + pulse;

        String baseStr = efitBased ? efitDDA : "ct";

        BinaryMatrixWriter predSampsWriter = null;

        if (nSamps > 0)
        {
            // Each row holds pulse, time and ten values per KG4 channel, matching the rowData
            // layout built in bilinearSamples.
            predSampsWriter = new BinaryMatrixWriter(outPath + "/lastPred-" + baseStr+ ".bin", 2 + 10*kg4.dataSrc.getNChannels());
        }

        for (int ti = 0; ti < nt; ++ti)
        {
            t[ti] = t0 + dt*ti;
            // Writing the shared time node makes every connected handler load data for the new
            // time before the inversions below run.
            common.time.setDouble(t[ti]);

            System.out.println(common.time.getDouble());

            if (!efitBased)
                doMagneticLinearInvert();

            doInterfLinearInvert(g, efitBased);

            // The "##.###" format drops trailing zeros, so 40.5 gives maxP-40.5 and 41.0 gives
            // maxP-41.
            saveState(outPath+ "/maxP-" + new DecimalFormat("##.###").format(common.time.getDouble()));

            // Copies the fitted profile and predictions before bilinearSamples overwrites the
            // parameters with random samples.
            System.arraycopy(ne.knotVals.getDoubleArray(), 0, neOut[ti+1], 0, neOut[0].length);
            System.arraycopy(kg4.pred.getDPsi(), 0, dPsi[ti], 0, kg4.dataSrc.getNChannels() );
            System.arraycopy(kg4.pred.getChi(), 0, chi[ti], 0, kg4.dataSrc.getNChannels() );

            System.out.println("DPsi:");
            OneLiners.dumpArray(kg4.dataSrc.getDPsi());
            OneLiners.dumpArray(kg4.pred.getDPsi());

            System.out.println("Chi:");
            OneLiners.dumpArray(kg4.dataSrc.getChi());
            OneLiners.dumpArray(kg4.pred.getChi());

            if (!efitBased && nSamps > 0)
            {
                // Sampling needs the magnetic inversion, so only CT runs add rows to the binary
                // file.
                bilinearSamples(g, predSampsWriter, pulse, t[ti]);
            }
        }

        if (predSampsWriter != null)
            predSampsWriter.close();

        // The text outputs share the time grid; the ne, dPsi and chi files carry the "ct" or DDA
        // tag so runs of both kinds can sit side by side.
        AsciiMatrixFile.mustWrite(outPath + "/time.txt", t);
        AsciiMatrixFile.mustWrite(outPath + "/ne-" + baseStr + ".txt", neOut, false);
        AsciiMatrixFile.mustWrite(outPath + "/dPsi-" + baseStr + ".txt", dPsi, false);
        AsciiMatrixFile.mustWrite(outPath + "/chi-" + baseStr + ".txt", chi, false);
    }

    public void saveState(String outPath)
    {
        // Each handler writes its own state under the same path prefix, so one time step's files
        // share a name stem.
        common.saveState(outPath);
        // Magnetics handler only exists for CT-based runs
        if (jetMag != null)
            jetMag.saveState(outPath);
        kg1.saveState(outPath);
        kg4.saveState(outPath);
    }

    /**
     * Returns {mean, stdev} per column, and stdev divides by the sample count rather than count
     * minus one. For example, column values 1 and 3 give mean 2 and stdev 1. At least one row is
     * needed, because the column count is read from samples[0].
     */
    public double [][] getStats(double [][] samples)
    {
        int nSamps = samples.length;
        int nCh = samples[0].length;

        double [] mean = new double[nCh];
        double [] stdev = new double[nCh];

        for (int i = 0; i < nSamps; ++i)
            for (int ch = 0; ch < nCh; ++ch)
            {
                if (Double.isNaN(samples[i][ch]))
                    System.err.println("I am the fail");
                mean[ch] += samples[i][ch];
            }
            for (int ch = 0; ch < nCh; ++ch)
                mean[ch] /= nSamps;

            for (int i = 0; i < nSamps; ++i)
                for (int ch = 0; ch < nCh; ++ch)
                {
                    stdev[ch] += Math.pow(samples[i][ch]-mean[ch], 2.0);
                }

            for (int ch = 0; ch < nCh; ++ch)
                stdev[ch] = Math.sqrt(stdev[ch]/nSamps);

            return new double[][] { mean, stdev };
    }

    public LinearGaussianInversion doInterfLinearInvert(GraphicalModel g, boolean efitBased)
    {
        // In CT mode the magnetic parameters are frozen and their observations disabled, so the
        // solve varies only the density knots against KG1 data.
        if (!efitBased)
        {

            jetMag.freeParams(false);
            jetMag.enableObservations(false);
        }

        ne.knotVals.setActive(true);
        kg1.obs.setActive(true);

        // Zeroes the raw knot values, so each solve starts from the same state rather than from
        // the previous time step or sample.
        ne.knotVals.setDoubleArrayRaw(new double[ne.knotVals.getDoubleArrayRaw().length]);
        // Run inversion, get prediction
        LinearGaussianInversion linv = new LinearGaussianInversion(g);
        linv.refine();

        return linv;
    }

    public LinearGaussianInversion doMagneticLinearInvert()
    {
        // The mirror of doInterfLinearInvert: magnetics are freed and observed while the density
        // knots and KG1 data are held out. It needs jetMag, so it is only valid in CT mode.
        jetMag.freeParams(true);
        jetMag.enableObservations(true);

        ne.knotVals.setActive(false);
        kg1.obs.setActive(false);

        // Run inversion, get prediction
        LinearGaussianInversion linv = new LinearGaussianInversion(g);
        linv.refine();

        return linv;
    }


    /**
     * Propagates equilibrium uncertainty into the KG4 predictions. The magnetic posterior is
     * solved once. Each sample then draws an equilibrium, re-solves the density given that
     * equilibrium, draws a density, and records DPsi and Chi. The per-channel mean and stdev are
     * appended as one row.
     */
    public void bilinearSamples(GraphicalModel g, BinaryMatrixWriter samplesWriter, int pulse, double time)
    {
        int nCh = kg4.dataSrc.getNChannels();

        double [][] dPsiSamples = new double[nSamps][nCh];
        double [][] chiSamples = new double[nSamps][nCh];

        double [][] RSamples = new double[nSamps][nCh];
        double [][] RpSamples = new double[nSamps][nCh];

        LinearGaussianInversion ctLinv = doMagneticLinearInvert();
        int nFails = 0;

        // Monte-carlo solution for the ne profile
        for (int i = 0; i < nSamps; ++i)
        {
            // 1) Sample from the current solution to get a profile
            try
            {
                // Sets the magnetics nodes to a random draw from the magnetic posterior; the
                // density solve that follows depends on this draw.
                ctLinv.sampleAndSet();

                LinearGaussianInversion neLinv = doInterfLinearInvert(g, efitBased);
                neLinv.sampleAndSet();
            }
            catch (RuntimeException err)
            {
                System.err.println("Error during ne inversion, ignoring this currents sample");
                err.printStackTrace();
                // Decrementing i reuses the same slot, so only successful draws are kept. Failures
                // of both kinds share nFails, so with nSamps = 100 the 101st failure leaves
                // without writing a row for this time.
                --i;
                if (++nFails > nSamps)
                {
                    System.err.println(pulse + "-" + time + ": too many failed samples, no stats written for this time");
                    return;
                }
                continue;
            }

            // 2) Record the current predictions
            System.arraycopy(kg4.pred.getDPsi(), 0, dPsiSamples[i], 0, nCh);
            System.arraycopy(kg4.pred.getChi(), 0, chiSamples[i], 0, nCh);

            // 3) Check for NaNs
            boolean failed = false;
            // Scans every channel before deciding, so all NaN channels in a draw are reported, not
            // just the first.
            for (int ch = 0; ch < nCh; ++ch)
            {
                if (Double.isNaN(dPsiSamples[i][ch]))
                {
                    System.err.println("dPsi[" + ch + "] = NaN\n");
                    failed = true;
                }
                if (Double.isNaN(chiSamples[i][ch]))
                {
                    System.err.println("chi[" + ch + "] = NaN\n");
                    failed = true;
                }
            }

            if (failed)
            {
                System.err.println(i + ": NaNs in KG4 predictions, ignoring this currents sample");
                --i;
                if (++nFails > nSamps)
                {
                    System.err.println(pulse + "-" + time + ": too many failed samples, no stats written for this time");
                    return;
                }
                continue;
            }

            System.out.println(pulse + "-" + time + ": " + i + " / " + nSamps);
        }

        System.out.println();

        double[][] dPsiInfo = getStats(dPsiSamples);
        double[][] chiInfo = getStats(chiSamples);

        double[][] RInfo = new double[2][nCh];
        double[][] RpInfo = new double[2][nCh];
        double[][] lidInfo = new double[2][nCh];

        // Layout per channel ch, starting at column 2 + 10*ch: dPsi mean and stdev, Chi mean and
        // stdev, then the pairs from RInfo, RpInfo and lidInfo.
        double[] rowData = new double[2+10*nCh];
        rowData[0] = pulse;
        rowData[1] = time;

        for (int ch = 0; ch < nCh; ++ch)
        {
            rowData[2 + ch*10 + 0] = dPsiInfo[0][ch];
            rowData[2 + ch*10 + 1] = dPsiInfo[1][ch];
            rowData[2 + ch*10 + 2] = chiInfo[0][ch];
            rowData[2 + ch*10 + 3] = chiInfo[1][ch];

            rowData[2 + ch*10 + 4] = RInfo[0][ch];
            rowData[2 + ch*10 + 5] = RInfo[1][ch];
            rowData[2 + ch*10 + 6] = RpInfo[0][ch];
            rowData[2 + ch*10 + 7] = RpInfo[1][ch];

            rowData[2 + ch*10 + 8] = lidInfo[0][ch];
            rowData[2 + ch*10 + 9] = lidInfo[1][ch];
        }

        samplesWriter.writeRow(rowData);
    }
}
