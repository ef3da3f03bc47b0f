/*
 * Reads a matrix file row by row: the constructor reads the 8-byte little-endian header and takes
 * the row count from it, or from the file length when it holds -1, and each readRow call decodes
 * nCols float64 values. The stream is closed after the last row, at once when there are none, and
 * on any read failure.
 */
package oneLiners;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Reads a BinaryMatrixFile row by row. The file is closed once the last row is read. Failures are
 * unchecked.
 */
public class BinaryMatrixReader {

	private final DataInputStream in;
	private final int nRows, nCols;
	private int rowsRead = 0;

	public BinaryMatrixReader(String file) {
		// Held outside the final field so the catch block can close a stream that opened before
		// the header read failed.
		DataInputStream s = null;
		try {
			in = s = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
			ByteBuffer b = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
			in.readFully(b.array());
			nCols = b.getInt(4);
			// With a header of -1, a 100-byte file of 3 columns gives (100-8)/24 = 3 whole rows.
			nRows = BinaryMatrixFile.rows(b.getInt(0), nCols, new File(file).length());
			if (nRows == 0)
				in.close();
		} catch (IOException e) {
			if (s != null) {
				try {
					s.close();
				} catch (IOException ignored) {
				}
			}
			throw new RuntimeException("Cannot read matrix file '" + file + "'", e);
		}
	}

	public int nRows() {
		return nRows;
	}

	public int nCols() {
		return nCols;
	}

	/** The next row. */
	public double[] readRow() {
		if (rowsRead >= nRows)
			throw new IllegalStateException("All " + nRows + " rows have been read");
		ByteBuffer b = ByteBuffer.allocate(8 * nCols).order(ByteOrder.LITTLE_ENDIAN);
		double[] row = new double[nCols];
		try {
			in.readFully(b.array());
			// Counts the row only after a full read, and closes once the count reaches nRows.
			if (++rowsRead == nRows)
				in.close();
		} catch (IOException e) {
			try {
				in.close();
			} catch (IOException ignored) {
			}
			throw new RuntimeException("Cannot read matrix row", e);
		}
		b.asDoubleBuffer().get(row);
		return row;
	}
}
