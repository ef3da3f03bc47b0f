package seed.digeom.operators.function;

import java.util.ArrayList;

import seed.digeom.Function;
import seed.digeom.IFunction;
import seed.digeom.INode;

/**
 * Forward difference partial derivative (f(x + h e_var) - f(x)) / h of a function, with
 * h = 1e-6 * max(1, |x_var|). Evaluating it leaves f last evaluated at x.
 */
public class OpForwDiffDer extends Function
{
	IFunction f;
	int var;

	/**
	 * @param f the function to differentiate
	 * @param var the index of the variable to differentiate by
	 * @param component the output component of f (0; functions are scalar)
	 */
	public OpForwDiffDer(IFunction f, int var, int component)
	{
		this.f = f;
		this.var = var;
		setDomain(f.getDomain());
	}

	@Override
	public double eval(double[] x)
	{
		double[] xh = x.clone();
		xh[var] += 1e-6 * Math.max(1, Math.abs(x[var]));
		double fh = f.eval(xh);
		// The step actually taken, after rounding of x + h.
		return (fh - f.eval(x)) / (xh[var] - x[var]);
	}

	@Override
	public ArrayList<INode> parents()
	{
		ArrayList<INode> p = new ArrayList<INode>();
		p.add(f);
		return p;
	}
}
