package seed.minerva.nodetypes;

/** f(x), evaluated at every element of x. */
public interface ScalarFunction1D {
	public double[] eval(double[] x);
}
