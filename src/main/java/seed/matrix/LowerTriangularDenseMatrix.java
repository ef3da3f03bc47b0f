package seed.matrix;

/**
 * Lower triangular dense matrix: every position with col > row reads as zero.
 */
public class LowerTriangularDenseMatrix extends TriangularDenseMatrix
{

	/**
	 * The protected empty constructor for use by implementing subclasses which
	 * initialises with zero rows and columns.
	 */
	protected LowerTriangularDenseMatrix()
	{
		super();
	}
	

	/**
	 * Public constructor for an empty matrix with the given rows and columns and
	 * the given flat array set (in order) from top left (0,0).
	 * 
	 * @param numRows
	 * @param numCols
	 * @param flatArray
	 */
	public LowerTriangularDenseMatrix(int numRows, int numCols, double[] flatArray)
	{
		super(numRows, numCols, flatArray);
	}


	/**
	 * Constructs a new LowerTriangularDenseMatrix with the given values in the lower
	 * half and zeros in the upper half.
	 * 
	 * @param matrix
	 *            to set the matrix to
	 */
	public LowerTriangularDenseMatrix(double[][] matrix)
	{
		super(matrix);
	}
	
	@Override
	public double get(int row, int col)
	{
		// Positions above the diagonal are structural zeros and are never read from the array.
		if(col > row)
			return 0;
		
		return super.get(row, col);
	}
	
	/**
	 * Delegates unchanged, so the superclass decides whether a position above the diagonal may be
	 * set.
	 */
	public void set(int row, int col, double value)
	{
		super.set(row, col, value);
	}

	@Override
	public Matrix transpose()
	{
		double[] valuesTransposed = new double[numCols * numRows];
		
		for(int i = 0; i < numRows; i++ )
		{
			for(int j = 0; j <= i; j++)
			{
				// Only the lower part (j <= i) is copied, each value going to index(j, i).
				valuesTransposed[index(j, i)] = values[index(i, j)];		
			}
		}
		UpperTriangularDenseMatrix ret = new UpperTriangularDenseMatrix(numRows, numCols, valuesTransposed);
		
		return ret;
	}
	
	@Override
	public Matrix transposeEquals()
	{
		// Always throws; transpose() returns a new upper triangular matrix instead.
		throw new RuntimeException("Can't do inplace transpose of "+getClass().getSimpleName());
	}
}
