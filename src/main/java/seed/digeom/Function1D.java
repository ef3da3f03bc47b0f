package seed.digeom;

/**
 * A function of one variable: subclasses implement eval(double). The domain is the real line.
 */
public abstract class Function1D extends Function
{
	public Function1D()
	{
		setDomain(new InfiniteDomain(1));
	}

	public abstract double eval(double x);

	public double eval(double[] x)
	{
		return eval(x[0]);
	}
}
