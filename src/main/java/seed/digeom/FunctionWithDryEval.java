package seed.digeom;

/**
 * A function with state (e.g. a model set to the evaluated parameters) that can be set to a
 * position without computing its value.
 */
public interface FunctionWithDryEval
{
	/** Sets the function's state to x, as eval(x) would, without needing the value. */
	public void dryEval(double[] x);
}
