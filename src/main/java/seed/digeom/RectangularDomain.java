package seed.digeom;

/**
 * A domain given by a lower and upper bound and a name per variable.
 */
public class RectangularDomain implements IDomain
{
	double[][] bounds;
	DomainType[] types;

	/**
	 * @param bounds bounds[i] = { lower, upper } of variable i, kept by reference and returned as
	 *            it is by getRectangularBounds()
	 * @param names the name of each variable
	 */
	public RectangularDomain(double[][] bounds, String[] names)
	{
		this.bounds = bounds;
		types = new DomainType[names.length];
		for (int i = 0; i < names.length; i++)
			types[i] = new DomainType(names[i]);
	}

	@Override
	public int dim()
	{
		return bounds.length;
	}

	@Override
	public double[][] getRectangularBounds()
	{
		return bounds;
	}

	@Override
	public DomainType getType(int i)
	{
		return types[i];
	}
}
