package seed.minerva;

import otherSupport.TruncatedUnivarGauss;

import seed.minerva.nodetypes.DoubleValue;

/**
 * A normal distribution truncated to [low, high]; unconnected bounds are infinite. The density is
 * renormalised to the mass inside the bounds and is zero outside. An infinite sigma gives the
 * uniform distribution on the bounds.
 */
public class TruncatedNormal extends Normal implements TruncatedDistribution {

	public static final String FROM = "low";
	public static final String TO = "high";

	/** Bounds further than this many sigma from the mean count as no truncation. */
	static final double NORMAL_LIMIT_SIGMAS = 5;

	protected DoubleValue low;
	protected DoubleValue high;

	public TruncatedNormal() {
		this(null, "truncatedNormal", null, null, null, null, 0, 2);
	}

	public TruncatedNormal(String name) {
		this(null, name, null, null, null, null, 0, 2);
	}

	public TruncatedNormal(Graph g, String name) {
		this(g, name, null, null, null, null, 0, 2);
	}

	/** @param status 1 marks the node as observed */
	public TruncatedNormal(Graph g, String name, DoubleValue mean, DoubleValue sigma, DoubleValue low, DoubleValue high, double value, int status) {
		super(g, name, mean, sigma, value, status);
		addConnectionPoint(new ConnectionPoint(FROM, DoubleValue.class, true, getField(FROM)));
		addConnectionPoint(new ConnectionPoint(TO, DoubleValue.class, true, getField(TO)));
		if (low != null)
			setConnection(FROM, (Node) low);
		if (high != null)
			setConnection(TO, (Node) high);
	}

	public double getLower() {
		return low == null ? Double.NEGATIVE_INFINITY : low.getDouble();
	}

	public double getUpper() {
		return high == null ? Double.POSITIVE_INFINITY : high.getDouble();
	}

	public double[][] getHardLimits() {
		return new double[][] {{getLower(), getUpper()}};
	}

	/** Whether both bounds are far enough from the mean for the truncation to be negligible. */
	public boolean isNormalLimit() {
		double m = mean1D(), s = sigma1D();
		return getLower() <= m - NORMAL_LIMIT_SIGMAS * s && getUpper() >= m + NORMAL_LIMIT_SIGMAS * s;
	}

	@Override
	public double logPdf(double x) {
		double lo = getLower(), hi = getUpper();
		if (x < lo || x > hi)
			return Double.NEGATIVE_INFINITY;
		double m = mean1D(), s = sigma1D();
		if (Double.isInfinite(s)) // the limit: uniform on the bounds (configurations store uniform priors so)
			return -Math.log(hi - lo);
		return super.logPdf(x) - Math.log(mass((lo - m) / s, (hi - m) / s));
	}

	@Override
	public double sample() {
		if (Double.isInfinite(sigma1D()))
			return RandomManager.instance().nextUniform(getLower(), getUpper());
		return draw(mean1D(), sigma1D(), getLower(), getUpper());
	}

	/** A draw from N(mean, sigma) truncated to [lo, hi], seeded from the RandomManager. */
	static double draw(double mean, double sigma, double lo, double hi) {
		TruncatedUnivarGauss r = new TruncatedUnivarGauss();
		r.setSeed(Double.doubleToLongBits(RandomManager.instance().nextUniform(0, 1)));
		return r.nextTruncatedGaussian(mean, sigma, lo, hi);
	}

	/** P(a &lt; Z &lt; b) for a standard normal Z, computed on the side where it does not cancel. */
	static double mass(double a, double b) {
		return a + b < 0 ? upperTail(-b) - upperTail(-a) : upperTail(a) - upperTail(b);
	}

	/** P(Z &gt; x) for a standard normal Z (erfc by a Chebyshev fit, relative error below 1.2e-7). */
	static double upperTail(double x) {
		double z = Math.abs(x) / Math.sqrt(2), t = 1 / (1 + 0.5 * z);
		double r = t * Math.exp(-z * z - 1.26551223 + t * (1.00002368 + t * (0.37409196 + t * (0.09678418 + t * (-0.18628806
				+ t * (0.27886807 + t * (-1.13520398 + t * (1.48851587 + t * (-0.82215223 + t * 0.17087277)))))))));
		return x >= 0 ? 0.5 * r : 1 - 0.5 * r;
	}

	/** {mean, sigma} of N(mu, s) truncated to [lo, hi]. */
	static double[] truncatedMoments(double mu, double s, double lo, double hi) {
		double a = (lo - mu) / s, b = (hi - mu) / s, z = mass(a, b);
		double pa = Double.isInfinite(a) ? 0 : Math.exp(-0.5 * a * a) / Math.sqrt(2 * Math.PI);
		double pb = Double.isInfinite(b) ? 0 : Math.exp(-0.5 * b * b) / Math.sqrt(2 * Math.PI);
		double d = (pa - pb) / z;
		double v = 1 + ((pa == 0 ? 0 : a * pa) - (pb == 0 ? 0 : b * pb)) / z - d * d;
		return new double[] {mu + s * d, s * Math.sqrt(v)};
	}
}
