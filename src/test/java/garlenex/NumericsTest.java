/*
 * Exercises interpolation, quadrature, FFT, polygon, fitting, deconvolution and distribution
 * routines against inputs whose exact answers are known in closed form. Most tests build data from
 * a polynomial or linear function, so a routine of matching order must reproduce it to rounding
 * error. Each test then probes the edges: points outside the table, degrees beyond a rule's
 * exactness, or fill values. The quadrature test points the cache property at a per-test temporary
 * folder and clears it afterwards.
 */
package garlenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import numericalRecipes.NumericalRecipes;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import seed.minerva.DoubleArrayImpl;
import seed.minerva.DoubleMatrixImpl;
import seed.minerva.GraphicalModel;
import seed.minerva.toBeGeneral.anu.GaussQuadrature;
import seed.minerva.toBeGeneral.anu.MultivariateOutlier;
import seed.minerva.toBeGeneral.anu.PolyNFit1D;
import seed.minerva.toBeGeneral.anu.QuadratureDeconvolution;

/** Numerical utilities of garlenex and anu. */
public class NumericsTest {

	/**
	 * A fresh folder for each test, removed by JUnit afterwards; the quadrature test uses it as
	 * its cache directory.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void gaussLegendreIsExactUpToDegree2nMinus1() {
		int n = 4;
		double a = -1, b = 2;
		GaussLegendre gl = new GaussLegendre(n, a, b);
		// An n-point rule is exact for x^k up to k = 2n-1, here 7, and k = 8 is included to
		// confirm the rule then misses. The exact integral over [a,b] is (b^(k+1)-a^(k+1))/(k+1);
		// for example, k = 1 gives (4-1)/2 = 1.5.
		for (int k = 0; k <= 2 * n; k++) {
			double sum = 0;
			for (int i = 0; i < n; i++)
				sum += gl.getWeights()[i] * Math.pow(gl.getPoles()[i], k);
			double exact = (Math.pow(b, k + 1) - Math.pow(a, k + 1)) / (k + 1);
			if (k <= 2 * n - 1)
				assertEquals("x^" + k, exact, sum, 1e-12);
			else
				assertTrue("x^" + k + " is beyond the rule", Math.abs(exact - sum) > 1e-6);
		}
	}

	@Test
	public void linearInterpolationReproducesDataAndExtrapolatesByMode() {
		double[] x = { 0, 1, 3, 4 }, f = { 1, 3, 7, 9 }; // f = 2x+1, unequally spaced
		LinearInterpolation1D fill = new LinearInterpolation1D(x, f, -5.0);
		// 2.5 lies between x = 1 and x = 3, so the value is 3 + (2.5-1)/2 * (7-3) = 6.
		assertEquals(6.0, fill.eval(2.5), 1e-12);
		for (int i = 0; i < x.length; i++)
			assertEquals(f[i], fill.eval(x[i]), 1e-12);
		// 4.5 and -1 lie outside [0,4], so the fill value -5 from the constructor comes back
		// exactly.
		assertEquals(-5.0, fill.eval(4.5), 0);
		assertEquals(-5.0, fill.eval(new double[] { -1 })[0], 0);
		// default: linear extrapolation
		assertEquals(11.0, new LinearInterpolation1D(x, f).eval(5.0), 1e-12);
		// Mode 2 gives the nearest end value, f[0] = 1 at x = -3.
		fill.setExtrapolation(2, Double.NaN);
		assertEquals(1.0, fill.eval(-3.0), 0);
		// In mode 0, points outside the table raise IllegalArgumentException.
		fill.setExtrapolation(0, Double.NaN);
		try {
			fill.eval(5.0);
			fail("mode 0 must throw outside the table");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void linearInterpolationOnUniformAndMicrosecondGrids() {
		double[] x = { 0, 1, 2, 3 }, f = { 1, 3, 5, 7 }; // uniform: the last point is in range
		LinearInterpolation1D fill = new LinearInterpolation1D(x, f, -5.0);
		// x = 3 is the last knot and counts as inside, so both the scalar and array forms return 7
		// rather than the fill value.
		assertEquals(7.0, fill.eval(3.0), 0);
		assertEquals(7.0, fill.eval(new double[] { 3.0 })[0], 0);
		double[] t = { 0, 1e-6, 2e-6, 3e-6, 4e-6, 10e-6 }, g = { 0, 1, 4, 9, 16, 100 }; // unequally spaced
		// 3.5e-6 lies halfway between the samples 9 and 16, giving 12.5 on a grid with steps of
		// about a microsecond.
		assertEquals(12.5, new LinearInterpolation1D(t, g).eval(3.5e-6), 1e-9);
	}

	@Test
	public void cubicInterpolationReproducesCubicAndExtrapolatesByMode() {
		double[] x = { 0, 0.5, 1.5, 2, 3, 4.5 };
		double[] f = new double[x.length];
		for (int i = 0; i < x.length; i++)
			f[i] = cubic(x[i]);
		CubicInterpolation1D ci = new CubicInterpolation1D(x, f, null, 4, Double.NaN);
		// The queries include a knot (1.0), the last knot 4.5, and points past both ends, 5.0 and
		// -0.5.
		double[] xq = { 0.25, 1.0, 2.7, 4.5, 5.0, -0.5 };
		double[] der = new double[xq.length];
		double[] v = ci.eval(xq, der);
		for (int i = 0; i < xq.length; i++) {
			// mode 4 continues the end cubic, so even the last two points are exact
			assertEquals(cubic(xq[i]), v[i], 1e-9);
			// The same call fills der, which is checked against f'(x) = 3x^2 - 4x + 0.5.
			assertEquals(3 * xq[i] * xq[i] - 4 * xq[i] + 0.5, der[i], 1e-9);
		}
		// Mode 1 returns the given constant, here -7, outside the table.
		ci.setExtrapolation(1, -7);
		assertEquals(-7, ci.eval(5.0), 0);
		// Mode 2 holds the end value left of the table, f[0] = f(0) = 1.
		ci.setExtrapolation(2, Double.NaN);
		assertEquals(f[0], ci.eval(-1.0), 0);
		// the two-argument form extrapolates linearly with the end slope
		CubicInterpolation1D lin = new CubicInterpolation1D(x, f);
		// f(4.5) = 53.875 and f'(4.5) = 43.25, so the expected value is 53.875 + 43.25 * 0.5 =
		// 75.5.
		assertEquals(cubic(4.5) + (3 * 4.5 * 4.5 - 4 * 4.5 + 0.5) * 0.5, lin.eval(5.0), 1e-9);
		// new values keep the knots
		ci.setF(new double[] { 0, 1, 3, 4, 6, 9 }); // 2x
		// 2.5 lies between knots 2 and 3, which now hold 4 and 6, so the result is 5.
		assertEquals(5.0, ci.eval(2.5), 1e-12);
	}

	private static double cubic(double x) {
		return x * x * x - 2 * x * x + 0.5 * x + 1;
	}

	@Test
	public void cubicInterpolation2DReproducesBicubicWithGradient() {
		// Both axes are unequally spaced, and f[i][j] holds the value at (x[i], y[j]).
		double[] x = { 0, 0.3, 1, 1.2, 2 }, y = { -1, 0, 0.5, 1, 2.5, 3 };
		double[][] f = new double[x.length][y.length];
		for (int i = 0; i < x.length; i++)
			for (int j = 0; j < y.length; j++)
				f[i][j] = bicubic(x[i], y[j]);
		CubicInterpolation2D ci = new CubicInterpolation2D(x, y, f);
		double[][] der = new double[2][2];
		// Two query points inside the grid; der receives one gradient row per point.
		double[] v = ci.eval(new double[] { 0.7, 1.9 }, new double[] { 2.2, -0.4 }, der);
		assertEquals(bicubic(0.7, 2.2), v[0], 1e-9);
		assertEquals(bicubic(1.9, -0.4), v[1], 1e-9);
		// der[i][0] is df/dx and der[i][1] is df/dy
		assertEquals((3 * 0.7 * 0.7 - 1) * 2.2 * 2.2 + 2 * 2.2, der[0][0], 1e-9);
		// df/dy = (x^3 - x) * 2y + 2x - 3y^2, evaluated at (0.7, 2.2).
		assertEquals((0.7 * 0.7 * 0.7 - 0.7) * 2 * 2.2 + 2 * 0.7 - 3 * 2.2 * 2.2, der[0][1], 1e-9);
		// x = 2.1 is beyond the last x knot 2, and the two-dimensional form returns NaN there.
		assertTrue(Double.isNaN(ci.eval(2.1, 0)));
	}

	private static double bicubic(double x, double y) {
		return (x * x * x - x) * y * y + 2 * x * y - y * y * y;
	}

	@Test
	public void delaunayInterpolationIsExactForLinearDataInsideHull() {
		double[] x = { 0, 2, 2, 0, 1, 0.5, 1.7 }, y = { 0, 0, 2, 2, 1, 1.6, 0.4 };
		double[] f = new double[x.length];
		for (int i = 0; i < x.length; i++)
			f[i] = 3 * x[i] - y[i] + 1;
		// The last argument is what eval returns outside the convex hull, as the query (3,1)
		// checks below.
		DelaunayTriangulationInterpolation d = new DelaunayTriangulationInterpolation(x, y, f, -1);
		// 7 points with 4 on the hull give 2*7-2-4 = 8 triangles
		assertEquals(8, d.getTriangleVertexCoords()[0].length);
		// f = 3x - y + 1 is linear, so each triangle reproduces it exactly: (0.3,0.2) gives 1.7,
		// (1.9,1.5) gives 5.2, and (1,2) on the top edge gives 2.
		double[] v = d.eval(new double[] { 0.3, 1.9, 1.0, 3.0 }, new double[] { 0.2, 1.5, 2.0, 1.0 });
		assertEquals(1.7, v[0], 1e-12);
		assertEquals(5.2, v[1], 1e-12);
		assertEquals(2.0, v[2], 1e-12);
		assertEquals(-1, v[3], 0);
	}

	@Test
	public void drealftInverseTimes2OverNIsIdentityAndFftMulConvolves() {
		// drealft needs a power-of-two length; 16 leaves room for the full convolution of length 6
		// without wrap-around.
		int n = 16;
		double[] a = new double[n], b = new double[n];
		a[0] = 1; a[1] = 2; a[2] = 3;
		b[0] = 1; b[3] = -1;
		double[] fa = a.clone(), fb = b.clone();
		NumericalRecipes.drealft(fa, n, 1);
		NumericalRecipes.drealft(fb, n, 1);
		double[] back = fa.clone();
		// The inverse transform returns n/2 times the input, hence the 2/n scaling in the checks.
		NumericalRecipes.drealft(back, n, -1);
		// Multiplying the spectra convolves the signals: (1,2,3) with (1,0,0,-1) gives
		// (1,2,3,-1,-2,-3).
		double[] conv = NumericalRecipes.fftMul(fa, fb);
		NumericalRecipes.drealft(conv, n, -1);
		double[] expect = { 1, 2, 3, -1, -2, -3 };
		for (int i = 0; i < n; i++) {
			assertEquals(a[i], back[i] * 2.0 / n, 1e-12);
			assertEquals(i < expect.length ? expect[i] : 0, conv[i] * 2.0 / n, 1e-12);
		}
		// The sum is 1 + 2 + 3 = 6.
		assertEquals(6, fa[0], 1e-12); // F_0 is the sum
	}

	@Test
	public void polygonAreaAndCentroidOfLShape() {
		double[] bx = { 0, 2, 2, 1, 1, 0 }, by = { 0, 0, 1, 1, 2, 2 };
		// The L is a 2-by-1 rectangle plus a unit square, area 3. Their centroids (1,0.5) with
		// weight 2 and (0.5,1.5) with weight 1 average to (5/6, 5/6).
		assertEquals(3.0, Algorithms.polygonArea(bx, by), 1e-12);
		double[] c = Algorithms.polygonCentroid(bx, by);
		assertEquals(5.0 / 6, c[0], 1e-12);
		assertEquals(5.0 / 6, c[1], 1e-12);
		// The third element of the result carries the area.
		assertEquals(3.0, c[2], 1e-12);
	}

	@Test
	public void polyNFitRecoversCubicCoefficients() {
		double[] coef = { 1.5, -2, 0.25, 0.75 };
		double[] x = new double[20], v = new double[20];
		for (int i = 0; i < x.length; i++) {
			// 20 points from -1 to 1.85 in steps of 0.15; coef lists the coefficients lowest power
			// first.
			x[i] = -1 + 0.15 * i;
			for (int j = 0; j < coef.length; j++)
				v[i] += coef[j] * Math.pow(x[i], j);
		}
		double[] fit = new double[4];
		// Fills fit with four coefficients in the same lowest-power-first order as coef.
		PolyNFit1D.getFitParams(x, v, fit, 1e-12);
		for (int j = 0; j < coef.length; j++)
			assertEquals(coef[j], fit[j], 1e-9);
	}

	@Test
	public void anuQuadratureRulesAfterSetOrderAndWithOnePoint() {
		// Points the cache property at the temporary folder; the finally block clears it so later
		// tests see no leftover setting.
		System.setProperty("minerva.gaussquadrature.cache", tmp.getRoot().getPath());
		try {
			seed.minerva.toBeGeneral.anu.GaussLegendre gl = new seed.minerva.toBeGeneral.anu.GaussLegendre();
			// A 3-point rule on [0,2] is exact for x^5, whose integral is 2^6/6 = 64/6.
			gl.setOrder(3);
			gl.setLimits(0, 2);
			double sum = 0;
			for (int i = 0; i < 3; i++)
				sum += gl.getWeights()[i] * Math.pow(gl.getPoles()[i], 5);
			assertEquals(64.0 / 6, sum, 1e-12);
			// one-point Gauss-Jacobi rule, weight (1-x)(1+x): all of its integral 4/3 at x = 0
			GaussQuadrature gq = new GaussQuadrature(1, GaussQuadrature.GAUSS_JACOBI, new double[] { 1, 1 });
			assertEquals(4.0 / 3, gq.getWeights()[0], 1e-9);
			assertEquals(0, gq.getPoles()[0], 1e-12);
		} finally {
			System.clearProperty("minerva.gaussquadrature.cache");
		}
	}

	@Test
	public void quadratureDeconvolutionRecoversTheSignalAtTheQuadratureLocations() {
		double[] s = { 1, 2, 4, 3, 1, 0.5 };
		// Row 0 holds a Gaussian exp(-t^2) sampled at t = -3 to 3 in 13 steps of 0.5, and row 1
		// holds the t values.
		double[][] response = new double[2][13];
		for (int k = 0; k < 13; k++) {
			response[1][k] = -3 + 0.5 * k;
			response[0][k] = Math.exp(-response[1][k] * response[1][k]);
		}
		// unit weights at 0..5, the convolved signal at 0.5..5.5
		double[][] quad = new double[2][6], conv = new double[2][6];
		for (int j = 0; j < 6; j++) {
			quad[0][j] = 1;
			quad[1][j] = j;
		}
		// Each source s[j] at j adds its Gaussian at offset t; terms with |t| > 3 are dropped to
		// match the sampled response range.
		for (int i = 0; i < 6; i++) {
			conv[1][i] = 0.5 + i;
			for (int j = 0; j < 6; j++) {
				double t = conv[1][i] - j;
				conv[0][i] += Math.abs(t) <= 3 ? Math.exp(-t * t) * s[j] : 0;
			}
		}
		// The result has values in row 0 and locations in row 1; the locations must be 0..5 and
		// the values the original signal.
		double[][] r = QuadratureDeconvolution.quadDeconv(conv, response, quad);
		for (int j = 0; j < 6; j++) {
			assertEquals(j, r[1][j], 1e-12);
			assertEquals(s[j], r[0][j], 1e-9);
		}
	}

	@Test
	public void multivariateOutlierWithSpdCovarianceIsTheNormal() {
		GraphicalModel g = new GraphicalModel("g");
		MultivariateOutlier d = new MultivariateOutlier(g, "d", new DoubleArrayImpl(g, "m", new double[] { 1, 1 }),
				new DoubleArrayImpl(g, "var", new double[] { 4, 4 }), new double[] { 3, 1 }, 1);
		// With variance 4 on both axes and a point 2 from the mean in x only: -log(2π) - 0.5 log
		// 16 - 0.5 * (4/4) = -log 4 - log(2π) - 0.5.
		assertEquals(-Math.log(4) - Math.log(2 * Math.PI) - 0.5, d.logPdf(new double[] { 3, 1 }), 1e-12);
		// A fixed seed makes the 4000-sample mean and variance checks repeatable; the tolerances
		// 0.1 and 0.3 allow for sampling error.
		seed.mcmc.RandomManager.instance().setSeed(7);
		double sum = 0, sum2 = 0;
		for (int i = 0; i < 4000; i++) {
			double x = d.sample()[0];
			sum += x;
			sum2 += x * x;
		}
		assertEquals(1, sum / 4000, 0.1);
		assertEquals(4, sum2 / 4000 - (sum / 4000) * (sum / 4000), 0.3);

		// the diagonals of a full precision or covariance matrix
		double[][] m = { { 2, 0.5 }, { 0.5, 1 } };
		// p gets its matrix through the INVCOV connection and c through the constructor, so each
		// reports the given diagonal on one side and the inverse's diagonal on the other.
		MultivariateOutlier p = new MultivariateOutlier(g, "p", new DoubleArrayImpl(g, "m2", new double[] { 1, 1 }), null, null, 0);
		p.setConnection(MultivariateOutlier.INVCOV, new DoubleMatrixImpl(g, "P", m));
		MultivariateOutlier c = new MultivariateOutlier(g, "c", new DoubleArrayImpl(g, "m3", new double[] { 1, 1 }), new DoubleMatrixImpl(g, "C", m), null, 0);
		// m has determinant 2 - 0.25 = 1.75, so its inverse has diagonal 1/1.75 and 2/1.75.
		double[] inverseDiag = { 1 / 1.75, 2 / 1.75 };
		for (int i = 0; i < 2; i++) {
			assertEquals(m[i][i], p.covInvDiag()[i], 1e-12);
			assertEquals(inverseDiag[i], p.covDiag()[i], 1e-12);
			assertEquals(inverseDiag[i], c.covInvDiag()[i], 1e-12);
			assertEquals(m[i][i], c.covDiag()[i], 1e-12);
		}
	}
}
