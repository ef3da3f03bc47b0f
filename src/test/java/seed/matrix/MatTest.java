/*
 * Compares Mat and the decomposition classes with Jama on random symmetric positive definite
 * matrices. The matrices are built from fixed seeds, so every run uses the same numbers. The
 * inverse, the determinant in three forms, the Cholesky factor and the eigen-decomposition must
 * match Jama. Matrices that are slightly asymmetric or indefinite must fail the SPD check, and
 * makeSPD must repair them while leaving an SPD matrix unchanged. A block-sparse matrix must
 * invert block by block into another BlockSparseMatrix.
 */
package seed.matrix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

/** Mat and the decompositions agree with Jama on a random 50x50 SPD matrix. */
public class MatTest {

	static final int N = 50;

	/** B'B + N*I for a random B */
	static double[][] randomSPD(Random r, int n) {
		double[][] b = new double[n][n];
		for (double[] row : b)
			for (int j = 0; j < n; j++)
				row[j] = r.nextGaussian();
		// B'B is positive semidefinite. Adding n to each diagonal entry lifts every eigenvalue to
		// at least n, so the result is SPD and well conditioned.
		double[][] a = new Jama.Matrix(b).transpose().times(new Jama.Matrix(b)).getArray();
		for (int i = 0; i < n; i++)
			a[i][i] += n;
		return a;
	}

	static void assertClose(double[][] expected, double[][] actual, double tol) {
		// Rows are compared with an absolute tolerance. Only the rows of the expected matrix are
		// checked.
		for (int i = 0; i < expected.length; i++)
			assertArrayEquals(expected[i], actual[i], tol);
	}

	@Test
	public void agreesWithJama() {
		double[][] a = randomSPD(new Random(42), N);
		Jama.Matrix ja = new Jama.Matrix(a);
		// The matrix is given in lower-symmetric storage. Inverting a symmetric input must keep a
		// symmetric type, as the next line requires.
		Matrix m = new LowerSymmetricDenseMatrix(a);

		Matrix inv = Mat.inv(m);
		assertTrue(inv instanceof SymmetricDenseMatrix);
		assertClose(ja.inverse().getArray(), inv.toArray(), 1e-12);

		double det = ja.det();
		// Every eigenvalue is at least 50, so the determinant is at least 50^50, about 8.9e84.
		// That is why determinants are compared as a ratio against 1.
		assertEquals(1, Mat.det(m) / det, 1e-10);
		assertEquals(1, new LUDecomposition(m).det() / det, 1e-10);
		// The tolerance scales with log(det), which makes it relative.
		assertEquals(Math.log(det), Mat.logAbsDet(m), 1e-10 * Math.log(det));

		CholeskyDecomposition chol = new CholeskyDecomposition(m);
		assertTrue(chol.isSPD());
		assertClose(new Jama.CholeskyDecomposition(ja).getL().getArray(), chol.getL().toArray(), 1e-12);
		// L is lower triangular, so the entry above the diagonal must be exactly zero.
		assertEquals(0, chol.getL().get(0, 1), 0);

		EigenvalueDecomposition eig = new EigenvalueDecomposition(m);
		assertArrayEquals(new Jama.EigenvalueDecomposition(ja).getRealEigenvalues(), eig.getRealEigenvalues(), 1e-10);
		// eigenvectors in columns: V diag(lambda) V' = A
		Matrix v = eig.getEigenvectors();
		// The flags on the second product ask for v transposed there, as the formula in the
		// comment above needs.
		assertClose(a, Mat.mul(Mat.mul(v, new DiagonalMatrix(eig.getRealEigenvalues())), false, v, true).toArray(), 1e-9);
	}

	@Test
	public void nonSPDMatricesAreDetectedAndRepaired() {
		double[][] a = randomSPD(new Random(7), 4);
		// An asymmetry of only 1e-9 must already make isSPD false.
		a[0][1] += 1e-9; // not symmetric
		assertFalse(new CholeskyDecomposition(new DenseMatrix(a)).isSPD());
		a[0][1] = a[1][0];
		// A negative diagonal entry makes e2'Ae2 negative, so no Cholesky factor exists.
		a[2][2] = -50; // indefinite
		assertFalse(new CholeskyDecomposition(new DenseMatrix(a)).isSPD());
		Matrix spd = Mat.makeSPD(new DenseMatrix(a), 1e-12);
		assertTrue(new CholeskyDecomposition(spd).isSPD());
		// an SPD matrix comes back unchanged
		double[][] b = randomSPD(new Random(8), 4);
		// makeSPD applied to a matrix that is already SPD must return it within 1e-10.
		assertClose(b, Mat.makeSPD(new DenseMatrix(b), 1e-12).toArray(), 1e-10);
	}

	@Test
	public void blockSparseInverseIsBlockwise() {
		double[][] blockA = randomSPD(new Random(3), 3);
		// The three blocks sit at (0,0) 1x1, (1,1) 2x2 and (3,3) 3x3. Together they cover all six
		// diagonal indices without overlap, so the matrix is invertible and its inverse is block
		// diagonal.
		BlockSparseMatrix bs = new BlockSparseMatrix(6, 6);
		bs.addBlock(0, 0, 1, 1, new double[] { 4 }, false);
		bs.addBlock(1, 1, new DiagonalMatrix(new double[] { 2, 0.5 }));
		bs.addBlock(3, 3, new LowerSymmetricDenseMatrix(blockA));
		Matrix inv = Mat.inv(bs);
		assertTrue(inv instanceof BlockSparseMatrix);
		assertClose(new Jama.Matrix(bs.toArray()).inverse().getArray(), inv.toArray(), 1e-12);
		// Entry (0,4) lies outside every block, so the inverse must hold an exact zero there.
		assertEquals(0, inv.get(0, 4), 0);
	}
}
