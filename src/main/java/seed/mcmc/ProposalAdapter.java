/*
 * Interface for objects tuning a proposal; the sampler calls setSampler and reset when installing
 * one, and update after steps.
 */
package seed.mcmc;

public interface ProposalAdapter {
	public MetropolisHastingsSampler getSampler();
	public void setSampler(MetropolisHastingsSampler sampler);
	public void update();
	public void update(double[] newSample, int updateIterations);
	public void update(double[][] newSamples, int[] updateIterationss);
	public Class forProposalDistribution();
	public void reset();
	public boolean preservesErgodicity();
}
