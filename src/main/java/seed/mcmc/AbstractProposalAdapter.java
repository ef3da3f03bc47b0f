package seed.mcmc;

/**
 * Abstract class containing common tasks for ProposalAdapters such as holding the
 * sampler and checking that its proposal distribution has the type the adapter is for.
 * 
 */
public abstract class AbstractProposalAdapter implements ProposalAdapter
{
	MetropolisHastingsSampler sampler;

	@Override
	public MetropolisHastingsSampler getSampler()
	{
		return sampler;
	}

	@Override
	public void setSampler(MetropolisHastingsSampler sampler)
	{
		// The sampler is stored before the checks, so it stays set even when an MCMCException is
		// thrown. Subclasses of the declared proposal type pass the check.
		this.sampler = sampler;
		if(sampler.getProposalDistribution() == null)
			throw new MCMCException("No proposal distribution set for sampler to be used as proposal trainer.");
		if(!forProposalDistribution().isAssignableFrom(sampler.getProposalDistribution().getClass()))
			throw new MCMCException("Proposal distribution ( "+sampler.getProposalDistribution().getClass().getCanonicalName()+" ) has wrong type, the trainer is for: "+forProposalDistribution().getCanonicalName());
		
	}

}
