package seed.optimization.genetic;

/**
 * The members shared by the genetic optimisers (SuperGeneticMk2,
 * MegaSuperHyperGeneticProblemPacifier, SuperGeneticSMP) beyond those of Optimizer.
 */
public interface GenericGenetic
{
	public int getNumChildren();

	public int getPopulationSize();

	/** Re-scores population member memberIdx and returns its score. */
	public double evalMember(int memberIdx);

	/** Prints a one-line summary of the population and of the adaptive mutation. */
	public void dumpStatus();

	/** @return { best, mean, median, worst score, adaptive mean, adaptive sigma, average delta count } */
	public double[] getStatusArray();

	/**
	 * Copies genome.length members, the best first, into genome and scores (the caller supplies
	 * rows of the genome length).
	 */
	public void getPopulationCrossection(double[][] genome, double[] scores);

	/** Offers the given scored genomes to the population as if they were children. */
	public void MergePopulationCrossSection(double[][] genome, double[] scores);

	public boolean getMutationAdaptiveMeanShift();

	public void setMutationAdaptiveMeanShift(boolean mutationAdaptiveMeanShift);

	public boolean getMutationAlwaysCrossover();

	public void setMutationAlwaysCrossover(boolean mutationAlwaysCrossover);
}
