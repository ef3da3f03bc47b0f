package seed.optimization.genetic;

/**
 * Settings of MegaSuperHyperGeneticProblemPacifier: those of GenericGeneticConfig plus the
 * best-delta mutation, which shifts along the mean of the recent changes of the best individual.
 */
public class MSHGPPConfig extends GenericGeneticConfig
{
	private static final long serialVersionUID = 1L;

	/** Relative weight of the best-delta mutation. */
	public double mutationBestDeltaWeight = 2.0;
	/** Best-delta buffer size per genome parameter; the buffer holds (int)(genomeLength * scale) deltas. */
	public double bestDeltaBufferScale = 2.0;

	{
		// MegaSuperHyperGeneticProblemPacifier recomputes the adaptive statistics only from
		// buffers of more than 10 deltas.
		adaptiveBufferSize = 20;
	}
}
