package otherSupport;

import java.util.Random;

/**
 * A java.util.Random that also draws from a univariate Gaussian truncated to an interval.
 */
public class TruncatedUnivarGauss extends Random
{
	private static final long serialVersionUID = 1L;

	/**
	 * @return a draw from the Gaussian (mean, sigma) truncated to [lo, hi]; lo and hi may be
	 *         infinite and the mean may lie outside the interval. A sigma that is not positive
	 *         gives the mean clipped to [lo, hi].
	 */
	public double nextTruncatedGaussian(double mean, double sigma, double lo, double hi)
	{
		if (!(sigma > 0))
			return Math.min(hi, Math.max(lo, mean));
		double a = (lo - mean) / sigma, b = (hi - mean) / sigma;
		// Work on the side where the tail probabilities are small, so nothing cancels.
		boolean mirror = a + b < 0;
		if (mirror)
		{
			double t = a;
			a = -b;
			b = -t;
		}
		double pa = upperTail(a), pb = upperTail(b);
		double x;
		if (pa - pb > 0.25)
		{
			// Plain rejection while the interval holds a good share of the mass.
			do
				x = nextGaussian();
			while (x < a || x > b);
		}
		else if (pa > 0)
			x = -inverseCdf(pb + (pa - pb) * nextDouble());
		else
			// Beyond a ~ 38 the tail underflows; there it is exp(-a(x-a)) to within 1/a^2.
			x = a - Math.log(1 - nextDouble() * (1 - Math.exp(-a * (b - a)))) / a;
		x = mean + sigma * (mirror ? -x : x);
		return Math.min(hi, Math.max(lo, x));
	}

	/** @return Q(x) = P(X > x) for a standard normal X, to a relative 1.2e-7 */
	static double upperTail(double x)
	{
		return 0.5 * erfc(x / Math.sqrt(2));
	}

	/** The complementary error function (Chebyshev fit, relative error below 1.2e-7). */
	static double erfc(double x)
	{
		double z = Math.abs(x), t = 1 / (1 + 0.5 * z);
		double r = t * Math.exp(-z * z - 1.26551223 + t * (1.00002368 + t * (0.37409196 + t * (0.09678418 + t * (-0.18628806
				+ t * (0.27886807 + t * (-1.13520398 + t * (1.48851587 + t * (-0.82215223 + t * 0.17087277)))))))));
		return x >= 0 ? r : 2 - r;
	}

	/**
	 * @return x with P(X < x) = p for a standard normal X: Acklam's rational approximation and one
	 *         Halley step
	 */
	static double inverseCdf(double p)
	{
		final double[] a = { -3.969683028665376e+01, 2.209460984245205e+02, -2.759285104469687e+02, 1.383577518672690e+02, -3.066479806614716e+01, 2.506628277459239e+00 };
		final double[] b = { -5.447609879822406e+01, 1.615858368580409e+02, -1.556989798598866e+02, 6.680131188771972e+01, -1.328068155288572e+01 };
		final double[] c = { -7.784894002430293e-03, -3.223964580411365e-01, -2.400758277161838e+00, -2.549732539343734e+00, 4.374664141464968e+00, 2.938163982698783e+00 };
		final double[] d = { 7.784695709041462e-03, 3.224671290700398e-01, 2.445134137142996e+00, 3.754408661907416e+00 };
		double x;
		if (p < 0.02425 || p > 1 - 0.02425)
		{
			double q = Math.sqrt(-2 * Math.log(Math.min(p, 1 - p)));
			x = (((((c[0] * q + c[1]) * q + c[2]) * q + c[3]) * q + c[4]) * q + c[5]) / ((((d[0] * q + d[1]) * q + d[2]) * q + d[3]) * q + 1);
			if (p > 0.5)
				x = -x;
		}
		else
		{
			double q = p - 0.5, r = q * q;
			x = (((((a[0] * r + a[1]) * r + a[2]) * r + a[3]) * r + a[4]) * r + a[5]) * q / (((((b[0] * r + b[1]) * r + b[2]) * r + b[3]) * r + b[4]) * r + 1);
		}
		double e = upperTail(-x) - p, u = e * Math.sqrt(2 * Math.PI) * Math.exp(x * x / 2);
		return x - u / (1 + x * u / 2);
	}
}
