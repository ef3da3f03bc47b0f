package seed.optimization.genetic;

import java.io.Serializable;

/**
 * Settings shared by the genetic optimisers, as public fields. It is serialised to send a GA
 * setup to cluster slaves. The defaults are those SuperGeneticSMP holds inline.
 */
public class GenericGeneticConfig implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** Number of individuals in the population (at least 2). */
	public int populationSize = 100;
	/** Number of children generated in each refine(). */
	public int numChildren = 10;
	/** If true the population starts around the initial position, otherwise at random. */
	public boolean initFromCurrent = false;
	/** Limits for random initialisation and mutateRandomise() (clipped to the hard limits). */
	public double randomizationLower = -1.0;
	public double randomizationUpper = 1.0;
	/** Parent selection method, 1..6: elitist, socialist, liberal, harem, facist, anarchist. */
	public int parentSelection = 1;

	public double mutationProbability = 0.8;
	/** Enables adaptive mutation parameters. */
	public boolean mutationAdaptiveEnabled = true;
	public boolean mutationAdaptiveMeanShift = true;
	public boolean mutationAlwaysCrossover = true;
	public double mutationAdaptiveProbability = 0.8;
	public double mutationAdaptiveInitialSigma = 0.01;

	/** Sigmas of the fixed (non-adaptive) shift and transfer mutations. */
	public double mutationFixedShiftSigma = 0.05;
	public double mutationFixedTransferSigma = 0.025;
	/** Relative weights of the mutation methods. */
	public double mutationShiftWeight = 15.0;
	public double mutationVectorWeight = 2.0;
	public double mutationTransferWeight = 15.0;
	public double mutationRandomiseWeight = 1.0;
	public double mutationByMeanWeight = 1.0;

	/** Size of the per-parameter buffer of successful mutation deltas. */
	public int adaptiveBufferSize = 10;
	/** Number of zero-valued anchor points pulling the adaptive mean towards zero. */
	public int adaptiveAnchorPoints = 5;
}
