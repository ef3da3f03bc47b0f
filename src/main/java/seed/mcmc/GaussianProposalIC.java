package seed.mcmc;

/**
 * Gaussian proposal distribution for the MetropolisHastingsSampler whose proposal
 * state is drawn from a Gaussian distribution around a fixed mean, by default
 * using the identity matrix as covariance matrix.
 * Note that to have a different shape, the covariance matrix needs to be set to that shape. 
 * 
 */
public class GaussianProposalIC extends GaussianProposal
{
	/**
	 * Constructor that initialises the mean to zero, providing an identity
	 * matrix for the covariance depending on the dimensionality.
	 * 
	 * @param dim the dimensionality of the covariance matrix, i.e. the number of parameters in the target.
	 */
	public GaussianProposalIC(int dim)
	{
		double[][] cov = new double[dim][dim];
		for (int i = 0; i < cov.length; i++)
		{
			cov[i][i] = 1;
		}
		// Zero mean of the same dimension as the identity covariance.
		double[] mean = new double[cov.length];
		init(cov, mean);
	}
	
	/**
	 * Constructor that initialises the mean to the given mean, providing an identity
	 * matrix for the covariance depending on the dimensionality.
	 * 
	 * @param mean the initial mean of this proposal distribution
	 */
	public GaussianProposalIC(double[] mean)
	{
		double[][] cov = new double[mean.length][mean.length];
		for (int i = 0; i < cov.length; i++)
		{
			cov[i][i] = 1;
		}
		init(cov, mean);
	}

	/**
	 * Constructor that initialises the covariance to the given covariance matrix
	 * and the mean to the given mean (zero if null).
	 * 
	 * @param cov the covariance matrix, should be a symmetric positive definite matrix.
	 * @param initialMean the initial mean of this proposal distribution
	 */
	public GaussianProposalIC(double[][] cov, double[] initialMean)
	{
		init(cov, initialMean);
	}

	private void init(double[][] cov, double[] initialMean)
	{
		// The given array is kept by reference. null becomes a zero vector sized by cov.
		mean = initialMean;
		if (mean == null)
			mean = new double[cov.length];
		setCovarianceMatrix(cov);
	}

	@Override
	public double[] sample()
	{
		// Centred on the fixed mean, independent of the sampler's current state.
		return sample(mean);
	}

	@Override
	public double[] sample(RandomManager randMan, double[] centre)
	{
		// The given centre (the current state) is ignored: draws are always about the fixed mean.
		return super.sample(randMan, mean);
	}

	@Override
	public boolean isSymmetric()
	{
		// q(to|from) = q(to) depends on the fixed mean, not on from, so the Hastings ratio is needed.
		return false;
	}

	@Override
	public double logPdf(double[] from, double[] to)
	{
		// log N(to; mean, cov) up to a constant: -|L^-1 (to - mean)|^2 / 2, solved forwards in L.
		double[][] L = choleskyLower.getArray();
		double[] y = new double[to.length];
		double logPdf = 0;
		for (int i = 0; i < y.length; i++)
		{
			y[i] = to[i] - mean[i];
			for (int j = 0; j < i; j++)
				y[i] -= L[i][j] * y[j];
			y[i] /= L[i][i];
			logPdf -= 0.5 * y[i] * y[i];
		}
		return logPdf;
	}

}
