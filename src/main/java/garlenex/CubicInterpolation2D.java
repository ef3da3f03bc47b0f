package garlenex;

/**
 * Bicubic interpolation on a rectilinear grid, which need not be equally spaced. Each cell is the
 * bicubic Hermite patch through the values f, the derivatives df/dx, df/dy and the cross
 * derivative d2f/dxdy at its four corners. Derivative grids that are not given are taken from
 * cubic splines along the grid lines (see {@link CubicInterpolation1D}), which makes the result
 * the tensor-product bicubic spline. Points outside the grid evaluate to extrapValue.
 */
public class CubicInterpolation2D implements Interpolation2D
{
	/** fp, fx, fy and fxy are indexed [ix][iy], the first index along x. */
	double xp[], yp[], fp[][], fx[][], fy[][], fxy[][];
	double extrapValue = Double.NaN;

	public CubicInterpolation2D(double xp[], double yp[], double fp[][])
	{
		this(xp, yp, fp, null, null, null, Double.NaN);
	}

	/**
	 * @param fx grid of df/dx, or null to compute it
	 * @param fy grid of df/dy, or null to compute it
	 * @param fxy grid of d2f/dxdy, or null to compute it
	 */
	public CubicInterpolation2D(double xp[], double yp[], double fp[][], double fx[][], double fy[][], double fxy[][], double extrapValue)
	{
		this.xp = xp;
		this.yp = yp;
		this.fp = fp;
		this.extrapValue = extrapValue;
		int nx = xp.length, ny = yp.length;
		this.fx = (fx != null) ? fx : new double[nx][];
		this.fy = (fy != null) ? fy : new double[nx][];
		this.fxy = (fxy != null) ? fxy : new double[nx][];
		if (fx == null) {
			// splines along x, one per grid line of constant y
			for (int i = 0; i < nx; i++)
				this.fx[i] = new double[ny];
			double col[] = new double[nx];
			for (int j = 0; j < ny; j++) {
				for (int i = 0; i < nx; i++)
					col[i] = fp[i][j];
				double s[] = CubicInterpolation1D.splineSlopes(xp, col);
				for (int i = 0; i < nx; i++)
					this.fx[i][j] = s[i];
			}
		}
		for (int i = 0; i < nx; i++) {
			if (fy == null)
				this.fy[i] = CubicInterpolation1D.splineSlopes(yp, fp[i]);
			if (fxy == null)
				this.fxy[i] = CubicInterpolation1D.splineSlopes(yp, this.fx[i]);
		}
	}

	@Override
	public double eval(double x, double y)
	{
		return eval(x, y, (double[]) null);
	}

	@Override
	public double[] eval(double x[], double y[])
	{
		double ret[] = new double[x.length];
		for (int i = 0; i < x.length; i++)
			ret[i] = eval(x[i], y[i], (double[]) null);
		return ret;
	}

	@Override
	public double[] eval(double x[], double y[], double der[][])
	{
		double ret[] = new double[x.length];
		for (int i = 0; i < x.length; i++)
			ret[i] = eval(x[i], y[i], der[i]);
		return ret;
	}

	@Override
	public double eval(double x, double y, double der[])
	{
		int i = LinearInterpolation1D.binarySearch(xp, x);
		int j = LinearInterpolation1D.binarySearch(yp, y);
		if (i < 0 || i >= xp.length-1 || j < 0 || j >= yp.length-1) {
			if (der != null) {
				der[0] = Double.NaN;
				der[1] = Double.NaN;
			}
			return extrapValue;
		}
		double hx = xp[i+1] - xp[i], hy = yp[j+1] - yp[j];
		double t = (x - xp[i]) / hx, u = (y - yp[j]) / hy;
		// Hermite basis along each axis for {value at 0, slope at 0, value at 1, slope at 1}, with
		// the slope terms scaled by the cell width, and their derivatives.
		double bx[] = { 1 - t*t*(3 - 2*t), hx*t*(1 - t)*(1 - t), t*t*(3 - 2*t), hx*t*t*(t - 1) };
		double by[] = { 1 - u*u*(3 - 2*u), hy*u*(1 - u)*(1 - u), u*u*(3 - 2*u), hy*u*u*(u - 1) };
		double dbx[] = { 6*t*(t - 1)/hx, (3*t - 1)*(t - 1), 6*t*(1 - t)/hx, t*(3*t - 2) };
		double dby[] = { 6*u*(u - 1)/hy, (3*u - 1)*(u - 1), 6*u*(1 - u)/hy, u*(3*u - 2) };
		double f = 0, dfdx = 0, dfdy = 0;
		for (int a = 0; a < 4; a++) {
			int ia = i + a/2;
			boolean xDer = (a & 1) != 0;
			for (int b = 0; b < 4; b++) {
				int jb = j + b/2;
				boolean yDer = (b & 1) != 0;
				double c = xDer ? (yDer ? fxy[ia][jb] : fx[ia][jb]) : (yDer ? fy[ia][jb] : fp[ia][jb]);
				f += c * bx[a] * by[b];
				dfdx += c * dbx[a] * by[b];
				dfdy += c * bx[a] * dby[b];
			}
		}
		if (der != null) {
			der[0] = dfdx;
			der[1] = dfdy;
		}
		return f;
	}

	public double[] getxp()
	{
		return xp;
	}

	public double[] getyp()
	{
		return yp;
	}

	public double[][] getfp()
	{
		return fp;
	}
}
