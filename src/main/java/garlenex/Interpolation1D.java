package garlenex;

/**
 * One-dimensional interpolation through tabulated points (x, f).
 */
public interface Interpolation1D extends java.io.Serializable {

	/**
	 * Behaviour outside the table: 1 returns the extrapolation value, 2 the edge value of f and
	 * 3 extrapolates linearly. Implementations may define further modes.
	 */
	public int getExtrapolationMode();

	public double getExtrapolationValue();

	public void setExtrapolation(int extrapolationMode, double extrapolationValue);

	/** Replaces the tabulated values; the new array must have the length of getX(). */
	public void setF(double[] f);

	public boolean isEquallySpaced();

	public double[] getX();

	public double[] getF();

	public double[] eval(double[] x);

	/**
	 * @param der if not null, receives df/dx at each x
	 */
	public double[] eval(double[] x, double[] der);

	public double eval(double x);
}
