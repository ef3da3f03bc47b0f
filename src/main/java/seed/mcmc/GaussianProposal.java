package seed.mcmc;

import Jama.CholeskyDecomposition;
import Jama.Matrix;

/**
 * Base class of ProposalDistribution for a Gaussian distribution of jumps.
 * Every GaussianProposal has a settable covariance matrix.
 */
public abstract class GaussianProposal implements ProposalDistribution
{
	/**
	 * Covariance of the Proposal
	 */
	double[][] cov;

	/**
	 * Mean of the Proposal
	 */
	double[] mean;

	/**
	 * Cholesky Lower decomposition of the covariance matrix, kept only for faster sampling
	 */
	Matrix choleskyLower;
	
	MetropolisHastingsSampler sampler;

	@Override
	public boolean isSymmetric()
	{
		return true;
	}

	@Override
	public double logPdf(double[] centre, double[] pos)
	{
		// Always throws. Metropolis-Hastings can skip it because isSymmetric() is true.
		throw new MCMCException("Not implemented: pdf() in " + this.getClass().getCanonicalName());
	}

	@Override
	public void setSampler(MetropolisHastingsSampler sampler)
	{
		this.sampler = sampler;
	}
	
	@Override
	public MetropolisHastingsSampler getSampler()
	{
		return sampler;
	}

	/**
	 * Sample a 1 by cov.length double array from the given distribution around the mean.
	 * 
	 * @return an array of samples one for each parameter.
	 */
	protected double[] sample(double[] mean)
	{
		return sample(RandomManager.instance(), mean);
	}
	
	@Override
	public double[] sample(RandomManager randMan, double[] mean)
	{
		// The sample is mean + L z with z standard normal. Since L L^T = cov, the jump has
		// covariance cov.
		double[][] L = choleskyLower.getArray();
		int dim = L.length;
		double[] sample = new double[dim];
		double[] standardNormal = new double[dim];
		for (int i = 0; i < dim; i++)
		{
			standardNormal[i] = randMan.nextNormal(0, 1);
		}
		for (int i = 0; i < dim; i++)
		{
			sample[i] = mean[i];
			// L is lower triangular, so terms with j > i are zero and are skipped.
			for (int j = 0; j <= i; j++)
			{
				sample[i] += L[i][j] * standardNormal[j];
			}
		}
		return sample;
	}

	public void setCovarianceMatrix(double[][] cov)
	{
		Matrix covMatrix = new Matrix(cov);
		CholeskyDecomposition cd = new CholeskyDecomposition(covMatrix);
		// A non-SPD matrix only prints a warning. Both cov and the factor are still replaced, and
		// nothing is thrown.
		if (!cd.isSPD())
			System.err.println("Covariance matrix of proposal not (symmetric and positive definite)");
		// Stores the caller's array, not a copy. Later edits to it do not reach choleskyLower
		// until this method runs again.
		this.cov = cov;
		choleskyLower = cd.getL();
	}

	public double[][] getCovarianceMatrix()
	{
		return cov;
	}

	public static void main(String[] args)
	{
		System.out.println(GaussianProposal.class.isAssignableFrom(seed.mcmc.GaussianProposalRMW.class));
	}
}
