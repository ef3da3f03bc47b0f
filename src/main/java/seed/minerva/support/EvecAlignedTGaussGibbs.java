package seed.minerva.support;

import otherSupport.TruncatedUnivarGauss;

import seed.matrix.EigenvalueDecomposition;
import seed.matrix.Matrix;
import seed.minerva.RandomManager;

/**
 * Gibbs sampler for a multivariate normal N(mean, cov) truncated to the box [low, high]. A pass
 * steps along each eigenvector v_k of cov (eigenvalue l_k) in turn: along x + t v_k the
 * conditional of t is N(-(x - mean).v_k, l_k), restricted to the t that keep x in the box.
 */
public class EvecAlignedTGaussGibbs {

	double[] mean, low, high;
	/** evecs[k] is the k-th eigenvector. */
	double[][] evecs;
	double[] sigmas;
	double[] pos;
	TruncatedUnivarGauss random = new TruncatedUnivarGauss();

	public EvecAlignedTGaussGibbs(Matrix cov, double[] mean, double[] low, double[] high) {
		this.mean = mean;
		this.low = low;
		this.high = high;
		EigenvalueDecomposition eig = new EigenvalueDecomposition(cov);
		double[] l = eig.getRealEigenvalues();
		double[][] v = eig.getEigenvectors().toArray();
		int n = l.length;
		evecs = new double[n][n];
		sigmas = new double[n];
		for (int k = 0; k < n; k++) {
			sigmas[k] = Math.sqrt(Math.max(l[k], 0));
			for (int i = 0; i < n; i++)
				evecs[k][i] = v[i][k];
		}
		// seeded from the RandomManager, so its seeding governs this sampler too
		random.setSeed(Double.doubleToLongBits(RandomManager.instance().nextUniform(0, 1)));
	}

	/** The start, which must lie inside the box. */
	public void setPosition(double[] pos) {
		this.pos = pos.clone();
	}

	/** One sweep over all eigenvector directions. */
	public void nextPass() {
		int n = pos.length;
		for (int k = 0; k < n; k++) {
			double[] v = evecs[k];
			double tLo = Double.NEGATIVE_INFINITY, tHi = Double.POSITIVE_INFINITY, c = 0;
			for (int i = 0; i < n; i++) {
				c -= (pos[i] - mean[i]) * v[i];
				if (v[i] == 0)
					continue;
				double a = (low[i] - pos[i]) / v[i], b = (high[i] - pos[i]) / v[i];
				tLo = Math.max(tLo, Math.min(a, b));
				tHi = Math.min(tHi, Math.max(a, b));
			}
			if (tLo > tHi) // only by rounding at a corner
				continue;
			double t = random.nextTruncatedGaussian(c, sigmas[k], tLo, tHi);
			for (int i = 0; i < n; i++)
				pos[i] = Math.min(high[i], Math.max(low[i], pos[i] + t * v[i]));
		}
	}

	/** A copy of the current position. */
	public double[] getCurrentPosition() {
		return pos.clone();
	}
}
