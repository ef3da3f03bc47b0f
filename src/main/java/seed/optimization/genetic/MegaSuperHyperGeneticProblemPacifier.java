package seed.optimization.genetic;

import java.util.Arrays;
import java.util.Comparator;

import otherSupport.TruncatedUnivarGauss;

import seed.digeom.FunctionWithDryEval;
import seed.optimization.IStoppingCondition;
import seed.optimization.Optimizer;

// Problem pacifier: parameters that violate the hard limits of the objective's domain are
// forced to within those limits. These really should be set correctly by the programmers!

public class MegaSuperHyperGeneticProblemPacifier extends Optimizer implements GenericGenetic {

	/**
	 * Every random draw in this optimizer comes from this one generator.
	 */
	TruncatedUnivarGauss random = new TruncatedUnivarGauss();
	
	// Configuration
	MSHGPPConfig cfg;	
	
	// State
	Individual[] population;

	// Force-into-limits parameters
	public double[][] hardLimits;
	public String[] pNames;
	
	// Mutation method counts
	public int countShift = 0;
	public int countVector = 0;
	public int countTransfer = 0;
	public int countRandomise = 0;
	public int countByMean = 0;
	public int countBestDelta = 0;
	
	// bestDelta buffer
	public int bestDeltaBufferSize;
	public int bestDeltaCount;
	public int bestDeltaBufferIndex;
	public double[][] bestDeltaBuffer;
	public double[] bestDeltaMean;
	
	// Adaptive mutation settings
	public double[] adaptiveMean;
	public double[] adaptiveMeanNonAnchored;	// Mean from delta buffer only, without the anchor points
	public double[] adaptiveVariance;
	public double[][] adaptiveBuffer;
	public int[] adaptiveBufferIndex;
	public int[] adaptiveDeltaNum;
	public double adaptiveMeanAvg;
	public double adaptiveVarianceAvg;
	public double adaptiveDeltaNumAvg;

	public class Individual {
		
		double[] genome;
		double score;

		public Individual() {
			// This is a one-element placeholder genome. clone() and MergePopulationCrossSection()
			// replace it straight away.
			genome = new double[1];
			// Positive infinity marks an individual that has not been scored yet. dumpStatus() and
			// getStatusArray() leave these out of the mean.
			score = Double.POSITIVE_INFINITY;
		}
		
		public Individual(int size) {
			genome = new double[size];
			score = Double.POSITIVE_INFINITY;
		}
		
		@Override
		public Individual clone() {
			Individual c = new Individual();
			c.genome = (double[]) genome.clone();
			c.score = score;
			return c;
		}
	}

	// Constructors
	
	public MegaSuperHyperGeneticProblemPacifier() {
		cfg = new MSHGPPConfig();
	}
	
	public MegaSuperHyperGeneticProblemPacifier(seed.optimization.genetic.MSHGPPConfig cfg) {
		this.cfg = cfg;
	}
	
	public MegaSuperHyperGeneticProblemPacifier(int populationSize, int numChildren, boolean initFromCurrent) {
		cfg = new MSHGPPConfig();
		cfg.populationSize = populationSize;
		cfg.numChildren = numChildren;
		cfg.initFromCurrent = initFromCurrent;
	}
	
	public MegaSuperHyperGeneticProblemPacifier(int populationSize, int numChildren) {
		cfg = new MSHGPPConfig();
		cfg.populationSize = populationSize;
		cfg.numChildren = numChildren;
	}
	
	public MegaSuperHyperGeneticProblemPacifier(IStoppingCondition stop) {
		cfg = new MSHGPPConfig();
		setStoppingCondition(stop);
	}
	
	@Override
	public void init(double[] init, double f) {
		super.init(init, f);
		
		// Initialize population
		population = new Individual[cfg.populationSize];
		for (int i = 0; i < cfg.populationSize; i++)
			population[i] = new Individual(pos.length);
		
		// This must come before forceIntoLimits(), which reads hardLimits and pNames.
		getHardLimits();
		
		// Force the current position into limits. Really should always be in limits anyway...
		if (forceIntoLimits(pos))
			System.err.println("Forced into limit from initial.");
		
		// Initialize adaptive mutator and "best method" delta.
		adaptiveInit(pos.length);
		bestDeltaInit(pos.length);
		
		// Set up the first generation
		if (cfg.initFromCurrent)
			initFromCurrent();
		else
			randomize();
		
		// Score and rank
		for (int i = 0; i < cfg.populationSize; i++) {
			if (forceIntoLimits(population[i].genome))
				System.err.println("Forced population " + i + " into limits after initial randomise.");
			score(population[i]);
		}
		rank(population);
		
		// Update best
		// Always map best to population[0]
		if (objective instanceof FunctionWithDryEval)
			((FunctionWithDryEval)objective).dryEval(population[0].genome);
		else
			objective.eval(population[0].genome);
		best = population[0].score;
		pos = (double[]) population[0].genome.clone();
	}
	
	private void getHardLimits() {
		// Get hard limits
		hardLimits = objective.getDomain().getRectangularBounds();
				
		// Validate hard limits and parameter names, in particular verify existance and validity
		// of all limits.
		pNames = new String[pos.length];
		for (int i = 0; i < pos.length; i++) {
			pNames[i] = objective.getDomain().getType(i).getName();
			
			// Every parameter needs a non-null, non-NaN range with the upper bound strictly above
			// the lower. For example, [0, 0] is rejected.
			if (hardLimits[i] == null)
				throw new RuntimeException("No hard limits for parameter " + i + " (" + 
										   pNames[i] + ").");
			if (Double.isNaN(hardLimits[i][0]) || Double.isNaN(hardLimits[i][1]) || 
				hardLimits[i][1] <= hardLimits[i][0])
				throw new IllegalArgumentException("Invalid hard limits (" + hardLimits[i][0] + " < x_" + 
												   i + " < " + hardLimits[i][1] + ") for param " + i + 
												   " (" + pNames[i] + ")");
		}
	}
	
	// Clamps every parameter into its hard limits, warning on stderr for each one moved.
	// Returns true if any parameter was changed.
	public boolean forceIntoLimits(double[] pos) {
		boolean forced = false;
		// Each parameter is compared against its own [lower, upper] pair, so pos must not be
		// longer than hardLimits.
		for (int i = 0; i < pos.length; i++) {
			if (pos[i] < hardLimits[i][0]) {
				System.err.println("GA WARNING: Forcing parameter " + i + "('" + pNames[i] + 
								   "') above lower limit. !(" + hardLimits[i][0] + 
								   " < " + pos[i] + " < " + hardLimits[i][1] + ")");
				pos[i] = hardLimits[i][0];
				forced = true;
			} else if (pos[i] > hardLimits[i][1]) {
				System.err.println("GA WARNING: Forcing parameter " + i + "('" + pNames[i] + 
								   "') below upper limit. !(" + hardLimits[i][0] + 
								   " < " + pos[i] + " < " + hardLimits[i][1] + ")");
				pos[i] = hardLimits[i][1];
				forced = true;
			}
		}
		
		return forced;
	}

	@Override
	public void refine() {
		// Generate children
		Individual[] child = new Individual[cfg.numChildren];

		// Want to note when best is updated.
		Individual oldBest = population[0];
		
		// Generate children (score them as well)
		for (int i = 0; i < cfg.numChildren; i++)
			child[i] = generateChild();
		
		// Merge the children into the population
		for (int i = 0; i < cfg.numChildren; i++)
			replace(child[i]);
				
		// Rank again
		rank(population);
		
		// Best delta buffer
		bestDeltaUpdate(oldBest, population[0]);
		
		// Update best
		// Always map best to population[0]
		if (objective instanceof FunctionWithDryEval)
			((FunctionWithDryEval)objective).dryEval(population[0].genome);
		else
		// Force last eval to best
			objective.eval(population[0].genome);
		best = population[0].score;
		pos = (double[]) population[0].genome.clone();
		
		if (stoppingCondition != null)
			stoppingCondition.update();
	}
	
	public void score(Individual individual) {
		individual.score = objective.eval(individual.genome);
		
		// Re-evaluate once if the score is NaN or infinite.
		if (Double.isNaN(individual.score) || Double.isInfinite(individual.score)) {
			System.err.println("Trapped " + individual.score + " in eval"); 
			individual.score = objective.eval(individual.genome);
		}
	}
	
	public void rank(Individual[] individuals) {
		Arrays.sort(individuals, new Comparator<Individual>() {
			@Override
			public int compare(Individual o1, Individual o2) {
				// This sorts in ascending order of score, so the lowest score, which is the best,
				// ends up at index 0.
				return Double.compare(o1.score, o2.score);
			}});
	}
	
	// Generation 0:
	
	// Can start with first solution cloned by default
	public void initFromCurrent() {
		// The first member is an exact copy of the starting position, so the initial point is kept
		// in the population.
		population[0].genome = (double[]) pos.clone();
		for (int i = 1; i < cfg.populationSize; i++) {
			population[i].genome = (double[]) pos.clone();
			mutate(population[i]);
		}
	}
	
	// Classic crappy GA initialisation
	public void randomize() {
		for (int i = 0; i < cfg.populationSize; i++)
			for (int j = 0; j < pos.length; j++) {
				// Randomise between [hardLimits[j][0], hardLimits[j][1]], further bounded by
				// [randomizationLower, randomizationUpper]
				double l = Math.max(cfg.randomizationLower, hardLimits[j][0]);
				double u = Math.min(cfg.randomizationUpper, hardLimits[j][1]);
				
				population[i].genome[j] = l + (u - l) * random.nextDouble();
			}
	}
	
	// Future generations
	// Crossover with mutation
	
	public Individual generateChild() {
		Individual child = new Individual(population[0].genome.length);
		
		// Select parents
		int parent1, parent2;
		switch (cfg.parentSelection) {
		case 1:
			// sqrt(u) leans toward 1, so N-1 - floor(N * sqrt(u)) leans toward index 0, the best.
			// With N = 10, u = 0.81 gives sqrt 0.9 and index 0, while u = 0.01 gives sqrt 0.1 and
			// index 8. The result always lies in [0, N-1].
			parent1 = (int) ((cfg.populationSize - 1) - (int)(cfg.populationSize * 
												   Math.sqrt(random.nextDouble())));
			parent2 = (int) ((cfg.populationSize - 1) - (int)(cfg.populationSize * 
												   Math.sqrt(random.nextDouble())));
			break;
		case 2:
			parent1 = (int) ((cfg.populationSize - 1) - (int)(cfg.populationSize * random.nextDouble()));
			parent2 = (int) ((cfg.populationSize - 1) - (int)(cfg.populationSize * random.nextDouble()));
			break;
		case 3:
			if (0.5 > random.nextDouble()) {
				parent1 = (int) ((cfg.populationSize - 1) - (int)(cfg.populationSize * 
														   Math.sqrt(random.nextDouble())));
				parent2 = (int) ((cfg.populationSize - 1) - (int)(cfg.populationSize * random.nextDouble()));
			} else {
				parent1 = (int) ((cfg.populationSize - 1) - (int)(cfg.populationSize * random.nextDouble()));
				parent2 = (int) ((cfg.populationSize - 1) - (int)(cfg.populationSize * 
														   Math.sqrt(random.nextDouble())));
			}
			break;
		case 4:
			parent1 = 0;
			parent2 = (int) ((cfg.populationSize - 1) - (int)(cfg.populationSize * 
													   Math.sqrt(random.nextDouble())));
			break;
		
		case 5:
			parent1 = 0;
			parent2 = 1;
			break;
			
		case 6:
			// The two worst members are used, so this case needs populationSize >= 2, as does case
			// 5.
			parent1 = cfg.populationSize - 1;
			parent2 = cfg.populationSize - 2;
			break;
			
		default:
			throw new IllegalArgumentException("Invalid parent selection. Seriously, does that look like" +
											   " a parent selection? What WERE you thinking!");
		}
		
		// Generate child by crossover and/or mutation
		if (cfg.mutationAlwaysCrossover) {
			crossover(child, population[parent1], population[parent2]);
			if (cfg.mutationProbability > random.nextDouble())
				mutate(child);
			
			// Check the child and update adaptive mutator
			score(child);
			if (cfg.mutationAdaptiveEnabled) {
				// Where the child's score is better than its best parent, use the best parent as a "simulated
				// success" for adaptive mutation (because the child really is a better solution)
				if (population[parent1].score < population[parent2].score)
					adaptiveUpdate(population[parent1], child);
				else
					adaptiveUpdate(population[parent2], child);
			}
		} else if (cfg.mutationProbability > random.nextDouble()) {
			clone(child, population[parent1]);
			mutate(child);
			
			score(child);
			if (cfg.mutationAdaptiveEnabled)
				adaptiveUpdate(population[parent1], child);
		} else {
			crossover(child, population[parent1], population[parent2]);
			
			// Check the child and update adaptive mutator
			score(child);
			if (cfg.mutationAdaptiveEnabled) {
				// Where the child's score is better than its best parent, use the best parent as a "simulated
				// success" for adaptive mutation (because the child really is a better solution)
				if (population[parent1].score < population[parent2].score)
					adaptiveUpdate(population[parent1], child);
				else
					adaptiveUpdate(population[parent2], child);
			}
		}
		
		return child;
	}
	
	// Copies the parent's genome and score into the child.
	public void clone(Individual child, Individual parent) {
		child.genome = (double[]) parent.genome.clone();
		child.score = parent.score;
	}
	
	public void crossover(Individual child, Individual p1, Individual p2) {
		// Select crossover indices in [0, length),
		// copy [0, index1) from p1,
		// copy [index1, index2) from p2,
		// copy [index2, length) from p1
		int index1 = (int)(child.genome.length * random.nextDouble());
		int index2 = (int)(child.genome.length * random.nextDouble());
		// Swapping makes index1 <= index2. For example, length 5 with draws 3 and 1 gives p1, p2,
		// p2, p1, p1. If the indices are equal, the child is a copy of p1.
		if (index2 < index1) {
			int temp = index1;
			index1 = index2;
			index2 = temp;
		}
		
		for (int i = 0; i < index1; i++)
			child.genome[i] = p1.genome[i];
		for (int i = index1; i < index2; i++)
			child.genome[i] = p2.genome[i];
		for (int i = index2; i < child.genome.length; i++)
			child.genome[i] = p1.genome[i];
		
		// NaN marks the child as unscored. replace() discards NaN-scored children, so the child
		// must be scored before it is merged.
		child.score = Double.NaN;
	}
	
	public void mutate(Individual child) {
		// Random mutation method
		// 
		// The idea is that the probability of mutating to a better solution is very small
		// (inversely proportional to the number of parameters, plus worse probabilities from
		// turning every parameter at once towards a global minimum).
		// Therefore, the GA will be geared towards refining, unless the population gets stuck
		// at a local minima, in which case a large and unlikely mutation is required.
	
		// Select a mutation using a uniform random variable and the weightings list
		// (this should really not be recalculated every time a mutation is done)
		
		double weightTotal;
		// The ByMean weight counts toward the total only when adaptive mutation is on. Otherwise r
		// can never select it.
		if (cfg.mutationAdaptiveEnabled)
			weightTotal = cfg.mutationByMeanWeight + cfg.mutationShiftWeight + cfg.mutationVectorWeight 
						  + cfg.mutationBestDeltaWeight + cfg.mutationTransferWeight 
						  + cfg.mutationRandomiseWeight; 
		else
			weightTotal = cfg.mutationShiftWeight + cfg.mutationVectorWeight +
						  cfg.mutationBestDeltaWeight + cfg.mutationTransferWeight + 
						  cfg.mutationRandomiseWeight;
		
		// Each branch tests r against its own weight, then subtracts that weight before the next
		// test. Randomise takes whatever remains. For example, weights BestDelta 1, Shift 3,
		// Vector 1, Transfer 1, Randomise 1 and r = 2.5 select Shift.
		double r = random.nextDouble() * weightTotal;
		
		if (cfg.mutationAdaptiveEnabled) {
			if (r < cfg.mutationByMeanWeight) {
				mutateByMean(child);
				if (forceIntoLimits(child.genome)) System.err.println("Forced into limits after mutateByMean()");
				return;
			} else
				r -= cfg.mutationByMeanWeight;
		}
		
		// Best-delta is checked before the other fixed-weight mutations
		if (r < cfg.mutationBestDeltaWeight) {
			mutateBestDelta(child);
			if (forceIntoLimits(child.genome)) System.err.println("Forced into limits after mutateBestDelta()");
			return;
		} else
			r -= cfg.mutationBestDeltaWeight;
		
		if (r < cfg.mutationShiftWeight) {
			mutateShift(child);
			if (forceIntoLimits(child.genome)) System.err.println("Forced into limits after mutateShift()");
			return;
		} else
			r -= cfg.mutationShiftWeight;
		
		if (r < cfg.mutationVectorWeight) {
			mutateVector(child);
			if (forceIntoLimits(child.genome)) System.err.println("Forced into limits after mutateVector()");
			return;
		} else
			r -= cfg.mutationVectorWeight;
		
		if (r < cfg.mutationTransferWeight) {
			mutateTransfer(child);
			if (forceIntoLimits(child.genome)) System.err.println("Forced into limits after mutateTransfer()");
			return;
		}
		
		mutateRandomise(child);
		if (forceIntoLimits(child.genome)) System.err.println("Forced into limits after mutateRandomise()");
		return;
	}
	
	public void mutateByMean(Individual child) {
		if (cfg.mutationAdaptiveEnabled) {
			countByMean++;
			
			// The mutateByMean enables projection onto the "success vector", to some multiple
			// N. This multiple is the absolute value of a scaled Gaussian.

			double m = 10 * Math.abs(random.nextGaussian());
			for (int i = 0; i < child.genome.length; i++) {
				child.genome[i] += m * adaptiveMeanNonAnchored[i];
				if (child.genome[i] < hardLimits[i][0]) child.genome[i] = hardLimits[i][0];
				if (child.genome[i] > hardLimits[i][1]) child.genome[i] = hardLimits[i][1];
			}
		} else
			mutateShift(child);
	}
	
	public void mutateBestDelta(Individual child) {
		// Shift along the mean of recent changes to the best individual, by a multiple that is the
		// absolute value of a scaled Gaussian. Falls back to a shift until the buffer is full.
		if (bestDeltaCount >= bestDeltaBufferSize) {
			countBestDelta++;
			double r = 10 * Math.abs(random.nextGaussian());
			for (int i = 0; i < child.genome.length; i++) {
				child.genome[i] += (bestDeltaMean[i] * r);
				if (child.genome[i] < hardLimits[i][0]) child.genome[i] = hardLimits[i][0];
				if (child.genome[i] > hardLimits[i][1]) child.genome[i] = hardLimits[i][1];
			}
		} else
			mutateShift(child);
	}
	
	public void mutateShift(Individual child) {
		int mutationIndex = (int)(child.genome.length * random.nextDouble());
		
		countShift++;
		// Shift the random parameter
		double randMean = child.genome[mutationIndex];
		double randSigma;

		// The adaptive sigma is used with probability mutationAdaptiveProbability, since !(p < u)
		// means u <= p. Otherwise the fixed shift sigma is used.
		if (cfg.mutationAdaptiveEnabled && !(cfg.mutationAdaptiveProbability < random.nextDouble())) {
			if (cfg.mutationAdaptiveMeanShift) 
				randMean += adaptiveMean[mutationIndex];
			randSigma = Math.sqrt(adaptiveVariance[mutationIndex]);
		} else
			randSigma = cfg.mutationFixedShiftSigma; 
			
		// The truncated Gaussian keeps the new value within this parameter's hard limits.
		child.genome[mutationIndex] = random.nextTruncatedGaussian(randMean, randSigma, 
				hardLimits[mutationIndex][0], hardLimits[mutationIndex][1]);
	}
	
	public void mutateTransfer(Individual child) {
		countTransfer++;
		// Shift the random parameter the opposite direction and by the same amount of a different parameter
		
		int mutationIndex1 = (int)(child.genome.length * random.nextDouble());
		int mutationIndex2 = (int)(child.genome.length * random.nextDouble());
		// If both draws land on the same index, the child is left unchanged, but countTransfer has
		// already been incremented.
		if (mutationIndex1 == mutationIndex2) return;
		
		double randSigma;
		
		double randMeanOffset = 0;
		
		if (cfg.mutationAdaptiveEnabled && !(cfg.mutationAdaptiveProbability < random.nextDouble())) {
			if (cfg.mutationAdaptiveMeanShift) 
				randMeanOffset = (adaptiveMean[mutationIndex1] + adaptiveMean[mutationIndex2]) / 2;
			// In the adaptive branch, the sigma comes from the variances of both indices.
			randSigma = (Math.sqrt(adaptiveVariance[mutationIndex1]) + Math.sqrt(adaptiveVariance[mutationIndex2])) / 2;
		} else
			randSigma = cfg.mutationFixedTransferSigma;
		
		double randMean1 = child.genome[mutationIndex1] + randMeanOffset;
		double randMean2 = child.genome[mutationIndex2] - randMeanOffset;
		
		// The same draw is added to one parameter and subtracted from the other. Before clamping,
		// the sum of the two parameters is therefore unchanged.
		double r = random.nextGaussian();
		child.genome[mutationIndex1] = randMean1 + (randSigma * r);
		child.genome[mutationIndex2] = randMean2 - (randSigma * r);
		// Clamp both parameters to their hard limits.
		if (child.genome[mutationIndex1] < hardLimits[mutationIndex1][0]) child.genome[mutationIndex1] = hardLimits[mutationIndex1][0];
		if (child.genome[mutationIndex1] > hardLimits[mutationIndex1][1]) child.genome[mutationIndex1] = hardLimits[mutationIndex1][1];
		if (child.genome[mutationIndex2] < hardLimits[mutationIndex2][0]) child.genome[mutationIndex2] = hardLimits[mutationIndex2][0];
		if (child.genome[mutationIndex2] > hardLimits[mutationIndex2][1]) child.genome[mutationIndex2] = hardLimits[mutationIndex2][1];
	}
	
	public void mutateVector(Individual child) {
		countVector++;
		// Shift all the parameters some multiple N along a vector of uniform random
		// components t_j in [-1, 1), divided through by Sigma_j |t_j| and scaled by each
		// parameter's adaptive sigma.
		double[] vector = new double[child.genome.length];
		double sum = 0;
		for (int i = 0; i < child.genome.length; i++) {
			vector[i] = 2 * random.nextDouble() - 1;
			sum += Math.abs(vector[i]);
		}
		
		// The shift is Gaussian; the hard limits clamp the result.
		double shift = random.nextGaussian();
		for (int i = 0; i < child.genome.length; i++) {
			// After dividing by sum, the absolute components add up to 1. The per-parameter sigma comes
			// from adaptiveVariance, which adaptiveInit() fills even when adaptive mutation is
			// disabled.
			child.genome[i] += (vector[i] / sum * Math.sqrt(adaptiveVariance[i]) * shift);
			if (child.genome[i] < hardLimits[i][0]) child.genome[i] = hardLimits[i][0];
			if (child.genome[i] > hardLimits[i][1]) child.genome[i] = hardLimits[i][1];
		}
	}
	
	public void mutateRandomise(Individual child) {
		countRandomise++;
		int mutationIndex = (int)(child.genome.length * random.nextDouble());
		
		// Set the value randomly within [hardLimits[i][0], hardLimits[i][1]],
		// further bounded by [randomizationLower, randomizationUpper]
		double l = Math.max(cfg.randomizationLower, hardLimits[mutationIndex][0]);
		double u = Math.min(cfg.randomizationUpper, hardLimits[mutationIndex][1]);
		child.genome[mutationIndex] = l + (u - l) * random.nextDouble();
	}	
	
	// For adaptive mutation:
	public void adaptiveInit(int genomeLength) {
		adaptiveBuffer = new double[genomeLength][cfg.adaptiveBufferSize];
		adaptiveMean = new double [genomeLength];
		adaptiveMeanNonAnchored = new double[genomeLength];
		adaptiveVariance = new double [genomeLength];
		adaptiveBufferIndex = new int[genomeLength];
		adaptiveDeltaNum = new int[genomeLength];
		for (int i = 0; i < genomeLength; i++) {
			adaptiveMean[i] = 0;
			adaptiveMeanNonAnchored[i] = 0;
			// The variance starts at the configured initial sigma squared. It sets the adaptive
			// shift width until enough deltas have accumulated.
			adaptiveVariance[i] = cfg.mutationAdaptiveInitialSigma * cfg.mutationAdaptiveInitialSigma;
			adaptiveBufferIndex[i] = 0;
			adaptiveDeltaNum[i] = 0;
		}
	}
	
	public void bestDeltaInit(int genomeLength) {
		// The size is truncated. For example, 7 parameters with a scale of 1.5 give a buffer of 10
		// deltas.
		bestDeltaBufferSize = (int)(genomeLength * cfg.bestDeltaBufferScale);
		bestDeltaCount = 0;
		bestDeltaBufferIndex = 0;
		bestDeltaBuffer = new double[bestDeltaBufferSize][pos.length];
		bestDeltaMean = new double[genomeLength];
		for (int i = 0; i < genomeLength; i++) {
			bestDeltaMean[i] = 0;
		}
	}
	
	/*
	 * The adaptive mutation method:
	 * - Has a circular buffer per parameter storing the last N changes that resulted in a better child
	 * - Maintains a Gaussian mean and variance per parameter from that buffer, once it holds more
	 *   than 10 deltas
	 * - Is updated whenever a child scores better than the parent it is compared with
	 */
	public void adaptiveUpdate(Individual original, Individual mutated) {
		// The update runs only on strict improvement, where a lower score is better. Only the
		// parameters that differ between the two genomes get a new delta.
		if (original.score > mutated.score) {
			for (int i = 0; i < original.genome.length; i++) {
				// Check if the mutated individual's parameters were changed
				if (mutated.genome[i] != original.genome[i]) {
					// Update parameter individually
					adaptiveBuffer[i][adaptiveBufferIndex[i]] = mutated.genome[i] - original.genome[i];
					adaptiveDeltaNum[i]++;
					
					int bufferLength;
					// bufferLength is min(deltas seen, buffer size). The circular index overwrites
					// the oldest delta once the buffer is full.
					if (adaptiveDeltaNum[i] >= cfg.adaptiveBufferSize)
						bufferLength = cfg.adaptiveBufferSize;
					else
						bufferLength = adaptiveDeltaNum[i];	
					
					// Statistics are recomputed only once a parameter has more than 10 recorded
					// deltas. Until then the variance stays at the initial sigma squared set in
					// adaptiveInit().
					if (bufferLength > 10) {
						if (cfg.mutationAdaptiveMeanShift) {
							// adaptiveAnchorPoints zero-valued anchor points pull the mean towards zero
							adaptiveMean[i] = 0.0;
							for (int j = 0; j < bufferLength; j++)
								adaptiveMean[i] += adaptiveBuffer[i][j];
							// Mean from delta buffer
							adaptiveMeanNonAnchored[i] = adaptiveMean[i];
							// Mean from delta buffer plus anchor points
							adaptiveMean[i] /= (cfg.adaptiveAnchorPoints + bufferLength);
							adaptiveMeanNonAnchored[i] /= bufferLength;
						    adaptiveVariance[i] = 0.0;
							for (int j = 0; j < bufferLength; j++)
								adaptiveVariance[i] += Math.pow(adaptiveBuffer[i][j] - adaptiveMean[i], 2);
							// And anchor points
							adaptiveVariance[i] += cfg.adaptiveAnchorPoints * adaptiveMean[i] * adaptiveMean[i];
							adaptiveVariance[i] /= cfg.adaptiveAnchorPoints + bufferLength;
						} else {
							// Without mean shift, the variance is the mean square of the deltas
							// about zero, not about their mean.
							adaptiveVariance[i] = 0.0;
							for (int j = 0; j < bufferLength; j++)
								adaptiveVariance[i] += adaptiveBuffer[i][j] * adaptiveBuffer[i][j];
							adaptiveVariance[i] /= bufferLength;
						}
					}
					
					adaptiveBufferIndex[i]++;
					if (adaptiveBufferIndex[i] == cfg.adaptiveBufferSize)
						adaptiveBufferIndex[i] = 0;
				}
			}
			
			// Calculate overall means
			adaptiveMeanAvg = 0;
			adaptiveVarianceAvg = 0;
			adaptiveDeltaNumAvg = 0;
			for (int i = 0; i < original.genome.length; i++) {
				adaptiveMeanAvg += (adaptiveMean[i] / original.genome.length);
				adaptiveVarianceAvg += (adaptiveVariance[i] / original.genome.length);
				adaptiveDeltaNumAvg += ((double)adaptiveDeltaNum[i] / original.genome.length);
			}
		}
	}
	
	public void bestDeltaUpdate(Individual o, Individual n) {
		boolean bestChanged = false;
		for (int i = 0; i < o.genome.length; i++)
			if (o.genome[i] != n.genome[i])
				bestChanged = true;
			
		// A delta is recorded only when the best genome actually changed. Generations that keep
		// the same best add nothing.
		if (bestChanged) {
			for (int i = 0; i < o.genome.length; i++)
				bestDeltaBuffer[bestDeltaBufferIndex][i] = n.genome[i] - o.genome[i];
			bestDeltaCount++;
			bestDeltaBufferIndex++;
			
			if (bestDeltaBufferIndex == bestDeltaBufferSize)
				bestDeltaBufferIndex = 0;

			if (bestDeltaCount >= bestDeltaBufferSize) {
				// The mean always divides by the full buffer size, which is valid only once every
				// slot has been written.
				for (int i = 0; i < o.genome.length; i++) {
					bestDeltaMean[i] = 0;
					for (int j = 0; j < bestDeltaBufferSize; j++)
						bestDeltaMean[i] += bestDeltaBuffer[j][i];
					bestDeltaMean[i] /= bestDeltaBufferSize;
				}
			}
		}
	}
	
	// Stochastic tournament selection
	public void replace(Individual child) {
		int p = (int)(cfg.populationSize * Math.sqrt(random.nextDouble()));
		// Index 0 holds the best individual after rank(), so bumping p to 1 means replace() never
		// overwrites the best. N * sqrt(u) leans toward high indices, so worse members are
		// replaced more often.
		if (p == 0) p = 1;
		
		// Don't replace with anything where the score is NaN
		if (Double.isNaN(child.score))
			return;
		// Replace where the score is better than population, or the current position is NaN.
		if (Double.isNaN(population[p].score) || (child.score < population[p].score)) {
			population[p] = child;
		} else {
			double sumscore = child.score + population[p].score;
			// A child no better than the resident can still get in, with chance resident / (child
			// + resident). For example, a child scoring 3 against a resident scoring 1 is accepted
			// with chance 1/4.
			if (random.nextDouble() < (population[p].score / sumscore)) {
				population[p] = child;
			}
		}
	}
	
	// Test
	public void test() throws Exception {
		population = new Individual[cfg.populationSize];
		for (int i = 0; i < cfg.populationSize; i++)
			population[i] = new Individual(5);
		
		// Scores are assigned in descending order, N down to 1, so a correct rank() prints them in
		// ascending order.
		for (int i = 0; i < cfg.populationSize; i++)
			population[i].score = cfg.populationSize - i;
		rank(population);
		
		for (int i = 0; i < cfg.populationSize; i++)
			System.out.println(population[i].score);
	}

	@Override
	public int getNumChildren() {
		return cfg.numChildren;
	}

	public void setNumChildren(int numChildren) {
		cfg.numChildren = numChildren;
	}

	@Override
	public int getPopulationSize() {
		return cfg.populationSize;
	}

	public void setPopulationSize(int populationSize) {
		// At least two members are needed: parent selection cases 5 and 6 read indices 1 and N-2,
		// and replace() uses index 1.
		if (populationSize < 2)
			throw new RuntimeException("Population size must be >= 2");
			
		cfg.populationSize = populationSize;
	}

	public double getRandomizationLower() {
		return cfg.randomizationLower;
	}

	public void setRandomizationLower(double randomizationLower) {
		cfg.randomizationLower = randomizationLower;
	}

	public double getRandomizationUpper() {
		return cfg.randomizationUpper;
	}

	public void setRandomizationUpper(double randomizationUpper) {
		cfg.randomizationUpper = randomizationUpper;
	}

	@Override
	public double evalMember(int memberIdx) {
		score(population[memberIdx]);
		return population[memberIdx].score;
	}
	
	@Override
	public void dumpStatus() {
		double mean = 0;
		int nOk = 0;
		for (Individual member : population) {
			if (!Double.isInfinite(member.score)) {
				mean += member.score;
				nOk++;
			}
		}
		// If every score is infinite, nOk is 0 and the mean comes out as NaN.
		mean /= nOk;
		
		System.out.println("\n" + 
						   "GA Population: Best = " + population[0].score + ", Mean(of " + nOk + 
						   ") = " + mean + ", Median = " + population[cfg.populationSize / 2].score +
						   ", Worst = " + population[cfg.populationSize - 1].score + "\n" +
						   "GA Adaptive Mutation: Mean = " + adaptiveMeanAvg + 
						   ", Sigma = " + Math.sqrt(adaptiveVarianceAvg) +
						   ", Average delta count = " + adaptiveDeltaNumAvg + "\n" + 
						   "Mutation type: Rand =  " + "" + countRandomise + 
						   ", Shift = " + countShift + ", Vector = " + countVector + 
						   ", Transfer = " + countTransfer + ", ByMean = " + countByMean + ", BestDelta = " + 
						   countBestDelta + "\n" + "bestDelta: deltas = " + bestDeltaCount + 
						   ", bufferIndex = " + bestDeltaBufferIndex + "/" + bestDeltaBufferSize +
						   "/" + "n");
	}

	@Override
	public double[] getStatusArray() {
		double mean = 0;
		int nOk = 0;
		for (Individual member : population) {
			if (!Double.isInfinite(member.score)) {
				mean += member.score;
				nOk++;
			}
		}
		mean /= nOk;
		
		return new double[] { population[0].score, mean, 
							  population[cfg.populationSize / 2].score,
							  population[cfg.populationSize - 1].score, 
							  adaptiveMeanAvg, Math.sqrt(adaptiveVarianceAvg), 
							  adaptiveDeltaNumAvg };
	}
	
	@Override
	public void getPopulationCrossection(double[][] genome, double[] scores) {
		int n = genome.length;
		
		// Nothing to return for an empty request
		if (n <= 0)
			return;
		
		// Requests for more than 80% of the population are refused.
		if (n > 0.8 * cfg.populationSize)
			throw new IllegalArgumentException("Population crossection requests must be " +
											   " < 80% of population size.");
		
		boolean[] done = new boolean[population.length];
		
		// The best goes straight in
		System.arraycopy(population[0].genome, 0, genome[0], 0, genome[0].length);
		scores[0] = population[0].score;
		done[0] = true;
		
		// Randomise the rest
		int j;
		for (int i = 1; i < n; i++) {
			do {
				j = random.nextInt(population.length);
			} while (done[j]);
			
			System.arraycopy(population[j].genome, 0, genome[i], 0, genome[i].length);
			scores[i] = population[j].score;
			done[j] = true;
		}
	}
	
	@Override
	public void MergePopulationCrossSection(double[][] genome, double[] scores) {
		// Incoming members go through replace(), so they never overwrite index 0 and NaN scores
		// are dropped. The population is not re-ranked here; the next refine() ranks it.
		for (int i = 0; i < genome.length; i++) {
			Individual newPop = new Individual();
			newPop.genome = (double[]) genome[i].clone();
			newPop.score = scores[i];
			replace(newPop);
		}
	}

	@Override
	public boolean getMutationAdaptiveMeanShift() {
		return cfg.mutationAdaptiveMeanShift;
	}
	
	@Override
	public void setMutationAdaptiveMeanShift(boolean mutationAdaptiveMeanShift) {
		cfg.mutationAdaptiveMeanShift = mutationAdaptiveMeanShift;
	}
	
	@Override
	public boolean getMutationAlwaysCrossover() {
		return cfg.mutationAlwaysCrossover;
	}

	/**
	 * This setting controls whether every child is produced by crossover of its two selected parents,
	 * followed by a mutation with the configured mutation probability.
	 * @param mutationAlwaysCrossover If true, every child is produced by crossover
	 */
	@Override
	public void setMutationAlwaysCrossover(boolean mutationAlwaysCrossover) {
		cfg.mutationAlwaysCrossover = mutationAlwaysCrossover;
	}
}
