/*
 * Interface for proposal generators: sampling with or without a caller's random source and mean, a
 * symmetry flag, and a transition log density.
 */
package seed.mcmc;

public interface ProposalDistribution {
	public double[] sample();
	public double[] sample(RandomManager randMan, double[] mean);
	public boolean isSymmetric();
	public void setSampler(MetropolisHastingsSampler sampler);
	public MetropolisHastingsSampler getSampler();
	public double logPdf(double[] from, double[] to);
}
