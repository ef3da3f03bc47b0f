package oneLiners;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/**
 * Small static helpers for arrays and text files. File helpers throw unchecked exceptions, and
 * writers create missing parent directories.
 */
public final class OneLiners {

	private OneLiners() { }

	/** n points from x0 to x1 inclusive. Note linSpace(a, b, 1.0) (a double 3rd argument) is the step form. */
	public static double[] linSpace(double x0, double x1, int n) {
		double[] r = new double[n];
		double d = n > 1 ? (x1 - x0) / (n - 1) : 0;
		for (int i = 0; i < n; i++)
			r[i] = x0 + i * d;
		if (n > 1)
			r[n - 1] = x1;
		return r;
	}

	/** x0, x0+step, ... up to x1 inclusive (x1 is included when within rounding of a whole number of steps). */
	public static double[] linSpace(double x0, double x1, double step) {
		int n = (int)Math.floor((x1 - x0) / step + 1e-9) + 1;
		double[] r = new double[Math.max(n, 0)];
		for (int i = 0; i < r.length; i++)
			r[i] = x0 + i * step;
		return r;
	}

	/** n points from x0 to x1 inclusive, as float. */
	public static float[] linSpaceFloat(float x0, float x1, int n) {
		float[] r = new float[n];
		double[] d = linSpace(x0, x1, n);
		for (int i = 0; i < n; i++)
			r[i] = (float)d[i];
		return r;
	}

	public static double[] fillArray(double v, int n) {
		double[] r = new double[n];
		Arrays.fill(r, v);
		return r;
	}

	public static float[] fillFloatArray(float v, int n) {
		float[] r = new float[n];
		Arrays.fill(r, v);
		return r;
	}

	public static int[] fillIntArray(int v, int n) {
		int[] r = new int[n];
		Arrays.fill(r, v);
		return r;
	}

	/** A new array a*s. */
	public static double[] arrayMultiply(double[] a, double s) {
		double[] r = new double[a.length];
		for (int i = 0; i < a.length; i++)
			r[i] = a[i] * s;
		return r;
	}

	/** A new array: a combined element-wise with each double[] argument in turn by op, one of + - * /. */
	public static double[] arrayOp(String op, double[] a, Object... args) {
		double[] r = a.clone();
		for (Object arg : args) {
			double[] b = (double[])arg;
			for (int i = 0; i < r.length; i++) {
				switch (op) {
					case "+": r[i] += b[i]; break;
					case "-": r[i] -= b[i]; break;
					case "*": r[i] *= b[i]; break;
					case "/": r[i] /= b[i]; break;
					default: throw new IllegalArgumentException("Unknown array operation '" + op + "'");
				}
			}
		}
		return r;
	}

	/** Deep copy. */
	public static double[][] copyArray(double[][] a) {
		double[][] r = new double[a.length][];
		for (int i = 0; i < a.length; i++)
			r[i] = a[i].clone();
		return r;
	}

	/** Transpose of a rectangular array. */
	public static double[][] transpose(double[][] a) {
		int n = a.length == 0 ? 0 : a[0].length;
		double[][] r = new double[n][a.length];
		for (int i = 0; i < a.length; i++)
			for (int j = 0; j < n; j++)
				r[j][i] = a[i][j];
		return r;
	}

	/** Row-major concatenation. */
	public static double[] flatten(double[][] a) {
		return DataConvertPureJava.doubleFlatten2DTo1D(a);
	}

	/** The inverse of flatten: r[i][j] = a[i*n1+j]. */
	public static double[][] unflatten(double[] a, int n0, int n1) {
		double[][] r = new double[n0][n1];
		for (int i = 0; i < n0; i++)
			System.arraycopy(a, i * n1, r[i], 0, n1);
		return r;
	}

	/** a[i][j] for all i. */
	public static double[] getColumn(double[][] a, int j) {
		double[] r = new double[a.length];
		for (int i = 0; i < a.length; i++)
			r[i] = a[i][j];
		return r;
	}

	/** {min, max}, NaNs skipped. */
	public static double[] getRange(double[] a) {
		double[] r = { Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY };
		for (double v : a) {
			if (v < r[0]) r[0] = v;
			if (v > r[1]) r[1] = v;
		}
		return r;
	}

	/** {min, max} over all elements, NaNs skipped. */
	public static double[] getRange(double[][] a) {
		return getRange(flatten(a));
	}

	/** Index of the element nearest to v (the first one on a tie). */
	public static int getNearestIndex(double[] a, double v) {
		int best = 0;
		for (int i = 1; i < a.length; i++)
			if (Math.abs(a[i] - v) < Math.abs(a[best] - v))
				best = i;
		return best;
	}

	/** For ascending a: the largest i with a[i] <= v, clamped to 0 .. a.length-1. */
	public static int getNearestLowerIndex(double[] a, double v) {
		int i = 0;
		while (i < a.length - 1 && a[i + 1] <= v)
			i++;
		return i;
	}

	/** For ascending a: the largest i with a[i] <= v, clamped to 0 .. a.length-1. */
	public static int getNearestLowerIndex(int[] a, int v) {
		int i = 0;
		while (i < a.length - 1 && a[i + 1] <= v)
			i++;
		return i;
	}

	public static double[] intToDouble(int[] a) {
		return DataConvertPureJava.intToDouble1D(a);
	}

	/** Element-wise (int) cast. */
	public static int[] doubleToInt(double[] a) {
		int[] r = new int[a.length];
		for (int i = 0; i < a.length; i++)
			r[i] = (int)a[i];
		return r;
	}

	public static void dumpArray(double[] a) {
		System.out.println(Arrays.toString(a));
	}

	public static void dumpArray(float[] a) {
		System.out.println(Arrays.toString(a));
	}

	/** Writes text to file, replacing it. */
	public static void TextToFile(String file, String text) {
		makePath(file);
		try {
			Files.write(new File(file).toPath(), text.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new RuntimeException("Cannot write '" + file + "'", e);
		}
	}

	/** The whole file as text. */
	public static String fileToText(String file) {
		try {
			return new String(Files.readAllBytes(new File(file).toPath()), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new RuntimeException("Cannot read '" + file + "'", e);
		}
	}

	/** The lines of a text file. */
	public static String[] linesFromFile(String file) {
		try {
			List<String> lines = Files.readAllLines(new File(file).toPath(), StandardCharsets.UTF_8);
			return lines.toArray(new String[lines.size()]);
		} catch (IOException e) {
			throw new RuntimeException("Cannot read '" + file + "'", e);
		}
	}

	/** Creates the parent directories of filePath (the last part is taken as a file name). */
	public static void makePath(String filePath) {
		File parent = new File(filePath).getAbsoluteFile().getParentFile();
		if (parent != null)
			parent.mkdirs();
	}

	/** Deletes a file or a directory tree (links are removed, not followed). Nothing happens if it does not exist. */
	public static void recursiveDelete(String path) {
		File f = new File(path);
		File[] children = Files.isSymbolicLink(f.toPath()) ? null : f.listFiles();
		if (children != null)
			for (File c : children)
				recursiveDelete(c.getPath());
		f.delete();
	}
}
