package oneLinersForAlgoTests;

import oneLiners.AsciiMatrixFile;

/** The AsciiMatrixFile writer used by the garlenex algorithm test dumps. */
public final class algoAsciiMatrixFile {

	private algoAsciiMatrixFile() { }

	public static void mustWrite(String file, double[][] d, boolean transpose) {
		AsciiMatrixFile.mustWrite(file, d, transpose);
	}
}
