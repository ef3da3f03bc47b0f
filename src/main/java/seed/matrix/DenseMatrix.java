package seed.matrix;

/**
 * A general dense matrix, stored in full in row-major order (index = row * numCols + col).
 * Every position is settable. The symmetric and triangular subclasses keep the same full storage
 * and only change how positions are read and written.
 */
public class DenseMatrix extends Matrix
{
	/**
	 * The protected empty constructor for use by implementing subclasses (and copyBasics) which
	 * initialises with zero rows and columns.
	 */
	protected DenseMatrix()
	{
		values = new double[0];
	}

	/**
	 * A numRows x numCols matrix of zeros.
	 */
	public DenseMatrix(int numRows, int numCols)
	{
		this(numRows, numCols, new double[numRows * numCols]);
	}

	/**
	 * Uses the given row-major array as the backing store (not copied).
	 */
	public DenseMatrix(int numRows, int numCols, double[] flatArray)
	{
		this.numRows = numRows;
		this.numCols = numCols;
		this.values = flatArray;
	}

	/**
	 * Copies the given array, matrix[row][col], into new storage.
	 */
	public DenseMatrix(double[][] matrix)
	{
		numRows = matrix.length;
		numCols = numRows > 0 ? matrix[0].length : 0;
		values = new double[numRows * numCols];
		for (int i = 0; i < numRows; i++)
			System.arraycopy(matrix[i], 0, values, i * numCols, numCols);
	}

	@Override
	public Matrix copy()
	{
		return copyBasics();
	}

	@Override
	public boolean isSettable(int row, int col)
	{
		return true;
	}

	@Override
	public int index(int row, int col)
	{
		return row * numCols + col;
	}
}
