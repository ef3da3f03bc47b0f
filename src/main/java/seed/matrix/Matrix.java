package seed.matrix;

import java.io.Serializable;

/**
 * The abstract superclass defining the Matrix interface for subclass
 * implementation.
 * 
 */
public abstract class Matrix implements Serializable
{

	/**
	 * The serialVersionUID for this serializable class
	 */
	private static final long serialVersionUID = -2119149546480010742L;

	/**
	 * The 1D flat array of values that the matrix contains - e.g. in DenseMatrix
	 * to be filled in rows (so index 0 is at row 0, column 0, index 4 is at
	 * row = index / numCols, col = index - row * numCols). Note that for symmetric
	 * matrices this may contain only half the matrix in row major order - e.g. for
	 * UpperSymmetricDenseMatrix only the upper part of the matrix is stored.
	 */
	double[] values;

	/**
	 * The number of rows in the matrix, set by each constructor depending on the
	 * subclass's characteristics.
	 */
	int numRows;

	/**
	 * The number of columns in the matrix, set by each constructor depending on
	 * the subclass's characteristics.
	 */
	int numCols;
	
	/**
	 * @return the flat array of values that the matrix contains - e.g. in DenseMatrix
	 * to be filled in rows (so index 0 is at row 0, column 0, index 4 is at
	 * row = index / numCols, col = index - row * numCols)
	 * <br><br>
	 * Note that for symmetric
	 * matrices this may contain only half the matrix in row major order - e.g. for
	 * UpperSymmetricDenseMatrix only the upper part of the matrix is stored.
	 */
	public double[] getFlatArray()
	{
		// Returns the backing array, not a copy: writing to it changes this matrix.
		return values;
	}

	/**
	 * @param values
	 *            the flat array of values that the matrix will contain - e.g. in
	 *            DenseMatrix to be filled in rows (so index 0 is at row 0,
	 *            column 0, index 4 is at row = index / numCols, col = index -
	 *            row * numCols)
	 * <br><br>
	 * Note that for symmetric
	 * matrices this may contain only half the matrix in row major order - e.g. for
	 * UpperSymmetricDenseMatrix only the upper part of the matrix is stored.
	 */
	public void setFlatArray(double[] values)
	{
		// Stores the reference as given, with no check that its length suits numRows and numCols.
		this.values = values;
	}

	/**
	 * Converts the matrix into a fresh DenseMatrix format for faster data access
	 * and future conversion to native matrix libraries. All data stored in the
	 * new format is an exact copy of the values.
	 * 
	 * @return the DenseMatrix representation of this matrix (the underlying 1D
	 *         array of values is a copy, not a reference / pointer / alias).
	 */
	public DenseMatrix toDenseMatrix()
	{
		// Built from toArray(), so every position goes through get() and unstored positions appear
		// as the values get() reports.
		return new DenseMatrix(toArray());
	}

	/**
	 * Copies the values of this matrix into a 2D array.
	 * 
	 * @return an array containing the matrix values, arr[row][col].
	 */
	public double[][] toArray()
	{
		double[][] ret = new double[numRows][numCols];
		for (int i = 0; i < ret.length; i++)
		{
			// ret[0] is only evaluated inside the outer loop, so a matrix with zero rows returns
			// an empty array without error.
			for (int j = 0; j < ret[0].length; j++)
			{
				// Uses get() rather than the array so subclasses can supply mirrored or zero
				// values for positions they do not store.
				ret[i][j] = get(i, j);
			}
		}
		return ret;
	}

	/**
	 * Returns a deep copy of this matrix.
	 * 
	 * @return a deep copy of this matrix of the same subclass with all of the
	 *         same values into new space in memory, no references to the
	 *         original matrix are kept.
	 */
	public abstract Matrix copy();

	/**
	 * Implementing classes should call this method within the copy method and
	 * set the matrix-specific values back explicitly in the matrix returned from
	 * here.
	 * 
	 * @return a Matrix of the correct subclass with the rows, columns and values
	 *         copied, the only values not set by this method are those specific to
	 *         certain implementations of matrix.
	 */
	protected Matrix copyBasics()
	{
		Matrix ret = null;
		try
		{
			// Needs a no-argument constructor on the runtime subclass. If creation fails the trace
			// is printed and ret stays null, so the next assignment throws NullPointerException.
			ret = getClass().newInstance();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		ret.numRows = numRows;
		ret.numCols = numCols;
		// The array is cloned, so the copy shares no storage with this matrix. Subclass-specific
		// fields are left for copy() to set.
		ret.values = values.clone();
		return ret;
	}

	/**
	 * The method that all subclasses must implement to control if methods may
	 * set a value at a specific row and column - implementations will differ on
	 * matrix types. For example, for triangular matrices there is always a zero
	 * value on the opposite side from the diagonal; if you try to set this, the
	 * set method will throw an exception.
	 * 
	 * @param row
	 *            the row to try to set a value at
	 * @param col
	 *            the col to try to set a value at
	 * @return true iff a value may successfully be set in this position for this
	 *         Matrix type. A value of zero is returned when
	 *         getting a value from a non-settable position.
	 */
	public abstract boolean isSettable(int row, int col);

	/**
	 * Gets the value at the argument row and column, or zero if the position
	 * is not settable.
	 * 
	 * @param row
	 *            the row to get
	 * @param col
	 *            the column to get
	 */
	public double get(int row, int col)
	{
		// Non-settable positions read as zero here; subclasses that mirror values override get().
		if(isSettable(row, col))
			return values[index(row, col)];
		
		return 0;
	}
	
	/**
	 * Sets the value at the argument row and column to the given value, throws an exception if
	 * there is not an actual value at the index due to the symmetric / diagonal / triangular etc
	 * nature of certain matrix types.
	 * 
	 * @param row
	 * @param col
	 * @param value
	 */
	public void set(int row, int col, double value)
	{
		// Non-settable positions throw rather than being silently ignored.
		if(isSettable(row, col))
			values[index(row, col)] = value;
		else
			throw new RuntimeException("Attempt to set an unsettable row, col: "+row+", "+col+" = "+value+"in matrix of type "+this.getClass().getSimpleName());
	}

	/**
	 * @return the number of rows in this matrix
	 */
	public int getNumRows()
	{
		return numRows;
	}

	/**
	 * @return the number of columns in this matrix.
	 */
	public int getNumCols()
	{
		return numCols;
	}

	/**
	 * Where index refers to the index in this.values that row and col are
	 * mapped to. Each subclass of Matrix will have different implementations of
	 * this method to filter out zeros or partially specified values in various
	 * shapes of matrices. This method is useful for iterating over all the index
	 * values in the flat array of a specific subclass.
	 * 
	 * @param row the row of the value to check
	 * @param col the column of the value to check
	 * @return the index within this.values where the given row and column would
	 *         be stored
	 */
	public abstract int index(int row, int col);

	/**
	 * Returns a new DenseMatrix being the transposed version of this one.
	 * Positions that are not settable in this matrix are read as zero.
	 * This method is non-destructive and does not change the source matrix at
	 * all, a new copy is made. This method should be overridden to improve
	 * efficiency for implementing subclasses of Matrix where possible.
	 * 
	 * @return a fresh copy of this Matrix as its transpose, i.e. with row and
	 *         column being swapped for each value.
	 */
	public Matrix transpose()
	{
		// The warning is printed on every call by a subclass that does not override this method.
		if(!(this instanceof DenseMatrix))
			System.out.println("transpose(): possibly inefficient, using DenseMatrix version for "+getClass().getSimpleName());
		//using DenseMatrix super class even if matrix is UpperSymmetric etc
		DenseMatrix ret = new DenseMatrix(numCols, numRows); //non-symmetric, non-triangular etc <-sub classes should always override this implementation for better efficiency 
		for (int i = 0; i < numRows; i++)
		{
			for (int j = 0; j < numCols; j++)
			{
				ret.set(j, i, get(i, j));
			}
		}
		return ret;
	}
	
	/**
	 * Performs the transposing of values within this matrix and returns the same matrix, note then that
	 * this method is destructive and changes the matrix from which it is called. The matrix must be
	 * square. Setting a value at a position that is not settable for this matrix type throws an
	 * exception. This method should be overridden to improve the efficiency for implementing
	 * subclasses of Matrix where possible.
	 * 
	 * @return this matrix with its data transposed within itself.
	 */
	public Matrix transposeEquals()
	{
		if (!isSquare())
			throw new RuntimeException("Matrix must be square for transposeEquals()");
		if(!(this instanceof DenseMatrix))
			System.out.println("transpose(): possibly inefficient, using DenseMatrix version for "+getClass().getSimpleName());
		for (int i = 0; i < numRows; i++)
		{
			// Starting at i + 1 swaps each off-diagonal pair exactly once. Starting at 0 would
			// swap each pair twice and leave the matrix unchanged.
			for (int j = i + 1; j < numCols; j++)
			{
				// Holds (i, j) before it is overwritten by (j, i).
				double value = get(i, j);
				set(i, j, get(j, i));
				set(j, i, value);
			}
		}
		return this;
	}

	/**
	 * @return a DiagonalMatrix with values from this at the corresponding
	 *         diagonal positions. If this is not square an exception is thrown.
	 */
	public DiagonalMatrix diag()
	{
		if (!isSquare())
			throw new RuntimeException("Matrix must be square for diag()");
		if(!(this instanceof DenseMatrix))
			System.out.println("diag(): possibly inefficient, using DenseMatrix version for "+getClass().getSimpleName());

		// This local array shadows the values field.
		double[] values = new double[numRows];
		for (int i = 0; i < numRows; i++)
		{
			values[i] = get(i, i);
		}
		return new DiagonalMatrix(values);
	}

	/**
	 * @return true iff the number of rows in this matrix equals the number of
	 *         columns in this matrix.
	 */
	public boolean isSquare()
	{
		if (numRows == numCols)
			return true;
		return false;
	}

	/**
	 * Adds b to this matrix and returns the result in a new matrix (this matrix is unchanged).
	 * 
	 * @param b
	 * 
	 * @return this + b
	 */
	public Matrix plus(Matrix b)
	{
		return Mat.add(this, b);
	}

	/**
	 * Subtracts b from this matrix and returns the result in a new matrix (this matrix is unchanged).
	 * 
	 * @param b
	 * 
	 * @return this - b
	 */
	public Matrix minus(Matrix b)
	{
		return Mat.subtract(this, b);
	}

	/**
	 * Multiplies this matrix by b and returns the result in a new matrix (this matrix is unchanged).
	 * 
	 * @param b
	 * 
	 * @return this * b
	 */
	public Matrix times(Matrix b)
	{
		return Mat.mul(this, b);
	}

	/**
	 * Adds b to all values of this matrix and returns the result in a new
	 * matrix (this matrix is unchanged).
	 * 
	 * @param b
	 * @return the result of this matrix plus b (in every entry) as a new matrix
	 */
	public Matrix plus(double b)
	{
		return Mat.add(this, b);
	}

	/**
	 * Subtracts b from all values of this matrix and returns the result in a new
	 * matrix (this matrix is unchanged).
	 * 
	 * @param b
	 * @return the result of this matrix minus b (in every entry) as a new matrix
	 */
	public Matrix minus(double b)
	{
		return Mat.subtract(this, b);
	}

	/**
	 * Multiplies all values of this matrix by b and returns the result in a new
	 * matrix (this matrix is unchanged).
	 * 
	 * @param b
	 * @return the result of this matrix times b (in every entry) as a new matrix
	 */
	public Matrix times(double b)
	{
		return Mat.mul(this, b);
	}

	/**
	 * Call this method when you know you're not going to use this matrix any more:
	 * it drops the reference to the values and sets the number of rows and
	 * columns to zero so the data can be garbage collected even if references
	 * to this matrix remain.
	 */
	public void abandon()
	{
		// Afterwards the matrix reports 0 by 0, and any access that reaches the array throws
		// NullPointerException.
		numCols = 0;
		numRows = 0;
		values = null;
	}
	
}
