package seed.mcmc;

/**
 * Random walk Metropolis proposal used with the MetropolisHastingsSampler:
 * a symmetric Gaussian jump centred on the sampler's current state, whose
 * shape is determined by a covariance matrix. This allows jumps along
 * correlated parameters.
 * 
 */
public class GaussianProposalRMW extends GaussianProposal
{

	/**
	 * Constructor which sets the given number of parameters to have
	 * zero covariance with one another.
	 * 
	 * @param dim the number of parameters to sample
	 */
	public GaussianProposalRMW(int dim)
	{
		double[][] cov = new double[dim][dim];
		for (int i = 0; i < cov.length; i++)
		{
			cov[i][i] = 1;
		}
		init(cov);
	}

	/**
	 * Constructor using a generic covariance matrix.
	 * 
	 * @param cov
	 *            the covariance matrix, must be spd - symmetric positive
	 *            definite. A cholesky decomposition is executed so this method
	 *            is fairly inefficient per covariance change.
	 */
	public GaussianProposalRMW(double[][] cov)
	{
		init(cov);
	}

	private void init(double[][] cov)
	{
		setCovarianceMatrix(cov);
		// This mean is unused by sample(), which centres on the sampler's position.
		mean = new double[cov.length];
	}

	@Override
	public double[] sample()
	{
		// Needs setSampler() first. The jump is centred on the sampler's current position.
		double[] mean = sampler.getPos();
		return sample(mean);
		
	}

}
