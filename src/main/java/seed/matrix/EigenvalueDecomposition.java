package seed.matrix;

/**
 * Eigenvalues and eigenvectors of a square matrix, computed by Jama.EigenvalueDecomposition.
 * For a symmetric matrix the eigenvalues are real and ascending and the eigenvectors are the
 * orthonormal columns of getEigenvectors().
 */
public class EigenvalueDecomposition
{
	Jama.EigenvalueDecomposition eig;

	public EigenvalueDecomposition(Matrix a)
	{
		eig = new Jama.EigenvalueDecomposition(new Jama.Matrix(a.toArray()));
	}

	public double[] getRealEigenvalues()
	{
		return eig.getRealEigenvalues();
	}

	/**
	 * @return the eigenvectors, one per column, in the order of getRealEigenvalues()
	 */
	public Matrix getEigenvectors()
	{
		return new DenseMatrix(eig.getV().getArray());
	}
}
