package seed.matrix;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

/**
 * A matrix made of non-overlapping rectangular blocks (block-diagonal in practice); every
 * position outside the blocks reads as zero and cannot be set. It has no flat values array:
 * get, set, toArray, copy and transpose work on the blocks.
 */
public class BlockSparseMatrix extends Matrix
{
	/** Top-left row and column of each block, parallel to blocks. */
	ArrayList<int[]> origins = new ArrayList<int[]>();
	ArrayList<Matrix> blocks = new ArrayList<Matrix>();

	public BlockSparseMatrix(int numRows, int numCols)
	{
		this.numRows = numRows;
		this.numCols = numCols;
	}

	/**
	 * Adds the nr x nc block given in row-major order with its top-left corner at (r0, c0).
	 *
	 * @param copyValues if false the array is used as the block's backing store, if true a copy is
	 *            taken
	 */
	public void addBlock(int r0, int c0, int nr, int nc, double[] rowMajor, boolean copyValues)
	{
		addBlock(r0, c0, new DenseMatrix(nr, nc, copyValues ? rowMajor.clone() : rowMajor));
	}

	/**
	 * Adds the given matrix (kept by reference) as a block with its top-left corner at (r0, c0).
	 */
	public void addBlock(int r0, int c0, Matrix block)
	{
		origins.add(new int[] { r0, c0 });
		blocks.add(block);
	}

	/** @return the index of the block holding (row, col), or -1 */
	private int findBlock(int row, int col)
	{
		for (int b = 0; b < blocks.size(); b++)
		{
			int[] o = origins.get(b);
			Matrix m = blocks.get(b);
			if (row >= o[0] && row < o[0] + m.numRows && col >= o[1] && col < o[1] + m.numCols)
				return b;
		}
		return -1;
	}

	@Override
	public double get(int row, int col)
	{
		int b = findBlock(row, col);
		return b < 0 ? 0 : blocks.get(b).get(row - origins.get(b)[0], col - origins.get(b)[1]);
	}

	@Override
	public void set(int row, int col, double value)
	{
		int b = findBlock(row, col);
		if (b < 0)
			throw new RuntimeException("Attempt to set an unsettable row, col: "+row+", "+col+" = "+value+" in matrix of type "+getClass().getSimpleName());
		blocks.get(b).set(row - origins.get(b)[0], col - origins.get(b)[1], value);
	}

	@Override
	public boolean isSettable(int row, int col)
	{
		int b = findBlock(row, col);
		return b >= 0 && blocks.get(b).isSettable(row - origins.get(b)[0], col - origins.get(b)[1]);
	}

	/** There is no flat array, so there is no index: always -1. */
	@Override
	public int index(int row, int col)
	{
		return -1;
	}

	@Override
	public double[][] toArray()
	{
		double[][] ret = new double[numRows][numCols];
		for (int b = 0; b < blocks.size(); b++)
		{
			int[] o = origins.get(b);
			double[][] m = blocks.get(b).toArray();
			for (int i = 0; i < m.length; i++)
				System.arraycopy(m[i], 0, ret[o[0] + i], o[1], m[i].length);
		}
		return ret;
	}

	@Override
	public Matrix copy()
	{
		BlockSparseMatrix ret = new BlockSparseMatrix(numRows, numCols);
		for (int b = 0; b < blocks.size(); b++)
			ret.addBlock(origins.get(b)[0], origins.get(b)[1], blocks.get(b).copy());
		return ret;
	}

	@Override
	public Matrix transpose()
	{
		BlockSparseMatrix ret = new BlockSparseMatrix(numCols, numRows);
		for (int b = 0; b < blocks.size(); b++)
			ret.addBlock(origins.get(b)[1], origins.get(b)[0], blocks.get(b).transpose());
		return ret;
	}

	/**
	 * Writes the blocks in a compact little-endian binary form: int32 numRows, int32 numCols,
	 * int32 number of blocks, then per block int32 r0, c0, nRows, nCols followed by its
	 * nRows*nCols float64 values in row-major order.
	 */
	public void outputCompactBinary(OutputStream out) throws IOException
	{
		ByteBuffer buf = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN);
		buf.putInt(numRows).putInt(numCols).putInt(blocks.size());
		out.write(buf.array());
		for (int b = 0; b < blocks.size(); b++)
		{
			Matrix m = blocks.get(b);
			buf = ByteBuffer.allocate(16 + 8 * m.numRows * m.numCols).order(ByteOrder.LITTLE_ENDIAN);
			buf.putInt(origins.get(b)[0]).putInt(origins.get(b)[1]).putInt(m.numRows).putInt(m.numCols);
			for (double[] row : m.toArray())
				for (double v : row)
					buf.putDouble(v);
			out.write(buf.array());
		}
		out.flush();
	}
}
