package seed.matrix;

/**
 * Square diagonal matrix: values holds only the diagonal, every off-diagonal position reads as
 * zero and cannot be set.
 */
public class DiagonalMatrix extends Matrix
{
	protected DiagonalMatrix()
	{
		values = new double[0];
	}

	/**
	 * @param diag the diagonal, used as the backing store (not copied)
	 */
	public DiagonalMatrix(double[] diag)
	{
		values = diag;
		numRows = numCols = diag.length;
	}

	@Override
	public Matrix copy()
	{
		return copyBasics();
	}

	@Override
	public boolean isSettable(int row, int col)
	{
		return row == col;
	}

	@Override
	public int index(int row, int col)
	{
		return row;
	}

	@Override
	public Matrix transpose()
	{
		return copy();
	}
}
