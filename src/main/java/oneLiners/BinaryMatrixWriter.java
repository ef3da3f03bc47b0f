package oneLiners;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Writes a BinaryMatrixFile row by row. Each row goes to the file at once, and the header's row
 * count (-1 until then) is filled in by close(). Failures are unchecked.
 */
public class BinaryMatrixWriter {

	private final RandomAccessFile out;
	private final int nCols;
	private int nRows = 0;

	/** Creates (or replaces) file, and its parent directories, for rows of nCols values. */
	public BinaryMatrixWriter(String file, int nCols) {
		this.nCols = nCols;
		OneLiners.makePath(file);
		try {
			out = new RandomAccessFile(file, "rw");
			out.setLength(0);
			out.write(BinaryMatrixFile.header(-1, nCols));
		} catch (IOException e) {
			throw new RuntimeException("Cannot create matrix file '" + file + "'", e);
		}
	}

	/** Writes one row made of the items in order: numbers and double[]s, exactly nCols values in all. */
	public void writeRow(Object... items) {
		ByteBuffer b = ByteBuffer.allocate(8 * nCols).order(ByteOrder.LITTLE_ENDIAN);
		for (Object item : items) {
			if (item instanceof Number) {
				check(b, 1);
				b.putDouble(((Number)item).doubleValue());
			} else {
				double[] a = (double[])item;
				check(b, a.length);
				for (double v : a)
					b.putDouble(v);
			}
		}
		if (b.hasRemaining())
			throw new IllegalArgumentException("Row has " + b.position() / 8 + " values, expected " + nCols);
		try {
			out.write(b.array());
		} catch (IOException e) {
			throw new RuntimeException("Cannot write matrix row", e);
		}
		nRows++;
	}

	/** As writeRow, but a row of fewer than nCols values is padded with pad. */
	public void writeRowShort(double pad, Object... items) {
		int n = 0;
		for (Object item : items)
			n += item instanceof Number ? 1 : ((double[])item).length;
		Object[] padded = Arrays.copyOf(items, items.length + 1);
		padded[items.length] = OneLiners.fillArray(pad, Math.max(nCols - n, 0));
		writeRow(padded);
	}

	/** Writes the row count into the header and closes the file. */
	public void close() {
		try {
			out.seek(0);
			out.write(BinaryMatrixFile.header(nRows, nCols));
			out.close();
		} catch (IOException e) {
			throw new RuntimeException("Cannot close matrix file", e);
		}
	}

	private void check(ByteBuffer b, int n) {
		if (b.remaining() < 8 * n)
			throw new IllegalArgumentException("Row has more than " + nCols + " values");
	}
}
