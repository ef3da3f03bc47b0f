package seed.optimization;

import seed.digeom.IDomain;
import seed.digeom.IFunction;
import seed.digeom.Util;

/**
 * A bracketing method that uses a bisection search where the line is initially
 * limited to a reasonable range of each parameter, so it tries to avoid searching
 * extreme values. The range is +/-10 by default, further restricted by the
 * domain's hard limits.
 */
public class BracketingByParameterSpace implements IBracketingMethod {
	/**
	 * Each coordinate is limited to between -range and +range, and clipped further by the domain
	 * bounds.
	 */
	public double range = 10.0;

	/**
	 * Calculate the initial bracket from the nearest lower and upper limits along the line,
	 * then bisect towards the minimum until the middle point is the lowest.
	 * @return Wether a valid bracket has been found
	 */
	@Override
	public boolean calculateBracket(IFunction f, double x0, double f0, double[] xt, double[] ft) {
		// Needs the line's start and direction, which only a LineSliceFunction provides.
		if (!(f instanceof Util.LineSliceFunction)){ 
			throw new IllegalArgumentException("BracketingByParameterSpace can only be used on a LineSliceFunction. i.e it needs to be on a 1D slice of multi-D function");
		}
		Util.LineSliceFunction lsFunc = ((Util.LineSliceFunction)f);
		double[] pos = lsFunc.getLineStartPos();
		double[] dir = lsFunc.getLineDirection();
		int n = pos.length;
		IDomain domain = lsFunc.getSlicedFunction().getDomain();
		double[][] hardLimits = domain.getRectangularBounds();

		double worstLowerBoundDist = Double.NEGATIVE_INFINITY;
		double worstUpperBoundDist = Double.POSITIVE_INFINITY;
		for (int i = 0; i < n; i++) {
			// Get the bounds of each parameter
            double lBound = Math.max(-range, hardLimits[i][0]);
            double uBound = Math.min(range, hardLimits[i][1]);
            // Now work out how far to go in the dir of each parameter of our line to reach a bound
            if (dir[i] != 0.0) {
                double distUpper, distLower;
                if (dir[i] > 0.0) {
                    // These are distances along the line, not positions. For pos 2, dir 0.5 and
                    // bounds -10 to 10, distUpper is 16 and distLower is -24.
                    distUpper = (uBound - pos[i]) / dir[i];
                    distLower = (lBound - pos[i]) / dir[i];
                } else {
                    // With a negative direction, the lower bound is reached going forward, so the
                    // roles swap.
                    distUpper = (lBound - pos[i]) / dir[i];
                    distLower = (uBound - pos[i]) / dir[i];
                }
                // Check our ranges are valid (lower must be before upper)
                if (distUpper < distLower) {
                    // Reached only when a coordinate's lower bound exceeds its upper bound.
                    throw new ArithmeticException("Dimension "+i+"('"+domain.getType(i).getName()+"') gives limits which overlap!?!");
                }
                // Now stash our worst bounds
                if (distUpper < worstUpperBoundDist) {
                    worstUpperBoundDist = distUpper;
                }
                if (distLower > worstLowerBoundDist) {
                    worstLowerBoundDist = distLower;
                }
                
                // The start lies outside this coordinate's range. This only warns, and the bracket
                // still uses the computed distances.
                if ((distLower > 0) || (distUpper < 0)) {
                	// The start position lies outside the standard range for this parameter
                	System.err.println("WARNING: BracketingByParameterSpace: Inital pos outside standard range for param "+i+"('"+domain.getType(i).getName()+"')");
                }
            }
        }
		// And, finally we can bracket
		xt[0] = worstLowerBoundDist;
		// xt holds line parameters, not positions. The initial middle is the midpoint of the
		// allowed interval.
		xt[1] = (worstLowerBoundDist + worstUpperBoundDist) / 2;
		xt[2] = worstUpperBoundDist;
		ft[0] = f.eval(xt[0]);
		ft[1] = f.eval(xt[1]);
		ft[2] = f.eval(xt[2]);
		
		// Narrow the range if we are bisecting a minimum, but never past the supplied range.
		for (int i = 0; i < 100; i++) {
			// We check each point and bisect about the edge of the minimum we find
			if (ft[0] < ft[1]) {
				if (ft[2] < ft[1]) {
					// Multi-modal!
					System.err.println("BracketingByParameterSpace: Function is multi-modal, cannot bracket.");
					// Both ends below the middle means there is no single valley, so no bracket is
					// returned.
					return false;
				} else {
					// Blah - lose the higher end.
					xt[2] = xt[1]; ft[2] = ft[1];
					xt[1] = (xt[0] + xt[2]) / 2;
					ft[1] = f.eval(xt[1]);
				}
			} else if (ft[2] < ft[1]) {
				// Blah - lose the lower end
				xt[0] = xt[1]; ft[0] = ft[1];
				xt[1] = (xt[0] + xt[2]) / 2;
				ft[1] = f.eval(xt[1]);
			} else { 
				// we have a good range
				return true;
			}
		}

		System.err.println("BracketingByParameterSpace: Too many bisects for initial bracket, giving up. Minimum is probably outside bracket.");
		return false;
	}
}
