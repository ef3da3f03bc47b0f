/*
 * Builds, for each channel, the signal that does not come from the plasma: an electronic baseline
 * in ADC units, plus photo-electron contributions from a transmitted pulse, a switch-on transient,
 * ambient light, optional stray light and an exponential backwall term, with a variance estimate
 * for each sample. updateState compares which connected inputs or properties changed, rebuilds
 * only the cached interpolators and arrays affected, and then calls calcNonPlasma. Optional noise
 * can be added, first convolved with per-channel instrument functions through zero-padded FFTs
 * prepared in prepNoiseConvol. Getters call update() first, so results follow the current inputs.
 */
package seed.minerva.lidar.model;

import garlenex.LinearInterpolation1D;

import numericalRecipes.NumericalRecipes;

import seed.minerva.ConnectionPoint;
import seed.minerva.RandomManager;
import seed.minerva.StateFullNodeImpl;
import seed.minerva.nodetypes.DoubleArray;
import seed.minerva.nodetypes.DoubleMatrix;
import seed.minerva.nodetypes.DoubleValue;
import seed.minerva.nodetypes.IntegerValue;

public class NonPlasmaSignal extends StateFullNodeImpl {

	public final static String defaultName = "NonPlasmaSignal";

	/**
	 * Per-channel parameters, indexed by channel; X0 values shift a shape along the sample axis, A
	 * values scale it and Y0 values add an offset.
	 */
	private DoubleArray baselineA,baselineX0,baselineY0,
		tpulseA,tpulseX0,tpulseY0,
		switchOnA,switchOnX0,switchOnY0,
		ambientBeginX,ambientLevel,
		backwallX0,backwallA,backwallScaleLength;

	private IntegerValue nChannels,signalLength;

	/**
	 * Tabulated shapes with one row per channel; a row of the pulse or switch-on matrices may be
	 * missing or null, which turns that component off for the channel.
	 */
	private DoubleMatrix baselineShapeDataX, baselineShapeDataY,
		tpulseShapeDataX,tpulseShapeDataY,
		switchonShapeDataX, switchonShapeDataY;

	private DoubleArray cheeseFactors2; // ADCU -> sigma^2 factor

	private DoubleMatrix strayLight;
	private InsFuncInterface instrumentFunctions; // required for noise convolution
	private DoubleValue signalDt; // required for noise convolution

	/**
	 * Only the length of this array is used, to walk paramNames in step; its entries are taken
	 * when the object is built and are not read afterwards.
	 */
	private DoubleArray[] paramArrays = {baselineA,baselineX0,baselineY0,
		tpulseA,tpulseX0,tpulseY0,
		switchOnA,switchOnX0,switchOnY0,
		ambientBeginX,ambientLevel,
		backwallX0,backwallA,backwallScaleLength};

	public static String[] paramNames={"baselineA","baselineX0","baselineY0",
		"tpulseA","tpulseX0","tpulseY0",
		"switchOnA","switchOnX0","switchOnY0",
		"ambientBeginX","ambientLevel",
		"backwallX0","backwallA","backwallScaleLength"};

	private boolean[] tPulseEnabled;
	private boolean strayLightInhibit=false;
	private boolean backwallInhibit=false;
	private boolean addNonPlasmaNoise=false; // generate noise
	private boolean nonPlasmaNoiseConvolved=false; // prep for/do noise convolution

	/**
	 * Output caches of size nCh by sigLen; setting photoElecs to null forces all three to be
	 * reallocated by calcNonPlasma.
	 */
	private double[][] photoElecs;
	private double[][] photoElecsSigma2;
	private double[][] ADCU;

	private int nCh,sigLen;
	private LinearInterpolation1D[] baselineShape,tpulseShape,switchonShape;
	private double[][] stray;
	private double[] cheese2;

	/* for noise convolution */
	private double[][] insFuncs=null; // cleared in tidyUpState -- may get large
	private double[] insFuncPeaks;
	private double[] insFuncCOMs;
	private int[] fftLens;
	private double[][] insFuncFFTs; // cleared in tidyUpState -- may get large

	public NonPlasmaSignal(){
		this(NonPlasmaSignal.defaultName);
	}

	public NonPlasmaSignal(String name){
		super(name);
		for(int i=0;i<paramArrays.length;i++){
			// Registers every parameter array under the name in paramNames, so both arrays must
			// stay in the same order and each name must match a field of this class.
			addConnectionPoint(new ConnectionPoint(paramNames[i],DoubleArray.class,false,getField(paramNames[i])));
		}
		addConnectionPoint(new ConnectionPoint("nChannels", IntegerValue.class,false,getField("nChannels")));
		addConnectionPoint(new ConnectionPoint("signalLength", IntegerValue.class,false,getField("signalLength")));

		addConnectionPoint(new ConnectionPoint("baselineShapeDataX",DoubleMatrix.class,false,getField("baselineShapeDataX")));
		addConnectionPoint(new ConnectionPoint("baselineShapeDataY",DoubleMatrix.class,false,getField("baselineShapeDataY")));
		addConnectionPoint(new ConnectionPoint("tpulseShapeDataX",DoubleMatrix.class,false,getField("tpulseShapeDataX")));
		addConnectionPoint(new ConnectionPoint("tpulseShapeDataY",DoubleMatrix.class,false,getField("tpulseShapeDataY")));
		addConnectionPoint(new ConnectionPoint("switchonShapeDataX",DoubleMatrix.class,false,getField("switchonShapeDataX")));
		addConnectionPoint(new ConnectionPoint("switchonShapeDataY",DoubleMatrix.class,false,getField("switchonShapeDataY")));
		addConnectionPoint(new ConnectionPoint("cheeseFactors2",DoubleArray.class,false,getField("cheeseFactors2")));

		// Connection points marked true here cover the optional inputs; calcNonPlasma falls back
		// to a width factor of 1.0 when tpulseWidthAdjust is absent.
		addConnectionPoint(new ConnectionPoint("tpulseWidthAdjust",DoubleValue.class,true,getField("tpulseWidthAdjust")));
		addConnectionPoint(new ConnectionPoint("strayLight",DoubleMatrix.class,true,getField("strayLight")));

		/* for noise convolution */
		addConnectionPoint(new ConnectionPoint("instrumentFunctions",InsFuncInterface.class,true,getField("instrumentFunctions")));
		addConnectionPoint(new ConnectionPoint("signalDt",DoubleValue.class,true,getField("signalDt")));
	}

	private DoubleValue tpulseWidthAdjust;
	public boolean forceSwitchOnReinit=false; // force recalculation on next update

	@Override
	public void updateState(){

		/* determine what has changed */
		boolean datasizeChanged=isAncestorChanged("nChannels")||isAncestorChanged("signalLength");
		boolean blChanged=isAncestorChanged("baselineShapeDataX")||isAncestorChanged("baselineShapeDataY");
		boolean tpChanged=isAncestorChanged("tpulseShapeDataX")||isAncestorChanged("tpulseShapeDataY");
		boolean soChanged=isAncestorChanged("switchonShapeDataX")||isAncestorChanged("switchonShapeDataY");
		boolean insfChanged=isAncestorChanged("cheeseFactors2");
		// Stray-light changes count only while a stray-light input is connected.
		boolean strayChanged=strayLight!=null&&(isAncestorChanged("strayLight")||isPropertyChanged("strayLightInhibit"));

		/* re-initialise as required */
		if(datasizeChanged){
			nCh=nChannels.getInteger();
			sigLen=signalLength.getInteger();

			tPulseEnabled=new boolean[nCh];
			for(int ch=0;ch<nCh;ch++) tPulseEnabled[ch]=true;
			// Clearing the outputs makes the later check reallocate them at the new size.
			photoElecs=null; // reinit if size changed
		}

		/*****************************************************/
		if(baselineShape==null||datasizeChanged||blChanged){
			baselineShape=new LinearInterpolation1D[nCh];
			for(int ch=0;ch<nCh;ch++){
				double[] blX=baselineShapeDataX.getDoubleMatrix()[ch].clone();
				double[] blY=baselineShapeDataY.getDoubleMatrix()[ch].clone();
				// Rows are cloned so that later edits to the input matrix do not alter the
				// interpolator; the first Y value is passed as the third argument, whereas the
				// pulse and switch-on shapes pass 0.
				baselineShape[ch]=new LinearInterpolation1D(blX,blY,blY[0]);
			}
		}

		if(tpulseShape==null||datasizeChanged||tpChanged){
			tpulseShape=new LinearInterpolation1D[nCh];
			double[][] tpDataX=tpulseShapeDataX.getDoubleMatrix().clone();
			double[][] tpDataY=tpulseShapeDataY.getDoubleMatrix().clone();

			// Channels beyond the supplied rows keep a null shape, which calcNonPlasma treats as
			// having no contribution.
			for(int ch=0;ch<nCh;ch++)
				if(tpDataX.length>ch)
					if(tpDataX[ch]!=null)
						tpulseShape[ch]=new LinearInterpolation1D(tpDataX[ch],tpDataY[ch],0);
		}

		if(switchonShape==null||datasizeChanged||soChanged){
			switchonShape=new LinearInterpolation1D[nCh];
			double[][] soDataX=switchonShapeDataX.getDoubleMatrix().clone();
			double[][] soDataY=switchonShapeDataY.getDoubleMatrix().clone();

			for(int ch=0;ch<nCh;ch++)
				if(soDataX.length>ch)
					if(soDataX[ch]!=null)
						switchonShape[ch]=new LinearInterpolation1D(soDataX[ch],soDataY[ch],0);
		}

		if(insfChanged){
			cheese2=cheeseFactors2.getDoubleArray();
		}

		if(strayLight==null||strayLightInhibit){
			stray=null;
		}else{
			if(stray==null||strayChanged) stray=strayLight.getDoubleMatrix();
		}

		boolean noiseChanged=isPropertyChanged("nonPlasmaNoise");
		// Convolved noise needs the instrument FFTs; they are rebuilt when missing, when sizes
		// change or when their inputs change, and noiseChanged then forces a full recalculation.
		if(addNonPlasmaNoise&&nonPlasmaNoiseConvolved){
			if(instrumentFunctions==null||signalDt==null)
				throw new RuntimeException("Instrument functions and signalDt need to be connected to "
						+"add convolved noise to no plasma signal.");
			if(insFuncs==null||datasizeChanged||isAncestorChanged("instrumentFunctions")||isAncestorChanged("signalDt")){
				prepNoiseConvol();
				noiseChanged=true;
			}
		}

		/*****************************************************/
		if(photoElecs==null||datasizeChanged||tpChanged||soChanged||blChanged||insfChanged||forceSwitchOnReinit||
				isAncestorChanged("tpulseWidthAdjust")||strayChanged||isPropertyChanged("backwallInhibit")||
				noiseChanged){
			forceSwitchOnReinit=false;
			calcNonPlasma();
		}else{
			// Nothing structural changed, so only a change in a per-channel parameter array leads
			// to a recalculation; one call covers all of them, hence the break.
			for(int i=0;i<paramArrays.length;i++){
				if(isAncestorChanged(paramNames[i])){
					calcNonPlasma();
					break;
				}
			}
		}
	}

	@Override
	public void tidyUpState(){
		super.tidyUpState();
		// Nulling the shapes and outputs frees memory, and also makes the next updateState rebuild
		// them, because each rebuild test checks for null.
		baselineShape=null;
		tpulseShape=null;
		switchonShape=null;
		stray=null;
		photoElecs=null;
		photoElecsSigma2=null;
		ADCU=null;

		/* noise stuff */
		insFuncs=null;
		insFuncPeaks=null;
		insFuncCOMs=null;
		fftLens=null;
		insFuncFFTs=null;
	}

	public void calcNonPlasma(){

		if(photoElecs==null){
			photoElecs=new double[nCh][sigLen];
			photoElecsSigma2=new double[nCh][sigLen];
			ADCU=new double[nCh][sigLen];
		}

		double[] blX0=baselineX0.getDoubleArray(),blY0=baselineY0.getDoubleArray(),blA=baselineA.getDoubleArray(),
			tpX0=tpulseX0.getDoubleArray(),tpY0=tpulseY0.getDoubleArray(),tpA=tpulseA.getDoubleArray(),
			soX0=switchOnX0.getDoubleArray(),soY0=switchOnY0.getDoubleArray(),soA=switchOnA.getDoubleArray(),
			bwX0=backwallX0.getDoubleArray(),bwA=backwallA.getDoubleArray(),bwL=backwallScaleLength.getDoubleArray();

		double[] alBegin=ambientBeginX.getDoubleArray(),alLevel=ambientLevel.getDoubleArray();

		double wAdjust=tpulseWidthAdjust!=null ?tpulseWidthAdjust.getDouble() :1.0;
		for(int ch=0;ch<nCh;ch++){
			// The pulse and switch-on window bounds are cast to int, which truncates toward zero.
			// Example: baseline X from -5 to 20 with blX0=100 gives blI0=95 and blI1=121.
			double[] blShapeX=baselineShape[ch].getX(),blShapeY=baselineShape[ch].getF(),
				tpShapeX=tpulseShape[ch]!=null?tpulseShape[ch].getX():null,
				soShapeX=switchonShape[ch]!=null?switchonShape[ch].getX():null;

			int blI0=0,blI1=0,tpI0=0,tpI1=0,soI0=0,soI1=0;
			try{
				blI0=(int)(blShapeX[0]+blX0[ch]);
				blI1=(int)(blShapeX[blShapeX.length-1]+blX0[ch]+1);

				if(tpShapeX!=null&&tpX0.length>ch){
					// Dividing by wAdjust in eval below stretches the pulse. wAdjust=2 doubles its
					// width, so the window is scaled by the same factor.
					tpI0=(int)(tpShapeX[0]*wAdjust+tpX0[ch]);
					tpI1=(int)(tpShapeX[tpShapeX.length-1]*wAdjust+tpX0[ch]+1);
				}else{
					// A window of -1 to -1 can never hold a sample, because i>-1 and i<=-1 cannot
					// both be true, so a missing shape adds nothing.
					tpI0=-1;
					tpI1=-1;
				}

				if(soShapeX!=null&&soX0.length>ch){
					soI0=(int)(soShapeX[0]+soX0[ch]);
					soI1=(int)(soShapeX[soShapeX.length-1]+soX0[ch]+1);
				}else{
					soI0=-1;
					soI1=-1;
				}
			}catch(NullPointerException err){
				err.printStackTrace();
				throw new RuntimeException("NonPlasmaSignal is being used on uninitialised "
						+"signal components. You must manually call "
						+"SignalComponentsContainer.createParameterArrays() first.");
			}catch(ArrayIndexOutOfBoundsException err){
				err.printStackTrace();
				throw new RuntimeException("NonPlasmaSignal is being used on uninitialised "
						+"signal components. You must manually call "
						+"SignalComponentsContainer.createParameterArrays() first.");
			}

			for(int i=0;i<sigLen;i++){
				ADCU[ch][i]=0;
				photoElecs[ch][i]=0;
				photoElecsSigma2[ch][i]=0;

				ADCU[ch][i]+=blY0[ch];
				// Outside the tabulated range the baseline is held at its first or last Y value,
				// so the interpolator is evaluated only inside the window.
				if(i<blI0) ADCU[ch][i]+=blA[ch]*blShapeY[0];
				else if(i>blI1) ADCU[ch][i]+=blA[ch]*blShapeY[blShapeY.length-1];
				else ADCU[ch][i]+=blA[ch]*baselineShape[ch].eval(i-blX0[ch]);

				// A channel without a pulse offset entry adds 0; the switch-on offset must exist
				// for every channel.
				photoElecs[ch][i]+=(tpY0.length>ch?tpY0[ch]:0)+soY0[ch];

				// Ambient light starts strictly after ambientBeginX: with a begin value of 50.0
				// the first sample that gets it is i=51.
				if(i>alBegin[ch]) photoElecs[ch][i]+=alLevel[ch];

				// Dividing the offset by wAdjust stretches the shape in time; with wAdjust=2,
				// sample tpX0+10 reads the shape at 5.
				if(i>tpI0&&i<=tpI1) photoElecs[ch][i]+=tpA[ch]*tpulseShape[ch].eval((i-tpX0[ch])/wAdjust);

				if(i>soI0&&i<=soI1) photoElecs[ch][i]+=soA[ch]*switchonShape[ch].eval(i-soX0[ch]);

				if(stray!=null) photoElecs[ch][i]+=stray[ch][i];
				if(backwallInhibit){
					// The variance is cheeseFactors2 times the photo-electron count, taken before
					// any noise is added; with the backwall inhibited, that term is simply left
					// out of both the signal and the variance.
					photoElecsSigma2[ch][i]=cheese2[ch]*photoElecs[ch][i];
				}else{
					// The backwall term equals bwA at i=bwX0 and changes by a factor of e for each
					// bwL samples; the sign of bwL sets whether it grows or decays.
					photoElecs[ch][i]+=bwA[ch]*Math.exp((i-bwX0[ch])/bwL[ch]);
					photoElecsSigma2[ch][i]=cheese2[ch]*photoElecs[ch][i];
				}
				// A negative or zero count would give a negative or zero variance, so it is
				// clamped to 0.
				if(photoElecsSigma2[ch][i]<=0) photoElecsSigma2[ch][i]=0;
			}

			/* add non-plasma noise */
			if(addNonPlasmaNoise){
				double[] noise=new double[sigLen];
				for(int i=0;i<sigLen;i++){
					// Noise has standard deviation sqrt(ambientLevel) and is drawn only between
					// the ambient start and backwallX0, and only when the ambient level is
					// positive.
					if(i>alBegin[ch]&&alLevel[ch]>0&&i<bwX0[ch])
						noise[i]=RandomManager.instance().nextNormal(0,Math.sqrt(alLevel[ch]));
				}
				if(nonPlasmaNoiseConvolved) convolveNoise(ch,noise);
				for(int i=0;i<sigLen;i++) photoElecs[ch][i]+=noise[i];
			}
		}
	}

	private void prepNoiseConvol(){

		double dt=signalDt.getDouble();

		/* get the instrument functions from the instr. function interface */
		insFuncs=instrumentFunctions.getInsFunc(dt);
		insFuncPeaks=instrumentFunctions.getPeaks();
		insFuncCOMs=instrumentFunctions.getCentresOfMasses();

		/* prepare and compute FFTs thereof */
		fftLens=new int[nCh];
		insFuncFFTs=new double[nCh][];
		for(int ch=0;ch<nCh;ch++){
			// Padding to at least sigLen plus the instrument-function length keeps the circular
			// FFT convolution from wrapping around; for example 1000+200=1200 rounds up to 2048.
			fftLens[ch]=sigLen+insFuncs[ch].length;
			int npow=(int)Math.ceil(Math.log(fftLens[ch])/Math.log(2));
			fftLens[ch]=(int)Math.pow(2,npow);
			insFuncFFTs[ch]=new double[fftLens[ch]];
			System.arraycopy(insFuncs[ch],0,insFuncFFTs[ch],0,insFuncs[ch].length);
			// Forward real FFT done once per channel, so convolveNoise only has to transform the
			// noise.
			NumericalRecipes.drealft(insFuncFFTs[ch],fftLens[ch],1);
		}
	}

	private void convolveNoise(int ch,double[] noise){

		double dt=signalDt.getDouble();

		/* convolve the noise signal with the instrument function */
		double[] lightSig=new double[fftLens[ch]];
		System.arraycopy(noise,0,lightSig,0,noise.length);
		NumericalRecipes.drealft(lightSig,fftLens[ch],1);
		lightSig=NumericalRecipes.fftMul(insFuncFFTs[ch],lightSig);
		NumericalRecipes.drealft(lightSig,fftLens[ch],-1);
		// The inverse real transform in this convention returns the values scaled by n/2, so
		// multiplying by 2/n restores the convolution values.
		for(int i=0;i<fftLens[ch];i++) lightSig[i]*=2.0/fftLens[ch];

		/* shift back by the instrument function's centre of mass */
		int i0=(int)(insFuncCOMs[ch]/dt);
		System.arraycopy(lightSig,i0,noise,0,noise.length);
	}

	/**
	 * The cached array itself is returned, not a copy, and it is overwritten on the next
	 * recalculation.
	 */
	public double[][] getNonPlasmaPhotoElecsPerADCU(){
		update();
		return photoElecs;
	}

	public double[][] getNonPlasmaPhotoElecsPerADCUSigma2(){
		update();
		return photoElecsSigma2;
	}

	public double[][] getElecBasline(){
		update();
		return ADCU;
	}

	public LinearInterpolation1D[] getTPulseShapes(){
		update();
		return tpulseShape;
	}

	public LinearInterpolation1D[] getSwitchOnShapes(){
		update();
		return switchonShape;
	}

	public LinearInterpolation1D[] getBaselineShapes(){
		update();
		return baselineShape;
	}

	public void setStrayLightInhibit(boolean inhibit){
		// Marking the property as changed makes the next updateState re-evaluate the stray-light
		// input and recalculate.
		strayLightInhibit=inhibit;
		setChanged("strayLightInhibit");
	}

	public void setBackwallInhibit(boolean inhibit){
		backwallInhibit=inhibit;
		setChanged("backwallInhibit");
	}

	/**
	 * The convolved flag has an effect only when noise generation is on; changing either flag
	 * triggers a recalculation, and turning convolution on also requires instrumentFunctions and
	 * signalDt to be connected.
	 */
	public void setNonPlasmaNoiseGeneration(boolean addNonPlasmaNoise,boolean nonPlasmaNoiseConvolved){
		this.addNonPlasmaNoise=addNonPlasmaNoise;
		this.nonPlasmaNoiseConvolved=nonPlasmaNoiseConvolved;
		setChanged("nonPlasmaNoise");
	}
}
