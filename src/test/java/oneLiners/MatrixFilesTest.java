/*
 * Writes a 2x3 matrix holding NaN, infinity, a tiny value and 1/3 to ASCII and binary matrix
 * files, reads each back, and requires exact equality. The transpose flag is tested on both write
 * and read. BinaryMatrixWriter output is checked while still open and after close, and
 * BinaryMatrixReader reads it row by row. Loading a missing path must throw IOException.
 */
package oneLiners;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Round trips of the ASCII and binary matrix files, and the transpose flag ("arrays are file columns"). */
public class MatrixFilesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * These values catch lost precision (1/3 and -2.5e-300) and lost special values. The
	 * double[][] asserts below have no tolerance, and Double equality counts NaN equal to NaN.
	 */
	private final double[][] m = { { 1.0, 0.1, Double.NaN }, { -2.5e-300, Double.POSITIVE_INFINITY, 1.0 / 3 } };
	private final double[][] mT = OneLiners.transpose(m);

	private String file(String name) {
		// The sub/dir part does not exist in the fresh temporary folder, so every write must
		// create the parent directories.
		return tmp.getRoot() + "/sub/dir/" + name;
	}

	@Test
	public void asciiRoundTripAndTranspose() throws IOException {
		AsciiMatrixFile.mustWrite(file("rows.txt"), m, false);
		assertArrayEquals(m, AsciiMatrixFile.load(file("rows.txt"), false));
		// A file written transposed reads back as m with the same flag and as mT without it. The
		// flag therefore swaps rows and columns at both ends.
		AsciiMatrixFile.mustWrite(file("cols.txt"), m, true);
		assertArrayEquals(m, AsciiMatrixFile.load(file("cols.txt"), true));
		assertArrayEquals(mT, AsciiMatrixFile.load(file("cols.txt"), false));

		// a 1D array is a column; a header line is kept as given and read as a comment
		AsciiMatrixFile.mustWrite(file("col.txt"), m[1], "// units");
		// One array written as a single column and read with transpose true becomes a one-row
		// matrix equal to m[1].
		assertArrayEquals(new double[][] { m[1] }, AsciiMatrixFile.mustLoad(file("col.txt"), true));

		// The file mixes commas, tabs, runs of spaces, a blank line and a comment line. The rows 1
		// 2 3 and 4 5 6, read transposed, give the columns {1,4}, {2,5}, {3,6}.
		OneLiners.TextToFile(file("hand.txt"), "// ch a b\n1,2\t3\n\n  4 ,5  6\n");
		assertArrayEquals(new double[][] { { 1, 4 }, { 2, 5 }, { 3, 6 } }, AsciiMatrixFile.load(file("hand.txt"), true));
	}

	@Test
	public void binaryRoundTripAndTranspose() throws IOException {
		BinaryMatrixFile.write(file("rows.bin"), m, false);
		assertArrayEquals(m, BinaryMatrixFile.load(file("rows.bin"), false));
		BinaryMatrixFile.mustWrite(file("cols.bin"), m, true);
		assertArrayEquals(m, BinaryMatrixFile.load(file("cols.bin"), true));
		assertArrayEquals(mT, BinaryMatrixFile.load(file("cols.bin"), false));

		BinaryMatrixFile.mustWrite(file("col.bin"), m[0]);
		assertArrayEquals(m[0], BinaryMatrixFile.mustLoad(file("col.bin"), true)[0], 0);

		// A 0x0 matrix must round-trip as zero rows and must not fail.
		BinaryMatrixFile.mustWrite(file("empty.bin"), new double[0][0], false);
		assertEquals(0, BinaryMatrixFile.load(file("empty.bin"), false).length);
	}

	@Test
	public void writerRowsReadBackOpenAndClosed() throws IOException {
		// The writer is opened for 3 columns. Each row is a leading value followed by the array,
		// so {0.5, 2} after -1 fills a row exactly.
		BinaryMatrixWriter w = new BinaryMatrixWriter(file("w.bin"), 3);
		w.writeRow(-1, new double[] { 0.5, 2 });
		// The short form pads missing columns with its first argument: 7 and 8 fill two columns,
		// and NaN fills the third.
		w.writeRowShort(Double.NaN, 7, new double[] { 8 });
		double[][] expected = { { -1, 0.5, 2 }, { 7, 8, Double.NaN } };
		assertArrayEquals(expected, BinaryMatrixFile.load(file("w.bin"), false)); // header still says -1
		// Two values where three columns are expected are rejected, not padded.
		assertThrows(IllegalArgumentException.class, () -> w.writeRow(1.0, 2.0));
		w.close();
		// After close, the transposed load gives 3 rows of 2.
		assertArrayEquals(OneLiners.transpose(expected), BinaryMatrixFile.load(file("w.bin"), true));

		// The reader gets its shape from the file: 2 rows of 3 columns, returned in the order they
		// were written.
		BinaryMatrixReader r = new BinaryMatrixReader(file("w.bin"));
		assertEquals(2, r.nRows());
		assertEquals(3, r.nCols());
		assertArrayEquals(expected[0], r.readRow(), 0);
		assertArrayEquals(expected[1], r.readRow(), 0);
	}

	@Test
	public void missingFileIsIOException() {
		String missing = new File(tmp.getRoot(), "missing").getPath();
		// Both loaders report a missing path as IOException; neither returns null or an empty
		// matrix.
		assertThrows(IOException.class, () -> AsciiMatrixFile.load(missing, true));
		assertThrows(IOException.class, () -> BinaryMatrixFile.load(missing, false));
	}
}
