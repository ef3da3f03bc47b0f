package seed.digeom.operators.function;

import java.util.ArrayList;

import seed.digeom.Function;
import seed.digeom.INode;

/**
 * Forward difference gradient: geval(x)[i] = (f(x + h_i e_i) - f(x)) / h_i. eval(x) is the value
 * of f. Both leave f last evaluated at x.
 */
public class OpFuncGradForwDiff extends Function
{
	Function f;
	double[] step;

	/**
	 * @param step the step h_i for each variable, or null for h_i = 1e-8 * max(1, |x_i|)
	 */
	public OpFuncGradForwDiff(Function f, double[] step)
	{
		this.f = f;
		this.step = step;
		setDomain(f.getDomain());
	}

	@Override
	public double eval(double[] x)
	{
		return f.eval(x);
	}

	@Override
	public double[] geval(double[] x)
	{
		double[] g = new double[x.length], h = new double[x.length];
		double[] xh = x.clone();
		for (int i = 0; i < g.length; i++)
		{
			xh[i] += step != null ? step[i] : 1e-8 * Math.max(1, Math.abs(x[i]));
			// The step actually taken, after rounding of x + h.
			h[i] = xh[i] - x[i];
			g[i] = f.eval(xh);
			xh[i] = x[i];
		}
		double f0 = f.eval(x);
		for (int i = 0; i < g.length; i++)
			g[i] = (g[i] - f0) / h[i];
		return g;
	}

	@Override
	public ArrayList<INode> parents()
	{
		ArrayList<INode> p = new ArrayList<INode>();
		p.add(f);
		return p;
	}
}
