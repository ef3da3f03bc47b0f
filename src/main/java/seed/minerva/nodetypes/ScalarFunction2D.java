package seed.minerva.nodetypes;

/** f(x,y), evaluated at the points (x[i], y[i]). */
public interface ScalarFunction2D {
	public double[] eval(double[] x, double[] y);
}
