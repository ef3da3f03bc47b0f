package seed.digeom;

/**
 * The unbounded domain R^dim, with variables named "x0", "x1", ...
 */
public class InfiniteDomain extends RectangularDomain
{
	public InfiniteDomain(int dim)
	{
		super(new double[dim][], new String[dim]);
		for (int i = 0; i < dim; i++)
		{
			bounds[i] = new double[] { Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY };
			types[i] = new DomainType("x" + i);
		}
	}
}
