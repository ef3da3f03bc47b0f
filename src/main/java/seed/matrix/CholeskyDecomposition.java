package seed.matrix;

/**
 * Cholesky decomposition A = L * L' of a symmetric positive definite matrix, computed by
 * Jama.CholeskyDecomposition. As in Jama, isSPD() is false when the matrix is not exactly
 * symmetric or not positive definite; L is then not a valid factor (callers fall back to
 * Mat.makeSPD).
 */
public class CholeskyDecomposition
{
	Jama.CholeskyDecomposition chol;

	public CholeskyDecomposition(Matrix a)
	{
		chol = new Jama.CholeskyDecomposition(new Jama.Matrix(a.toArray()));
	}

	public boolean isSPD()
	{
		return chol.isSPD();
	}

	/**
	 * @return the lower triangular factor L
	 */
	public Matrix getL()
	{
		return new LowerTriangularDenseMatrix(chol.getL().getArray());
	}
}
