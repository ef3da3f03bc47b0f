package seed.matrix;

import oneLiners.AsciiMatrixFile;

/**
 * Static matrix and array operations. Results are new objects unless the method name ends in
 * "Equals". Inverses, determinants and eigen-decompositions are computed with Jama.
 */
public final class Mat
{
	private Mat()
	{
	}

	private static void checkSameSize(Matrix a, Matrix b)
	{
		if (a.numRows != b.numRows || a.numCols != b.numCols)
			throw new IllegalArgumentException("Matrix dimensions must agree: " + a.numRows + "x" + a.numCols + " and " + b.numRows + "x" + b.numCols);
	}

	/** @return a + b; a DiagonalMatrix when both are diagonal, otherwise a DenseMatrix */
	public static Matrix add(Matrix a, Matrix b)
	{
		return addScaled(a, b, 1);
	}

	/** @return a - b; a DiagonalMatrix when both are diagonal, otherwise a DenseMatrix */
	public static Matrix subtract(Matrix a, Matrix b)
	{
		return addScaled(a, b, -1);
	}

	private static Matrix addScaled(Matrix a, Matrix b, double s)
	{
		checkSameSize(a, b);
		if (a instanceof DiagonalMatrix && b instanceof DiagonalMatrix)
		{
			double[] d = new double[a.numRows];
			for (int i = 0; i < d.length; i++)
				d[i] = a.values[i] + s * b.values[i];
			return new DiagonalMatrix(d);
		}
		double[][] r = a.toArray(), bb = b.toArray();
		for (int i = 0; i < r.length; i++)
			for (int j = 0; j < r[i].length; j++)
				r[i][j] += s * bb[i][j];
		return new DenseMatrix(r);
	}

	/** @return a DenseMatrix with b added to every entry of a */
	public static Matrix add(Matrix a, double b)
	{
		double[][] r = a.toArray();
		for (double[] row : r)
			for (int j = 0; j < row.length; j++)
				row[j] += b;
		return new DenseMatrix(r);
	}

	/** @return a DenseMatrix with b subtracted from every entry of a */
	public static Matrix subtract(Matrix a, double b)
	{
		return add(a, -b);
	}

	/** @return a * b, of the same type as a (a DenseMatrix for a BlockSparseMatrix) */
	public static Matrix mul(Matrix a, double b)
	{
		if (a.values == null)
			return mul(new DenseMatrix(a.toArray()), b);
		Matrix r = a.copy();
		for (int i = 0; i < r.values.length; i++)
			r.values[i] *= b;
		return r;
	}

	/** @return the matrix product a * b as a DenseMatrix */
	public static Matrix mul(Matrix a, Matrix b)
	{
		return mul(a, false, b, false);
	}

	/**
	 * @return op(A) * op(B) as a DenseMatrix, where op(X) is X' if its flag is true and X
	 *         otherwise. A DiagonalMatrix operand only scales the columns or rows of the other.
	 */
	public static Matrix mul(Matrix A, boolean transA, Matrix B, boolean transB)
	{
		int n = transA ? A.numCols : A.numRows, m = transA ? A.numRows : A.numCols;
		int mb = transB ? B.numCols : B.numRows, p = transB ? B.numRows : B.numCols;
		if (m != mb)
			throw new IllegalArgumentException("Matrix inner dimensions must agree: " + n + "x" + m + " * " + mb + "x" + p);
		double[] r = new double[n * p];
		if (B instanceof DiagonalMatrix)
		{
			double[][] a = transA ? transpose(A.toArray()) : A.toArray();
			for (int i = 0; i < n; i++)
				for (int j = 0; j < p; j++)
					r[i * p + j] = a[i][j] * B.values[j];
		}
		else if (A instanceof DiagonalMatrix)
		{
			double[][] b = transB ? transpose(B.toArray()) : B.toArray();
			for (int i = 0; i < n; i++)
				for (int j = 0; j < p; j++)
					r[i * p + j] = A.values[i] * b[i][j];
		}
		else
		{
			double[][] a = transA ? transpose(A.toArray()) : A.toArray();
			double[][] b = transB ? transpose(B.toArray()) : B.toArray();
			for (int i = 0; i < n; i++)
				for (int k = 0; k < m; k++)
				{
					double aik = a[i][k];
					double[] bk = b[k];
					for (int j = 0; j < p; j++)
						r[i * p + j] += aik * bk[j];
				}
		}
		return new DenseMatrix(n, p, r);
	}

	/** @return a new array a * s */
	public static float[] mul(float[] a, double s)
	{
		float[] r = new float[a.length];
		for (int i = 0; i < a.length; i++)
			r[i] = (float) (a[i] * s);
		return r;
	}

	/**
	 * Inverse of a square matrix. A DiagonalMatrix gives a DiagonalMatrix, a BlockSparseMatrix
	 * whose blocks are all square and on the diagonal is inverted block by block, a symmetric
	 * matrix gives a LowerSymmetricDenseMatrix and anything else a DenseMatrix (Jama LU).
	 * Throws a RuntimeException if the matrix is singular.
	 */
	public static Matrix inv(Matrix a)
	{
		if (a instanceof DiagonalMatrix)
		{
			double[] d = new double[a.numRows];
			for (int i = 0; i < d.length; i++)
				d[i] = 1.0 / a.values[i];
			return new DiagonalMatrix(d);
		}
		if (a instanceof BlockSparseMatrix)
		{
			BlockSparseMatrix bs = (BlockSparseMatrix) a, r = new BlockSparseMatrix(a.numRows, a.numCols);
			int covered = 0;
			for (int b = 0; b < bs.blocks.size() && r != null; b++)
			{
				int[] o = bs.origins.get(b);
				Matrix m = bs.blocks.get(b);
				if (o[0] != o[1] || !m.isSquare())
					r = null;
				else
				{
					r.addBlock(o[0], o[1], inv(m));
					covered += m.numRows;
				}
			}
			if (r != null && covered == a.numRows)
				return r;
		}
		double[][] inv = new Jama.Matrix(a.toArray()).inverse().getArray();
		return a instanceof SymmetricDenseMatrix ? new LowerSymmetricDenseMatrix(inv) : new DenseMatrix(inv);
	}

	/** @return the determinant of a square matrix */
	public static double det(Matrix a)
	{
		if (a instanceof DiagonalMatrix)
		{
			double d = 1;
			for (double v : a.values)
				d *= v;
			return d;
		}
		return new Jama.LUDecomposition(new Jama.Matrix(a.toArray())).det();
	}

	/**
	 * @return log(|det(a)|), summed from the LU factors so that it neither overflows nor
	 *         underflows for large matrices
	 */
	public static double logAbsDet(Matrix a)
	{
		double s = 0;
		if (a instanceof DiagonalMatrix)
		{
			for (double v : a.values)
				s += Math.log(Math.abs(v));
			return s;
		}
		double[][] u = new Jama.LUDecomposition(new Jama.Matrix(a.toArray())).getU().getArray();
		for (int i = 0; i < u.length; i++)
			s += Math.log(Math.abs(u[i][i]));
		return s;
	}

	public static double trace(Matrix a)
	{
		double t = 0;
		for (int i = 0; i < Math.min(a.numRows, a.numCols); i++)
			t += a.get(i, i);
		return t;
	}

	/**
	 * A symmetric positive definite matrix near a: a is symmetrised, (a + a')/2, and every
	 * eigenvalue below tol times the largest eigenvalue magnitude is raised to that level.
	 *
	 * @return a LowerSymmetricDenseMatrix
	 */
	public static Matrix makeSPD(Matrix a, double tol)
	{
		double[][] s = a.toArray();
		int n = s.length;
		for (int i = 0; i < n; i++)
			for (int j = 0; j < i; j++)
				s[i][j] = s[j][i] = 0.5 * (s[i][j] + s[j][i]);
		Jama.EigenvalueDecomposition e = new Jama.EigenvalueDecomposition(new Jama.Matrix(s));
		double[] d = e.getRealEigenvalues();
		double[][] v = e.getV().getArray();
		double max = 0;
		for (double x : d)
			max = Math.max(max, Math.abs(x));
		for (int k = 0; k < n; k++)
			d[k] = Math.max(d[k], tol * max);
		double[][] r = new double[n][n];
		for (int i = 0; i < n; i++)
			for (int j = 0; j <= i; j++)
			{
				double x = 0;
				for (int k = 0; k < n; k++)
					x += v[i][k] * d[k] * v[j][k];
				r[i][j] = r[j][i] = x;
			}
		return new LowerSymmetricDenseMatrix(r);
	}

	/** Writes the matrix as an ASCII matrix file, one matrix row per line. */
	public static void dump(Matrix m, String file)
	{
		AsciiMatrixFile.mustWrite(file, m.toArray(), false);
	}

	/** Writes the array as an ASCII matrix file, one value per line. */
	public static void dump(double[] a, String file)
	{
		AsciiMatrixFile.mustWrite(file, a);
	}

	/** a += b, element-wise */
	public static void addEquals(double[] a, double[] b)
	{
		for (int i = 0; i < a.length; i++)
			a[i] += b[i];
	}

	/** a /= s, element-wise; returns a */
	public static double[] divideEquals(double[] a, double s)
	{
		for (int i = 0; i < a.length; i++)
			a[i] /= s;
		return a;
	}

	/** @return a new array s / a[i] */
	public static double[] divide(double s, double[] a)
	{
		double[] r = new double[a.length];
		for (int i = 0; i < a.length; i++)
			r[i] = s / a[i];
		return r;
	}

	/** @return a new array a[i] / b[i] */
	public static double[] divide(double[] a, double[] b)
	{
		double[] r = new double[a.length];
		for (int i = 0; i < a.length; i++)
			r[i] = a[i] / b[i];
		return r;
	}

	/** @return a new array |a[i]| */
	public static double[] abs(double[] a)
	{
		double[] r = new double[a.length];
		for (int i = 0; i < a.length; i++)
			r[i] = Math.abs(a[i]);
		return r;
	}

	public static double abs(double a)
	{
		return Math.abs(a);
	}

	public static double log(double a)
	{
		return Math.log(a);
	}

	public static double pow(double a, double b)
	{
		return Math.pow(a, b);
	}

	public static double sqrt(double a)
	{
		return Math.sqrt(a);
	}

	/**
	 * @return x0, x0+step, x0+2*step, ... up to and including x1 (within a relative 1e-9 of a
	 *         step), e.g. (0, 1, 0.25) gives {0, 0.25, 0.5, 0.75, 1}
	 */
	public static double[] linSpace(double x0, double x1, double step)
	{
		int n = Math.max(0, (int) Math.floor((x1 - x0) / step + 1e-9) + 1);
		double[] r = new double[n];
		for (int i = 0; i < n; i++)
			r[i] = x0 + i * step;
		return r;
	}

	/** @return n copies of v */
	public static double[] fillArray(double v, int n)
	{
		double[] r = new double[n];
		java.util.Arrays.fill(r, v);
		return r;
	}

	/** @return the transpose of the rectangular array a[row][col] */
	public static double[][] transpose(double[][] a)
	{
		int n = a.length, m = n > 0 ? a[0].length : 0;
		double[][] r = new double[m][n];
		for (int i = 0; i < n; i++)
			for (int j = 0; j < m; j++)
				r[j][i] = a[i][j];
		return r;
	}
}
