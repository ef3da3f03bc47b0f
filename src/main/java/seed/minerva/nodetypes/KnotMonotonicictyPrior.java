package seed.minerva.nodetypes;

import seed.minerva.ConnectionPoint;
import seed.minerva.GraphicalModel;
import seed.minerva.StateFullNodeImpl;

/**
 * Monotonicity prior on the knots of a profile: the slopes (y[i+1]-y[i])/(x[i+1]-x[i]) for
 * startIdx &lt;= i &lt; endIdx, each with the variance positiveDiffSigma^2 or negativeDiffSigma^2
 * according to its sign. An observed normal with mean {@link #getDiff()}, variances
 * {@link #getSigma2()} and value 0 then penalises slopes of the unwanted sign.
 */
public class KnotMonotonicictyPrior extends StateFullNodeImpl {

	DoubleArray knotX;
	DoubleArray knotY;
	DoubleValue positiveDiffSigma;
	DoubleValue negativeDiffSigma;
	IntegerValue startIdx;
	IntegerValue endIdx;

	double[] diff;
	double[] sigma2;

	/** Adds the node to g if g is not null. */
	public KnotMonotonicictyPrior(GraphicalModel g, String name) {
		super(name);
		addConnectionPoint(new ConnectionPoint("knotX", DoubleArray.class, false, getField("knotX")));
		addConnectionPoint(new ConnectionPoint("knotY", DoubleArray.class, false, getField("knotY")));
		addConnectionPoint(new ConnectionPoint("positiveDiffSigma", DoubleValue.class, false, getField("positiveDiffSigma")));
		addConnectionPoint(new ConnectionPoint("negativeDiffSigma", DoubleValue.class, false, getField("negativeDiffSigma")));
		addConnectionPoint(new ConnectionPoint("startIdx", IntegerValue.class, false, getField("startIdx")));
		addConnectionPoint(new ConnectionPoint("endIdx", IntegerValue.class, false, getField("endIdx")));
		if (g != null)
			g.addNode(this);
	}

	@Override
	public void updateState() {
		double[] x = knotX.getDoubleArray(), y = knotY.getDoubleArray();
		int i0 = startIdx.getInteger(), n = endIdx.getInteger() - i0;
		double sp = positiveDiffSigma.getDouble(), sn = negativeDiffSigma.getDouble();
		diff = new double[n];
		sigma2 = new double[n];
		for (int i = 0; i < n; i++) {
			int k = i0 + i;
			diff[i] = (y[k + 1] - y[k]) / (x[k + 1] - x[k]);
			double s = diff[i] >= 0 ? sp : sn;
			sigma2[i] = s * s;
		}
	}

	/** The knot slopes in [startIdx, endIdx). */
	public double[] getDiff() {
		update();
		return diff;
	}

	/** The variance for each slope. */
	public double[] getSigma2() {
		update();
		return sigma2;
	}
}
