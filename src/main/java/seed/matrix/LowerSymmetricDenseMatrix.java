package seed.matrix;

/**
 * A symmetric matrix class that stores the lower half (i.e. entries on and below 
 * the diagonal), in row-major order.
 * 
 */
public class LowerSymmetricDenseMatrix extends SymmetricDenseMatrix
{

	/**
	 * The protected empty constructor for use by implementing subclasses which 
	 * initialises with zero rows and columns.
	 */
	protected LowerSymmetricDenseMatrix()
	{
		super();
	}
	
	/**
	 * Constructs a new LowerSymmetricDenseMatrix with the given values in the
	 * lower half.
	 * 
	 * @param matrix with upper components to be ignored
	 */
	public LowerSymmetricDenseMatrix(double[][] matrix)
	{
		super(matrix);
	}

	public LowerSymmetricDenseMatrix(int numRows, int numCols, double[] flatArray)
	{
		super(numRows, numCols, flatArray);
	}
	
	public double get(int row, int col)
	{
		// Entries above the diagonal are not stored, so a position with col > row is read from its
		// mirror (col, row).
		if(col > row)
			return super.get(col, row);
		
		return super.get(row, col);
	}
	
	/* (non-Javadoc)
	 * @see seed.matrix.SymmetricDenseMatrix#set(int, int, double)
	 */
	public void set(int row, int col, double value)
	{
		//ignores values above diag
		if(col <= row)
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
				// Only stored positions (j <= i) are copied. Each lands at the position index(j,
				// i) gives, for an UpperSymmetricDenseMatrix of the same size.
				valuesTransposed[index(j, i)] = values[index(i, j)];		
			}
		}
		UpperSymmetricDenseMatrix ret = new UpperSymmetricDenseMatrix(numRows, numCols, valuesTransposed);
		
		return ret;
	}
	
	@Override
	public Matrix transposeEquals()
	{
		// Always throws; use transpose(), which returns a new upper matrix instead.
		throw new RuntimeException("Can't do inplace transpose of "+getClass().getSimpleName());
	}

}
