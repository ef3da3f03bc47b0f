package seed.minerva.nodetypes;

/** Derivatives of a 2D scalar function at the points (x[i], y[i]). */
public interface ScalarFunction2DDifferential {
	public double[][] evalDiffs(double[] x, double[] y);
}
