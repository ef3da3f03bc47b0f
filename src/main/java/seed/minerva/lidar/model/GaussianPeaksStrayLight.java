/*
 * Builds a per-channel stray-light matrix (nChannels by signalLength) as a sum of Gaussian peaks,
 * where peak i is placed on channel peakDefChannel[i] with amplitude peakAs[i], centre peakXs[i]
 * in sample index and FWHM peakWs[i]. updateState rebuilds the whole matrix from the connected
 * inputs each time it runs, and getDoubleMatrix calls update before returning it.
 */
package seed.minerva.lidar.model;

import seed.minerva.ConnectionPoint;
import seed.minerva.StateFullNodeImpl;
import seed.minerva.nodetypes.DoubleArray;
import seed.minerva.nodetypes.DoubleMatrix;
import seed.minerva.nodetypes.IntegerArray;
import seed.minerva.nodetypes.IntegerValue;

/**
 * This node calculates stray light contribution in the lidar model 
 */
public class GaussianPeaksStrayLight extends StateFullNodeImpl implements DoubleMatrix{

	public static final String defaultName = "GaussianPeaksStrayLight";
	
	public static final double r2p = Math.sqrt(2*Math.PI);
	
	/**
	 * Ratio of FWHM to Gaussian sigma, about 2.355, so a width of 4 samples gives a sigma of about
	 * 1.70.
	 */
	public static final double sigToFWHM = 2*Math.sqrt(2*Math.log(2));

	//Connection points
	DoubleArray peakAs;
	DoubleArray peakXs;
	DoubleArray peakWs;
	IntegerArray peakDefChannel;
	IntegerValue nChannels;
	IntegerValue signalLength;
	
	//Outputs 
	double[][] strayLight;
	
	public GaussianPeaksStrayLight(String name){
		super(name);
		//Generate names for the connection points
		addConnectionPoint(new ConnectionPoint("nChannels",IntegerValue.class,false,getField("nChannels")));
		addConnectionPoint(new ConnectionPoint("signalLength",IntegerValue.class,false,getField("signalLength")));
		addConnectionPoint(new ConnectionPoint("peakDefChannel",IntegerArray.class,false,getField("peakDefChannel")));
		addConnectionPoint(new ConnectionPoint("peakAs",DoubleArray.class,false,getField("peakAs")));
		addConnectionPoint(new ConnectionPoint("peakXs",DoubleArray.class,false,getField("peakXs")));
		addConnectionPoint(new ConnectionPoint("peakWs",DoubleArray.class,false,getField("peakWs")));
	}
	
	public void updateState() {
		int nCh = nChannels.getInteger();
		int sigLen = signalLength.getInteger();
		strayLight = new double[nCh][sigLen];
		//All peak definition arrays must be the same length
		int[] ch = peakDefChannel.getIntegerArray();
		double[] A = peakAs.getDoubleArray();
		double[] x = peakXs.getDoubleArray(); 
		double[] w = peakWs.getDoubleArray();
		for(int i=0;i<ch.length;i++){
			double sigma = w[i]/sigToFWHM;
			// Each peak is only evaluated within five widths either side of its centre, clipped to
			// the signal; e.g. x=10, w=2 gives j0=(int)0=0 and j1=(int)20.5=20.
			int j0 = (int) (x[i]-5*w[i]);
			int j1 = (int) (x[i]+5*w[i]+0.5);
			if(j0<0)j0=0;
			if(j1>=sigLen)j1=sigLen-1;
			for( int j=j0;j<=j1;j++){
				// Peaks on the same channel add together; a channel index outside 0..nChannels-1
				// throws.
				strayLight[ch[i]][j] += A[i]*Math.exp(-0.5*Math.pow((j-x[i])/sigma,2));
			}
		}
	}
	
	public void tidyUpState(){
		super.tidyUpState();
		strayLight = null;
	}

	public double[][] getDoubleMatrix(){
		update();
		return strayLight;
	}
}
