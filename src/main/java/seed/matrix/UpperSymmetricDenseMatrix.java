package seed.matrix;

/**
 * A symmetric matrix class that uses the upper half (i.e. entries on and above
 * the diagonal), in row-major order. The mirror image of LowerSymmetricDenseMatrix.
 */
public class UpperSymmetricDenseMatrix extends SymmetricDenseMatrix
{
	protected UpperSymmetricDenseMatrix()
	{
		super();
	}

	/**
	 * @param matrix with lower components to be ignored
	 */
	public UpperSymmetricDenseMatrix(double[][] matrix)
	{
		super(matrix);
	}

	public UpperSymmetricDenseMatrix(int numRows, int numCols, double[] flatArray)
	{
		super(numRows, numCols, flatArray);
	}

	public double get(int row, int col)
	{
		// Entries below the diagonal are read from their mirror (col, row).
		if(col < row)
			return super.get(col, row);

		return super.get(row, col);
	}

	public void set(int row, int col, double value)
	{
		//ignores values below diag
		if(col >= row)
			super.set(row, col, value);
	}

	@Override
	public Matrix transpose()
	{
		double[] valuesTransposed = new double[numCols * numRows];

		for(int i = 0; i < numRows; i++ )
		{
			for(int j = i; j < numCols; j++)
			{
				valuesTransposed[index(j, i)] = values[index(i, j)];
			}
		}
		return new LowerSymmetricDenseMatrix(numRows, numCols, valuesTransposed);
	}

	@Override
	public Matrix transposeEquals()
	{
		throw new RuntimeException("Can't do inplace transpose of "+getClass().getSimpleName());
	}
}
