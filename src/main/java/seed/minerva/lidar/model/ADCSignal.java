package seed.minerva.lidar.model;

import oneLiners.DataConvertPureJava;

import seed.minerva.ConnectionPoint;
import seed.minerva.RandomManager;
import seed.minerva.StateFullNodeImpl;
import seed.minerva.nodetypes.BooleanArray;
import seed.minerva.nodetypes.DoubleArray;
import seed.minerva.nodetypes.DoubleMatrix;
import seed.minerva.nodetypes.DoubleValue;
import seed.minerva.nodetypes.IntegerMatrix;

/**
 * This node converts the individual component signals from the lidar model to
 * an combined ADCU/ADCU signal when requested by an observer.
 * 
 * To avoid unnecessary repeated calculations the state sensitive connections 
 * are polled on all values and all results stored.
 */
public class ADCSignal extends StateFullNodeImpl {

	public static final String defaultName = "ADCSignal";
	
	//Connection points
	private DoubleMatrix nonPlasmaPhotoElecsPerADCU;
	private DoubleMatrix nonPlasmaPhotoElecsPerADCUSigma2;
	private DoubleMatrix elecBasline;
	private DoubleMatrix plasmaPhotoElecsPerADCU;
	private DoubleMatrix plasmaPhotoElecsPerADCUSigma2;
	private DoubleArray photoElectronFactors;
	private DoubleValue signalSaturationLevel;
	private DoubleValue elecSigma;
	private IntegerMatrix plasmaRegion;
	private BooleanArray channelEnable;
	
	//Input parameters
	private boolean evalPlasma = true;
	private boolean evalPlasmaRegion;
	private boolean evalNonPlasmaRegion = true;
	private double inflateSigma = 1.0;
	private boolean addElecNoise = false;
	private boolean reduceSigmaForSaturatedPredictions = true;
	private double[] noEvalPast; //Exclude past some time t0 = [ch]
	
	//Outputs 
	private boolean[] dataPointEn;
	private double[][] signal;
	private double[][] sigma2;
	
	double oldBaseline;
	double oldNonPlasmaPE;
	double oldNonPlasmaPESigma2;
	double oldPeToADCU;

	double oldPlasmaPE;
	double oldPlasmaPESigma2;
	double oldSigmaElec2;
	double oldSatLevel;
		
	public ADCSignal(){
		this(defaultName);
	}
	
	public ADCSignal(String name){
		super(name);
		//Generate names for the connection points
		addConnectionPoint(new ConnectionPoint("nonPlasmaPhotoElecsPerADCU",DoubleMatrix.class,false,getField("nonPlasmaPhotoElecsPerADCU")));
		addConnectionPoint(new ConnectionPoint("nonPlasmaPhotoElecsPerADCUSigma2",DoubleMatrix.class,false,getField("nonPlasmaPhotoElecsPerADCUSigma2")));
		addConnectionPoint(new ConnectionPoint("elecBasline",DoubleMatrix.class,false,getField("elecBasline")));
		addConnectionPoint(new ConnectionPoint("plasmaPhotoElecsPerADCU",DoubleMatrix.class,false,getField("plasmaPhotoElecsPerADCU")));
		addConnectionPoint(new ConnectionPoint("plasmaPhotoElecsPerADCUSigma2",DoubleMatrix.class,false,getField("plasmaPhotoElecsPerADCUSigma2")));
		addConnectionPoint(new ConnectionPoint("photoElectronFactors",DoubleArray.class,false,getField("photoElectronFactors")));
		addConnectionPoint(new ConnectionPoint("signalSaturationLevel",DoubleValue.class,false,getField("signalSaturationLevel")));
		addConnectionPoint(new ConnectionPoint("elecSigma",DoubleValue.class,false,getField("elecSigma")));
		addConnectionPoint(new ConnectionPoint("plasmaRegion",IntegerMatrix.class,false,getField("plasmaRegion") ));
		addConnectionPoint(new ConnectionPoint("channelEnable",BooleanArray.class,false,getField("channelEnable") ));
	}
	
	public void setInflateSigma(double inflateSigma) {
		setChanged("inflateSigma");
		this.inflateSigma = inflateSigma;
	}

	public void setElecNoiseGeneration(boolean addElecNoise) {
		this.addElecNoise = addElecNoise;
		setChanged( "addElecNoise" );
	}
	
	/**
	 * update() runs first so the returned arrays match the current inputs. The internal arrays are
	 * returned, not copies.
	 */
	public double[][] getADCUPerADCU(){
		update();
		return signal;
	}
	
	public double[][] getADCUPerADCUSigma2(){
		update();
		return sigma2;
	}
	
	public double[] getADCUPerADCUSingleArray(){
		update();
		return DataConvertPureJava.doubleFlatten2DTo1D( signal );
	}
	
	public double[] getADCUPerADCUSigma2SingleArray(){
		update();
		return DataConvertPureJava.doubleFlatten2DTo1D( sigma2 );
	}
	
	/**
	 * Combines the non-plasma and (optionally) plasma photoelectron signals into
	 * the ADCU signal, its variance and the per data point evaluation mask.
	 */
	public void calcSignal(){
		double[][] baseline = elecBasline.getDoubleMatrix();
		double[][] nonPlasmaPE = nonPlasmaPhotoElecsPerADCU.getDoubleMatrix();
		double[][] nonPlasmaPESigma2 = nonPlasmaPhotoElecsPerADCUSigma2.getDoubleMatrix();
		double[] peToADCU = photoElectronFactors.getDoubleArray();
		// The electronics sigma is squared here so it can be added as a variance.
		double sigmaElec2 = elecSigma.getDouble() * elecSigma.getDouble(); 
		
		// The plasma matrices stay null when evalPlasma is false and are only read under the same
		// flag.
		double[][] plasmaPE = null;
		double[][] plasmaPESigma2 = null;
		int[][] plRegion = plasmaRegion.getIntegerMatrix();
		if( evalPlasma ){
			plasmaPE = plasmaPhotoElecsPerADCU.getDoubleMatrix();
			plasmaPESigma2 = plasmaPhotoElecsPerADCUSigma2.getDoubleMatrix();
		}
		double satLevel =  signalSaturationLevel.getDouble();
		// The channel count and signal length come from the baseline, so it needs at least one
		// channel, and every other matrix must be at least nCh by sigLen.
		int nCh = baseline.length;
		int sigLen = baseline[0].length;
		signal = new double[nCh][sigLen];
		sigma2 = new double[nCh][sigLen];
		dataPointEn = new boolean[nCh*sigLen];
		RandomManager randGen = RandomManager.instance(); 
		//Calculate signal in ADCU/ADCU 
		for ( int ch = 0; ch < nCh; ch++ ) {
			for ( int i = 0; i < sigLen; i++ ) {
				signal[ch][i] = nonPlasmaPE[ch][i]; //In some cases we ignore plasma contribution
				sigma2[ch][i] = nonPlasmaPESigma2[ch][i]; //In some cases we ignore plasma sigma2 contribution
				if ( evalPlasma ) {
					signal[ch][i] += plasmaPE[ch][i];
					sigma2[ch][i] += plasmaPESigma2[ch][i];
				}
				
				//Scale photoelectrons to ADCU, add the baseline and the electronics variance
				signal[ch][i] = signal[ch][i] * peToADCU[ch] + baseline[ch][i];
				// The variance scales with the square of the factor, so 4 photoelectrons squared
				// at 2 ADCU each gives 16, plus the electronics variance.
				sigma2[ch][i] = sigma2[ch][i] * peToADCU[ch]*peToADCU[ch] + sigmaElec2;
				
				// Noise is drawn after the variance is set and before the saturation check, so a
				// noisy sample can still be clamped.
				if( addElecNoise )
					signal[ch][i] += randGen.nextNormal( 0, Math.sqrt( sigmaElec2 ) );

				//If saturated than assume that you are in 'no signal area' and reduce reported 
				//sigma2 to electronics noise level.  
				if ( reduceSigmaForSaturatedPredictions && signal[ch][i] > satLevel ) {
					signal[ch][i] = satLevel;
					sigma2[ch][i] = sigmaElec2;
				}
				// plRegion[ch] holds an inclusive start and end sample index for that channel.
				boolean plRegionBool = i >= plRegion[ch][0] && i <= plRegion[ch][1];
				// The mask is flattened by channel, e.g. ch 2, sigLen 1000, i 5 gives index 2005.
				dataPointEn[ch*sigLen+i] = channelEnable.getBooleanArray()[ch] && (plRegionBool?evalPlasmaRegion:evalNonPlasmaRegion);
				// noEvalPast holds one sample threshold per channel, and every point from that
				// index onwards is disabled.
				if( noEvalPast != null && i>= noEvalPast[ch]  )
					dataPointEn[ch*sigLen+i] = false; 
				
				//Inflate variance
				sigma2[ch][i] *= inflateSigma * inflateSigma;
			}
		}
	}
	
	public void updateState() {
		// A null signal, as after tidyUpState, forces a full recalculation. A setter's setChanged
		// name has to appear in this list for the change to trigger one.
		if ( signal == null || 
				isAncestorChanged("nonPlasmaPhotoElecsPerADCU") || isAncestorChanged("nonPlasmaPhotoElecsPerADCUSigma2")  ||
					isAncestorChanged("elecBasline") || isAncestorChanged("plasmaPhotoElecsPerADCU") ||
					isAncestorChanged("plasmaPhotoElecsPerADCUSigma2") || isAncestorChanged("photoElectronFactors") || 
					isAncestorChanged("signalSaturationLevel") ||  isAncestorChanged( "backwallX0" ) || 
					isAncestorChanged("elecSigma") ||  isPropertyChanged( "evalPlasma" ) 
			||  isPropertyChanged( "evalPlasmaRegion" ) || isPropertyChanged( "evalNonPlasmaRegion" ) || isPropertyChanged( "evalChannel" ) || isPropertyChanged("plasmaRegion") || isAncestorChanged("plasmaRegion") || isAncestorChanged("channelEnable")
			|| isPropertyChanged("inflateSigma") || isPropertyChanged("addElecNoise") || isPropertyChanged( "nonPlasmaNoise" ) || isPropertyChanged( "reduceSigmaForSaturatedPredictions" ) 
			|| isPropertyChanged( "noEvalPast" ) ){
			calcSignal();
		}
	}
	
	public void tidyUpState(){
		super.tidyUpState();
		// Clearing signal makes the next updateState recalculate everything.
		signal = null;
		sigma2 = null;
		dataPointEn = null;
	}


	public int[][] getPlasmaRegion(){return  plasmaRegion.getIntegerMatrix();}
	public boolean getEvalPlasmaRegion(){return  evalPlasmaRegion;}
	public boolean[] getEvalChannel(){return  channelEnable.getBooleanArray();}

	public boolean getEvalPlasma(){update();return  evalPlasma;}

	/**
	 * Should the data points inside the plasma region be evaluated?
	 * @param evalPlasmaRegion
	 */
	public void setEvalPlasmaRegion(boolean evalPlasmaRegion){
		this.evalPlasmaRegion = evalPlasmaRegion;
		setChanged( "evalPlasmaRegion" );
	}

	/**
	 * Should the data points outside the plasma region be evaluated?
	 * @param evalNonPlasmaRegion
	 */
	public void setEvalNonPlasmaRegion(boolean evalNonPlasmaRegion){
		this.evalNonPlasmaRegion = evalNonPlasmaRegion;
		setChanged( "evalNonPlasmaRegion" );
	}

	/**
	 * Should the plasma signal be included in the resultant signal?
	 * @param evalPlasma
	 */
	public void setEvalPlasma(boolean evalPlasma){
		this.evalPlasma = evalPlasma;
		setChanged( "evalPlasma" );
	}
	
	public boolean[] getDataPointEvalEnable(){
		update();
		return  dataPointEn;
	}

	public void setReduceSigmaForSaturatedPredictions(boolean reduceSigmaForSaturatedPredictions) {
		this.reduceSigmaForSaturatedPredictions = reduceSigmaForSaturatedPredictions;
		setChanged( "reduceSigmaForSaturatedPredictions" );
	}

	public void setNoEvalPast(double[] noEvalPast) {
		this.noEvalPast = noEvalPast;
		setChanged( "noEvalPast" );
	}
}
