package seed.matrix;

/**
 * Base of the symmetric dense matrices. Storage is the full row-major array of DenseMatrix; the
 * subclasses read one half and mirror it (LowerSymmetricDenseMatrix, UpperSymmetricDenseMatrix).
 */
public abstract class SymmetricDenseMatrix extends DenseMatrix
{
	protected SymmetricDenseMatrix()
	{
		super();
	}

	public SymmetricDenseMatrix(double[][] matrix)
	{
		super(matrix);
	}

	public SymmetricDenseMatrix(int numRows, int numCols, double[] flatArray)
	{
		super(numRows, numCols, flatArray);
	}
}
