package seed.mcmc;

/**
 * This class adapts the MetropolisHastingsSampler Proposal
 * distribution so that the scale of the ProposalDistribution
 * yields the target acceptance rate (23.4% by default). Note that the
 * Covariance matrix of the ProposalDistribution is scaled linearly,
 * meaning that its correlation structure is kept as it is.
 */
public class GaussianAcceptanceRateAdapter extends AbstractProposalAdapter
{
	int counter;
	int numAccepted;
	int window;
	double targetAcceptanceRate;
	double factor = 1;
	boolean stopAdapting = false;
	double lastAcceptanceRate;
	double lastFactor = factor;

	public GaussianAcceptanceRateAdapter()
	{
		this(0.234, 100);
	}

	public GaussianAcceptanceRateAdapter(double targetAcceptanceRate, int window)
	{
		this.window = window;
		this.targetAcceptanceRate = targetAcceptanceRate;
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
		//the state is accepted once...
		update(pos, true);
		//...and the remaining n - 1 visits are counted as rejections
		for (int i = 0; i < n - 1; i++)
		{
			update(pos, false);
		}
	}

	@Override
	public void update()
	{
		// The position is passed as null because only the accepted flag is used.
		update(null, sampler.isAccepted());
	}
	
	public void update(double[] pos, boolean accepted)
	{
		// While stopped, neither counter nor numAccepted advances.
		if(stopAdapting)
			return;
		
		// Checked before counting the current state, so the rate covers exactly the previous
		// window states.
		if (counter > 0 && counter % window == 0)
		{
			lastAcceptanceRate =  (double) numAccepted / window;
			lastFactor = factor;
			// The multiplier is 0.5 * (1 + rate / target). A rate of 0.468 against 0.234 gives
			// 1.5, and a rate of 0 gives 0.5.
			factor *= 0.5 * (1 + lastAcceptanceRate / targetAcceptanceRate);
			
			System.out.println("Factor: "+factor);
			
			adjustProposalDistribution(factor / lastFactor);
			
			numAccepted = 0;
		}
		if(accepted)
			numAccepted++;
		counter++;

	}

	public void adjustProposalDistribution(double factor)
	{
		//multiply the current covariance of the proposal by the factor
		GaussianProposal proposalDistribution = (GaussianProposal) sampler.getProposalDistribution();
		// The returned array is the proposal's own, so it is scaled in place before
		// setCovarianceMatrix recomputes the Cholesky factor.
		double[][] cov = proposalDistribution.getCovarianceMatrix();
		for (int i = 0; i < cov.length; i++)
		{
			for (int j = 0; j < cov.length; j++)
			{
				cov[i][j] *= factor;
			}
		}
		proposalDistribution.setCovarianceMatrix(cov);
	}
	

	public double getFactor()
	{
		return factor;
	}

	/**
	 * Used to correct the Adaptor via changing the adjust factor mid-walk
	 * @param factor
	 */
	public void setFactor(double factor)
	{
		this.factor = factor;
	}
	
	public double getLastFactor()
	{
		return lastFactor;
	}
	
	public double getLastAcceptanceRate()
	{
		return lastAcceptanceRate;
	}

	public void stopAdapting()
	{
		stopAdapting = true;
	}
	
	public void resumeAdapting()
	{
		stopAdapting = false;
	}
	
	public int getCurrentNumAccepted()
	{
		return numAccepted;
	}
	
	@Override
	public void reset()
	{
		counter = 0;
		numAccepted = 0;
		// The stopAdapting flag and the last rate and factor are not cleared here.
		factor = 1;
	}

	@Override
	public boolean preservesErgodicity()
	{
		//the adaptation depends on the acceptance history, not only on the
		//	previous state, so ergodicity is not guaranteed
		return false; 
	}
}
