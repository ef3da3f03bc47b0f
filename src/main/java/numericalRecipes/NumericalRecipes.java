package numericalRecipes;

/**
 * Real FFT in the packed half-complex layout of the classic realft routine, 0-based.
 */
public final class NumericalRecipes {

	private NumericalRecipes() {
	}

	/**
	 * In-place FFT of n real samples, n a power of 2.
	 * <p>
	 * isign = 1: data becomes the spectrum F_k = sum_j data[j] exp(2 pi i j k / n), packed as
	 * [F_0, F_n/2, Re F_1, Im F_1, ..., Re F_n/2-1, Im F_n/2-1]. isign = -1: the inverse, which
	 * returns n/2 times the original samples, so multiply by 2/n.
	 */
	public static void drealft(double[] data, int n, int isign) {
		double[] re = new double[n], im = new double[n];
		if (isign == 1) {
			System.arraycopy(data, 0, re, 0, n);
			fft(re, im, 1);
			data[0] = re[0];
			data[1] = re[n / 2];
			for (int k = 1; k < n / 2; k++) {
				data[2 * k] = re[k];
				data[2 * k + 1] = im[k];
			}
		} else {
			re[0] = data[0];
			re[n / 2] = data[1];
			for (int k = 1; k < n / 2; k++) {
				re[k] = re[n - k] = data[2 * k];
				im[k] = data[2 * k + 1];
				im[n - k] = -data[2 * k + 1];
			}
			fft(re, im, -1);
			for (int j = 0; j < n; j++)
				data[j] = 0.5 * re[j];
		}
	}

	/**
	 * Element-wise complex product of two spectra packed as by drealft(.., 1). Convolution is
	 * then drealft(fftMul(A, B), n, -1) times 2/n.
	 */
	public static double[] fftMul(double[] a, double[] b) {
		double[] c = new double[a.length];
		c[0] = a[0] * b[0];
		c[1] = a[1] * b[1];
		for (int k = 2; k < a.length; k += 2) {
			c[k] = a[k] * b[k] - a[k + 1] * b[k + 1];
			c[k + 1] = a[k] * b[k + 1] + a[k + 1] * b[k];
		}
		return c;
	}

	/** Unnormalised radix-2 complex FFT in place, with exp(sign 2 pi i j k / n). */
	private static void fft(double[] re, double[] im, int sign) {
		int n = re.length;
		for (int i = 1, j = 0; i < n; i++) {
			int bit = n >> 1;
			for (; (j & bit) != 0; bit >>= 1)
				j ^= bit;
			j ^= bit;
			if (i < j) {
				double t = re[i]; re[i] = re[j]; re[j] = t;
				t = im[i]; im[i] = im[j]; im[j] = t;
			}
		}
		for (int len = 2; len <= n; len <<= 1) {
			double ang = sign * 2 * Math.PI / len;
			for (int i = 0; i < n; i += len)
				for (int k = 0; k < len / 2; k++) {
					double wr = Math.cos(ang * k), wi = Math.sin(ang * k);
					int p = i + k, q = p + len / 2;
					double tr = re[q] * wr - im[q] * wi, ti = re[q] * wi + im[q] * wr;
					re[q] = re[p] - tr;
					im[q] = im[p] - ti;
					re[p] += tr;
					im[p] += ti;
				}
		}
	}
}
