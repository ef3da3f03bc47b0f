package seed.matrix;

/**
 * Upper triangular dense matrix: every position with col < row reads as zero.
 * The mirror image of LowerTriangularDenseMatrix.
 */
public class UpperTriangularDenseMatrix extends TriangularDenseMatrix
{
	protected UpperTriangularDenseMatrix()
	{
		super();
	}

	public UpperTriangularDenseMatrix(int numRows, int numCols, double[] flatArray)
	{
		super(numRows, numCols, flatArray);
	}

	/**
	 * Constructs a new UpperTriangularDenseMatrix with the given values in the upper
	 * half and zeros in the lower half.
	 */
	public UpperTriangularDenseMatrix(double[][] matrix)
	{
		super(matrix);
	}

	@Override
	public double get(int row, int col)
	{
		if(col < row)
			return 0;

		return super.get(row, col);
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
		return new LowerTriangularDenseMatrix(numRows, numCols, valuesTransposed);
	}

	@Override
	public Matrix transposeEquals()
	{
		throw new RuntimeException("Can't do inplace transpose of "+getClass().getSimpleName());
	}
}
