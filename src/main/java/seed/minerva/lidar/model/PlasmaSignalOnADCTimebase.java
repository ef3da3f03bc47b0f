/*
 * Maps the per-channel photoelectron signal along a line of sight onto the sample grid of an ADC,
 * giving counts per sample and a variance estimate for each channel. calcSignal turns each
 * line-of-sight position into a round-trip light time. It can convolve each channel with an
 * instrument function by FFT, then linearly interpolates at each ADC sample time built from the
 * pulse timing inputs. updateState rejects unsupported evaluation modes and reruns calcSignal when
 * an input or property changes; instrument-function data are cached between runs and cleared when
 * that input changes or the state is tidied.
 */
package seed.minerva.lidar.model;

import numericalRecipes.NumericalRecipes;

import seed.minerva.ConnectionPoint;
import seed.minerva.RandomManager;
import seed.minerva.StateFullNodeImpl;
import seed.minerva.nodetypes.DoubleArray;
import seed.minerva.nodetypes.DoubleMatrix;
import seed.minerva.nodetypes.DoubleValue;
import seed.minerva.nodetypes.IntegerValue;

public class PlasmaSignalOnADCTimebase extends StateFullNodeImpl {
    public static final String defaultName = "PlasmaSignalOnADCTimebase";
    /**
     * Speed of light in m/s, used to turn a distance along the line of sight into a round-trip
     * time.
     */
    private static final double c = 299792458;
    
    DoubleArray tpulseToBackwallTime;
    DoubleValue timingAdjust;
    DoubleValue signalDt;
    DoubleArray tpulseX0;
    DoubleMatrix photoElectronPlasmaSignal;
    private IntegerValue signalLength;
    InsFuncInterface instrumentFunctions;
    
    
    /**
     * Defaults to 0, which updateState rejects, so setEvalMode must be called with 1, 2 or 3
     * before the first update.
     */
    private int evalMode = 0;
    
    public static final int EVALMODE_NO_CONVOLUTION = 1;
    public static final int EVALMODE_CONVOLUTION_ERROR_COMPENSATED = 2;
    public static final int EVALMODE_LOS_CONVOLVE_AND_SAMPLE = 3;
    public static final int EVALMODE_INTEGATE_GRID_AND_CONVOLE_ON_DATA = 4;
    public static final int EVALMODE_CORRELATED = 5;

    public int getEvalMode() {
        return evalMode;
    }

    public void setEvalMode(int evalMode) {
        setChanged("evalMode");
        this.evalMode = evalMode;
    }
    
    /**
     *  turn generation of realistic photo and plasma electron noise on or off. (The default is no noise)
     */
    private boolean addPlasmaPENoise = false;
    
    /**
     * Marks the property as changed so the next update regenerates the signal with or without
     * noise.
     */
    public void setPhotoElecNoiseGeneration(boolean addPlasmaPENoise){
    	this.addPlasmaPENoise = addPlasmaPENoise;
    	setChanged("addPlasmaPENoise");
    }
    
    /**
     * Cache used by the convolution mode: the time step the instrument functions were sampled at,
     * their zero-padded FFTs and padded lengths, and their centres of mass used as time offsets;
     * cheese2 holds per-channel factors that scale the variance.
     */
    double insFuncDt; 
    int losN;
    double [][] insFuncs;
    double [] insFuncPeaks;
    double [] insFuncCOMs;
    double [] cheese2;
    double [][] insFuncFFTs;
    int [] fftLens;
    /**
     * Outputs, each nCh rows of signalLength samples; samples whose time falls outside the line of
     * sight stay zero.
     */
    double [][] signal;
    double [][] sigma2;
    
    public PlasmaSignalOnADCTimebase() {
        this(defaultName);
    }
    
    public PlasmaSignalOnADCTimebase(String name) {
        super(name);
        addConnectionPoint(new ConnectionPoint("tpulseToBackwallTime", DoubleArray.class, false,
                getField("tpulseToBackwallTime")));
        addConnectionPoint(new ConnectionPoint("timingAdjust", DoubleValue.class, false,
                getField("timingAdjust")));
        addConnectionPoint(new ConnectionPoint("signalDt", DoubleValue.class, false,
                getField("signalDt")));
        addConnectionPoint(new ConnectionPoint("tpulseX0", DoubleArray.class, false,
                getField("tpulseX0")));
        addConnectionPoint(new ConnectionPoint("photoElectronPlasmaSignal", DoubleMatrix.class, false,
                getField("photoElectronPlasmaSignal")));
        addConnectionPoint(new ConnectionPoint("signalLength", IntegerValue.class, false,
                getField("signalLength")));
        addConnectionPoint(new ConnectionPoint("instrumentFunctions", InsFuncInterface.class, false,
                getField("instrumentFunctions")));
    }
    
    /**
     * Get the matrix of signals from the plasma at time of these photons emission,
     * but after conversion from a ?m-length density to a ADCU density. This means
     * this signal could be added directly to a signal taken with the ADC.
     * @return the signal
     */
    public double [][] getPlasmaPhotoElecsPerADCU() {
        update();
        return signal;
    }
    
    /**
     * Variance estimate for each sample of the signal: the expected count, scaled by cheese2 in
     * modes 2 and 3.
     */
    public double [][] getPlasmaPhotoElecsPerADCUSigma2() {
        update();
        return sigma2;
    }
    
    private void calcSignal() {
    	// Cloning the outer array lets rows be replaced by noisy or convolved versions without
    	// touching the upstream node's matrix; the row arrays themselves stay shared until
    	// replaced.
    	double [][] photoElecs = ((double[][])photoElectronPlasmaSignal.getDoubleMatrix().clone());
        int nCh = photoElecs.length - 1;
        int sigLen = signalLength.getInteger();
        double [] losz = photoElecs[0];
        // Positions must be evenly spaced, with at least two points. A spacing of 0.005 m gives a
        // round-trip step of 2 × 0.005 / c ≈ 3.34e-11 s, and the first position gives each
        // channel's start time, which is negative when the line of sight starts before the
        // backwall.
        double losDz = losz[1] - losz[0];
        double losDt = 2.0 * losDz / c;
        losN = photoElecs[0].length;
        double [] losT0s = new double[nCh];
        for(int ch = 0; ch < nCh; ch++) {
            losT0s[ch] = 2.0 * losz[0] / c;
        }
        
        if (evalMode == EVALMODE_LOS_CONVOLVE_AND_SAMPLE){
        	// In this mode noise is added along the line of sight before convolution; in the other
        	// modes it is added to the ADC samples below.
        	if(addPlasmaPENoise){
        		photoElecs = addNoise(photoElecs);
        	}
        //do LOS convolution of the instrument function
            if(insFuncs == null  ||
                    insFuncDt != losDt ||
                    losN != photoElecs.length) {
                insFuncDt = losDt;
                insFuncs = instrumentFunctions.getInsFunc(Math.abs(losDt));
                insFuncPeaks = instrumentFunctions.getPeaks();
                insFuncCOMs = instrumentFunctions.getCentresOfMasses();
                
                fftLens = new int[nCh];
                insFuncFFTs = new double[nCh][];
                for(int ch = 0; ch < nCh; ch++) {
                    fftLens[ch] = losN + insFuncs[ch].length;
                    // Padding to at least the sum of both lengths keeps the FFT's circular
                    // convolution from wrapping, and rounding up to a power of two suits drealft:
                    // 201 points and a 100-point function give 301, so npow is 9 and the length is
                    // 512.
                    int npow = (int)Math.ceil(Math.log(fftLens[ch]) / Math.log(2.0));
                    fftLens[ch] = (int)Math.pow(2.0, npow);
                    insFuncFFTs[ch] = new double[fftLens[ch]];
                    System.arraycopy(insFuncs[ch], 0, insFuncFFTs[ch], 0, insFuncs[ch].length);
                    NumericalRecipes.drealft(insFuncFFTs[ch], fftLens[ch], 1);
                    //TODO: Insert type II cosine transform here
                }
            }
            
            for(int ch = 0; ch < nCh; ch++) {
                double [] lightSig = new double[fftLens[ch]];
                System.arraycopy(photoElecs[ch + 1], 0, lightSig, 0, losN);
                NumericalRecipes.drealft(lightSig, fftLens[ch], 1);
                //TODO: insert type-II cosine transform here
                lightSig = NumericalRecipes.fftMul(insFuncFFTs[ch], lightSig);
                NumericalRecipes.drealft(lightSig, fftLens[ch], -1);
                for(int i = 0; i < fftLens[ch]; i++) {
                    // The inverse drealft returns the data scaled by half the length, so
                    // multiplying by 2/n restores the convolution.
                    lightSig[i] *= 2.0 / fftLens[ch];
                }
                photoElecs[ch + 1] = lightSig;
                // The convolved rows are longer than losN and delayed by the instrument function's
                // centre of mass, so the channel's start time is moved back by that amount to keep
                // features in place.
                losT0s[ch] -= insFuncCOMs[ch];
            }
        } 

        signal = new double[nCh][sigLen];
        sigma2 = new double[nCh][sigLen];
        double [] tpX0s = tpulseX0.getDoubleArray();
        double [] tpbw = tpulseToBackwallTime.getDoubleArray();
        // cheese2 is fetched lazily for the two modes that use it and reused until
        // instrumentFunctions changes.
        if((evalMode == EVALMODE_CONVOLUTION_ERROR_COMPENSATED || evalMode == EVALMODE_LOS_CONVOLVE_AND_SAMPLE) && cheese2 == null) {
            cheese2 = instrumentFunctions.getCheeseFactors2();
        }
        double tAdjust = timingAdjust.getDouble();
        double sigDt = signalDt.getDouble();
        for(int ch = 0; ch < nCh; ch++) {
            for(int i = 0; i < sigLen; i++) {
                // A tpulseX0 array shorter than the channel count falls back to its first element
                // for the remaining channels.
                double tpX0 = tpX0s.length > ch ? tpX0s[ch] : tpX0s[0];
                double timeAfterBackwall = (i - tpX0) * sigDt - tpbw[ch] + tAdjust;                
                
                // Linear interplation of the correct LOS point
                double f = (timeAfterBackwall - losT0s[ch]) / losDt;
                int j = (int)Math.floor(f);
                f -= j;
                if(j >= 0 && j < photoElecs[ch + 1].length - 1) {
                    signal[ch][i] = (1.0 - f) * photoElecs[ch + 1][j] + f * photoElecs[ch + 1][j + 1];
                    // Integrate over the time period to convert from a length
                    // density to a single ADCU
                    signal[ch][i] *= sigDt / losDt;
                    
                    // Expected value sigma, sigma squared is estimate for
                    // next channel input. 
                    //TODO: Need computation of photoelectrons for expected 
                    // values and noise 
                    sigma2[ch][i] = signal[ch][i];
                    
                    if(addPlasmaPENoise && (evalMode == EVALMODE_NO_CONVOLUTION || evalMode == EVALMODE_CONVOLUTION_ERROR_COMPENSATED)) {
                        // Use normal approximation to Poisson distribution
                        signal[ch][i] += RandomManager.instance().nextNormal(0.0, Math.sqrt(signal[ch][i]));
                        if(signal[ch][i] < 0.0) {
                            signal[ch][i] = 0.0;
                        }
                    }

                    // In the two convolution-aware modes, the variance estimate, set to the count
                    // before any noise was added, is multiplied by the channel's cheese2 factor.
                    if(evalMode == EVALMODE_CONVOLUTION_ERROR_COMPENSATED || evalMode == EVALMODE_LOS_CONVOLVE_AND_SAMPLE) {
                        sigma2[ch][i] *= cheese2[ch];
                    }
                }
            }
        }
    }
    
	/**
	 * Draws each line-of-sight value from a normal distribution with mean and variance equal to
	 * that value, approximating Poisson counting noise, into new row arrays so the input rows stay
	 * as they were.
	 */
	private double [][] addNoise(double[][] photoElecs){
    	double [][] withNoise = new double[photoElecs.length][];
    	withNoise[0] = photoElecs[0]; //line of sight positions, passed through unchanged
    	RandomManager randMan = RandomManager.instance();
    	for(int i = 1; i < photoElecs.length;i++){
    		withNoise[i] = new double[photoElecs[i].length];
    		for(int j = 0; j < photoElecs[i].length;j++){
    			withNoise[i][j] = randMan.nextNormal(photoElecs[i][j], Math.sqrt(photoElecs[i][j]));
    		}
    	}
    	return withNoise;
    }
    
    @Override
    public void updateState() {
        // Only modes 1, 2 and 3 pass; anything else, including the default 0, throws before any
        // state changes.
        if(evalMode != EVALMODE_NO_CONVOLUTION &&
        		evalMode != EVALMODE_LOS_CONVOLVE_AND_SAMPLE &&
        		evalMode != EVALMODE_CONVOLUTION_ERROR_COMPENSATED) {
            throw new IllegalArgumentException("Unknown/unsupported evalMode " +
                    evalMode + ". Note that EVALMODE_CORRELATED and " +
                    "EVALMODE_INTEGATE_GRID_AND_CONVOLE_ON_DATA are not " +
                    "supported in Minerva.");
        }
        // Clearing these makes the next calcSignal refetch the instrument functions, their FFTs
        // and cheese2.
        if(isAncestorChanged("instrumentFunctions")) {
            insFuncs = null;
            cheese2 = null;
        }
        // Any input change, a new noise setting or a new mode recomputes the whole signal.
        if(signal == null || isAncestorChanged("tpulseToBackwallTime") ||
                isAncestorChanged("timingAdjust") ||
                isAncestorChanged("signalDt") ||
                isAncestorChanged("tpulseX0") ||
                isAncestorChanged("photoElectronPlasmaSignal") ||
                isAncestorChanged("signalLength") ||
                isPropertyChanged("addPlasmaPENoise") ||
                isPropertyChanged("evalMode")){
            calcSignal();
        }
    }

    @Override
    public void tidyUpState() {
        // Frees the cached arrays; a null signal makes the next update recompute, and a null
        // insFuncs makes the convolution mode rebuild its FFTs.
        super.tidyUpState();
        insFuncs = null;
        insFuncPeaks = null;
        insFuncCOMs = null;
        cheese2 = null;
        insFuncFFTs = null;
        signal = null;
        sigma2 = null;
    }    
}
