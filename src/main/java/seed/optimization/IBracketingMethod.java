package seed.optimization;

import seed.digeom.IFunction;

/**
 * Implementations write indices 0 to 2 of xt and ft, so both need at least three slots.
 */
public interface IBracketingMethod {
	/**
	 * Calculate bracketing triplet
	 * @param f - the function
	 * @param x0 - the starting x coordinate
	 * @param f0 - the function value at x0
	 * @param xt - container for 3 x coordinates
	 * @param ft - container for corresponding 3 f(xt) values
	 * @return whether a bracket was found
	 */
	public boolean calculateBracket(IFunction f, double x0, double f0, double[] xt, double[] ft);
}
