/*
 * Takes each channel's sampled instrument function (dataX positions, dataY values), turns the
 * positions into a time axis, optionally scales it by a stretch factor, and builds a linear
 * interpolator per channel. updateState resamples every channel on a grid of nCalcGrids points and
 * derives the peak time, the FWHM and the centre of mass from it, but only when dataX, dataY,
 * widthAdjust or the stretch property changed. If only dataY changed, the existing time axis and
 * interpolators are kept and just their values are replaced. Each getter calls update first; peaks
 * and centres are reported relative to the channel's first time t0, and the index variants divide
 * by dt.
 */
package seed.minerva.lidar.model;

import garlenex.LinearInterpolation1D;

import oneLiners.OneLiners;

import seed.minerva.ConnectionPoint;
import seed.minerva.StateFullNodeImpl;
import seed.minerva.nodetypes.DoubleMatrix;
import seed.minerva.nodetypes.DoubleValue;

/**
 * This node holds the per channel instrument functions and derives their peaks,
 * FWHMs and centres of mass, optionally stretched in time.
 */
public class InstrumentFunctions extends StateFullNodeImpl implements InsFuncInterface{

	//Connection points
	private DoubleMatrix dataX;
	private DoubleMatrix dataY;
	private DoubleValue signalDt;
	private DoubleValue widthAdjust;
	
	//Parameters
	private int nCalcGrids = 1000;
	private double stretch = 1;
	private boolean unstretchConvolComp = true;

	// Inner workings
	private int nCh;
	private double[][] t;
	private double[][] f;
	private LinearInterpolation1D[] interps;
	private double[] peaks;
	private double[] FWHMs;
	private double[] COMs;
	private double[] t0;
	private double[] t1;
	
	public InstrumentFunctions(String name){
		super(name);
		//Generate names for the connection points
		addConnectionPoint(new ConnectionPoint("dataX",DoubleMatrix.class,false,getField("dataX") ));
		addConnectionPoint(new ConnectionPoint("dataY",DoubleMatrix.class,false,getField("dataY") ));
		addConnectionPoint(new ConnectionPoint("signalDt",DoubleValue.class,false,getField("signalDt") ));
		addConnectionPoint(new ConnectionPoint("widthAdjust",DoubleValue.class,true,getField("widthAdjust") ));
	}
	
	public void updateState(){
		if ( isAncestorChanged("dataX") || isAncestorChanged("dataY") || isPropertyChanged("stretch") || isAncestorChanged("widthAdjust")  ){
			//if stretch has changed, pull it in
			if( widthAdjust!=null && isAncestorChanged("widthAdjust") ){
				stretch = widthAdjust.getDouble();
				setChanged("stretch");
			}
			//If the t is changed then recalculate the interplators
			if ( t == null || isAncestorChanged("dataX")||isPropertyChanged("stretch") ){
				double[][] tIn = dataX.getDoubleMatrix();
				f = dataY.getDoubleMatrix();
				nCh = tIn.length;
				double fullX = tIn[0][tIn[0].length-1] - tIn[0][0];
				t = new double[nCh][];
				//Large ranges are taken as sample indices, small ones as already in time
				if(fullX>1){
					for(int ch=0; ch<nCh; ch++){
						t[ch] = new double[tIn[ch].length];
						for(int i=0;i<tIn[ch].length;i++){
							t[ch][i] = tIn[ch][i] * signalDt.getDouble();
						}
					}
				} else {
					for(int ch=0; ch<nCh; ch++){
						t[ch] = tIn[ch].clone();
					}
				}
				// Stretch scales the time axis, so with stretch 1.1 a 100 ns function covers 110
				// ns.
				if(stretch != 1){
					for(int ch=0;ch<nCh;ch++){
						for(int i=0;i<tIn[ch].length;i++){
							t[ch][i] = t[ch][i] * stretch;
						}
					}
				}
				
				interps = new LinearInterpolation1D[nCh];
				t0 = new double[nCh];
				t1 = new double[nCh];
				for(int ch=0;ch<nCh;ch++){
					t0[ch] = t[ch][0];
					t1[ch] = t[ch][t[ch].length-1];
					interps[ch] = new LinearInterpolation1D( t[ch], f[ch], 0 );
				}
			} else {
				// Only dataY changed, so the time axis, t0 and t1 still hold and only the
				// interpolated values are refreshed.
				f = dataY.getDoubleMatrix();
				for(int ch=0;ch<nCh;ch++){
					interps[ch].setF( f[ch] );
				}
			}
			//Evaluate the instrument functions on a fine grid
			double[][] highResT = new double[nCh][];
			double[][] highResF = new double[nCh][];
			for(int ch=0;ch<nCh;ch++){
				highResT[ch] = OneLiners.linSpace( t0[ch], t1[ch], nCalcGrids );
				highResF[ch] = interps[ch].eval( highResT[ch] );
			}
			// Peaks come from the raw samples in t and f, and calcFWHMs needs them, so findPeaks
			// must run first.
			findPeaks();
			calcFWHMs( highResT, highResF );
			calcCentreOfMasses( highResT, highResF );
		}
	}
	
	public void tidyUpState(){
		super.tidyUpState();
		t = null;
		f = null;
		interps = null;
		t0 = null;
		t1 = null;
		peaks = null;
		FWHMs = null;
		COMs = null;
	}

	/**
	 * The strict comparison keeps the first sample on a tie for the maximum.
	 */
	private void findPeaks(){
		peaks = new double[nCh];
		for( int ch = 0; ch < nCh; ch++ ) {
			double peakF = Double.NEGATIVE_INFINITY;
			for( int i = 0; i < t[ch].length; i++ ) {
				if( f[ch][i] > peakF ) {
					peakF = f[ch][i];
					peaks[ch] = t[ch][i];
				}
			}
		}
	}

	private void calcFWHMs( double[][] X, double[][] Y ){
		FWHMs = new double[nCh];
		for( int ch = 0; ch < nCh; ch++ ) {
			int peakIdx = OneLiners.getNearestIndex( X[ch], peaks[ch] );
			int n = X[ch].length;
			//Search outwards only as far as the nearer edge allows
			double limit = (n - peakIdx) < peakIdx ? ( n - peakIdx ) : peakIdx;
			int i;
			for( i = 0; i < limit; i++ ) {
				// Stops at the first offset where the mean of the two symmetric samples drops
				// below half of the peak value.
				if( ( Y[ch][peakIdx-i] + Y[ch][peakIdx+i] ) / 2 < Y[ch][peakIdx] / 2 ) {
					break; // Found half max
				}
			}	
			if ( i==limit ) {
				System.err.println( "WARNING: Instrument function for ch" + ch + " never falls to half it's maximum before hitting the edge. I'll use the whole width as averaging period calculation for non-correlated calculation" );
			}
			// When the loop runs to the limit, peakIdx+i can reach n, so it is clamped to the last
			// point.
			int upperIdx = Math.min( peakIdx+i, n-1 );
			FWHMs[ch] = X[ch][upperIdx]-X[ch][peakIdx-i];
		}
	}

	private void calcCentreOfMasses( double[][] X, double[][] Y ){
		COMs = new double[nCh];
		for( int ch = 0; ch < nCh; ch++ ) {
			double sumXY = 0;
			double sumY = 0;
			for( int i = 0; i < X[ch].length; i++ ) {
				sumXY += X[ch][i] * Y[ch][i];
				sumY += Y[ch][i];
			}			
			// The fine grid is evenly spaced, so the spacing cancels from the weighted mean; an
			// all-zero function gives a division by zero and a NaN result.
			COMs[ch] = sumXY / sumY;
		}
	}
	
	public double[] getFWHMSeconds(){
		update();
		return FWHMs;
	}
	
	public double[] getApproxFWHMsInADCUs(){
		update();
		double[] ret =  new double[nCh];
		for( int ch =0;ch < nCh;ch++ ) {
			// Converts each FWHM from seconds into signal samples.
			ret[ch] = FWHMs[ch]/signalDt.getDouble(); 
		}
		return ret;
	}
	
	public double[] getCheeseFactors2(){
		update();
		double[] ret = new double[nCh];
		//For all of these unstrech the averaging coeficents if neccessary.
		//This can be considered as time dialation
		double sigDt = signalDt.getDouble();
		// Calculate assuming that the instrument function can be approximated as a normal gaussian
		for( int ch = 0; ch < nCh; ch++ ) {
			ret[ch] = (unstretchConvolComp ? stretch : 1) * 0.6642825/(FWHMs[ch]/(sigDt)); 
		}
		// Calculate assuming no regard for the instrument function
		ret = new double[nCh];
		// The ratio sum(f^2/dt)/(sum f)^2 uses the raw samples, with dt counted in signal samples.
		for( int ch = 0; ch < nCh; ch++ ) {
			double sum = 0;
			double sum2 = 0;
			for( int i = 0; i<f[ch].length-1; i++){
				double dt = (t[ch][i+1]-t[ch][i])/sigDt;
				sum  += f[ch][i];
				sum2 += f[ch][i]*f[ch][i]/dt;
			}	
			ret[ch] = sum2/(sum * sum);
		}
		return ret;
	}
	
	public double[] getPeaks(){
		update();
		double[] ret = new double[nCh];
		for( int ch = 0; ch < nCh; ch++ ) {
			// Peak times are measured from the start of each channel's instrument function.
			ret[ch] = peaks[ch]-t0[ch]; 
		}
		return ret;
	}
	public double[] getCentresOfMasses(){
		update();
		double[] ret = new double[nCh];
		for( int ch = 0; ch < nCh; ch++ ) {
			ret[ch] = COMs[ch]-t0[ch]; 
		}
		return ret;
	}
	public double[] getPeakIdxs( double dt ){ 
		double[] ret = getPeaks();
		// Divides the time offsets by dt to give positions in units of dt, which need not be whole
		// numbers.
		for( int ch = 0; ch < nCh; ch++ ) {
			ret[ch] = ret[ch]/dt;
		}
		return ret;
	}
	public double[] getCentreOfMassIdxs( double dt ){
		double[] ret = getCentresOfMasses();
		for( int ch = 0; ch < nCh; ch++ ) {
			ret[ch] = ret[ch]/dt;
		}
		return ret;
	}
	

	
	public double[][] getInsFunc( double dt ){
		update();
		double[][] ret = new double[nCh][];
		for( int ch = 0; ch < nCh; ch++ ) {
			// Resamples from t0 to t1 using dt, then divides by the sum so each channel's values
			// add up to one.
			ret[ch] = interps[ch].eval( OneLiners.linSpace( t0[ch], t1[ch], dt ) );
			//Normalise it to unity gain
			double sum = 0;
			for( int i = 0; i < ret[ch].length; i++ ) {
				sum +=  ret[ch][i];
			}
			for( int i = 0; i < ret[ch].length; i++ ) {
				ret[ch][i] = ret[ch][i]/sum;
			}
		}
		return ret;
	}
	
	
	
	/**
	 * Get the stretch theta0/theta1
	 * @return
	 */
	public double getStretch(){update();return stretch;}
	/**
	 * The change flag makes the next update rebuild the time axis and interpolators, unless a
	 * changed widthAdjust replaces this value first.
	 */
	public void setStretch(double stretch){ this.stretch = stretch; setChanged("stretch"); }
}
