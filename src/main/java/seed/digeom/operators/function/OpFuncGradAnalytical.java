package seed.digeom.operators.function;

import java.util.ArrayList;

import seed.digeom.Function;
import seed.digeom.INode;

/**
 * The gradient of a function that can differentiate itself: geval(x)[i] = f.der(i+1).eval(x).
 * eval(x) is the value of f.
 */
public class OpFuncGradAnalytical extends Function
{
	Function f;

	public OpFuncGradAnalytical(Function f)
	{
		this.f = f;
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
		double[] g = new double[x.length];
		for (int i = 0; i < g.length; i++)
			g[i] = f.der(i + 1).eval(x);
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
