/*
 * Supplies per-channel polarimetry values for one pulse at one time to a node graph. When the
 * pulse changes, it reads line-of-sight geometry from the XBase service. It also fetches processed
 * FAR and ELL traces and raw amplitude and phase traces through the MDS fetcher, turning each into
 * a time interpolator with a baseline variance. When the time changes, those interpolators are
 * sampled into per-channel value arrays, and enable flags are derived from caller requests and
 * per-channel load status codes. updateState runs these three stages in order, and every public
 * getter except getChi0 and getLaserWavelength calls update() before returning a field. All
 * per-channel arrays use the length numChannels, which comes from the line-of-sight count, so the
 * geometry load must precede every other load.
 */
package seed.minerva.polarimetry;

import garlenex.LinearInterpolation1D;

import descriptors.JET.JPFDesc;
import descriptors.JET.PPFDesc;

import mds.JetMDSFetcher;

import oneLiners.OneLiners;

import seed.minerva.ConnectionPoint;
import seed.minerva.DataSource;
import seed.minerva.MinervaRuntimeException;
import seed.minerva.StateFullNodeImpl;
import seed.minerva.diagnostics.ServiceManager;
import seed.minerva.nodetypes.DoubleValue;
import seed.minerva.nodetypes.IntegerValue;
import seed.ws.diagnostics.types.Interferometer;
import seed.ws.diagnostics.types.LineOfSight;
import seed.ws.math.types.Vector;
import seed.ws.xbase.server.XBase_PortType;
import seed.ws.xbase.types.Token;

import signals.JET.JPF;
import signals.JET.PPF;

/**
 * A DataSource node whose inputs are the pulse and time connection points; most state below is
 * filled lazily by updateState and cleared by tidyUpState.
 */
public class PolarimetryDataSourceJET extends StateFullNodeImpl implements DataSource {
        private static final double LASER_WAVELENGTH = 195e-6;

        IntegerValue    pulse;
        DoubleValue     time;
        /**
         * Per-channel enable requests: 1 enables a channel unless its status is 4, 3 enables it
         * only when status is 6, and any other value leaves it disabled; initDataEnableRequests
         * defaults them to 3.
         */
        int[]           enableReqDPsi ;
        int[]           enableReqChi;
        int[]           enableReqRaw;
        /**
         * Start and end coordinates of each line of sight, indexed like losNames; updateState also
         * treats a null x1 as meaning nothing has been loaded yet.
         */
        double[]        x1, y1, z1, x2, y2, z2;
        String[]        losNames;
        /**
         * Time interpolators per channel; an entry is null when its fetch failed, and the update
         * methods then report NaN for that channel.
         */
        LinearInterpolation1D[] ppfFAR;
        LinearInterpolation1D[] ppfELL;
        LinearInterpolation1D[] signalHWP;
        LinearInterpolation1D[] signalR;
        LinearInterpolation1D[] signalRp;
        double[]        dataDPsi;
        double[]        dataChi;
        double[]        varDPsi;
        double[]        varChi;
        double[]        dataHWP;
        double[]        dataR;
        double[]        dataRp;
        double[]        varR;
        double[]        varRp;
        /**
         * Per-channel sum of the THP0 and THS0 values, in radians.
         */
        double[]        psi0;
        boolean[]       enableDPsi;
        boolean[]       enableChi;
        boolean[]       enableRaw;
        /**
         * Load status per channel: 6 after a successful read, 4 when a FAR or ELL read failed, 5
         * when a raw read failed; updateDataEnable tests these exact values.
         */
        int[]           statusFAR;
        int[]           statusELL;
        int[]           statusRAW;

        /**
         * Sign applied to each channel's FAR value; loadLOS fills it with +1 when it is null or
         * its length differs from numChannels, so a caller-supplied array survives a reload only
         * if its length matches.
         */
        int[]           polarity = null;

        int             numChannels;

        static final String firstWallId = "jet.geometry.firstwall";
        static final String KG1Id = "jet.diagnostics.interferometers.KG1";
        static final String dda = "KG4";
        static final double r2d = 180.0/Math.PI;
        static final double d2r = Math.PI/180.0;
        
        /**
         * Time window [30, 40), in the units of the fetched time vectors, whose samples
         * baselineVariance uses as the non-plasma baseline.
         */
        static final double t0NonPlasma = 30.0;
        static final double t1NonPlasma = 40.0;

        /**
         * Channels flagged true (indices 4 to 7) have their FAR trace doubled in loadPPFSignals;
         * with eight entries, a channel index of 8 or more throws inside that method's try block
         * and is marked status 4.
         */
        static final boolean[] returnPass = new boolean[] {false,false,false,false,true,true,true,true};

	public PolarimetryDataSourceJET() {
		this("Polarimetry Data Source JET");
	}

	public PolarimetryDataSourceJET(String name) {
                super(name);
                // Each connection point binds an input to the field returned by getField for the
                // same name; updateState detects input changes through isAncestorChanged with
                // these names.
                addConnectionPoint(new ConnectionPoint("pulse", IntegerValue.class, false, getField("pulse")));
                addConnectionPoint(new ConnectionPoint("time", DoubleValue.class, false, getField("time")));
	}

        private void loadLOS() {
                // Any failure here, including a failed cast or a null line-of-sight array, is
                // printed and rethrown as MinervaRuntimeException, which ends updateState before
                // any signal is fetched.
                XBase_PortType xbase = ServiceManager.getInstance().getXBase();
                Token token = getToken();
                
                try {
                        Interferometer kg1 = (Interferometer) xbase.getEntity(token, KG1Id, null);
                        LineOfSight[] los = kg1.getLos();

                        // numChannels is set only here, and it sizes every other per-channel array
                        // built afterwards.
                        numChannels = los.length;
                        x1 = new double[numChannels];
                        y1 = new double[numChannels];
                        z1 = new double[numChannels];
                        x2 = new double[numChannels];
                        y2 = new double[numChannels];
                        z2 = new double[numChannels];
                        losNames = new String[numChannels];
                        for (int i=0;i<numChannels;i++) {
                                x1[i] = los[i].getX1();
                                y1[i] = los[i].getY1();
                                z1[i] = los[i].getZ1();
                                x2[i] = los[i].getX2();
                                y2[i] = los[i].getY2();
                                z2[i] = los[i].getZ2();
                                losNames[i] = los[i].getName();
                        }
                } catch(Exception ex) {
                        ex.printStackTrace();
                        throw new MinervaRuntimeException("Error connecting to xbase: " + ex.getMessage());
                }

                if (polarity == null || polarity.length != numChannels) {
                        this.polarity = new int[numChannels];
                        for (int i=0;i<numChannels;i++) {
                                polarity[i] = 1;
                        }
                }

        }

        /**
         * Population variance (dividing by n, not n-1) of the samples whose time lies in the
         * non-plasma window; for example, values 1, 2, 3 there give mean 2 and variance (1+0+1)/3
         * ≈ 0.667. With no samples in the window, n is 0 and the result is NaN; d must be at least
         * as long as t.
         */
        private double baselineVariance(double[] t, double[] d) {
                double mean, var;
                int n;
                mean = var = 0.0;
                n = 0;
                for (int i=0;i<t.length;i++) {
                        if (t[i] >= t0NonPlasma && t[i] < t1NonPlasma) {
                                mean += d[i];
                                n++;
                        }
                }
                mean /= (double) n;
                for (int i=0;i<t.length;i++) {
                        if (t[i] >= t0NonPlasma && t[i] < t1NonPlasma) {
                                var += (d[i] - mean)*(d[i] - mean);
                        }
                }
                var /= (double) n;
                return var;
        }

        private void loadPsi0PPF() {
                JetMDSFetcher jmds = ServiceManager.getInstance().getJETMDSFetcher();

                // THP0 and THS0 must each hold at least numChannels values, and their sum is
                // converted from degrees to radians, so 10 and 5 give 15·π/180 ≈ 0.262. Unlike the
                // signal loads, this fetch has no per-channel catch, so a failure propagates out
                // of updateState.
                double[] thp0 = (double[]) ((PPF) jmds.getSig(new PPFDesc(pulse.getInteger(), dda, "THP0"))).getDataAsType(double.class);
                double[] ths0 = (double[]) ((PPF) jmds.getSig(new PPFDesc(pulse.getInteger(), dda, "THS0"))).getDataAsType(double.class);

                psi0 = new double[numChannels];
                for (int i=0;i<numChannels;i++) {
                        psi0[i] = (thp0[i] + ths0[i])*d2r; 
                }
        }

        /**
         * FAR and ELL are fetched in separate try blocks for each channel, so a failure affects
         * only that signal of that channel: status 4, a null interpolator and NaN variance.
         */
        private void loadPPFSignals() {
                JetMDSFetcher jmds = ServiceManager.getInstance().getJETMDSFetcher();

                ppfFAR = new LinearInterpolation1D[numChannels];
                ppfELL = new LinearInterpolation1D[numChannels];
                signalHWP = new LinearInterpolation1D[numChannels];
                statusFAR = new int[numChannels];
                statusELL = new int[numChannels];
                varDPsi = new double[numChannels];
                varChi = new double[numChannels];

                for (int i=0;i<numChannels;i++) {
                        try {
                                PPF s = (PPF) jmds.getSig(new PPFDesc(pulse.getInteger(), dda, "FAR"+(i+1)));
                                double[] t = (double[]) s.getTVectorAsType(double.class);
                                double[] d = (double[]) s.getDataAsType(double.class);
                                // The doubling happens before both interpolation and variance, so
                                // a return-pass channel's variance is four times that of its
                                // undoubled data.
                                if (returnPass[i]) {
                                        d = OneLiners.arrayMultiply(d, 2.0);
                                }
                                ppfFAR[i] = new LinearInterpolation1D(t, d);
                                varDPsi[i] = baselineVariance(t, d);

                                statusFAR[i] = 6;
                        } catch(RuntimeException ex) {
                                System.err.println("WARNING: " + ex.getMessage());
                                ex.printStackTrace();
                                statusFAR[i] = 4;
                                ppfFAR[i] = null;
                                varDPsi[i] = Double.NaN;
                        }

                        try {
                                PPF s = (PPF) jmds.getSig(new PPFDesc(pulse.getInteger(), dda, "ELL"+(i+1)));
                                double[] t = (double[]) s.getTVectorAsType(double.class);
                                double[] d = (double[]) s.getDataAsType(double.class);
                                ppfELL[i] = new LinearInterpolation1D(t, d);
                                varChi[i] = baselineVariance(t, d);

                                statusELL[i] = 6;
                        } catch(RuntimeException ex) {
                                System.err.println("WARNING: " + ex.getMessage());
                                ex.printStackTrace();
                                statusELL[i] = 4;
                                ppfELL[i] = null;
                                varChi[i] = Double.NaN;
                        }
                }

                // When channel index 3 loaded, its FAR variance is replaced by a fixed (1° in
                // radians)² ≈ 3.05e-4 instead of the baseline estimate; a failed channel keeps
                // NaN.
                if (!Double.isNaN(varDPsi[3])) {
                        varDPsi[3] = Math.pow(1.0*d2r, 2.0);
                }

        }

        /**
         * For each channel, reads five raw traces, all indexed by the time vector of the first. R
         * is psd/rms and Rp is psp/√(rms·rmp); for example, psd 2, rms 4, psp 3 and rmp 9 give R
         * 0.5 and Rp 3/6 = 0.5. Any runtime failure, including a trace shorter than t, sets status
         * 5 with null R and Rp interpolators and NaN variances for that channel only.
         */
        public void loadRAWSignals() {
                JetMDSFetcher jmds = ServiceManager.getInstance().getJETMDSFetcher();

                signalR = new LinearInterpolation1D[numChannels];
                signalRp = new LinearInterpolation1D[numChannels];
                signalHWP = new LinearInterpolation1D[numChannels];
                varR = new double[numChannels];
                varRp = new double[numChannels];
                statusRAW = new int[numChannels];

                for (int i=0;i<numChannels;i++) {
                try {

                        JPF s = (JPF) jmds.getSig(new JPFDesc(pulse.getInteger(), "DF", "G4-RMS"+(i+1), false, false));
                        double[] t = (double[]) s.getTVectorAsType(double.class);
                        double[] rms = (double[]) s.getDataAsType(double.class);
                        s = (JPF) jmds.getSig(new JPFDesc(pulse.getInteger(), "DF", "G4-RMP"+(i+1), false, false));
                        double[] rmp = (double[]) s.getDataAsType(double.class);
                        s = (JPF) jmds.getSig(new JPFDesc(pulse.getInteger(), "DF", "G4-PSD"+(i+1), false, false));
                        double[] psd = (double[]) s.getDataAsType(double.class);
                        s = (JPF) jmds.getSig(new JPFDesc(pulse.getInteger(), "DF", "G4-PSP"+(i+1), false, false));
                        double[] psp = (double[]) s.getDataAsType(double.class);
                        s = (JPF) jmds.getSig(new JPFDesc(pulse.getInteger(), "DF", "G4-HWP"+(i+1)+"<POS", false, false));
                        double[] hwp = (double[]) s.getDataAsType(double.class);

                        double[] R = new double[t.length];
                        double[] Rp = new double[t.length];
                        for (int j=0;j<t.length;j++) {
                                R[j]  = psd[j]/rms[j];
                                Rp[j] = psp[j]/Math.sqrt(rms[j]*rmp[j]);
                                // HWP values are converted from degrees to radians in place before
                                // being interpolated.
                                hwp[j] *= d2r;
                        }

                        signalR[i] = new LinearInterpolation1D(t,R);
                        signalRp[i] = new LinearInterpolation1D(t,Rp);
                        signalHWP[i] = new LinearInterpolation1D(t,hwp);
                        varR[i] = baselineVariance(t, R);
                        varRp[i] = baselineVariance(t, Rp);

                        statusRAW[i] = 6;
                } catch(RuntimeException ex) {
                        System.err.println("WARNING: Aborting RAW read for channel " + i + ":" + ex.getMessage());
                        ex.printStackTrace();
                        statusRAW[i] = 5;
                        signalR[i] = null;
                        signalRp[i] = null;
                        varR[i] = Double.NaN;
                        varRp[i] = Double.NaN;
               }
           }

        }

        /**
         * Samples each interpolator at the current time input. FAR is multiplied by the channel's
         * polarity, and ELL is mapped through atan, so an ELL value of 1 gives chi = π/4 ≈ 0.785.
         */
        private void updatePPFSignals() {
                double t = time.getDouble();

                dataDPsi = new double[numChannels];
                dataChi = new double[numChannels];

                for (int i=0;i<numChannels;i++) {
                        dataDPsi[i] = (ppfFAR[i] == null) ? Double.NaN : polarity[i]*ppfFAR[i].eval(t);
                        dataChi[i] = (ppfELL[i] == null)  ? Double.NaN : Math.atan(ppfELL[i].eval(t));
                }

        }

        /**
         * Channels without raw interpolators get NaN values and NaN variances. Only signalR is
         * tested, because loadRAWSignals leaves signalR and signalRp either both set or both null.
         */
        private void updateRAWSignals() {
                double t = time.getDouble();

                dataR = new double[numChannels];
                dataRp = new double[numChannels];

                for (int i=0;i<numChannels;i++) {
                        if (signalR[i] == null) {
                                dataR[i] = Double.NaN;
                                dataRp[i] = Double.NaN;
                                varR[i] = Double.NaN;
                                varRp[i] = Double.NaN;

                        } else {
                                dataR[i] = signalR[i].eval(t);
                                dataRp[i] = signalRp[i].eval(t);
                        }
                }

        }

        /**
         * Each request array is replaced with all-3 defaults only when it is missing or its length
         * no longer matches numChannels, so caller requests survive a pulse change that keeps the
         * same channel count.
         */
        private void initDataEnableRequests() {
                if (enableReqDPsi == null || enableReqDPsi.length != numChannels) {
                        enableReqDPsi = new int[numChannels];
                        for (int i=0;i<numChannels;i++) {
                                enableReqDPsi[i] = 3;
                        }
                }

                if (enableReqChi == null || enableReqChi.length != numChannels) {
                        enableReqChi = new int[numChannels];
                        for (int i=0;i<numChannels;i++) {
                                enableReqChi[i] = 3;
                        }
                }

                if (enableReqRaw == null || enableReqRaw.length != numChannels) {
                        enableReqRaw = new int[numChannels];
                        for (int i=0;i<numChannels;i++) {
                                enableReqRaw[i] = 3;
                        }
                }
        }

        /**
         * Example: status 6 with request 3 enables the channel, and status 4 with request 1
         * disables it; a raw channel that failed to load has status 5, so with request 1 it is
         * still enabled.
         */
        private void updateDataEnable() {
                enableDPsi = new boolean[numChannels];
                enableChi = new boolean[numChannels];
                enableRaw = new boolean[numChannels];

                // request 1: enabled unless status is 4; request 3: enabled only if status is 6
                for (int i=0;i<numChannels;i++) {
                        enableDPsi[i] = (statusFAR[i] != 4 && enableReqDPsi[i] == 1) || (statusFAR[i] == 6 && (enableReqDPsi[i] == 3));
                        enableChi[i] = (statusELL[i] != 4 && enableReqChi[i] == 1) || (statusELL[i] == 6 && (enableReqChi[i] == 3));
                        enableRaw[i] = (statusRAW[i] != 4 && enableReqRaw[i] == 1) || (statusRAW[i] == 6 && (enableReqRaw[i] == 3));
                }

        }

        /**
         * An XBase token requested with all-null arguments, fetched anew for each geometry load.
         */
        private Token getToken() {
                return ServiceManager.getInstance().getXBaseToken(null, null, null, null);
        }

        /**
         * Transposes n vectors into a 3×n array, with row 0 holding x, row 1 y and row 2 z.
         */
        private double[][] toArray(Vector[] vectors) {
                double[][] ret = new double[3][vectors.length];
                for (int i=0;i<vectors.length;i++) {
                        ret[0][i] = vectors[i].getX();
                        ret[1][i] = vectors[i].getY();
                        ret[2][i] = vectors[i].getZ();
                }

                return ret;
        }

	/**
	 * Stage one reloads geometry, enable requests, FAR/ELL, raw signals and psi0, in that order,
	 * when a request array or the geometry is missing or the pulse changed. Stage two resamples at
	 * the current time, and stage three recomputes enable flags. After tidyUpState, x1, dataDPsi
	 * and enableDPsi are null, so the next call runs all three stages.
	 */
	public void updateState() {
		if (enableReqDPsi == null || enableReqChi == null || enableReqRaw == null || x1 == null || isAncestorChanged("pulse")) {
			loadLOS();
                        initDataEnableRequests();
                        loadPPFSignals();
                        loadRAWSignals();
                        loadPsi0PPF();
		}
		
		if (dataDPsi == null || dataR == null || isAncestorChanged("time") || isAncestorChanged("pulse") || isPropertyChanged("polarity")) {
                        updatePPFSignals();
                        updateRAWSignals();
		}

                // Every enable-request setter marks the property name "enableReqDPsi", the only
                // request name tested here, so a change to any request array recomputes all three
                // flag arrays.
                if (enableDPsi == null || enableChi == null || enableRaw == null || isPropertyChanged("enableReqDPsi") || isAncestorChanged("pulse")) {
                        updateDataEnable();
                }
	}
	
	/**
	 * Drops loaded and derived data and resets numChannels to 0, but keeps the enable request
	 * arrays and polarity, so caller settings persist across a reload with the same channel count.
	 */
	public void tidyUpState() {
		super.tidyUpState();
                x1 = null;
                y1 = null;
                z1 = null;
                x2 = null;
                y2 = null;
                z2 = null;
                losNames = null;
                ppfFAR = null;
                ppfELL = null;
                signalHWP = null;
                signalR = null;
                signalRp = null;
                dataDPsi = null;
                dataChi = null;
                varDPsi = null;
                varChi = null;
                dataHWP = null;
                dataR = null;
                dataRp = null;
                varR = null;
                varRp = null;
                psi0 = null;
                enableDPsi = null;
                enableChi = null;
                enableRaw = null;
                statusFAR = null;
                statusELL = null;
                statusRAW = null;

                numChannels = 0;
	}

        /**
         * Returns the internal array itself, so a caller that modifies it changes this node's
         * geometry until the next reload; the other array getters behave the same way.
         */
        public double[] getLOS_x1() {
                update();
                return x1;
        }

        public double[] getLOS_y1() {
                update();
                return y1;
        }

       public double[] getLOS_z1() {
                update();
                return z1;
        }

        public double[] getLOS_x2() {
                update();
                return x2;
        }

        public double[] getLOS_y2() {
                update();
                return y2;
        }

       public double[] getLOS_z2() {
                update();
                return z2;
        }

        /**
         * Returns the shared static array, which is the same object for every instance.
         */
        public boolean[] getLOS_returnPass() {
                update();
                return returnPass;
        }

        public String[] getLOS_names() {
                update();
                return losNames;
        }

        public double[] getPsi0() {
                update();
                return psi0;
        }

        /**
         * Returns a fresh zero array without calling update(), so before the first load, or after
         * tidyUpState, numChannels is 0 and the array is empty.
         */
        public double[] getChi0() {
                return new double[numChannels];
        }

        public double[] getDPsi() {
                update();
                return dataDPsi;
        }

        public double[] getChi() {
                update();
                return dataChi;
        }

        public double[] getVarDPsi() {
                update();
                return varDPsi;
        }

        public double[] getVarChi() {
               update();
               return varChi;
        }

        public double[] getR() {
               update();
               return dataR;
        }

        public double[] getRp() {
              update();
              return dataRp;
        }

        public double[] getVarR() {
              update();
              return varR;
        }

        public double[] getVarRp() {
              update();
              return varRp;
        }

       public int[] getEnableRequestDPsi() {
                update();
                return enableReqDPsi;
        }

        public int[] getEnableRequestChi() {
                update();
                return enableReqChi;
        }

        public int[] getEnableRequestRaw() {
                update();
                return enableReqRaw;
        }

        /**
         * Fills the existing request array. Before the first load numChannels is 0, so nothing is
         * stored, and the all-3 defaults apply once loading creates the arrays.
         */
        public void setEnableRequestDPsi(int enable) {
                for (int i=0;i<numChannels;i++) enableReqDPsi[i] = enable;
                setChanged("enableReqDPsi");
        }

        public void setEnableRequestChi(int enable) {
                for (int i=0;i<numChannels;i++) enableReqChi[i] = enable;
                setChanged("enableReqDPsi");
        }

       /**
        * Stores the caller's array itself; if its length differs from numChannels at the next full
        * load, initDataEnableRequests replaces it with defaults.
        */
       public void setEnableRequestDPsi(int[] enable) {
                enableReqDPsi = enable;
                setChanged("enableReqDPsi");
        }

        public void setEnableRequestChi(int[] enable) {
                enableReqChi = enable;
                setChanged("enableReqDPsi");
        }

        public void setEnableRequestRaw(int[] enable) {
                enableReqRaw = enable;
                setChanged("enableReqDPsi");
        }

       /**
        * Stores the caller's array itself; marking "polarity" changed makes the next updateState
        * resample the FAR values with the new signs.
        */
       public void setChannelPolarity(int[] polarity) {
                this.polarity = polarity;
                setChanged("polarity");
        }

        public int[] getChannelPolarity() {
                update();
                return polarity;
        }

        public int[] getStatusDPsi() {
                update();
                return statusFAR;
        }

        public int[] getStatusChi() {
                update();
                return statusELL;
        }

        public int[] getStatusRaw() {
                update();
                return statusRAW;
        }

        public boolean[] getEnableDPsi() {
                update();
                return enableDPsi;
        }

        public boolean[] getEnableChi() {
                update();
                return enableChi;
        }

        /**
         * getEnableR and getEnableRp return the same enableRaw array, since one raw status and one
         * raw request cover both R and Rp.
         */
        public boolean[] getEnableR() {
                update();
                return enableRaw;
        }

        public boolean[] getEnableRp() {
                update();
                return enableRaw;
        }

        public int getNChannels() {
                update();
                return numChannels;
        }

         /**
          * Returns the constant without calling update(), so it is available before any load.
          */
         public double getLaserWavelength() {
                return LASER_WAVELENGTH;        
         }

}
