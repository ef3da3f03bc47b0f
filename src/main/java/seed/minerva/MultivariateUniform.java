/*
 * Treats each enabled entry as an independent uniform on its own interval, with the bounds read
 * from the "low" and "high" parents on every call rather than cached. Each method passes the
 * full-length bounds through reduce, so the bounds line up with the packed enabled value. logPdf,
 * sampling, the moments and the hard limits all come from the current bounds.
 */
package seed.minerva;

import seed.minerva.nodetypes.DoubleArray;

/**
 * Independent uniform distributions on [low_i, high_i]: the elementwise {@link Uniform}.
 */
public class MultivariateUniform extends Multivariate implements TruncatedDistribution {

	public static final String FROM = "low";
	public static final String TO = "high";

	protected DoubleArray low;
	protected DoubleArray high;

	public MultivariateUniform() {
		this(null, "MultivariateUniform", null, null, null, 2);
	}

	public MultivariateUniform(Graph g, String name) {
		this(g, name, null, null, null, 2);
	}

	/**
	 * @param g graph to add this node to, or null
	 * @param status 1 marks the node as observed
	 */
	public MultivariateUniform(Graph g, String name, Node low, Node high, double[] value, int status) {
		super(name);
		// The constants also serve as field names: getField("low") and getField("high") bind these
		// points to the low and high fields, so renaming either breaks the binding.
		addConnectionPoint(new ConnectionPoint(FROM, DoubleArray.class, false, getField(FROM)));
		addConnectionPoint(new ConnectionPoint(TO, DoubleArray.class, false, getField(TO)));
		if (g != null)
			g.addNode(this);
		if (low != null)
			setConnection(FROM, low);
		if (high != null)
			setConnection(TO, high);
		if (status == 1)
			setObserved(true);
		if (value != null)
			setDoubleArray(value);
	}

	private double[] lower() {
		return reduce(low.getDoubleArray());
	}

	private double[] upper() {
		return reduce(high.getDoubleArray());
	}

	@Override
	public double logPdf(double[] x) {
		update();
		double[] f = lower(), t = upper();
		double ret = 0;
		// For example, bounds [0,2] and [1,5] with x = (1,3) give -ln 2 - ln 4 = -ln 8 ≈ -2.08;
		// any entry outside its bounds returns negative infinity at once.
		for (int i = 0; i < x.length; i++) {
			if (x[i] < f[i] || x[i] > t[i])
				return Double.NEGATIVE_INFINITY;
			ret -= Math.log(t[i] - f[i]);
		}
		return ret;
	}

	@Override
	public double[] sample() {
		update();
		double[] f = lower(), t = upper();
		double[] ret = new double[f.length];
		for (int i = 0; i < ret.length; i++)
			ret[i] = RandomManager.instance().nextUniform(f[i], t[i]);
		return ret;
	}

	/** From the bounds, not from the value. */
	@Override
	public double[] mean() {
		update();
		double[] f = lower(), t = upper();
		double[] ret = new double[f.length];
		for (int i = 0; i < ret.length; i++)
			ret[i] = (f[i] + t[i]) / 2;
		return ret;
	}

	@Override
	public double[] sigma() {
		update();
		double[] f = lower(), t = upper();
		double[] ret = new double[f.length];
		for (int i = 0; i < ret.length; i++)
			ret[i] = (t[i] - f[i]) / Uniform.SQRT12;
		return ret;
	}

	/** [dim][0=low, 1=high] */
	public double[][] getHardLimits() {
		update();
		double[] f = lower(), t = upper();
		double[][] ret = new double[f.length][];
		for (int i = 0; i < ret.length; i++)
			ret[i] = new double[] {f[i], t[i]};
		return ret;
	}

	@Override
	public boolean isNormalised() {
		return true;
	}
}
