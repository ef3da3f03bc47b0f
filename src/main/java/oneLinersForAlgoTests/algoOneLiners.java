package oneLinersForAlgoTests;

import oneLiners.OneLiners;

/** The OneLiners helpers used by the garlenex algorithm test dumps. */
public final class algoOneLiners {

	private algoOneLiners() { }

	public static void TextToFile(String file, String text) {
		OneLiners.TextToFile(file, text);
	}

	/** Element-wise int to double. */
	public static double[][] intToDouble(int[][] a) {
		double[][] r = new double[a.length][];
		for (int i = 0; i < a.length; i++)
			r[i] = OneLiners.intToDouble(a[i]);
		return r;
	}
}
