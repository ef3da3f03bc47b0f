package garlenex;

/**
 * Two-dimensional interpolation of a function tabulated on a grid.
 */
public interface Interpolation2D extends java.io.Serializable {

	public double eval(double x, double y);

	public double[] eval(double[] x, double[] y);

	/**
	 * @param der receives {df/dx, df/dy} at (x,y)
	 */
	public double eval(double x, double y, double[] der);

	/**
	 * @param der der[i] receives {df/dx, df/dy} at (x[i],y[i])
	 */
	public double[] eval(double[] x, double[] y, double[][] der);
}
