package seed.digeom;

/**
 * A scalar function of a vector argument over a domain.
 */
public interface IFunction extends INode
{
	/** Evaluates a function of one variable, i.e. eval(new double[] { x }). */
	public double eval(double x);

	public double eval(double[] x);

	/**
	 * @param i 1 + the index of the variable to differentiate by, so der(1) is d/dx0
	 * @return the partial derivative function
	 */
	public IFunction der(int i);

	/**
	 * @param component the output component (0 for scalar functions)
	 * @param orders the derivative order of each variable already taken
	 * @return true if der() gives analytic derivatives, false if it would use finite differences
	 */
	public boolean canDifferentiate(int component, int[] orders);

	public IDomain getDomain();
}
