/*
 * Minimises an objective over a box of hard parameter limits with a steady-state genetic
 * algorithm. The population is kept sorted by ascending score, so index 0 is always the best after
 * ranking. init builds and scores a first population, either from mutated copies of the current
 * position or uniformly at random, then ranks it. Each refine call first breeds all children from
 * the current population, then offers each one to a biased replacement slot, re-ranks, and
 * publishes the best score and position through best and pos. The adaptive arrays collect the
 * parameter steps that improved a parent, and their mean and variance then steer later mutations.
 */
package seed.optimization.genetic;

import java.util.Arrays;
import java.util.Comparator;

import otherSupport.TruncatedUnivarGauss;

import seed.digeom.FunctionWithDryEval;
import seed.optimization.IStoppingCondition;
import seed.optimization.Optimizer;

public class SuperGeneticMk2 extends Optimizer implements GenericGenetic {
	/**
	 * Candidate solution: a genome vector plus its score, where lower is better; the score starts
	 * at +Infinity so unscored members rank after every finite score.
	 */
	public class Individual {
		double[] genome;
		double score;		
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
			// The default constructor's one-element genome is replaced at once by a copy of this
			// genome, so the clone shares no array with its source.
			Individual c = new Individual();
			c.genome = genome.clone();
			c.score = score;
			return c;
		}
	}
	TruncatedUnivarGauss random = new TruncatedUnivarGauss();
	
	/**
	 * Sorted ascending by score after each rank call; replace relies on slot 0 holding the best.
	 */
	Individual[] population;
	
	/**
	 * Per parameter: [i][0] is the lower bound and [i][1] the upper bound, checked by
	 * getHardLimits to be non-NaN with lower < upper.
	 */
	public double[][] hardLimits;
	public String[] pNames;
	
	SuperGeneticMk2Config cfg;
	
	/**
	 * Per-parameter statistics of steps that improved a parent; the buffers are ring buffers of
	 * adaptiveBufferSize entries, and the three averages over all parameters exist only for status
	 * reporting.
	 */
	double[] adaptiveMean;
	double[] adaptiveVariance;
	double[][] adaptiveBuffer;
	int[] adaptiveBufferIndex;
	int[] adaptiveDeltaNum;
	double adaptiveMeanAvg;
	double adaptiveVarianceAvg;
	double adaptiveDeltaNumAvg;
	
	public SuperGeneticMk2() {
		cfg = new SuperGeneticMk2Config();
	}
	public SuperGeneticMk2(SuperGeneticMk2Config cfg) {
		this.cfg = cfg;
	}
	public SuperGeneticMk2(int populationSize, int numChildren, boolean initFromCurrent) {
		cfg = new SuperGeneticMk2Config();
		cfg.populationSize = populationSize;
		cfg.numChildren = numChildren;
		cfg.initFromCurrent = initFromCurrent;
	}
	public SuperGeneticMk2(int populationSize, int numChildren) {
		cfg = new SuperGeneticMk2Config();
		cfg.populationSize = populationSize;
		cfg.numChildren = numChildren; 
	}
	
	public SuperGeneticMk2(IStoppingCondition stop) {
		cfg = new SuperGeneticMk2Config();
		setStoppingCondition(stop);
	}	

	@Override
	public void init(double[] init, double f) {
		// The order matters: hardLimits and pNames must exist before clamping or randomising, and
		// adaptiveInit must run before initFromCurrent because mutate reads the adaptive arrays.
		super.init(init, f);
		population = new Individual[cfg.populationSize];
		for (int i = 0;i<cfg.populationSize;i++) {
			population[i] = new Individual(pos.length);
		}
		getHardLimits();
		if (forceIntoLimits(pos)) System.err.println("Forced into limit from initial.");
		
		adaptiveInit(pos.length);
		
		if (cfg.initFromCurrent) initFromCurrent(); else randomize();
	
		for (int i=0;i<cfg.populationSize;i++) { 
			if (forceIntoLimits(population[i].genome)) System.err.println("Forced population "+i+" into limits after initial randomise.");
			score(population[i]);
		}
		rank(population);
		if (objective instanceof FunctionWithDryEval) ((FunctionWithDryEval)objective).dryEval(population[0].genome); else objective.eval(population[0].genome);
		best = population[0].score;
		// pos receives a copy, so later changes to the best member's genome do not alter the
		// published position.
		pos = population[0].genome.clone();
	}

	private void getHardLimits() {
		hardLimits = objective.getDomain().getRectangularBounds();
		pNames = new String[pos.length];
		for (int i = 0; i<pos.length;i++) {
			pNames[i] = objective.getDomain().getType(i).getName();
			if (hardLimits[i]==null) throw new RuntimeException("No hard limits for parameter "+i+" ("+pNames[i]+").");
			// A missing, NaN or empty range aborts init, because sampling and clamping need a
			// proper interval for every parameter.
			if (Double.isNaN(hardLimits[i][0]) || Double.isNaN(hardLimits[i][1]) || hardLimits[i][1]<=hardLimits[i][0]) {
				throw new IllegalArgumentException("Invalid hard limits ("+hardLimits[i][0]+" < x_"+i+" < "+hardLimits[i][1]+") for param "+i+" ("+pNames[i]+")");
			}
		}
	}	
	
	/**
	 * Clamps each value in place to its hard limits and returns true if any value had to be moved;
	 * it needs getHardLimits to have run first.
	 */
	public boolean forceIntoLimits(double[] pos) {
		boolean forced = false;
		for (int i = 0; i<pos.length; i++) {
			if (pos[i]<hardLimits[i][0]) { 
				System.err.println("GA WARNING: Forcing parameter "+i+"(\'"+pNames[i]+"\') above lower limit. !("+hardLimits[i][0]+" < "+pos[i]+" < "+hardLimits[i][1]+")");
				pos[i] = hardLimits[i][0]; 
				forced = true;
			} else
			if (pos[i]>hardLimits[i][1]) {
				System.err.println("GA WARNING: Forcing parameter "+i+"(\'"+pNames[i]+"\') below upper limit. !("+hardLimits[i][0]+" < "+pos[i]+" < "+hardLimits[i][1]+")");
				pos[i] = hardLimits[i][1];
				forced = true;
			}
		}
		return forced;
	}

	@Override
	public void refine() {
		// All children are bred before any is inserted, so children of one round never act as
		// parents in the same round.
		Individual[] child = new Individual[cfg.numChildren];
		for (int i=0;i<cfg.numChildren;i++) { 
			child[i] = generateChild();
		}
		for (int i=0;i<cfg.numChildren;i++) {
			replace(child[i]);
		}
		// Ranking happens only once per round, so during the replacements slot 0 still holds the
		// best member from the previous ranking.
		rank(population);
		if (objective instanceof FunctionWithDryEval) ((FunctionWithDryEval)objective).dryEval(population[0].genome); else objective.eval(population[0].genome);
		best = population[0].score;
		pos = population[0].genome.clone();
		if (stoppingCondition!=null) stoppingCondition.update(); 
	}
	
	
	public void score(Individual individual) {
		individual.score = objective.eval(individual.genome);
		// A NaN or infinite result triggers exactly one more evaluation, and the second result is
		// kept whatever it is.
		if (Double.isNaN(individual.score) || Double.isInfinite(individual.score)) { 
			System.err.println("Trapped "+individual.score+" in eval");
			individual.score = objective.eval(individual.genome);
			
		}
	}

	public void rank(Individual[] individuals) {
		Arrays.sort(individuals,
				new Comparator<Individual>() {
		            @Override
		            public int compare(Individual o1, Individual o2) {
		            	// Double.compare orders NaN after +Infinity, so failed evaluations sink to
		            	// the worst end.
		            	return Double.compare(o1.score, o2.score); 
		            }
		        }
		);
	}
	
	public void initFromCurrent() {
		// Slot 0 keeps the exact current position; every other slot receives a mutated copy of it.
		population[0].genome = pos.clone();
		for (int i = 1;i<cfg.populationSize;i++) {
			population[i].genome = pos.clone();
			mutate(population[i]);
		}
	}
	
	public void randomize() {
		for (int i = 0; i<cfg.populationSize; i++) {
			for (int j = 0; j<pos.length; j++) {
				// Sampling uses the overlap of the randomisation range and the hard limits: for
				// example, a range of [-10, 10] with limits [0, 5] samples uniformly in [0, 5].
				double l = Math.max(cfg.randomizationLower, hardLimits[j][0]);
				double u = Math.min(cfg.randomizationUpper, hardLimits[j][1]);
				population[i].genome[j] = l + (u-l)*random.nextDouble();
			}
		}
	}
	
	public Individual generateChild() {
		Individual child = new Individual(population[0].genome.length);
		int parent1,parent2;
		switch (cfg.parentSelection) {
			case 1: // both parents sqrt-weighted random
					// sqrt(u) leans toward 1, which biases the index toward 0, the best member.
					// With N = 10, u = 0.81 gives sqrt 0.9 and index 10-1-9 = 0, while u = 0.04
					// gives sqrt 0.2 and index 7. Index N-1-k comes up with probability (2k+1)/N².
					parent1 = cfg.populationSize-1-(int) (cfg.populationSize*Math.sqrt(random.nextDouble()));
					parent2 = cfg.populationSize-1-(int) (cfg.populationSize*Math.sqrt(random.nextDouble()));
				break;
			case 2: // both parents uniformly random
					// (int)(N*u) lies in 0..N-1, so the index does too, with every member equally
					// likely.
					parent1 = cfg.populationSize-1-(int) (cfg.populationSize*random.nextDouble());
					parent2 = cfg.populationSize-1-(int) (cfg.populationSize*random.nextDouble());
				break;
			case 3: // one sqrt-weighted, one uniformly random
					if (0.5 > random.nextDouble()) {
						parent1 = cfg.populationSize-1-(int) (cfg.populationSize*Math.sqrt(random.nextDouble()));
						parent2 = cfg.populationSize-1-(int) (cfg.populationSize*random.nextDouble());
					} else {
						parent1 = cfg.populationSize-1-(int) (cfg.populationSize*random.nextDouble());
						parent2 = cfg.populationSize-1-(int) (cfg.populationSize*Math.sqrt(random.nextDouble()));
					}
				break;				
			case 4: // best with a sqrt-weighted random one
					parent1 = 0;
					parent2 = cfg.populationSize-1-(int) (cfg.populationSize*Math.sqrt(random.nextDouble()));
				break;
			case 5: // best and second best
				parent1 = 0;
				parent2 = 1;			
				break;		
			case 6: // last two
				parent1 = (cfg.populationSize-1);
				parent2 = (cfg.populationSize-2);			
				break;		
	
			default: 
				throw new IllegalArgumentException("Invalid parent selection. Seriously, does that look like a parent selection? What WERE you thinking!");
		}
		// In this mode every child is a crossover and is mutated afterwards with probability
		// mutationProbability; otherwise each child is either a mutated clone of parent1 or a
		// plain crossover.
		if (cfg.mutationAlwaysCrossover) {
			crossover(child,population[parent1],population[parent2]);
			if (cfg.mutationProbability>random.nextDouble()) mutate(child);
			score(child);
			if (cfg.mutationAdaptiveEnabled) {
				// The adaptive statistics compare the child with the better of its two parents.
				if (population[parent1].score<population[parent2].score) adaptiveUpdate(population[parent1],child); else adaptiveUpdate(population[parent2],child);
			}				
		} else {	
			if (cfg.mutationProbability>random.nextDouble()) {
				// mutate
				clone(child,population[parent1]);
				mutate(child);
				score(child);
				if (cfg.mutationAdaptiveEnabled) adaptiveUpdate(population[parent1], child);
			} else {
				crossover(child,population[parent1],population[parent2]);
				score(child);
				if (cfg.mutationAdaptiveEnabled) {
					if (population[parent1].score<population[parent2].score) adaptiveUpdate(population[parent1],child); else adaptiveUpdate(population[parent2],child);
				}				
			}
		}
		return child;
	}
	
	
	/**
	 * Copies the parent's genome array, so mutating the child cannot touch the parent.
	 */
	public void clone(Individual child, Individual parent) {
		child.genome = parent.genome.clone();
		child.score = parent.score;
	}
	
	public void crossover(Individual child, Individual p1, Individual p2) {
		// Two-point crossover. The two cut points are sorted so that index1 <= index2, the child
		// takes p2 inside [index1, index2) and p1 elsewhere. With length 5, index1 = 1 and index2
		// = 3, the child is p1,p2,p2,p1,p1; equal cut points copy p1 whole.
		int index1 = (int) (child.genome.length*random.nextDouble());
		int index2 = (int) (child.genome.length*random.nextDouble());
		if (index2 < index1) {
			int temp = index1 ;
			index1 = index2;
			index2 = temp;
		}
		for (int i = 0;i<index1;i++) {			
			child.genome[i] = p1.genome[i];
		}
		for (int i = index1;i<index2;i++) {			
			child.genome[i] = p2.genome[i];
		}
		for (int i = index2;i<child.genome.length;i++) {			
			child.genome[i] = p1.genome[i];
		}		
    	// NaN marks the child as unscored; replace drops any child whose score is still NaN.
    	child.score = Double.NaN;		
	}	
	
	
	public void mutate(Individual child) {
		// Roulette choice among the mutation operators, with the by-mean operator taking part only
		// when adaptation is enabled. Example with all five weights byMean 1, shift 2, vector 1,
		// transfer 1 and randomise 1: the total is 6, and r = 3.5 passes byMean (r becomes 2.5)
		// and shift (r becomes 0.5), then falls in vector.
		double weightTotal;
		if (cfg.mutationAdaptiveEnabled) weightTotal = cfg.mutationShiftWeight+cfg.mutationVectorWeight+cfg.mutationTransferWeight+cfg.mutationRandomiseWeight+cfg.mutationByMeanWeight; else
										 weightTotal = cfg.mutationShiftWeight+cfg.mutationVectorWeight+cfg.mutationTransferWeight+cfg.mutationRandomiseWeight;
		double r = random.nextDouble()*weightTotal; 
		if (cfg.mutationAdaptiveEnabled) {
			if (r<cfg.mutationByMeanWeight) { mutateByMean(child); if (forceIntoLimits(child.genome)) System.err.println("Forced into limits after mutateByMean()"); return; } else r-=cfg.mutationByMeanWeight;
		}
		if (r<cfg.mutationShiftWeight) { mutateShift(child); if (forceIntoLimits(child.genome)) System.err.println("Forced into limits after mutateShift()"); return; } else r-=cfg.mutationShiftWeight;
		if (r<cfg.mutationVectorWeight) { mutateVector(child); if (forceIntoLimits(child.genome)) System.err.println("Forced into limits after mutateVector()"); return; } else r-=cfg.mutationVectorWeight; 
		if (r<cfg.mutationTransferWeight) { mutateTransfer(child); if (forceIntoLimits(child.genome)) System.err.println("Forced into limits after mutateTransfer()"); return; }
		// This is reached when r has passed every earlier weight, so the randomise weight takes
		// the remainder.
		mutateRandomise(child); if (forceIntoLimits(child.genome)) System.err.println("Forced into limits after mutateRandomise()");
	}
	
	
    public void mutateByMean(Individual child) {
	   	if (!cfg.mutationAdaptiveEnabled) mutateShift(child);
	    // The step runs along the adaptive mean with a random non-negative length, m =
	    // 10·|N(0,1)|, so it moves only in the direction of past successful steps.
	    double m = 10*Math.abs(random.nextGaussian());
	    for (int i = 0;i<child.genome.length;i++) {
	   		child.genome[i]+= m*adaptiveMean[i];
	  		if (child.genome[i]<hardLimits[i][0]) child.genome[i] = hardLimits[i][0];
	  		if (child.genome[i]>hardLimits[i][1]) child.genome[i] = hardLimits[i][1];
	    }
   	}
	
    public void mutateShift(Individual child) {
   		int mutationIndex = (int) (child.genome.length*random.nextDouble());
   		double randMean = child.genome[mutationIndex];
   		double randSigma;
   		// When adaptation is enabled, the adaptive sigma, and optionally the mean offset, is used
   		// with probability mutationAdaptiveProbability; otherwise the fixed shift sigma is used.
   		if (!cfg.mutationAdaptiveEnabled || (cfg.mutationAdaptiveProbability<random.nextDouble())) {
   			randSigma = cfg.mutationFixedShiftSigma;
   		} else {
			if (cfg.mutationAdaptiveMeanShift) randMean+= adaptiveMean[mutationIndex];
   			randSigma = Math.sqrt(adaptiveVariance[mutationIndex]);
   		}
 
   		// The new value is drawn from a Gaussian around the old value (plus any offset) that is
   		// truncated to this parameter's hard limits.
   		child.genome[mutationIndex] = random.nextTruncatedGaussian(randMean, randSigma, hardLimits[mutationIndex][0], hardLimits[mutationIndex][1]);
   		
   	}
	
    public void mutateTransfer(Individual child) {
   		int mutationIndex1 = (int) (child.genome.length*random.nextDouble());
   		int mutationIndex2 = (int) (child.genome.length*random.nextDouble());
   		// Picking the same parameter twice leaves the child unchanged.
   		if (mutationIndex1==mutationIndex2) return;
   		double randMeanOffset = 0;
   		double randSigma;
   		if (!cfg.mutationAdaptiveEnabled || (cfg.mutationAdaptiveProbability<random.nextDouble())) {
   			randSigma = cfg.mutationFixedTransferSigma;
   		} else {
			if (cfg.mutationAdaptiveMeanShift) randMeanOffset = (adaptiveMean[mutationIndex1]+adaptiveMean[mutationIndex2])/2;
   			randSigma = (Math.sqrt(adaptiveVariance[mutationIndex1])+Math.sqrt(adaptiveVariance[mutationIndex2]))/2;
   		}
   		 
		double randMean1 = child.genome[mutationIndex1]+randMeanOffset;
   		double randMean2 = child.genome[mutationIndex2]-randMeanOffset;
   		// A single Gaussian draw moves the two parameters by opposite amounts, so their sum is
   		// preserved unless a clamp below applies.
   		double r = random.nextGaussian();  		
   		child.genome[mutationIndex1] = randMean1+randSigma*r;
   		child.genome[mutationIndex2] = randMean2-randSigma*r; 		
   		if (child.genome[mutationIndex1]<hardLimits[mutationIndex1][0]) child.genome[mutationIndex1] = hardLimits[mutationIndex1][0];
   		if (child.genome[mutationIndex1]>hardLimits[mutationIndex1][1]) child.genome[mutationIndex1] = hardLimits[mutationIndex1][1]; 
   		if (child.genome[mutationIndex2]<hardLimits[mutationIndex2][0]) child.genome[mutationIndex2] = hardLimits[mutationIndex2][0];
   		if (child.genome[mutationIndex2]>hardLimits[mutationIndex2][1]) child.genome[mutationIndex2] = hardLimits[mutationIndex2][1];
   	}
	
    public void mutateVector(Individual child) {
		double[] vector = new double[child.genome.length];
		double sum = 0;
		for (int i = 0; i<child.genome.length; i++) {
			// The components are uniform in [-1, 1] and are divided by their absolute sum, so the
			// direction has L1 norm 1. Each component is then scaled by that parameter's adaptive
			// sigma and by one shared Gaussian factor.
			vector[i] = 2*random.nextDouble()-1;
			sum+=Math.abs(vector[i]);
		}
		double shift = random.nextGaussian();
		for (int i = 0; i<child.genome.length; i++) {
			// This reads adaptiveVariance even when adaptation is off; it then still holds the
			// initial sigma squared set in adaptiveInit.
			child.genome[i] += vector[i]/sum*Math.sqrt(adaptiveVariance[i])*shift;
   			if (child.genome[i]<hardLimits[i][0]) child.genome[i] = hardLimits[i][0];
   			if (child.genome[i]>hardLimits[i][1]) child.genome[i] = hardLimits[i][1];
		}
   	}	
	
	public void mutateRandomise(Individual child) {
		// Resamples one randomly chosen parameter uniformly over the overlap of the randomisation
		// range and the hard limits, as randomize does.
		int mutationIndex = (int) (child.genome.length*random.nextDouble());
		double l = Math.max(cfg.randomizationLower, hardLimits[mutationIndex][0]);
		double u = Math.min(cfg.randomizationUpper, hardLimits[mutationIndex][1]);
		child.genome[mutationIndex] = l + (u-l)*random.nextDouble();
	}
	
	public void adaptiveInit(int genomeLength) {
		adaptiveBuffer = new double[genomeLength][cfg.adaptiveBufferSize];
		adaptiveMean = new double[genomeLength];
		adaptiveVariance = new double[genomeLength];
		adaptiveBufferIndex = new int[genomeLength];
		adaptiveDeltaNum = new int[genomeLength];
		for (int i = 0; i<genomeLength; i++) {
			adaptiveMean[i] = 0;
			// Every parameter starts with variance equal to mutationAdaptiveInitialSigma squared
			// and a zero mean, until its buffer has been filled once.
			adaptiveVariance[i] = cfg.mutationAdaptiveInitialSigma*cfg.mutationAdaptiveInitialSigma;
			adaptiveBufferIndex[i] = 0;
			adaptiveDeltaNum[i] = 0;
		}
	}	
	
	public void adaptiveUpdate(Individual original, Individual mutated) {
		double[] outRow = new double[original.genome.length];
		// Only an improvement, meaning a strictly lower score, feeds the statistics; for that
		// improving child, only the parameters it actually changed record a delta.
		if (original.score>mutated.score) {								// success.
			for (int i = 0; i<original.genome.length;i++) {				// for each element			
				if (mutated.genome[i]!=original.genome[i]) {			// if changed
					adaptiveBuffer[i][adaptiveBufferIndex[i]] = (mutated.genome[i] - original.genome[i]); // new delta in buffer
					adaptiveDeltaNum[i]++;
					outRow[i] = adaptiveBuffer[i][adaptiveBufferIndex[i]];
					// Once adaptiveBufferSize deltas have been recorded for a parameter, its
					// statistics are recomputed from the full ring buffer on every new delta.
					if (adaptiveDeltaNum[i]>=cfg.adaptiveBufferSize) {			// if buffer full
						if (cfg.mutationAdaptiveMeanShift) {	// update mean

								adaptiveMean[i] = 0;				
								// The anchor points act as extra zero deltas that pull the mean
								// toward 0. With buffer size 4, 4 anchors and deltas summing to 2,
								// the mean is 2/8 = 0.25.
								for (int j = 0; j<cfg.adaptiveBufferSize;j++) { adaptiveMean[i] += adaptiveBuffer[i][j] / ((double) cfg.adaptiveAnchorPoints + cfg.adaptiveBufferSize); }																// new mean based on current buffer and anchors
								
																													
								// update variance
								adaptiveVariance[i] = 0;
								for (int j = 0; j<cfg.adaptiveBufferSize; j++) {
									adaptiveVariance[i] += Math.pow(adaptiveBuffer[i][j] - adaptiveMean[i], 2.0);
								}
								// Each zero anchor deviates from the mean by -mean, so the anchors
								// add anchors·mean² to the squared deviations before the division
								// by anchors + buffer size.
								adaptiveVariance[i] += cfg.adaptiveAnchorPoints*adaptiveMean[i]*adaptiveMean[i];
								adaptiveVariance[i] /= (double) cfg.adaptiveAnchorPoints + cfg.adaptiveBufferSize;																																								
						} else {
							// update variance
							adaptiveVariance[i] = 0;
							for (int j = 0; j<cfg.adaptiveBufferSize; j++) {
								// Without the mean shift, the variance is the mean squared delta
								// about zero, and adaptiveMean keeps its value.
								adaptiveVariance[i] += adaptiveBuffer[i][j]*adaptiveBuffer[i][j];
							}
							adaptiveVariance[i] /= (double) cfg.adaptiveBufferSize;
						}
					} 
					adaptiveBufferIndex[i]++;
					if (adaptiveBufferIndex[i]==cfg.adaptiveBufferSize) adaptiveBufferIndex[i] = 0;
			} 
		}	
		// These averages over all parameters are refreshed only after an improving child.
		adaptiveMeanAvg = 0; adaptiveVarianceAvg = 0; adaptiveDeltaNumAvg = 0;
		for (int i = 0; i<original.genome.length;i++) {
			adaptiveMeanAvg+=adaptiveMean[i]/(double) original.genome.length;
			adaptiveVarianceAvg += adaptiveVariance[i]/(double) original.genome.length;
			adaptiveDeltaNumAvg += (double) adaptiveDeltaNum[i] / (double) original.genome.length;
		}
		
		}
	}
	
	
    public void replace(Individual child) {
   		// Replacement slot is biased towards the worse end of the ranking; the best (index 0) is never replaced.
   		int p = (int) (cfg.populationSize*Math.sqrt(random.nextDouble()));
   		// p = (int)(N·sqrt(u)) leans toward N-1, the worst slot: slot k comes up with probability
   		// (2k+1)/N², and a result of 0 is moved to slot 1.
   		if (p==0) p = 1;
   		if (Double.isNaN(child.score)) return;

    	if (Double.isNaN(population[p].score) || child.score<population[p].score) {
    		population[p]=child;
    	} else {
	   		// A child that is no better can still win, with probability old/(child+old). For
	   		// example, a child scoring 4 against an incumbent scoring 2 wins with probability 2/6
	   		// = 1/3.
	   		double sumscore = (child.score+population[p].score);
	   		if (random.nextDouble() < population[p].score/sumscore) {
       			population[p]=child;
    		}
    	}
    }


	public void test() throws Exception {
		population = new Individual[cfg.populationSize];
		for (int i = 0;i<cfg.populationSize;i++) {
			population[i] = new Individual(5);
		}
		for (int i = 0;i<cfg.populationSize;i++) {
			// Scores are assigned in descending order (N down to 1), so the printed output shows
			// whether rank reorders them ascending.
			population[i].score = cfg.populationSize-i;
		}
		rank(population);
		for (int i = 0;i<cfg.populationSize;i++) {
			System.out.println(population[i].score);
		}
	}
	@Override
	public int getNumChildren() {
		return cfg.numChildren;
	}
	public void setNumChildren(int numChildren) {
		this.cfg.numChildren = numChildren;
	}
	@Override
	public int getPopulationSize() {
		return cfg.populationSize;
	}
	public void setPopulationSize(int populationSize) {
		// Values below 2 are rejected here; the constructors and the config object do not apply
		// this check.
		if (populationSize<2) throw new RuntimeException("Population size must be >= 2");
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
		// Re-scores the member in place without re-ranking, so the population order may no longer
		// match the scores.
		score(population[memberIdx]);
		return population[memberIdx].score;
	}
	@Override
	public void dumpStatus() {
		double mean = 0;
		int nOk = 0;
		for (Individual member : population) {
			// Members with infinite scores, such as unscored ones, are left out of the mean; the
			// median and the worst are read by position in the last ranking.
			if (Double.isInfinite(member.score)) continue;
			mean += member.score; nOk++;
		}
		mean = mean / (double) nOk; 
		
		System.out.println(	"GA Population: Best = "+population[0].score
						+	", Mean(of "+nOk+") = "+mean
						+	", Median = "+population[cfg.populationSize/2].score
						+	", Worst = "+population[cfg.populationSize-1].score
						+	"\nGA Adaptive Mutation: Mean = "
						+	adaptiveMeanAvg
						+	", Sigma = " + Math.sqrt(adaptiveVarianceAvg)
						+	", Average delta count = "+adaptiveDeltaNumAvg);	
				
	}
	
	@Override
	public double[] getStatusArray() {
		double mean = 0;
		int nOk = 0;
		for (Individual member : population) {
			if (Double.isInfinite(member.score)) continue;
			mean += member.score; nOk++;
		}
		mean = mean / (double) nOk; 
		
		// The order is: best, mean of finite scores, median, worst, average adaptive mean, sigma
		// of the average adaptive variance, and average delta count.
		return new double[] { population[0].score, mean, population[cfg.populationSize/2].score, population[cfg.populationSize-1].score, adaptiveMeanAvg, Math.sqrt(adaptiveVarianceAvg), adaptiveDeltaNumAvg }; 
				
	}
	@Override
	public void getPopulationCrossection(double[][] genome, double[] scores) {
		int n = genome.length;
		if (n<=0) return;
		// A request larger than 80% of the population is rejected, which limits how often the
		// rejection sampling below hits an already chosen member.
		if (n>0.8*cfg.populationSize) throw new IllegalArgumentException("Population crossection requests must be  < 80% of population size.");
		boolean[] done = new boolean[population.length];
		for (int i = 0; i<population.length; i++) done[i] = false;
		// Row 0 always receives the best member; the remaining rows get distinct members chosen at
		// random. Rows are copied into the caller's arrays using each row's own length.
		System.arraycopy(population[0].genome, 0, genome[0], 0, genome[0].length);
		scores[0] = population[0].score;
		done[0] = true;
		for (int i = 1;i<n; i++) {
			int j;
			do {
				j = random.nextInt(population.length);
			} while(done[j]);
			System.arraycopy(population[j].genome, 0, genome[i], 0, genome[i].length);
			scores[i] = population[j].score;
			done[j] = true;			
		}
	}
	@Override
	public void MergePopulationCrossSection(double[][] genome, double[] scores) {
		for (int i = 0; i<genome.length; i++) {
			Individual newPop = new Individual();
			newPop.genome = genome[i].clone();
			newPop.score = scores[i];
			// Incoming members go through the same probabilistic replacement as children, so rows
			// with NaN scores are dropped and slot 0 is never overwritten. The population is not
			// re-ranked here.
			replace(newPop);
		}
	}
	@Override
	public boolean getMutationAdaptiveMeanShift() {
		return cfg.mutationAdaptiveMeanShift;
	}
	@Override
	public void setMutationAdaptiveMeanShift(boolean mutationAdaptiveMeanShift) {
		this.cfg.mutationAdaptiveMeanShift = mutationAdaptiveMeanShift;
	}
	@Override
	public boolean getMutationAlwaysCrossover() {
		return cfg.mutationAlwaysCrossover;
	}
	@Override
	public void setMutationAlwaysCrossover(boolean mutationAlwaysCrossover) {
		this.cfg.mutationAlwaysCrossover = mutationAlwaysCrossover;
	}
}
