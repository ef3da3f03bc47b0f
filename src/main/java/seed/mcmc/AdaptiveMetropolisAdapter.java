package seed.mcmc;

/**
 * Implements the Adaptive Metropolis algorithm target density shape estimation 
 * to adjust the ProposalDistribution shape to the target shape. One example of
 * a use of the algorithm is to estimate correlated
 * covariances of the jump proposal, thus making the sampling more likely to jump
 * along correlated targets. Another use is to avoid the need for tuning the
 * jump step sizes depending on the parameter scales, as the scales are
 * automatically tuned based on the extracted shape of the target density.
 * <br><br>
 * Note that this uses a GaussianProposal. This is indicated by forProposalDistribution().
 * 
 */
public class AdaptiveMetropolisAdapter extends AbstractProposalAdapter
{
	/**
	 * Grows by n for every update call and is cleared only by init().
	 */
	int counter; //the number of items used to form the mean / covariance
	int updateInterval;
	double sd;
	double sdAdjust = 1;
	double epsilon = 0.0001;
	double[] mean; 
	double[][] cov;
	
	public AdaptiveMetropolisAdapter()
	{
		this(1);
	}
	
	/**
	 * @param updateInterval the update interval to store
	 * 
	 */
	public AdaptiveMetropolisAdapter(int updateInterval)
	{
		this.updateInterval = updateInterval;
	}
	
	/**
	 * @param updateInterval the update interval to store
	 * @param sdAdjust multiplier applied to the standard deviation used for adaptation.
	 */
	public AdaptiveMetropolisAdapter(int updateInterval, double sdAdjust)
	{
		this.updateInterval = updateInterval;
		this.sdAdjust = sdAdjust;
	}
	
	@Override
	public Class forProposalDistribution()
	{
		return GaussianProposal.class;
	}

	@Override
	public void update()
	{
		update(sampler.getPos(), 1);
	}

	@Override
	public void update(double[] pos, int n)
	{
		update(new double[][] { pos }, new int[] { n });
	}

	@Override
	public void update(double[][] pos, int[] n)
	{
		double t = 1; //the number of states used to calculate the mean /cov estimate, must not be 0
		for(int l = 0; l < pos.length; l++)
		{
			// A state passed with count n is folded in n times, with t advancing by one each time.
			for (int k = 0; k < n[l]; k++)
			{
				//new weighting info
				t = counter + k + 1; //offset needed for zero based system while wanting t to reach the number of states used
				//recursive calculation of the covariance matrix, note i,j includes j,i values as the matrix is symmetric
				for (int i = 0; i < cov.length; i++)
				{
					for (int j = 0; j <= i; j++)
					{
						// This uses the mean from before the current state is included. The mean
						// is therefore updated only after the covariance, and swapping the two
						// loops changes the estimate.
						cov[i][j] = (t - 1.0) / (t) * (cov[i][j] + 1.0 / t * (pos[l][i] - mean[i]) * (pos[l][j] - mean[j]) );
						cov[j][i] = cov[i][j];
					}
				}
				//recursive calculation of the mean
				for (int i = 0; i < mean.length; i++)
				{
					mean[i] = (t - 1) / t * mean[i] + 1 / t * pos[l][i];
				}
			}
			counter += n[l];
		}
		
		double[][] pcov = new double[cov.length][cov.length];
		for (int i = 0; i < cov.length; i++)
		{
			//pcov = asd^2 S_d
			for (int j = 0; j <= i; j++)
			{
				pcov[i][j] = sd * cov[i][j];
				pcov[j][i] = pcov[i][j];
				
			}
			//small multiple of the identity matrix to avoid zero diagonals
			pcov[i][i] += sd / t * epsilon;
		}

		GaussianProposal proposalDistribution = (GaussianProposal) sampler.getProposalDistribution();
		try
		{
			proposalDistribution.setCovarianceMatrix(pcov);
		}
		catch (Exception ex)
		{
			System.out.println("Covariance not spd");
			//keep the previous jump covariance
		}
	}

	@Override
	public void reset()
	{
		init();
	}

	@Override
	public boolean preservesErgodicity()
	{
		return true; 
	}

	@Override
	public void setSampler(MetropolisHastingsSampler sampler)
	{
		super.setSampler(sampler);
		// 2.4 * 2.4 = 5.76, so dimension 4 gives sd = 1.44 when sdAdjust is 1. sd must be set
		// before init(), which divides by it.
		this.sd = sdAdjust * 2.4 * 2.4 / sampler.getPos().length;
		init();
	}
	
	public double[] getMean()
	{
		return mean;
	}
	
	public double[][] getCov()
	{
		return cov;
	}
	
	private void init()
	{
		counter = 0;
		// The running mean starts at the zero vector, not at the sampler's position.
		mean = new double[sampler.getPos().length];
		double[][] pcov = ((GaussianProposal) (sampler.getProposalDistribution())).getCovarianceMatrix();
		
		//scale down from user's initial proposal to covariance coefficient to estimate from
		cov = new double[pcov.length][pcov.length]; 
		for(int i = 0; i < pcov.length; i++)
		{
			for(int j = 0; j < pcov.length; j++)
			{
				// Dividing by sd makes sd * cov reproduce the user's initial proposal before any
				// state is added.
				cov[i][j] = pcov[i][j] / sd;
			}
		}
	}

}
