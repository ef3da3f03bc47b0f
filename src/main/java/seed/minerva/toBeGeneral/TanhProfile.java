/*
 * Evaluates a single tanh step whose centre, level, width and height are read from connected
 * DoubleValue inputs on each eval call. internalY0 picks whether centreY is the bottom, middle or
 * top level of the step, and reverseLeftRight mirrors the step.
 */
package seed.minerva.toBeGeneral;

import seed.minerva.ConnectionPoint;
import seed.minerva.NodeImpl;
import seed.minerva.nodetypes.DoubleValue;
import seed.minerva.nodetypes.ScalarFunction1D;

public class TanhProfile extends NodeImpl implements ScalarFunction1D {
	/////////////////////////////////////////////////////////////////////////
	
	DoubleValue centreX; /** position of profile's centre*/
	DoubleValue centreY; /** psi value of profile's centre*/
	DoubleValue width; /** width of fall-off from minimum. */
	DoubleValue height; /** height of tanh */
	/**
	 * Set only through the two-argument constructor; it negates the half-width used in eval.
	 */
	boolean reverseLeftRight = false;
	
	//profile = y0 + height/2 * (tanh((x-x0)/(width/2)) - internalY0)
	/** internalY0: 0 (y0 = tanh=0), -1 (y0 = tanh=-1, bottom), +1 (y0 = tanh=1, top) */
	private int internalY0 = -1;
	
	/////////////////////////////////////////////////////////////////////////
	
	public TanhProfile(String name,boolean reverseLeftRight) {
		this(name);
		this.reverseLeftRight = reverseLeftRight;

	}
	
	public TanhProfile(String name) {
		super(name);
		addConnectionPoint(new ConnectionPoint("centreX", DoubleValue.class, false, getField("centreX")));
		addConnectionPoint(new ConnectionPoint("centreY", DoubleValue.class, false, getField("centreY")));
		addConnectionPoint(new ConnectionPoint("width", DoubleValue.class, false, getField("width")));
		addConnectionPoint(new ConnectionPoint("height", DoubleValue.class, false, getField("height")));
	}
	
	/////////////////////////////////////////////////////////////////////////
	
	@Override
	public double[] eval(double[] x) {
		int n = x.length;
		double[] ret = new double[n];
		double x0 = centreX.getDouble();
		double y0 = centreY.getDouble();
		// A negative value here, from the flag or from a negative width, makes the step fall
		// instead of rise with x.
		double w = 0.5 * width.getDouble() * (reverseLeftRight ? -1 : 1);
		double h = height.getDouble()/2d;
		for(int i=0;i<n;i++){
			// With internalY0 at -1, centreY 1, height 4 and a positive width, the value is 1 far
			// left, 3 at centreX and 5 far right.
			ret[i] = (y0 + h * (Math.tanh( (x[i] - x0) / w ) - internalY0));
		}
		return ret;
	}
	
	/////////////////////////////////////////////////////////////////////////
	
	public void setY0IsBaseLevel(){
		// centreY becomes the level approached where tanh tends to -1.
		internalY0 = -1;
	}
	
	public void setY0IsTopLevel(){
		// centreY becomes the level where tanh tends to 1, so for a positive height the profile
		// stays at or below it.
		internalY0 = 1;
	}
	
	public void setY0IsCentreLevel(){
		internalY0 = 0;
	}
	
	/////////////////////////////////////////////////////////////////////////
}
