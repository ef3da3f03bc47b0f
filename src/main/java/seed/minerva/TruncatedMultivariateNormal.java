package seed.minerva;

import java.util.Arrays;

import seed.matrix.DenseMatrix;
import seed.minerva.nodetypes.DoubleArray;
import seed.minerva.support.EvecAlignedTGaussGibbs;

/**
 * A multivariate normal truncated to the box [low, high] (elementwise; unconnected bounds are
 * infinite). The density is zero outside the box; inside it is the multivariate normal density,
 * not renormalised to the mass in the box. Samples come from a Gibbs sampler along the
 * covariance eigenvectors, one pass per sample after a burn-in whenever the distribution changed.
 */
public class TruncatedMultivariateNormal extends MultivariateNormal implements TruncatedDistribution {

	public static final String FROM = "low";
	public static final String TO = "high";

	static final int BURN_IN_PASSES = 10;

	DoubleArray low;
	DoubleArray high;

	boolean meansAndSigmasAsTruncatedMarginals = false;

	transient EvecAlignedTGaussGibbs sampler;

	public TruncatedMultivariateNormal() {
		this(null, "TruncatedMultivariateNormal", null, null, null, null, null, 2);
	}

	public TruncatedMultivariateNormal(String name) {
		this(null, name, null, null, null, null, null, 2);
	}

	public TruncatedMultivariateNormal(Graph g, String name) {
		this(g, name, null, null, null, null, null, 2);
	}

	/** @param status 1 marks the node as observed */
	public TruncatedMultivariateNormal(Graph g, String name, Node mean, Node cov, Node low, Node high, double[] value, int status) {
		super(g, name, mean, cov, null, value, status);
		addConnectionPoint(new ConnectionPoint(FROM, DoubleArray.class, true, getField(FROM)));
		addConnectionPoint(new ConnectionPoint(TO, DoubleArray.class, true, getField(TO)));
		if (low != null)
			setConnection(FROM, low);
		if (high != null)
			setConnection(TO, high);
	}

	/**
	 * When set, mean() and sigma() give the moments of each truncated one-dimensional marginal
	 * N(mean_i, cov_ii) on [low_i, high_i] rather than those of the untruncated normal.
	 */
	public void forceMeansAndSigmasAsTruncatedMarginals(boolean force) {
		meansAndSigmasAsTruncatedMarginals = force;
		setChanged();
	}

	/** [dim][0=low, 1=high] */
	public double[][] getHardLimits() {
		update();
		int n = dim();
		double[] lo = limit(low, n, Double.NEGATIVE_INFINITY), hi = limit(high, n, Double.POSITIVE_INFINITY);
		double[][] ret = new double[n][];
		for (int i = 0; i < n; i++)
			ret[i] = new double[] {lo[i], hi[i]};
		return ret;
	}

	/** The enabled entries of a bound, or fill when it is not connected or its getter gives null. */
	private double[] limit(DoubleArray a, int n, double fill) {
		double[] v = a == null ? null : a.getDoubleArray();
		if (v != null)
			return reduce(v);
		v = new double[n];
		Arrays.fill(v, fill);
		return v;
	}

	/** Whether every bound is at least 5 sigma (marginal) away from the mean. */
	public boolean isNormalLimit() {
		double[] m = super.mean(), s = super.sigma();
		double[][] lim = getHardLimits();
		for (int i = 0; i < m.length; i++)
			if (lim[i][0] > m[i] - TruncatedNormal.NORMAL_LIMIT_SIGMAS * s[i] || lim[i][1] < m[i] + TruncatedNormal.NORMAL_LIMIT_SIGMAS * s[i])
				return false;
		return true;
	}

	@Override
	public double[] mean() {
		return meansAndSigmasAsTruncatedMarginals ? marginalMoments(0) : super.mean();
	}

	@Override
	public double[] sigma() {
		return meansAndSigmasAsTruncatedMarginals ? marginalMoments(1) : super.sigma();
	}

	private double[] marginalMoments(int k) {
		double[] m = super.mean(), s = super.sigma();
		double[][] lim = getHardLimits();
		double[] ret = new double[m.length];
		for (int i = 0; i < ret.length; i++)
			ret[i] = TruncatedNormal.truncatedMoments(m[i], s[i], lim[i][0], lim[i][1])[k];
		return ret;
	}

	@Override
	public double logPdf(double[] x) {
		double[][] lim = getHardLimits();
		for (int i = 0; i < x.length; i++)
			if (x[i] < lim[i][0] || x[i] > lim[i][1])
				return Double.NEGATIVE_INFINITY;
		return super.logPdf(x);
	}

	@Override
	public double[] sample() {
		update();
		if (sampler == null) {
			double[][] lim = getHardLimits();
			double[] lo = new double[lim.length], hi = new double[lim.length], start = super.mean().clone();
			for (int i = 0; i < lim.length; i++) {
				lo[i] = lim[i][0];
				hi[i] = lim[i][1];
				start[i] = Math.min(hi[i], Math.max(lo[i], start[i]));
			}
			sampler = new EvecAlignedTGaussGibbs(new DenseMatrix(cov()), super.mean(), lo, hi);
			sampler.setPosition(start);
			for (int i = 0; i < BURN_IN_PASSES; i++)
				sampler.nextPass();
		}
		sampler.nextPass();
		return sampler.getCurrentPosition();
	}

	@Override
	public void updateState() {
		super.updateState();
		if (isAncestorChanged(MEAN) || isAncestorChanged(COV) || isAncestorChanged(INVCOV) || isAncestorChanged(ENABLE) || isAncestorChanged(FROM)
				|| isAncestorChanged(TO))
			sampler = null;
	}
}
