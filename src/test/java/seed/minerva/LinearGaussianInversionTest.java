/*
 * Checks LinearGaussianInversion on a 2-parameter model observed through 3 linear predictions. The
 * expected posterior mean and covariance, and the evidence, are computed here in closed form with
 * Jama. After refine, the model must hold the posterior mean, and the evidence call must leave the
 * parameters and logPdf as they were. Untruncated samples must match the posterior covariance, and
 * truncated samples and prior samples must stay inside the box.
 */
package seed.minerva;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import Jama.Matrix;
import seed.minerva.nodetypes.DoubleArray;

/**
 * Linear model y = A x + c with prior x ~ N(m0, P) (truncated to a box) and data noise
 * N(0, diag(d)): posterior and evidence in closed form, and samplers.
 */
public class LinearGaussianInversionTest {

	static final double[][] A = {{1, 2}, {0, 1}, {3, -1}};
	static final double[] c = {0.5, 0, -0.5};
	static final double[] m0 = {1, -1};
	static final double[][] P = {{4, 1}, {1, 2}};
	static final double[] d = {0.25, 0.5, 1.0};
	static final double[] y = {1, 2, 3};
	/**
	 * The box is [0.5, 1.2] x [-2, 0] for the two parameters.
	 */
	static final double[] low = {0.5, -2}, high = {1.2, 0};

	/** The prediction A x + c of the parameter on "x". */
	public static class Linear extends StateFullNodeImpl implements DoubleArray {
		DoubleArray x;
		double[] pred;

		public Linear(Graph g) {
			super("pred");
			addConnectionPoint(new ConnectionPoint("x", DoubleArray.class, false, getField("x")));
			g.add(this);
		}

		public void updateState() {
			double[] v = x.getDoubleArray();
			// c is cloned, so the shared static offset is never changed by the sums below.
			pred = c.clone();
			for (int i = 0; i < pred.length; i++)
				for (int j = 0; j < v.length; j++)
					pred[i] += A[i][j] * v[j];
		}

		public double[] getDoubleArray() {
			update();
			return pred;
		}
	}

	@Test
	public void posteriorEvidenceAndSamplesMatchClosedForm() {
		seed.mcmc.RandomManager.instance().setSeed(1);
		GraphicalModel g = new GraphicalModel("lin");
		// The parameters start at zero and are held by a prior truncated to the box.
		TruncatedMultivariateNormal x = new TruncatedMultivariateNormal(g, "x", new DoubleArrayImpl(g, "m0", m0), new DoubleMatrixImpl(g, "P", P),
				new DoubleArrayImpl(g, "low", low), new DoubleArrayImpl(g, "high", high), new double[2], 2);
		Linear pred = new Linear(g);
		pred.setConnection("x", x);
		// The observations y are N(pred, diag(d)), so d holds variances; the closed form below
		// uses 1/d.
		new MultivariateNormal(g, "y", pred, new DoubleArrayImpl(g, "d", d), y, 1);

		LinearGaussianInversion lgi = new LinearGaussianInversion(g);
		// refine also writes the posterior mean into x, as checked below.
		lgi.refine();

		Matrix a = new Matrix(A), pInv = new Matrix(P).inverse(), dInv = new Matrix(3, 3), ym = new Matrix(y, 3), cm = new Matrix(c, 3);
		for (int i = 0; i < 3; i++)
			dInv.set(i, i, 1 / d[i]);
		// The posterior covariance is (A' D^-1 A + P^-1)^-1. The mean is that matrix times (A'
		// D^-1 (y - c) + P^-1 m0).
		Matrix cov = a.transpose().times(dInv).times(a).plus(pInv).inverse();
		Matrix mean = cov.times(a.transpose().times(dInv).times(ym.minus(cm)).plus(pInv.times(new Matrix(m0, 2))));
		for (int i = 0; i < 2; i++) {
			assertEquals(mean.get(i, 0), lgi.getPosteriorMean()[i], 1e-9);
			assertEquals(mean.get(i, 0), x.getDoubleArray()[i], 1e-9);
			for (int j = 0; j < 2; j++)
				assertEquals(cov.get(i, j), lgi.getPosteriorCov()[i][j], 1e-9);
		}

		// y ~ N(A m0 + c, D + A P A')
		Matrix sy = dInv.inverse().plus(a.times(new Matrix(P)).times(a.transpose()));
		Matrix r = ym.minus(a.times(new Matrix(m0, 2))).minus(cm);
		// The log density of the 3-dimensional marginal of y, evaluated at the data. The box
		// truncation does not enter this expected value.
		double logEv = -1.5 * Math.log(2 * Math.PI) - 0.5 * Math.log(sy.det()) - 0.5 * r.transpose().times(sy.inverse()).times(r).get(0, 0);
		double[] before = g.getFreeParameters();
		double logPdf = g.logPdf();
		assertEquals(logEv, lgi.logEvidence(), 1e-9);
		// createM must leave the model holding the parameters it had
		assertArrayEquals(before, g.getFreeParameters(), 0);
		assertEquals(logPdf, g.logPdf(), 0);

		int n = 20000;
		double[][] s = new double[n][];
		for (int k = 0; k < n; k++)
			s[k] = lgi.sample();
		for (int i = 0; i < 2; i++)
			for (int j = 0; j < 2; j++) {
				double sum = 0;
				for (double[] sk : s)
					sum += (sk[i] - mean.get(i, 0)) * (sk[j] - mean.get(j, 0));
				// The tolerance is 3% of sqrt(var_i * var_j). Samples are compared with the
				// untruncated mean and covariance, so sample() ignores the box.
				assertEquals(cov.get(i, j), sum / n, 0.03 * Math.sqrt(cov.get(i, i) * cov.get(j, j)));
			}

		// Every truncated draw must lie in the box. At least one must come within 0.05 of the
		// second parameter's upper bound 0, so the edge is reached.
		lgi.sampleTruncatedInit(20);
		boolean upperHit = false;
		for (int k = 0; k < 1000; k++) {
			double[] t = lgi.sampleTruncated();
			for (int i = 0; i < 2; i++)
				assertTrue(t[i] >= low[i] && t[i] <= high[i]);
			upperHit |= t[1] > -0.05;
		}
		assertTrue(upperHit);
		// A draw from the prior node itself must also respect the box.
		double[] prior = x.sample();
		assertTrue(prior[0] >= low[0] && prior[0] <= high[0] && prior[1] >= low[1] && prior[1] <= high[1]);
	}
}
