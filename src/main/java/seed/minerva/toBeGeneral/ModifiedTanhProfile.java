/*
 * Evaluates a modified tanh edge profile y = B + A*((1+a*z)*e^z - e^-z)/(e^z + e^-z), with z =
 * 2*(centreX - x)/width, A = (height-offset)/2 and B = (height+offset)/2. y tends to offset on the
 * +ve x side, equals B at centreX and grows linearly in z on the -ve x side. The slope parameter a
 * either comes straight from alpha or is solved by getAlpha so the curve passes through a knot.
 * eval and both matching methods reread the parents on each call and go through getAlpha.
 */
package seed.minerva.toBeGeneral;

import java.lang.reflect.Field;

import seed.minerva.ConnectionPoint;
import seed.minerva.NodeImpl;
import seed.minerva.nodetypes.DoubleArray;
import seed.minerva.nodetypes.DoubleValue;
import seed.minerva.nodetypes.ScalarFunction1D;

public class ModifiedTanhProfile extends NodeImpl implements ScalarFunction1D {
	/** Modified hyberbolic tangent profile with matching gradient */
	public ModifiedTanhProfile(String name) {
		super(name);
		addConnectionPoint(new ConnectionPoint("height", DoubleValue.class, false, 
				this.getField("height")));
		addConnectionPoint(new ConnectionPoint("offset", DoubleValue.class, false, 
				this.getField("offset")));
		addConnectionPoint(new ConnectionPoint("centreX", DoubleValue.class, false, 
				this.getField("centreX")));
		addConnectionPoint(new ConnectionPoint("width", DoubleValue.class, false, 
				this.getField("width")));
		addConnectionPoint(new ConnectionPoint("alpha", DoubleValue.class, true, 
				this.getField("alpha")));				
		
		addConnectionPoint(new ConnectionPoint("knotX", new Class[]{DoubleValue.class, DoubleArray.class}, true,
																	new Field[]{this.getField("knotXVal"), this.getField("knotXArr")}));
		addConnectionPoint(new ConnectionPoint("knotY", new Class[]{DoubleValue.class, DoubleArray.class}, true,
																	new Field[]{this.getField("knotYVal"), this.getField("knotYArr")}));
	}
	
	DoubleValue height;
	DoubleValue offset;
	DoubleValue centreX;
	DoubleValue width;
	DoubleValue alpha;
	DoubleValue knotXVal;
	DoubleValue knotYVal;
	DoubleArray knotXArr;
	DoubleArray knotYArr;
	
	/**
	 * Knot position and its z, reset to NaN by every getAlpha call and left NaN when alpha is
	 * connected; only the failure message in eval reads them.
	 */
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
		
		double a = getAlpha(A, B, x0, w);		
		
		for (int i = 0; i < n; i++) {
			if (Double.isNaN(x[i])) {
				y[i] = Double.NaN;
			}
			else {
				// z is positive inside the edge and 0 at centreX; e.g. centreX 0.9, width 0.1, x =
				// 0.8 gives z = 2.
				double z = 2*(x0-x[i])/w;
				
				if(z < -700){
					//above +700 exp(+z) is infinite, below -700 exp(-z) is infinite
					y[i] = o;
				} else if(z > 700) {
					// For large z the ratio tends to 1+a*z, so the linear asymptote replaces the
					// overflowing exponentials.
					y[i] = B + A*(1+a*z);
				} else {
					double expPZ = Math.exp(z);
					double expNZ = Math.exp(-z);
					y[i] = B + A*(((1+a*z)*expPZ-expNZ)/(expPZ+expNZ));
				}
				
				//sanity check
				if(Double.isNaN(y[i]) || Double.isInfinite(y[i])){
					System.err.println("*******************************************************************");
					System.err.println("Trapped mtanh failure, please report to jdoe: "
							+" x0 = "+x0+" "
							+" h = "+h+", o = "+o+", "
							+"w = "+w+", "
							+"A = "+A+", "
							+"B = "+B+", "
							+"xn = "+xn+", "
							+"yn = "+yn+", "
							+"zn = "+zn+", "
							+"exp(+zn) = "+Math.exp(zn)+", "
							+"exp(-zn) = "+Math.exp(-zn)+", "
							+"a = "+a+", "
							+"x = "+x[i]+", "
							+"z = "+z+", "
							+"exp(+z) = "+Math.exp(z)+", "
							+"exp(-z) = "+Math.exp(-z)+", "
							+"y = "+y[i]+"." );
					
					System.err.println("*******************************************************************");
				}
			}
		}
		
		return y;
	}	
	
	/**
	 * alpha wins if connected; otherwise the single-value knot pair is used before the arrays, and
	 * from arrays only the last element is taken.
	 */
	private double getAlpha(double A, double B, double x0, double w) {
		double a = Double.NaN;
		xn = Double.NaN;
		yn = Double.NaN;
		zn = Double.NaN;
				
		if(alpha != null) {
			//Alpha provided directly
			a = alpha.getDouble();
		}
		else {
			//xn and yn are the xy position of the source point used to match the gradient and set the alpha value.
			if(knotXVal != null && knotYVal != null) {
				// Single point given directly
				xn = knotXVal.getDouble();
				yn = knotYVal.getDouble();
			} else if(knotXArr != null && knotYArr != null) {
				// Use the last knot of the arrays
				double[] xnArr = knotXArr.getDoubleArray();
				double[] ynArr = knotYArr.getDoubleArray();
				xn = xnArr[xnArr.length-1];
				yn = ynArr[ynArr.length-1];
			} else {
				throw new IllegalArgumentException("ModifiedTanhProfile node must have valid 'alpha' or ('knotX' and 'knotY') parents");
			}
	
			zn = 2*(x0-xn)/w;
			
			//Beyond |zn| = 700 the exponentials overflow, so the knot cannot be matched on the +ve x side
			if(zn < -700) {				
				throw new ArithmeticException("Knot used to determine alpha is too far to the wrong side (+ve x) of mtanh.");
			} else if(zn > 700) {
				// Asymptotic form yn = B + A*(1+a*zn) solved for a; e.g. A=1, B=2, zn=1000, yn=4
				// gives a = 0.002 - 0.001 = 0.001.
				a = (yn - B)/(A*zn) - 1/zn;
			} else {
				final double expPZN = Math.exp(zn);
				final double expNZN = Math.exp(-zn);
				
				// Rearranges yn = B + A*((1+a*zn)*e^zn - e^-zn)/(e^zn + e^-zn) for a.
				a = ((yn-B)*(expPZN+expNZN))/(A*zn*expPZN)
						+ (expNZN)/(zn*expPZN) - 1/zn;
			}
		}
		
		
		return a;
	}
	
	/**
	 * Slope of the inner asymptote y ≈ B + A*(1+a*z) with dz/dx = -2/w, so dy/dx = -2*A*a/w; e.g.
	 * A=1, a=0.5, w=0.1 gives -10.
	 */
	public double getMatchingGradient() {	
		final double h = height.getDouble();
		final double o = offset.getDouble();		
		final double x0 = centreX.getDouble();
		final double w = width.getDouble();
		
		double A = (h-o)/2;
		double B = (h+o)/2;
		return (-A*getAlpha(A, B, x0, w)*2/w);
	}

	/**
	 * Needs knot arrays of at least two elements; the slope difference is divided by half the
	 * spacing of the last two knots.
	 */
	public double getMatchingSecondDiff() {
		// Difference between the mtanh matching gradient and the gradient of the last two knots
		if(knotXArr != null && knotYArr != null) {
			final double h = height.getDouble();
			final double o = offset.getDouble();		
			final double x0 = centreX.getDouble();
			final double w = width.getDouble();
			
			double A = (h-o)/2;
			double B = (h+o)/2;
			
			double dydxMTanh = (-A*getAlpha(A, B, x0, w)*2/w);		
			
			double[] x = knotXArr.getDoubleArray();
			double[] y = knotYArr.getDoubleArray();
			
			int n = x.length;
			// Example: knots at x 0.8, 0.9 with y 2, 1.5 give slope -5 and xMid 0.85; with
			// dydxMTanh -10 the result is (-10+5)/0.05 = -100.
			double xMid = (x[n-1]+x[n-2])/2;
			double dydxKnots = (y[n-1] - y[n-2])/ (x[n-1] - x[n-2]);
			
			return (dydxMTanh - dydxKnots)/(x[n-1] - xMid);		
		} else {
			throw new RuntimeException("To use ModifiedTanhProfile.getMatchingSecondDiff(), the node must have knotX and knotY connected to arrays.");
		}
	}
	
}
