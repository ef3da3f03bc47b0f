package seed.minerva;

/**
 * A node that carries a probability distribution over its value. Active nodes contribute to
 * {@link GraphicalModel#logPdf()}; active unobserved ones are the free parameters.
 */
public interface ProbabilityNode extends Node {

	public boolean isUnivariate();

	/** Number of (enabled) dimensions of the value. */
	public int dim();

	/** Log of the density at the current value. */
	public double logpdf();

	public double[] mean();

	public double[] sigma();

	public boolean isNormalised();

	/** [dim][0=low, 1=high] */
	public double[][] getTypicalRange();

	public boolean isObserved();

	public void setObserved(boolean observed);

	public boolean isActive();

	public void setActive(boolean active);
}
