package seed.digeom;

/**
 * The domain of a function: its dimension, rectangular bounds and a named type per variable.
 */
public interface IDomain
{
	public int dim();

	/**
	 * @return bounds[i] = { lower, upper } of variable i (infinite where unbounded)
	 */
	public double[][] getRectangularBounds();

	/**
	 * @return the type of variable i, whose name is used in messages (e.g. a parameter path)
	 */
	public DomainType getType(int i);
}
