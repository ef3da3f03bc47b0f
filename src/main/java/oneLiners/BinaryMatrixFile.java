package oneLiners;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Binary matrix files, little-endian: int32 nRows, int32 nCols, then the rows as float64.
 * nRows is -1 while a BinaryMatrixWriter still has the file open; readers then take the number of
 * whole rows from the file length, so files of writers never closed are readable.
 * <p>
 * The transpose flag means the same as for AsciiMatrixFile: with true d[i] is column i of the file
 * (a 1D array is stored as one column).
 */
public final class BinaryMatrixFile {

	private BinaryMatrixFile() { }

	/** Reads a matrix file; with transpose the result is [column][row].
	 * @throws IOException if the file cannot be read (FileNotFoundException when missing) */
	public static double[][] load(String file, boolean transpose) throws IOException {
		try (FileInputStream f = new FileInputStream(file)) {
			DataInputStream in = new DataInputStream(new BufferedInputStream(f));
			ByteBuffer b = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
			in.readFully(b.array());
			int nCols = b.getInt(4);
			int nRows = rows(b.getInt(0), nCols, f.getChannel().size());
			double[][] d = new double[nRows][nCols];
			b = ByteBuffer.allocate(8 * nCols).order(ByteOrder.LITTLE_ENDIAN);
			for (int i = 0; i < nRows; i++) {
				in.readFully(b.array());
				b.asDoubleBuffer().get(d[i]);
			}
			return transpose ? OneLiners.transpose(d) : d;
		}
	}

	/** As load, but failures are unchecked. */
	public static double[][] mustLoad(String file, boolean transpose) {
		try {
			return load(file, transpose);
		} catch (IOException e) {
			throw new RuntimeException("Cannot load matrix file '" + file + "'", e);
		}
	}

	/** Writes the matrix d (rectangular), replacing the file. */
	public static void write(String file, double[][] d, boolean transpose) throws IOException {
		if (transpose)
			d = OneLiners.transpose(d);
		int nCols = d.length == 0 ? 0 : d[0].length;
		OneLiners.makePath(file);
		try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
			out.write(header(d.length, nCols));
			ByteBuffer b = ByteBuffer.allocate(8 * nCols).order(ByteOrder.LITTLE_ENDIAN);
			for (double[] row : d) {
				if (row.length != nCols)
					throw new IllegalArgumentException("Matrix rows differ in length");
				b.asDoubleBuffer().put(row);
				out.write(b.array());
			}
		}
	}

	/** As write, but failures are unchecked. */
	public static void mustWrite(String file, double[][] d, boolean transpose) {
		try {
			write(file, d, transpose);
		} catch (IOException e) {
			throw new RuntimeException("Cannot write matrix file '" + file + "'", e);
		}
	}

	/** Writes a as a column (read back by mustLoad(file, true)[0]). */
	public static void mustWrite(String file, double[] a) {
		mustWrite(file, new double[][] { a }, true);
	}

	static byte[] header(int nRows, int nCols) {
		return ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(nRows).putInt(nCols).array();
	}

	/** The row count: from the header, or from the file length when the header says -1. */
	static int rows(int headerRows, int nCols, long fileLength) {
		if (headerRows != -1)
			return headerRows;
		return nCols == 0 ? 0 : (int)((fileLength - 8) / (8L * nCols));
	}
}
