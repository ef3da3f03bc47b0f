/*
 * Evaluates a two-piece tanh profile joined at centreX, reading all six DoubleValue inputs afresh
 * on each eval call. Right of centreX it falls from centreY plus half of heightLower toward
 * centreY. Left of it, it climbs from that same value toward centreY plus half of both heights, so
 * the two pieces meet without a jump.
 */
package seed.minerva.toBeGeneral;

import seed.minerva.ConnectionPoint;
import seed.minerva.NodeImpl;
import seed.minerva.nodetypes.DoubleValue;
import seed.minerva.nodetypes.ScalarFunction1D;

public class SplitTanhProfile extends NodeImpl implements ScalarFunction1D {
	/////////////////////////////////////////////////////////////////////////
	
	DoubleValue centreX; /** position of profile's centre*/
	DoubleValue centreY; /** psi value of profile's centre*/
	DoubleValue widthLeft; /** width of fall-off from minimum. */
	DoubleValue heightLower; /** height of tanh */
	
	DoubleValue widthRight; /** width of fall-off from minimum. */
	DoubleValue heightUpper; /** height of tanh */
	
	/////////////////////////////////////////////////////////////////////////
	
	public SplitTanhProfile(final String name) {
		// Each of the six inputs is registered under the same name as the field handed to
		// getField.
		super(name);
		addConnectionPoint(new ConnectionPoint("centreX", DoubleValue.class, false, getField("centreX")));
		addConnectionPoint(new ConnectionPoint("centreY", DoubleValue.class, false, getField("centreY")));
		addConnectionPoint(new ConnectionPoint("widthLeft", DoubleValue.class, false, getField("widthLeft")));
		addConnectionPoint(new ConnectionPoint("widthRight", DoubleValue.class, false, getField("widthRight")));
		addConnectionPoint(new ConnectionPoint("heightLower", DoubleValue.class, false, getField("heightLower")));
		addConnectionPoint(new ConnectionPoint("heightUpper", DoubleValue.class, false, getField("heightUpper")));
	}
	
	/////////////////////////////////////////////////////////////////////////
	
	@Override
	public double[] eval(double[] x) {
		int n = x.length;
		double[] ret = new double[n];
		double x0 = centreX.getDouble();
		double y0 = centreY.getDouble();
		double wL = 0.5 * widthRight.getDouble(); //the left side uses widthRight and the right side widthLeft
		double wR = 0.5 * widthLeft.getDouble();
		double hL = heightLower.getDouble()/2d;
		double hU = heightUpper.getDouble()/2d;
		for(int i=0;i<n;i++){
			if(x[i] < x0) {
				// With centreY 0, heightLower 2 and heightUpper 4, hL is 1 and hU is 2, so this
				// branch starts at 1 next to x0 and tends to 3 far to the left for a positive
				// width.
				ret[i] = (y0 + hL + hU * Math.tanh( (x0 - x[i]) / wL ));
			}else {
				// This branch also takes x equal to x0, where the value is y0 plus hL; a zero
				// width there gives 0/0 and so NaN.
				ret[i] = (y0 + hL * (1 - Math.tanh( (x[i] - x0) / wR )));
			}
		}
		return ret;
	}
	
	/////////////////////////////////////////////////////////////////////////
}
