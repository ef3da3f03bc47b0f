package seed.matrix;

/**
 * LU decomposition with partial pivoting of a square matrix, computed by Jama.LUDecomposition.
 */
public class LUDecomposition
{
	Jama.LUDecomposition lu;

	public LUDecomposition(Matrix a)
	{
		lu = new Jama.LUDecomposition(new Jama.Matrix(a.toArray()));
	}

	public double det()
	{
		return lu.det();
	}
}
