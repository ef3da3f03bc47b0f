package garlenex;

/**
 * Calculates the weights and poles of the Gaussian Quadrature.
 */
public class GaussLegendre {

	/**
	 * Exponent for 1e-15, used in jacobi() both as the rotation-angle threshold and as the
	 * convergence tolerance.
	 */
	final static int PRECISION = 15;

	/**
	 * Degree of Gaussian Quadrature.
	 */
	int n;

	/**
	 * Matrix used for stage1: Jacobi matrix.
	 */
	double ja[][];

	/**
	 * Matrix used for stage2: Jacobi rotation.
	 */
	double jv[][];

	/**
	 * Array of pole positions in the interval [-1,1].
	 */
	double poles[];

	/**
	 * Array of weights in corresponding to poles.
	 */
	double weights[];

	/**
	 * Array of pole positions in the interval [lowerLimit,upperLimit].
	 */
	double x[];

	/**
	 * Array of weights in corresponding to poles scaled to the interval
	 * [lowerLimit,upperLimit].
	 */
	double w[];

	/**
	 * Constructor.
	 */
	public GaussLegendre() {
		// Order -1 means no rule is computed yet, so setOrder must be called before setLimits.
		n = -1;
		poles = null;
		weights = null;
		x = null;
		w = null;
	}

	/**
	 * Constructor.
	 * 
	 * @param order
	 *            number of points
	 */
	public GaussLegendre(int order) {
		n = order;
		poles = null;
		weights = null;
		x = null;
		w = null;
		initWeights();
	}

	/**
	 * Constructor.
	 * 
	 * @param order
	 *            number of points
	 */
	public GaussLegendre(int order, double lower, double upper) {
		// setLimits scales poles and weights, so it can only run after initWeights has filled
		// them.
		this(order);
		setLimits(lower, upper);
	}

	/**
	 * Prints out the weights and poles.
	 * 
	 * @param order
	 *            number of points
	 */
	public static void printWeightsAndPoles(int order, double minlim,
			double maxlim) {
		GaussLegendre gl = new GaussLegendre(order);
		gl.setLimits(minlim, maxlim);
		double w[] = gl.getWeights();
		double p[] = gl.getPoles();
		System.out.println("Weights and Poles for order " + order
				+ ", interval " + minlim + "->" + maxlim);
		for (int i = 0; i < w.length; i++) {
			System.out.println(i + ": " + w[i] + ", " + p[i]);
		}
	}

	/**
	 * Sets order.
	 * 
	 * @param order
	 *            number of points
	 */
	public void setOrder(int order) {
		// An unchanged order keeps the current scaled arrays. A new order clears x and w, so
		// setLimits must be called again.
		if (n == order)
			return;
		n = order;
		poles = null;
		weights = null;
		x = null;
		w = null;
		initWeights();
	}

	/**
	 * Calculates the weights and poles for the given interval [l,u] from weight
	 * and pole definitions in the interval [-1,1].
	 * 
	 * @param l
	 *            lower limit
	 * @param u
	 *            upper limit
	 */
	public void setLimits(double l, double u) {
		// d is the half-length of the interval, and the map is d*(t+1)+l. Example: l=0, u=4 gives
		// d=2, so pole 0 becomes 2 and each weight doubles; the weights then sum to u-l.
		double d = (u - l) / 2;
		x = new double[n];
		w = new double[n];
		for (int i = 0; i < n; i++) {
			x[i] = d * (poles[i] + 1) + l;
			w[i] = d * weights[i];
		}
	}

	/**
	 * Returns scaled poles for the given interval [l,u].
	 * 
	 * @return array of the scaled poles
	 */
	public double[] getPoles() {
		return x;
	}

	/**
	 * Returns scaled weights for the given interval [l,u].
	 * 
	 * @return array of the scaled weights
	 */
	public double[] getWeights() {
		return w;
	}

	/**
	 * Calculates/initializes weights and poles. Returns nothing.
	 */
	private void initWeights() {
		poles = new double[n];
		weights = new double[n];

		// stage1
		allocJacobi();
		// Off-diagonal entries of the Legendre Jacobi matrix, k/sqrt(4k^2-1) for k=1..n-1. For k=1
		// this is 1/sqrt(3), about 0.577. The poles array holds them only temporarily.
		for (int k = 0; k < n - 1; k++) {
			poles[k] = (k + 1) / Math.sqrt(4.0 * (k + 1) * (k + 1) - 1.0);
		}
		// Lower triangle only, with a zero diagonal. Just the subdiagonal entry (k, k-1) is
		// nonzero.
		for (int k = 0; k < n; k++) {
			for (int i = 0; i <= k; i++) {
				if (i == k - 1)
					ja[k][i] = poles[i];
				else
					ja[k][i] = 0.0;
			}
		}
		// stage2
		jacobi();

		// The diagonal now holds the eigenvalues, which are the nodes. Each weight is 2 times the
		// squared first component of its eigenvector, where 2 is the length of [-1,1]. The nodes
		// are not sorted.
		for (int k = 0; k < n; k++) {
			weights[k] = 2 * jv[0][k] * jv[0][k];
			poles[k] = ja[k][k];
		}
	}

	/**
	 * Matrix allocation for the Jacobi algorithm.
	 */
	private void allocJacobi() {
		// Triangular storage: row i has i+1 entries, so ja[a][b] is valid only for a >= b.
		ja = new double[n][];
		jv = new double[n][];
		for (int i = 0; i < n; i++)
			ja[i] = new double[i + 1];
		for (int k = 0; k < n; k++)
			jv[k] = new double[n];
	}

	/**
	 * Jacobi iteration.
	 */
	private void jacobi() {
		double delta, eps, residuum, sum, teta, t;
		double hj, gj, hi, gi;
		int i, j, k, p, q;
		delta = Math.pow(10.0, -(PRECISION));
		eps = delta;
		// jv starts as the identity and collects every rotation, so its columns end up as
		// eigenvectors.
		for (i = 0; i < n; i++) {
			jv[i][i] = 1;
			for (j = 0; j < n; j++) {
				if (i != j)
					jv[i][j] = 0;
			}
		}
		k = 0;
		residuum = Double.MAX_VALUE;
		sum = 0;
		do {
			for (p = 0; p < n - 1; p++) {
				for (q = p + 1; q < n; q++) {
					if (Math.abs(ja[q][p]) > eps) {
						// teta is the cotangent of twice the rotation angle. The smaller root t is
						// chosen, and t=1 (a 45-degree turn) is used when teta is near zero.
						teta = (ja[q][q] - ja[p][p]) / (2 * ja[q][p]);
						t = 1.0;
						if (Math.abs(teta) > delta) {
							if (teta > 0)
								t = 1 / (teta + Math.sqrt(teta * teta + 1));
							else
								t = 1 / (teta - Math.sqrt(teta * teta + 1));
						}
						double c = 1 / Math.sqrt(1 + t * t);
						double s = c * t;
						// r is the tangent of the half angle, used in the update form a - s*(b +
						// r*a).
						double r = s / (1 + c);
						ja[p][p] = ja[p][p] - t * ja[q][p];
						ja[q][q] = ja[q][q] + t * ja[q][p];
						ja[q][p] = 0;
						// The three loops cover j<p, p<i<q and i>q, so each affected element is
						// addressed as ja[row][col] with row >= col.
						for (j = 0; j < p; j++) {
							gj = ja[q][j] + r * ja[p][j];
							hj = ja[p][j] - r * ja[q][j];
							ja[p][j] = ja[p][j] - s * gj;
							ja[q][j] = ja[q][j] + s * hj;
						}
						for (i = p + 1; i < q; i++) {
							gi = ja[q][i] + r * ja[i][p];
							hi = ja[i][p] - r * ja[q][i];
							ja[i][p] = ja[i][p] - s * gi;
							ja[q][i] = ja[q][i] + s * hi;
						}
						for (i = q + 1; i < n; i++) {
							gi = ja[i][q] + r * ja[i][p];
							hi = ja[i][p] - r * ja[i][q];
							ja[i][p] = ja[i][p] - s * gi;
							ja[i][q] = ja[i][q] + s * hi;
						}
						for (i = 0; i < n; i++) {
							gi = jv[i][q] + r * jv[i][p];
							hi = jv[i][p] - r * jv[i][q];
							jv[i][p] = jv[i][p] - s * gi;
							jv[i][q] = jv[i][q] + s * hi;
						}
					}
				}
			}
			sum = 0;
			for (i = 1; i < n; i++) {
				for (j = 0; j < i; j++) {
					sum += (ja[i][j]) * (ja[i][j]);
				}
			}
			// The loop ends once twice the summed squares falls to eps squared, or after five
			// sweeps in which the residuum changed by less than eps.
			if (Math.abs(residuum - (2 * sum - eps * eps)) < eps)
				k++;
			residuum = 2 * sum - eps * eps;
		} while (2 * sum > eps * eps && k < 5);
	}

}
