package seed.minerva;

import seed.minerva.nodetypes.DoubleValue;

/**
 * A normal distribution given by a mean and a standard deviation (not a variance), both parents
 * that can be constant or computed.
 */
public class Normal extends Univariate {

	public static final String defaultName = "normal";

	protected DoubleValue mean;
	/** The standard deviation. */
	protected DoubleValue sigma;

	static final double LOG_SQRT_TWO_PI = 0.5 * Math.log(2 * Math.PI);

	public Normal() {
		this(null, defaultName, null, null, 0, 2);
	}

	public Normal(String name) {
		this(null, name, null, null, 0, 2);
	}

	public Normal(Graph g, String name) {
		this(g, name, null, null, 0, 2);
	}

	/**
	 * @param g graph to add this node to, or null
	 * @param status 1 marks the node as observed
	 */
	public Normal(Graph g, String name, DoubleValue mean, DoubleValue sigma, double value, int status) {
		super(name);
		addConnectionPoint(new ConnectionPoint("mean", DoubleValue.class, false, getField("mean")));
		addConnectionPoint(new ConnectionPoint("sigma", DoubleValue.class, false, getField("sigma")));
		if (g != null)
			g.addNode(this);
		if (mean != null)
			setConnection("mean", (Node) mean);
		if (sigma != null)
			setConnection("sigma", (Node) sigma);
		if (status == 1)
			setObserved(true);
		setDouble(value);
	}

	public double mean1D() {
		return mean.getDouble();
	}

	public double sigma1D() {
		return sigma.getDouble();
	}

	@Override
	public double[] mean() {
		return new double[] {mean1D()};
	}

	@Override
	public double[] sigma() {
		return new double[] {sigma1D()};
	}

	@Override
	public double logPdf(double x) {
		double s = sigma.getDouble();
		double d = (x - mean.getDouble()) / s;
		return -0.5 * d * d - Math.log(s) - LOG_SQRT_TWO_PI;
	}

	@Override
	public double logpdf() {
		update();
		return logPdf(value);
	}

	@Override
	public double sample() {
		return RandomManager.instance().nextNormal(mean.getDouble(), sigma.getDouble());
	}

	@Override
	public boolean isNormalised() {
		return true;
	}
}
