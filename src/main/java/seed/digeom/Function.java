package seed.digeom;

import java.util.ArrayList;

import seed.digeom.operators.function.OpForwDiffDer;

/**
 * Base class of the functions: subclasses implement eval(double[]) and set a domain. By default
 * derivatives are forward differences (OpForwDiffDer) and the function has no parents.
 */
public abstract class Function implements IFunction
{
	private IDomain domain;

	public abstract double eval(double[] x);

	public double eval(double x)
	{
		return eval(new double[] { x });
	}

	/**
	 * @return the vector value of the function at x: just { eval(x) } for a scalar function, the
	 *         gradient for the gradient operators
	 */
	public double[] geval(double[] x)
	{
		return new double[] { eval(x) };
	}

	public boolean canDifferentiate(int component, int[] orders)
	{
		return false;
	}

	/**
	 * @return the forward difference derivative by variable i-1
	 */
	public Function der(int i)
	{
		return new OpForwDiffDer(this, i - 1, 0);
	}

	public IDomain getDomain()
	{
		return domain;
	}

	public void setDomain(IDomain domain)
	{
		this.domain = domain;
	}

	public ArrayList<INode> parents()
	{
		return new ArrayList<INode>();
	}
}
