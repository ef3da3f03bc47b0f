package garlenex;

/**
 * Piecewise cubic interpolation through the points (xp, fp), which need not be equally spaced.
 * Each interval is the cubic Hermite polynomial through its two end points with the knot slopes
 * dfp. Unless the slopes are given, they are those of the C2 cubic spline with not-a-knot ends
 * (natural ends for fewer than 4 points), so cubic data is reproduced exactly.
 */
public class CubicInterpolation1D implements Interpolation1D
{
	double xp[], fp[], dfp[];
	/** Knot slopes given by the caller, or null to compute the spline slopes. */
	private double givenDfp[];
	boolean equallySpaced;

	private double extrapValue = Double.NaN;
	/**
	 * 1 returns extrapValue, 2 returns the edge value of fp, 3 extrapolates linearly with the
	 * end slope and 4 continues the end cubic. Any other mode throws, but only when x falls outside
	 * the table.
	 */
	private int extrapolationMode;

	public CubicInterpolation1D(double xp[], double fp[])
	{
		// Linear extrapolation by default, as LinearInterpolation1D.
		this(xp, fp, null, 3, Double.NaN);
	}

	/**
	 * @param dfp knot slopes df/dx, or null for the spline slopes
	 */
	public CubicInterpolation1D(double xp[], double fp[], double dfp[], int extrapolationMode, double extrapValue)
	{
		this.xp = xp;
		this.givenDfp = dfp;
		this.extrapolationMode = extrapolationMode;
		this.extrapValue = extrapValue;
		double dx = xp[1] - xp[0];
		equallySpaced = true;
		for (int i = 2; i < xp.length; i++)
			if (Math.abs(xp[i] - xp[i-1] - dx) > 1e-5 * Math.abs(dx))
				equallySpaced = false;
		setF(fp);
	}

	@Override
	public int getExtrapolationMode()
	{
		return extrapolationMode;
	}

	@Override
	public double getExtrapolationValue()
	{
		return extrapValue;
	}

	@Override
	public void setExtrapolation(int extrapolationMode, double extrapolationValue)
	{
		this.extrapolationMode = extrapolationMode;
		this.extrapValue = extrapolationValue;
	}

	@Override
	public void setF(double fp[])
	{
		this.fp = fp;
		this.dfp = (givenDfp != null) ? givenDfp : splineSlopes(xp, fp);
	}

	@Override
	public boolean isEquallySpaced()
	{
		return equallySpaced;
	}

	@Override
	public double[] getX()
	{
		return xp;
	}

	@Override
	public double[] getF()
	{
		return fp;
	}

	@Override
	public double eval(double x)
	{
		return eval(x, null, 0);
	}

	@Override
	public double[] eval(double x[])
	{
		return eval(x, null);
	}

	@Override
	public double[] eval(double x[], double der[])
	{
		double ret[] = new double[x.length];
		for (int i = 0; i < x.length; i++)
			ret[i] = eval(x[i], der, i);
		return ret;
	}

	/** Value at x; if der is not null, der[k] receives df/dx. */
	private double eval(double x, double der[], int k)
	{
		int n = xp.length;
		int left = LinearInterpolation1D.binarySearch(xp, x);
		if (left < 0 || left >= n-1) {
			// edge knot and the interval the cubic is continued from
			int e = (left < 0) ? 0 : n-1;
			switch (extrapolationMode) {
				case 1:
					if (der != null) der[k] = 0;
					return extrapValue;
				case 2:
					if (der != null) der[k] = 0;
					return fp[e];
				case 3:
					if (der != null) der[k] = dfp[e];
					return fp[e] + dfp[e] * (x - xp[e]);
				case 4:
					left = (left < 0) ? 0 : n-2;
					break;
				default:
					throw new IllegalArgumentException("Extrapolation with invalid or no extrapolation mode (" + extrapolationMode + ").");
			}
		}
		double h = xp[left+1] - xp[left];
		double t = (x - xp[left]) / h;
		double df0 = dfp[left] * h, df1 = dfp[left+1] * h;
		double f0 = fp[left], f1 = fp[left+1];
		if (der != null)
			der[k] = ((6*t*t - 6*t) * (f0 - f1) + (3*t*t - 4*t + 1) * df0 + (3*t*t - 2*t) * df1) / h;
		return f0 + t * (df0 + t * (3*(f1 - f0) - 2*df0 - df1 + t * (2*(f0 - f1) + df0 + df1)));
	}

	/**
	 * Knot slopes of the C2 cubic spline through (x, f): not-a-knot end conditions for 4 or more
	 * points, natural ones (f''=0) otherwise. Solves the tridiagonal system without pivoting.
	 */
	static double[] splineSlopes(double x[], double f[])
	{
		int n = x.length;
		double h[] = new double[n-1], d[] = new double[n-1];
		for (int i = 0; i < n-1; i++) {
			h[i] = x[i+1] - x[i];
			d[i] = (f[i+1] - f[i]) / h[i];
		}
		// rows: sub[i]*s[i-1] + diag[i]*s[i] + sup[i]*s[i+1] = rhs[i]
		double sub[] = new double[n], diag[] = new double[n], sup[] = new double[n], rhs[] = new double[n];
		for (int i = 1; i < n-1; i++) {
			sub[i] = h[i];
			diag[i] = 2 * (h[i-1] + h[i]);
			sup[i] = h[i-1];
			rhs[i] = 3 * (h[i] * d[i-1] + h[i-1] * d[i]);
		}
		if (n >= 4) {
			double a = h[0] + h[1], b = h[n-3] + h[n-2];
			diag[0] = h[1];
			sup[0] = a;
			rhs[0] = ((h[0] + 2*a) * h[1] * d[0] + h[0] * h[0] * d[1]) / a;
			sub[n-1] = b;
			diag[n-1] = h[n-3];
			rhs[n-1] = (h[n-2] * h[n-2] * d[n-3] + (2*b + h[n-2]) * h[n-3] * d[n-2]) / b;
		} else {
			diag[0] = 2;
			sup[0] = 1;
			rhs[0] = 3 * d[0];
			sub[n-1] = 1;
			diag[n-1] = 2;
			rhs[n-1] = 3 * d[n-2];
		}
		for (int i = 1; i < n; i++) {
			double m = sub[i] / diag[i-1];
			diag[i] -= m * sup[i-1];
			rhs[i] -= m * rhs[i-1];
		}
		double s[] = new double[n];
		s[n-1] = rhs[n-1] / diag[n-1];
		for (int i = n-2; i >= 0; i--)
			s[i] = (rhs[i] - sup[i] * s[i+1]) / diag[i];
		return s;
	}
}
