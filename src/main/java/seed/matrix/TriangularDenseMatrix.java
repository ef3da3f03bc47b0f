package seed.matrix;

public abstract class TriangularDenseMatrix extends DenseMatrix
{

	/**
	 * The protected empty constructor for use by implementing subclasses which
	 * initialises with zero rows and columns.
	 */
	protected TriangularDenseMatrix()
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
	public TriangularDenseMatrix(int numRows, int numCols, double[] flatArray)
	{
		super(numRows, numCols, flatArray);
	}



	/**
	 * Constructs a new TriangularDenseMatrix from the given values.
	 * 
	 * @param matrix
	 *            to set the matrix to
	 */
	public TriangularDenseMatrix(double[][] matrix)
	{
		super(matrix);
	}
	
	public DenseMatrix toDenseMatrix()
	{
		// toArray() reads every position through get(), so the subclass's zeros appear explicitly
		// in the new DenseMatrix.
		return new DenseMatrix(toArray());
	}
	
}
