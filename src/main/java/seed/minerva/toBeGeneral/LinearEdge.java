package seed.minerva.toBeGeneral;

import java.lang.reflect.Field;

import seed.minerva.ConnectionPoint;
import seed.minerva.NodeImpl;
import seed.minerva.nodetypes.DoubleArray;
import seed.minerva.nodetypes.DoubleValue;
import seed.minerva.nodetypes.ScalarFunction1D;

/**
 * Three-piece profile: flat at offset outside, a linear ramp across the width, then a straight
 * line through the inner corner (x0-w/2, h). That line's gradient comes from grad1 or is matched
 * to a knot.
 */
public class LinearEdge extends NodeImpl implements ScalarFunction1D {
	/** Piecewise linear edge profile, with the inner gradient given directly or matched to a knot */
	public LinearEdge(String name) {
		super(name);
		// height, offset, centreX and width are read without null checks, so all four must be
		// connected before eval or the getters run.
		addConnectionPoint(new ConnectionPoint("height", DoubleValue.class, false, 
				this.getField("height")));
		addConnectionPoint(new ConnectionPoint("offset", DoubleValue.class, false, 
				this.getField("offset")));
		addConnectionPoint(new ConnectionPoint("centreX", DoubleValue.class, false, 
				this.getField("centreX")));
		addConnectionPoint(new ConnectionPoint("width", DoubleValue.class, false, 
				this.getField("width")));
		//alternative two
		addConnectionPoint(new ConnectionPoint("grad1", DoubleValue.class, true, 
				this.getField("grad1")));
		//alternative three
		addConnectionPoint(new ConnectionPoint("knotX", new Class[]{DoubleValue.class, DoubleArray.class}, true,
																	new Field[]{this.getField("knotXVal"), this.getField("knotXArr")}));
		// knotX and knotY each accept one DoubleValue or one DoubleArray. The class and field
		// arrays pair up by position, so a value fills knotXVal and an array fills knotXArr.
		addConnectionPoint(new ConnectionPoint("knotY", new Class[]{DoubleValue.class, DoubleArray.class}, true,
																	new Field[]{this.getField("knotYVal"), this.getField("knotYArr")}));
	}
	
	DoubleValue height;
	DoubleValue offset;
	DoubleValue centreX;
	DoubleValue width;
	DoubleValue grad1;
	DoubleValue knotXVal;
	DoubleValue knotYVal;
	DoubleArray knotXArr;
	DoubleArray knotYArr;
	
	private double xn = Double.NaN;
	private double yn = Double.NaN;
	private double zn = Double.NaN;
	
	public double[] eval(double[] x) {		
		final int n = x.length;
		final double[] y = new double[n];
		final double h = height.getDouble();
		final double o = offset.getDouble();		
		final double x0 = centreX.getDouble();
		final double w = width.getDouble();
		
		double A = (h-o)/2;
		double B = (h+o)/2;
		
		double g = getGrad(o, h, x0, w);
		
		// Example with h=4, o=0, x0=1, w=2: y is 0 for x>=2, rises to 4 at x=0 (x=0.5 gives 3),
		// and for x<0 follows 4+g*x.
		for (int i = 0; i < n; i++) {
			if      (Double.isNaN(x[i])) {
				y[i] = Double.NaN;
			}
			else if (x[i] > x0+w/2) {
				y[i] = o;
			}
			else if (x[i] >= x0-w/2) {
				// linear ramp from (x0+w/2, o) to (x0-w/2, h)
				y[i] = o+(h-o)*(0.5+(x0-x[i])/w);
			}
			else {
				// xn, yn -- (x0-w/2,h)
				y[i] = h-g*(x0-w/2-x[i]);
			}
		}
		
		return y;
	}

	/**
	 * grad1 wins over the knots, and a single knot value pair wins over the arrays; with neither,
	 * it throws. The returned gradient puts the knot on the inner line: corner (0,4) and knot
	 * (-1,5) give g = -1.
	 */
	private double getGrad(double o, double h, double x0, double w) {
		double a = Double.NaN;
		xn = Double.NaN;
		yn = Double.NaN;
		zn = Double.NaN;
				
		if(grad1 != null) {
			//Grad provided directly
			return grad1.getDouble();
		}
		else {
			//xn and yn are the xy position of the source point used to match the gradient.
			if(knotXVal != null && knotYVal != null) {
				// Single point given directly
				xn = knotXVal.getDouble();
				yn = knotYVal.getDouble();
			} else if(knotXArr != null && knotYArr != null) {
				// Use the last knot of the arrays
				double[] xnArr = knotXArr.getDoubleArray();
				double[] ynArr = knotYArr.getDoubleArray();
				// An empty knot array throws ArrayIndexOutOfBoundsException here.
				xn = xnArr[xnArr.length-1];
				yn = ynArr[ynArr.length-1];
			} else {
				throw new IllegalArgumentException("ModifiedTanhProfile node must have valid 'alpha' or ('knotX' and 'knotY') parents");
			}
			
			//Gradient of the line from the knot to the inner corner (x0-w/2, h)
			double x2 = (x0-w/2);
			double y2 = h;
			return (y2-yn)/(x2-xn);
		}
	}
	
	public double getMatchingGradient() {	
		final double h = height.getDouble();
		final double o = offset.getDouble();		
		final double x0 = centreX.getDouble();
		final double w = width.getDouble();
				
		return getGrad(o, h, x0, w);
	}

	/**
	 * Needs at least two knots in the arrays. Divides the gradient mismatch by half the last knot
	 * spacing: knots x=(0,2), y=(1,3) give slope 1 and divisor 1, so g=3 returns 2. A connected
	 * grad1 or single knot pair still sets g.
	 */
	public double getMatchingSecondDiff() {
		// Difference between the matched gradient and the gradient of the last two knots
		if(knotXArr != null && knotYArr != null) {
			final double h = height.getDouble();
			final double o = offset.getDouble();		
			final double x0 = centreX.getDouble();
			final double w = width.getDouble();
			
			double A = (h-o)/2;
			double B = (h+o)/2;
			
			double dydxMTanh = getGrad(o, h, x0, w);		
			
			double[] x = knotXArr.getDoubleArray();
			double[] y = knotYArr.getDoubleArray();
			
			int n = x.length;
			double xMid = (x[n-1]+x[n-2])/2;
			double dydxKnots = (y[n-1] - y[n-2])/ (x[n-1] - x[n-2]);
			
			return (dydxMTanh - dydxKnots)/(x[n-1] - xMid);		
		} else {
			throw new RuntimeException("To use ModifiedTanhProfile.getMatchingSecondDiff(), the node must have knotX and knotY connected to arrays.");
		}
	}

}
