/*
 * Minimizes an objective with a steady-state genetic algorithm whose population is sorted by
 * ascending score, so after each ranking index 0 holds the lowest, best score. init() loads and
 * checks the hard limits, allocates the per-parameter adaptive buffers, seeds the population
 * either from the current position or at random, then scores and ranks it. Each refine() breeds
 * numChildren children from one ranked population, writes them into slots biased toward the worse
 * end, re-ranks, and copies the best into best and pos. Children come from parent selection,
 * crossover and one of four weighted mutation operators, and improving children feed delta buffers
 * that adapt each parameter's mutation mean and variance. init() must run before refine(), because
 * hardLimits and the adaptive arrays are only allocated there.
 */
package seed.optimization.genetic;

import java.util.Arrays;
import java.util.Comparator;

import otherSupport.TruncatedUnivarGauss;

import seed.digeom.FunctionWithDryEval;
import seed.optimization.IStoppingCondition;
import seed.optimization.Optimizer;

import otherSupport.NotImplementedException;

public class SuperGeneticSMP extends Optimizer implements GenericGenetic {

	// covenience internal class for population.
	public class Individual {
		/**
		 * Parameter vector. score is the objective value, POSITIVE_INFINITY until evaluated and
		 * NaN between crossover() and score().
		 */
		double[] genome;
		double score;

		/**
		 * The length-1 genome is only a placeholder; clone() replaces it with a copy of the source
		 * genome.
		 */
		public Individual() {
			genome = new double[1];
			score = Double.POSITIVE_INFINITY;
		}

		public Individual(int size) {
			genome = new double[size];
			score = Double.POSITIVE_INFINITY;
		}

		@Override
		public Individual clone() {
			Individual c = new Individual();
			c.genome = genome.clone();
			c.score = score;
			return c;
		}
	}

	TruncatedUnivarGauss random = new TruncatedUnivarGauss(); // random number
																// generator.

	Individual[] population; // GA population.
	int populationSize = 100; // Number of individuals in the GA population.

	int numChildren = 10; // Number of children to generate in each refine()
							// iteration.
	double randomizationLower = -1.0;
	double randomizationUpper = 1.0; // Randomizition limits for randomize()
										// and mutateRandomise().
	double[][] hardLimits;
	/**
	 * Parameter names from the objective's domain, used only in warning messages. hardLimits holds
	 * one [lower, upper] pair per parameter.
	 */
	String[] pNames;

	/**
	 * Modes handled by the switch in generateChild(); any other value makes generateChild() throw.
	 */
	public static final int SELECTION_ELITIST = 1, SELECTION_SOCIALIST = 2, SELECTION_LIBERAL = 3, SELECTION_HAREM = 4,
			SELECTION_FACIST = 5, SELECTION_ANARCHIST = 6;

	int parentSelection = SELECTION_ELITIST; // Parent selection method used to
												// generate children.

	double mutationProbability = 0.8;

	boolean mutationAdaptiveEnabled = true; // Enables adaptive mutation
											// parameters.
	boolean mutationAdaptiveMeanShift = true;
	/**
	 * When true, every child is a crossover that is then mutated with probability
	 * mutationProbability. When false, a child is either a mutated clone of parent1 (probability
	 * mutationProbability) or an unmutated crossover.
	 */
	boolean mutationAlwaysCrossover = true;
	/**
	 * Chance that mutateShift() and mutateTransfer() use the adapted mean and variance instead of
	 * the fixed sigmas. The initial sigma seeds adaptiveVariance as 0.01 squared, which is 1e-4.
	 */
	double mutationAdaptiveProbability = 0.8;
	double mutationAdaptiveInitialSigma = 0.01;

	// Mutation Hyperparameters
	double mutationFixedShiftSigma = 0.05; // Default values for different sigma
											// for different mutation methods
	double mutationFixedTransferSigma = 0.025;
	double mutationShiftWeight = 15.0; // Default relative weights for different
										// mutation methods
	double mutationVectorWeight = 2.0;
	double mutationTransferWeight = 15.0;
	/**
	 * Roulette weights in mutate(). With the defaults 15, 2, 15 and 1 (total 33), shift and
	 * transfer each get 15/33, vector gets 2/33 and randomise gets 1/33.
	 */
	double mutationRandomiseWeight = 1.0;

	// Informant buffer size:
	// Too few and the informant convergence is noisy; too large and the
	// feedback mechanism fails to track the "current" behaviour of the
	// optimiser.
	int adaptiveBufferSize = 10;
	/**
	 * Number of zero-valued pseudo deltas that adaptiveUpdate() blends into the mean and variance
	 * estimates, damping them toward zero.
	 */
	int adaptiveAnchorPoints = 5;

	// Adaptive buffers and informants, one entry per genome parameter.
	// See adaptiveInit() and adaptiveUpdate().
	double[] adaptiveMean;
	double[] adaptiveVariance;
	double[][] adaptiveBuffer;
	/**
	 * Next write slot in each parameter's circular buffer. adaptiveDeltaNum counts every recorded
	 * delta and is never reset after adaptiveInit().
	 */
	int[] adaptiveBufferIndex;
	int[] adaptiveDeltaNum;
	/**
	 * Averages across parameters, refreshed by adaptiveUpdate() and only reported by dumpStatus()
	 * and getStatusArray().
	 */
	double adaptiveMeanAvg;
	double adaptiveVarianceAvg;
	double adaptiveDeltaNumAvg;

	/**
	 * Selects seeding in init(): mutated copies of pos when true, uniform random genes otherwise.
	 */
	boolean initFromCurrent = false;

	public SuperGeneticSMP() {

	}

	public SuperGeneticSMP(int populationSize, int numChildren, boolean initFromCurrent) {
		this.populationSize = populationSize;
		this.numChildren = numChildren;
		this.initFromCurrent = initFromCurrent;
	}

	public SuperGeneticSMP(int pop, int kids) {
		this.populationSize = pop;
		this.numChildren = kids;
	}

	public SuperGeneticSMP(IStoppingCondition stop) {
		this.setStoppingCondition(stop);
	}

	/**
	 * Order matters here. hardLimits must be loaded before pos is clamped or the population is
	 * randomized, and adaptiveInit() must come before initFromCurrent() because mutate() reads
	 * adaptiveMean and adaptiveVariance.
	 */
	@Override
	public void init(double[] init, double f) {

		super.init(init, f);

		// Initialise population:
		this.population = new Individual[this.populationSize];
		for (int i = 0; i < this.populationSize; i++)
			this.population[i] = new Individual(pos.length);

		this.getHardLimits();
		if (forceIntoLimits(pos))
			System.err.println("Forced into limit from initial.");

		// Initialise adaptive buffer
		adaptiveInit(pos.length);

		// Initialise population from the current position or at random.
		if (this.initFromCurrent)
			initFromCurrent();
		else
			randomize();

		// Score the population initially:
		for (int i = 0; i < this.populationSize; i++) {
			// Seeded genomes are clamped before scoring, so score() sees values inside hardLimits.
			if (forceIntoLimits(population[i].genome))
				System.err.println("Forced population " + i + " into limits after initial randomise.");
			score(this.population[i]);
		}
		// The ascending sort puts the lowest score at index 0, which this optimizer treats as the
		// best.
		rank(this.population);

		// Recover best solution from population.
		if (objective instanceof FunctionWithDryEval)
			((FunctionWithDryEval) objective).dryEval((this.population[0].genome));
		else
			objective.eval((this.population[0].genome));
		// best and pos take the score and a copy of the genome of population[0], after the
		// objective has been evaluated at that genome (dryEval when the objective supports it).
		best = this.population[0].score;
		pos = (double[]) this.population[0].genome.clone();
	}

	/**
	 * Rejects a missing bound pair, a NaN bound, or an upper bound that is not strictly above the
	 * lower one. Equal bounds such as [2, 2] also throw.
	 */
	private void getHardLimits() {
		hardLimits = objective.getDomain().getRectangularBounds();
		pNames = new String[pos.length];
		for (int i = 0; i < pos.length; i++) {

			pNames[i] = objective.getDomain().getType(i).getName();

			if (hardLimits[i] == null)
				throw new RuntimeException(
						"No hard limits for parameter " + i + " (" + pNames[i] + ").");
			if (Double.isNaN(hardLimits[i][0]) || Double.isNaN(hardLimits[i][1]) || hardLimits[i][1] <= hardLimits[i][0])
				throw new IllegalArgumentException("Invalid hard limits (" + hardLimits[i][0] + " < x_" + i + " < "
						+ hardLimits[i][1] + ") for param " + i + " (" + pNames[i] + ")");
		}

	}

	/**
	 * Clamps each entry into its [lower, upper] pair in place and returns true if any entry moved.
	 * With bounds [0, 1], {-0.5, 0.3, 1.2} becomes {0, 0.3, 1}. A NaN entry fails both comparisons
	 * and is left as it is.
	 */
	public boolean forceIntoLimits(double[] pos) {
		boolean forced = false;
		for (int i = 0; i < pos.length; i++) {
			if (pos[i] < hardLimits[i][0]) {
				System.err.println("GA WARNING: Forcing parameter " + i + "('" + pNames[i] + "') above lower limit. !("
						+ hardLimits[i][0] + " < " + pos[i] + " < " + hardLimits[i][1] + ")");
				pos[i] = hardLimits[i][0];
				forced = true;
			} else if (pos[i] > hardLimits[i][1]) {
				System.err.println("GA WARNING: Forcing parameter " + i + "('" + pNames[i] + "') below upper limit. !("
						+ hardLimits[i][0] + " < " + pos[i] + " < " + hardLimits[i][1] + ")");
				pos[i] = hardLimits[i][1];
				forced = true;
			}
		}
		return forced;

	}

	@Override
	public void refine() {

		// All children are bred from the same ranked population before any replacement, so no
		// child in a batch has a sibling as a parent.
		Individual[] child = new Individual[this.numChildren];
		for (int i = 0; i < numChildren; ++i)
			child[i] = generateChild();
		// replace() can overwrite any slot except 0, and the array stays unsorted until rank()
		// runs below.
		for (int i = 0; i < numChildren; ++i)
			replace(child[i]);

		// Rerank the entire population.
		rank(this.population);

		// Recover best solution from population.
		if (objective instanceof FunctionWithDryEval)
			((FunctionWithDryEval) objective).dryEval((this.population[0].genome));
		else
			objective.eval((this.population[0].genome));
		best = this.population[0].score;
		pos = (double[]) this.population[0].genome.clone();

		// Inform the stopping condition of the new iteration.
		if (stoppingCondition != null)
			stoppingCondition.update();

	}

	/**
	 * A gene outside its limits only produces a warning; the genome is still evaluated as given.
	 */
	public void score(Individual individual) {
		for (int i = 0; i < individual.genome.length; i++)
			if (individual.genome[i] < hardLimits[i][0] || individual.genome[i] > hardLimits[i][1])
				System.err.println("Trapped eval outside limits for param " + i + "('" + pNames[i] + "'): ("
						+ hardLimits[i][0] + " < " + individual.genome[i] + " < " + hardLimits[i][1] + ")");
		individual.score = objective.eval(individual.genome);
		// A NaN or infinite result triggers exactly one re-evaluation, whose value is kept
		// whatever it is. A NaN that survives makes replace() discard the child.
		if (Double.isNaN(individual.score) || Double.isInfinite(individual.score)) {
			System.err.println("Trapped " + individual.score + " in eval");
			individual.score = objective.eval(individual.genome);
		}
	}

	/**
	 * Sorts in place by ascending score. Double.compare orders NaN after every number, so failed
	 * members sink to the worst end.
	 */
	public void rank(Individual[] individuals) {
		Arrays.sort(individuals, new Comparator<Individual>() {
			@Override
			public int compare(Individual o1, Individual o2) {
				return Double.compare(o1.score, o2.score);
			}
		});
	}

	// Seed the population with the current position and mutated copies of it.
	public void initFromCurrent() {
		// Slot 0 keeps an exact copy of pos. Every other slot gets one mutate() call, which also
		// clamps into hardLimits.
		this.population[0].genome = this.pos.clone();
		for (int i = 1; i < populationSize; ++i) {
			this.population[i].genome = this.pos.clone();
			mutate(this.population[i]);
		}
	}

	public void randomize() {
		for (int i = 0; i < populationSize; ++i) {
			for (int j = 0; j < pos.length; ++j) {
				// Each gene is uniform over the overlap of the randomization range and its hard
				// limits. Hard limits [0, 10] with the default [-1, 1] give [0, 1].
				double l = Math.max(randomizationLower, hardLimits[j][0]);
				double u = Math.min(randomizationUpper, hardLimits[j][1]);
				population[i].genome[j] = l + ((u - l) * random.nextDouble());
			}
		}
	}

	public Individual generateChild() {

		Individual child = new Individual(population[0].genome.length);

		// Select parents:
		int parent1, parent2;
		switch (this.parentSelection) {
		case SELECTION_ELITIST:
			// N - 1 - floor(N * sqrt(u)) favours low, better indices. With N = 100, u = 0.81 gives
			// 99 - 90 = 9 and u = 0.25 gives 99 - 50 = 49. Because u < 1, the result stays within
			// [0, N - 1].
			parent1 = this.populationSize - 1 - (int) (this.populationSize * Math.sqrt(random.nextDouble()));
			parent2 = this.populationSize - 1 - (int) (this.populationSize * Math.sqrt(random.nextDouble()));
			break;

		case SELECTION_SOCIALIST:
			// Uniform index over the whole population, with no bias toward either end.
			parent1 = this.populationSize - 1 - (int) (this.populationSize * random.nextDouble());
			parent2 = this.populationSize - 1 - (int) (this.populationSize * random.nextDouble());
			break;

		case SELECTION_LIBERAL:
			// One parent is drawn with the elitist bias and the other uniformly, and a coin flip
			// decides which role gets which draw.
			if (0.5 > random.nextDouble()) {
				parent1 = this.populationSize - 1 - (int) (this.populationSize * Math.sqrt(random.nextDouble()));
				parent2 = this.populationSize - 1 - (int) (this.populationSize * random.nextDouble());
			} else {
				parent1 = this.populationSize - 1 - (int) (this.populationSize * random.nextDouble());
				parent2 = this.populationSize - 1 - (int) (this.populationSize * Math.sqrt(random.nextDouble()));
			}
			break;

		case SELECTION_HAREM:
			// The best individual mates with an elitist-biased partner, which can be itself.
			parent1 = 0;
			parent2 = this.populationSize - 1 - (int) (this.populationSize * Math.sqrt(random.nextDouble()));
			break;

		case SELECTION_FACIST:
			// The two best individuals.
			parent1 = 0;
			parent2 = 1;
			break;
		case SELECTION_ANARCHIST:
			// The two worst individuals.
			parent1 = this.populationSize - 1;
			// Reads indices N - 1 and N - 2, so it needs populationSize >= 2, the minimum that
			// setPopulationSize() enforces.
			parent2 = this.populationSize - 2;
			break;
		default:
			throw new IllegalArgumentException(
					"Invalid parent selection. Seriously, does that look like a parent selection? What WERE you thinking!");
		}

		// Mutation / Crossover decision:
		if (this.mutationAlwaysCrossover) {
			// Crossover Event:
			crossover(child, this.population[parent1], this.population[parent2]);
			// Mutation follows crossover only with probability mutationProbability, 0.8 by
			// default.
			if (this.mutationProbability > random.nextDouble())
				mutate(child);
			score(child);

			// The reference is parent1 if its score is strictly lower, otherwise parent2. The
			// recorded deltas therefore include genes changed by crossover as well as by mutation.
			if (this.mutationAdaptiveEnabled) {
				// Compare against the better parent.
				if (this.population[parent1].score < this.population[parent2].score)
					adaptiveUpdate(this.population[parent1], child);
				else
					adaptiveUpdate(this.population[parent2], child);
			}

		} else {
			// Otherwise clone / mutate:
			if (mutationProbability > random.nextDouble()) {
				// clone() also copies the parent's score, but score() overwrites it after
				// mutate().
				clone(child, this.population[parent1]);
				mutate(child);
				score(child);
				if (this.mutationAdaptiveEnabled)
					adaptiveUpdate(this.population[parent1], child);

			} else {
				// Otherwise, cross over:
				crossover(child, this.population[parent1], this.population[parent2]);
				score(child);
				if (this.mutationAdaptiveEnabled) {
					// Compare against the better parent.
					if (this.population[parent1].score < this.population[parent2].score)
						adaptiveUpdate(this.population[parent1], child);
					else
						adaptiveUpdate(this.population[parent2], child);
				}
			}
		}

		// Return the child:
		return child;
	}

	public void clone(Individual child, Individual parent) {
		child.genome = parent.genome.clone();
		child.score = parent.score;
	}

	public void crossover(Individual child, Individual p1, Individual p2) {
		// Two-point crossover: genes in [index1, index2) come from p2 and the rest from p1. With
		// length 5, index1 = 1 and index2 = 3, the child is p1[0], p2[1], p2[2], p1[3], p1[4].
		// Equal indices give a plain copy of p1.
		int index1 = (int) (child.genome.length * random.nextDouble());
		int index2 = (int) (child.genome.length * random.nextDouble());
		if (index2 < index1) {
			// Ensure index1 <= index2
			int temp = index1;
			index1 = index2;
			index2 = temp;
		}
		for (int i = 0; i < index1; ++i)
			child.genome[i] = p1.genome[i];
		for (int i = index1; i < index2; ++i)
			child.genome[i] = p2.genome[i];
		for (int i = index2; i < child.genome.length; ++i)
			child.genome[i] = p1.genome[i];
		child.score = Double.NaN;
	}

	public void mutate(Individual child) {
		// Roulette selection: r in [0, total) is tested against each weight in turn, with earlier
		// weights subtracted. With the defaults, r = 16 fails the shift test, becomes 1 and picks
		// mutateVector(). Every branch clamps the genome afterwards.
		double weightTotal = mutationShiftWeight + mutationVectorWeight + mutationTransferWeight + mutationRandomiseWeight;
		double r = random.nextDouble() * weightTotal;
		if (r < mutationShiftWeight) {
			mutateShift(child);
			if (forceIntoLimits(child.genome))
				System.err.println("Forced into limits after mutateShift()");
			return;
		}
		r -= mutationShiftWeight;
		if (r < mutationVectorWeight) {
			mutateVector(child);
			if (forceIntoLimits(child.genome))
				System.err.println("Forced into limits after mutateVector()");
			return;
		}
		r -= mutationVectorWeight;
		if (r < mutationTransferWeight) {
			mutateTransfer(child);
			if (forceIntoLimits(child.genome))
				System.err.println("Forced into limits after mutateTransfer()");
			return;
		}
		mutateRandomise(child);
		if (forceIntoLimits(child.genome))
			System.err.println("Forced into limits after mutateRandomise()");
	}

	public void mutateShift(Individual child) {
		// Mutates a single randomly chosen gene.
		int mutationIndex = (int) (child.genome.length * random.nextDouble());

		// Default to fixed mutation parameters, choose adapted ones at random:
		double randMean = child.genome[mutationIndex];
		double randSigma;

		// The adapted values are used when u <= mutationAdaptiveProbability, about 80% of calls
		// with the default 0.8. The mean shift moves the centre by that gene's learned average
		// successful delta.
		if (this.mutationAdaptiveEnabled && !(this.mutationAdaptiveProbability < random.nextDouble())) {
			if (this.mutationAdaptiveMeanShift)
				randMean += this.adaptiveMean[mutationIndex];
			randSigma = Math.sqrt(this.adaptiveVariance[mutationIndex]);
		}

		else
			randSigma = mutationFixedShiftSigma;

		// Truncated gaussian shift on a single axis
		child.genome[mutationIndex] = random.nextTruncatedGaussian(randMean, randSigma, hardLimits[mutationIndex][0],
				hardLimits[mutationIndex][1]);
	}

	public void mutateTransfer(Individual child) {
		int mutationIndex1 = (int) (child.genome.length * random.nextDouble());
		int mutationIndex2 = (int) (child.genome.length * random.nextDouble());
		// Picking the same gene twice leaves the child unchanged, which always happens for a
		// one-gene genome.
		if (mutationIndex1 == mutationIndex2)
			return;

		double randMean1, randMean2, randSigma;
		double randMeanOffset = 0;

		// Default to fixed mutation parameters, choose adapted ones at random:
		if (this.mutationAdaptiveEnabled && !(this.mutationAdaptiveProbability < random.nextDouble())) {
			if (this.mutationAdaptiveMeanShift)
				randMeanOffset = (this.adaptiveMean[mutationIndex1] + this.adaptiveMean[mutationIndex2]) / 2.0;
			// Sigma is the average of the two genes' adapted standard deviations.
			randSigma = (Math.sqrt(this.adaptiveVariance[mutationIndex1]) + Math.sqrt(this.adaptiveVariance[mutationIndex2])) / 2.0;
		}

		else
			randSigma = mutationFixedTransferSigma;

		randMean1 = child.genome[mutationIndex1] + randMeanOffset;
		randMean2 = child.genome[mutationIndex2] - randMeanOffset;
		// One draw is added to the first gene and subtracted from the second, as is the mean
		// offset, so their sum is preserved before clipping. For example, 0.2 and 0.5 with sigma
		// 0.025 and r = 2 become 0.25 and 0.45, still summing to 0.7.
		double r = random.nextGaussian();

		child.genome[mutationIndex1] = randMean1 + randSigma * r;
		child.genome[mutationIndex2] = randMean2 - randSigma * r;

		// Clip to hard limits.
		if (child.genome[mutationIndex1] < hardLimits[mutationIndex1][0])
			child.genome[mutationIndex1] = hardLimits[mutationIndex1][0];
		if (child.genome[mutationIndex1] > hardLimits[mutationIndex1][1])
			child.genome[mutationIndex1] = hardLimits[mutationIndex1][1];
		if (child.genome[mutationIndex2] < hardLimits[mutationIndex2][0])
			child.genome[mutationIndex2] = hardLimits[mutationIndex2][0];
		if (child.genome[mutationIndex2] > hardLimits[mutationIndex2][1])
			child.genome[mutationIndex2] = hardLimits[mutationIndex2][1];
	}

	/**
	 * Moves every gene at once along a random direction.
	 */
	public void mutateVector(Individual child) {
		// Make a random vector of the genome shape:
		double[] vector = new double[child.genome.length];
		double sum = 0;
		for (int i = 0; i < child.genome.length; ++i) {
			vector[i] = 2.0 * random.nextDouble() - 1.0;
			sum += Math.abs(vector[i]);
		}

		// Take a gaussian step in the direction of that vector:
		double shift = random.nextGaussian();
		for (int i = 0; i < child.genome.length; ++i) {
			// This uses adaptiveVariance even when adaptive mutation is disabled, so
			// adaptiveInit() must have run first. Each component is scaled by the sum of the
			// absolute values of the vector's components.
			child.genome[i] += (vector[i] / sum) * Math.sqrt(this.adaptiveVariance[i]) * shift;
			if (child.genome[i] < this.hardLimits[i][0])
				child.genome[i] = this.hardLimits[i][0];
			if (child.genome[i] > this.hardLimits[i][1])
				child.genome[i] = this.hardLimits[i][1];
		}
	}

	/**
	 * Resets one random gene to a uniform value over the same range that randomize() uses.
	 */
	public void mutateRandomise(Individual child) {
		int mutationIndex = (int) (child.genome.length * random.nextDouble());
		double l = Math.max(randomizationLower, hardLimits[mutationIndex][0]);
		double u = Math.min(randomizationUpper, hardLimits[mutationIndex][1]);
		child.genome[mutationIndex] = l + ((u - l) * random.nextDouble());
	}

	// Allocate and initialise the adaptive mutation buffers and auxilliary
	// buffers
	public void adaptiveInit(int genomeLength) {
		// Reallocates every buffer and discards any learned state. Each parameter restarts with
		// mean 0 and variance mutationAdaptiveInitialSigma squared.
		this.adaptiveBuffer = new double[genomeLength][this.adaptiveBufferSize];
		this.adaptiveMean = new double[genomeLength];
		this.adaptiveVariance = new double[genomeLength];
		this.adaptiveBufferIndex = new int[genomeLength];
		this.adaptiveDeltaNum = new int[genomeLength];

		for (int i = 0; i < genomeLength; ++i) {
			this.adaptiveMean[i] = 0;
			this.adaptiveVariance[i] = this.mutationAdaptiveInitialSigma * this.mutationAdaptiveInitialSigma;
			this.adaptiveBufferIndex[i] = 0;
			this.adaptiveDeltaNum[i] = 0;
		}
	}

	// Feed adaptive mutation informants with the changes of a successful child.
	public void adaptiveUpdate(Individual original, Individual mutated) {
		// Only update when the child improved on the original.
		if (original.score > mutated.score) {
			// Strict improvement is required, so ties and NaN child scores leave the informants
			// untouched.
			for (int i = 0; i < original.genome.length; ++i) {
				// Ignore parameters that did not change.
				if (mutated.genome[i] != original.genome[i]) {
					// Update buffer:
					this.adaptiveBuffer[i][this.adaptiveBufferIndex[i]] = mutated.genome[i] - original.genome[i];
					// The delta is already written at the current slot, so the estimate below
					// includes it. Once the count reaches adaptiveBufferSize, every slot holds a
					// real delta, and the estimate is recomputed after each later success.
					++this.adaptiveDeltaNum[i];
					if (this.adaptiveDeltaNum[i] >= adaptiveBufferSize) {
						// Update adapted mutation parameters once the buffer
						// is full:
						if (mutationAdaptiveMeanShift) {
							// Estimate mean, damped by the anchor points at zero
							this.adaptiveMean[i] = 0;
							// Dividing by anchors + buffer treats the anchors as extra zero
							// deltas. Ten deltas of 0.03 with five anchors give 0.3 / 15 = 0.02
							// instead of 0.03.
							for (int j = 0; j < this.adaptiveBufferSize; ++j)
								this.adaptiveMean[i] += this.adaptiveBuffer[i][j] / (adaptiveAnchorPoints + adaptiveBufferSize);

							// Estimate variance, including the anchor points
							this.adaptiveVariance[i] = 0;
							for (int j = 0; j < this.adaptiveBufferSize; ++j)
								this.adaptiveVariance[i] += Math.pow((this.adaptiveBuffer[i][j] - this.adaptiveMean[i]), 2);
							// Each zero anchor deviates from the mean by the mean itself, adding
							// anchors * mean^2. Continuing the example, (10 * 0.0001 + 5 * 0.0004)
							// / 15 = 0.0002.
							this.adaptiveVariance[i] += this.adaptiveAnchorPoints * this.adaptiveMean[i] * this.adaptiveMean[i];
							this.adaptiveVariance[i] /= (this.adaptiveAnchorPoints + this.adaptiveBufferSize);

						} else {
							// Variance around zero mean
							this.adaptiveVariance[i] = 0;
							// Without mean shift, the variance is the mean squared delta over the
							// buffer, with no anchors.
							for (int j = 0; j < this.adaptiveBufferSize; ++j)
								this.adaptiveVariance[i] += this.adaptiveBuffer[i][j] * this.adaptiveBuffer[i][j];
							this.adaptiveVariance[i] /= this.adaptiveBufferSize;
						}
					}

					// Advance the circular history buffer index.
					++this.adaptiveBufferIndex[i];
					if (this.adaptiveBufferIndex[i] == adaptiveBufferSize)
						this.adaptiveBufferIndex[i] = 0;
				}
			}

			// Update averages over all parameters:
			this.adaptiveMeanAvg = 0;
			this.adaptiveVarianceAvg = 0;
			this.adaptiveDeltaNumAvg = 0;
			// Each term is divided by the genome length as it is added, giving plain means over
			// all parameters.
			for (int i = 0; i < original.genome.length; ++i) {
				this.adaptiveMeanAvg += this.adaptiveMean[i] / original.genome.length;
				this.adaptiveVarianceAvg += this.adaptiveVariance[i] / original.genome.length;
				this.adaptiveDeltaNumAvg += (double) this.adaptiveDeltaNum[i] / original.genome.length;
			}
		} // End if better solution.
	}

	// Replace a random (weighted towards the worse end) member of the
	// population with the child.
	public void replace(Individual child) {

		// floor(N * sqrt(u)) favours the worse, high-index end; N = 100 and u = 0.81 pick slot 90.
		int p = (int) (populationSize * Math.sqrt(random.nextDouble()));
		if (p == 0)
			p = 1; // Never replace the elite.

		if (Double.isNaN(child.score))
			return; // Children without a score are discarded.

		// Replace if better, otherwise with a probability based on the
		// relative scores.
		if (Double.isNaN(this.population[p].score) || child.score < this.population[p].score) {
			this.population[p] = child;
		} else {
			// A worse child still wins with probability member / (child + member). A child scoring
			// 3 against a member scoring 1 gets 1 / 4 = 0.25.
			double sumscore = child.score + this.population[p].score;
			if (random.nextDouble() < this.population[p].score / sumscore)
				this.population[p] = child;
		}
	}

	/**
	 * Fills five-gene individuals with scores N down to 1, ranks them, and prints the scores in
	 * ascending order from 1 to N.
	 */
	public void test() throws Exception {
		population = new Individual[populationSize];
		for (int i = 0; i < populationSize; i++)
			population[i] = new Individual(5);
		for (int i = 0; i < populationSize; i++)
			population[i].score = populationSize - i;
		rank(population);
		for (int i = 0; i < populationSize; i++)
			System.out.println(population[i].score);
	}

	@Override
	public int getNumChildren() {
		return numChildren;
	}

	public void setNumChildren(int numChildren) {
		this.numChildren = numChildren;
	}

	@Override
	public int getPopulationSize() {
		return populationSize;
	}

	/**
	 * At least two members are needed by the FACIST and ANARCHIST selections, which read indices 1
	 * and N - 2.
	 */
	public void setPopulationSize(int populationSize) {
		if (populationSize < 2)
			throw new RuntimeException("Population size must be >= 2");
		this.populationSize = populationSize;
	}

	public double getRandomizationLower() {
		return randomizationLower;
	}

	public void setRandomizationLower(double randomizationLower) {
		this.randomizationLower = randomizationLower;
	}

	public double getRandomizationUpper() {
		return randomizationUpper;
	}

	public void setRandomizationUpper(double randomizationUpper) {
		this.randomizationUpper = randomizationUpper;
	}

	@Override
	public double evalMember(int memberIdx) {
		score(this.population[memberIdx]);
		return this.population[memberIdx].score;
	}

	@Override
	public void dumpStatus() {
		// Members with an infinite score, such as ones never scored, are left out of the mean. The
		// median is read at index N / 2 (slot 50 for N = 100), so it assumes the population is
		// ranked.
		double mean = 0;
		int nOk = 0;
		for (Individual member : this.population) {
			if (!Double.isInfinite(member.score)) {
				mean += member.score;
				++nOk;
			}
		}
		mean /= nOk;
		System.out.println("GA Population: " + "Best = " + this.population[0].score + ", Mean(of " + nOk + ") = " + mean
				+ ", Median = " + this.population[this.populationSize / 2].score + ", Worst = "
				+ this.population[this.populationSize - 1].score + "\n" + "GA Adaptive Mutation: " + "Mean = "
				+ this.adaptiveMeanAvg + ", Sigma = " + Math.sqrt(this.adaptiveVarianceAvg) + ", Average delta count = "
				+ this.adaptiveDeltaNumAvg);
	}

	@Override
	public double[] getStatusArray() {
		// Returns seven values in order: best, finite mean, median, worst, average adaptive mean,
		// the square root of the average adaptive variance, and the average delta count.
		double mean = 0;
		int nOk = 0;
		for (Individual member : this.population) {
			if (!Double.isInfinite(member.score)) {
				mean += member.score;
				++nOk;
			}
		}
		mean /= nOk;
		return new double[] { this.population[0].score, mean, this.population[this.populationSize / 2].score,
				this.population[this.populationSize - 1].score, this.adaptiveMeanAvg,
				Math.sqrt(this.adaptiveVarianceAvg), this.adaptiveDeltaNumAvg, };
	}

	@Override
	public boolean getMutationAdaptiveMeanShift() {
		return this.mutationAdaptiveMeanShift;
	}

	@Override
	public void setMutationAdaptiveMeanShift(boolean value) {
		this.mutationAdaptiveMeanShift = value;
	}

	@Override
	public boolean getMutationAlwaysCrossover() {
		return this.mutationAlwaysCrossover;
	}

	@Override
	public void setMutationAlwaysCrossover(boolean value) {
		this.mutationAlwaysCrossover = value;
	}

	@Override
	public void MergePopulationCrossSection(double[][] genome, double[] scores) {
		throw new NotImplementedException();

	}

	@Override
	public void getPopulationCrossection(double[][] genome, double[] scores) {
		throw new NotImplementedException();
	}

}
