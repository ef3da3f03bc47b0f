package seed.mcmc;

import Jama.Matrix;

/**
 * Adapts the ProposalDistribution shape using the sample covariance of the
 * states in each window, scaled by 5.76 / dimension.
 * 
 * <br><br>
 * One example of a use of the algorithm is to estimate correlated
 * covariances of the jump proposal, thus making the sampling more likely to jump
 * along correlated targets. Another use is to avoid the need for tuning the
 * jump step sizes depending on the parameter scales, as the scales are
 * automatically tuned based on the extracted shape of the target density.
 * <br><br>
 * 
 * Note that this uses a GaussianProposal. This is indicated by forProposalDistribution().
 * 
 * @see AdaptiveMetropolisAdapter
 * @see GaussianAcceptanceRateAdapter 
 */
public class AdaptiveProposalAdapter extends AbstractProposalAdapter
{
	int counter; //the number of items used to form the covariance
	int window;
	int kcounter;
	double sd;
	double epsilon = 0.000000000001;
	double[][] K;
	double[][] cov;
	
	public AdaptiveProposalAdapter()
	{
		this(100);
	}
	
	/**
	 * @param window the number states to use to set the covariance / jump
	 * distribution shape
	 * 
	 */
	public AdaptiveProposalAdapter(int window)
	{
		this.window = window;
		
	}
	
	@Override
	public Class forProposalDistribution()
	{
		return GaussianProposal.class;
	}

	@Override
	public void update(double[][] pos, int[] n)
	{
		for (int i = 0; i < pos.length; i++)
		{
			update(pos[i], n[i]);
		}
	}

	@Override
	public void update(double[] pos, int n)
	{
		for (int i = 0; i < n; i++)
		{
			update(pos);
		}
	}

	@Override
	public void update()
	{
		update(sampler.getPos());
	}
	
	public void update(double[] pos)
	{
		// Runs once window states have been stored, before the current state is added. It never
		// runs on the very first call.
		if (counter > 0 && counter % window == 0)
		{
			// The next window overwrites K from row 0.
			kcounter = 0;
			GaussianProposal proposalDistribution = (GaussianProposal) sampler.getProposalDistribution();
			//mean of each column of the stored states
			double[] E = new double[pos.length];
			for (int i = 0; i < E.length; i++)
			{
				for (int j = 0; j < K.length; j++)
				{
					E[i] += 1 / (double) K.length * K[j][i];
				}
			}
			//centre K
			for (int i = 0; i < E.length; i++)
			{
				for (int j = 0; j < K.length; j++)
				{
					// Centres K in place. Its rows are overwritten by the next window anyway.
					K[j][i] = K[j][i] - E[i];
				}
			}
			// Sample covariance of the centred rows, K^T K / (window - 1). window must exceed 1 or
			// the divisor is zero.
			cov = new Matrix(K).transpose().times(new Matrix(K)).times(1 / (double) (window - 1)).getArray();
			
			double[][] jumpCov =  new Matrix(cov).times(sd).getArray();
			
			try
			{
				proposalDistribution.setCovarianceMatrix(jumpCov);
			}
			catch (Exception ex)
			{
				System.out.println("Covariance not spd");
				//keep the previous jump covariance
			}
		}
		//add new k state to set;
		K[kcounter] = pos.clone();
		kcounter++;
		counter++;
	}

	@Override
	public void reset()
	{
		counter = 0;
		kcounter = 0;
		K = new double[window][sampler.getPos().length];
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
		// 5.76 / dimension, e.g. 2.88 for two parameters.
		this.sd = 5.76 / sampler.getPos().length;
	}
	
	public double[][] getCov()
	{
		return cov;
	}
	
}
