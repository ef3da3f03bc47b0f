package seed.optimization;

import seed.digeom.Function;

/**
 * An optimizer that alternates between several other optimizers. It will use each of them 
 * for numIterations and then compare the total improvement, if less than delta,
 * it will switch to using the next optimizer in the array passed into the
 * constructor. This class is very usefull for using derivative free optimizers
 * in combination with derivative based methods. And also for combining evolutionary
 * and derivative optimization methods.
 *
 */
public class AlternatingOptimizer extends Optimizer {
	/**
	 * Must be non-empty. The optimizer at optimizerNum is the active one.
	 */
	IOptimizer[] optimizers;
	double delta = 0.01, lastCost;
	int numIterations = 5, iterationNum = 0, optimizerNum = 0;
	IOptimizer optimizer;

	/**
	 * Makes a new AlternatingOptimizer with the specified objective function to be
	 * optimized, and with the specified list of optimizers to switch between. Defaults to
	 * 5 iterations using a specific optimizer and an improvement of at least 0.01 must be
	 * made to continue using the current optimizer.
	 * @param objective
	 * @param optimizers 
	 */
	public AlternatingOptimizer(Function objective, IOptimizer[] optimizers) {
		this(objective,optimizers,0.01,5);
	}

    /**
     * Makes a new AlternatingOptimizer with the specified objective function to be
     * optimized, and with the specified list of optimizers to switch between. Sets
     * the delta and number of iterations for the numberical criteria used for
     * switching optimizers.
     * @param objective
     * @param optimizers
     * @param delta
     * @param numIterations
     */
    public AlternatingOptimizer(Function objective, IOptimizer[] optimizers, double delta, int numIterations) {
        // optimizers must be assigned before setObjectiveFunction runs, because the override loops
        // over them.
        this.optimizers = optimizers;
        this.delta = delta;
        this.numIterations = numIterations;
        this.optimizerNum = 0;
        this.optimizer = optimizers[optimizerNum];
        setObjectiveFunction(objective);
    }

	/**
	 * Sets this objects objective function and that of the optimizer array.
	 * @param objectiveFunction
	 */
	@Override
	public void setObjectiveFunction(Function objectiveFunction) {
		super.setObjectiveFunction(objectiveFunction);
		// Every optimizer gets the same objective, so switching never changes the function being
		// minimised.
		for(IOptimizer o: optimizers)
            o.setObjectiveFunction(objectiveFunction);
	}

    /**
     * Takes a single optimization step using the current optimizer and updated the best cost
     * and pos. If more or numIterations steps have occured, then it also checks that
     * the improvement over the last numInterations is greater than delta. If it is not
     * then it switches to the next optimizer in the optimizers array.
     */
    @Override
    public void refine() {
        // The check runs once every numIterations + 1 calls. The counter resets to 0 after each
        // check.
        if(iterationNum >= numIterations)
            {
                // Absolute change, so a change of at most delta in either direction triggers a
                // switch. Before init(), lastCost is 0.
                if(Math.abs(getCurrentValue() - lastCost) <= delta)
                    {
                        switchOptimizer();
                    }
                // This is read after any switch, so the new optimizer's starting value becomes the
                // baseline.
                lastCost = optimizers[optimizerNum].getCurrentValue();
                iterationNum = 0;
            }
        else
            {
                iterationNum++;
            }

        optimizer.refine();
     
        // These are overwritten with the active optimizer's values on every step, not kept as a
        // running minimum.
        best = optimizer.getCurrentValue();
        pos = optimizer.getCurrentPos();

        if(stoppingCondition != null)
            stoppingCondition.update();
    }

    /**
     * Switch optimizers and set the new optimizer's current best and
     * current pos to the overal best and current pos of this
     * alternation optimizer.
     */
    private void switchOptimizer() {
        // Wraps around to the first optimizer. With a single optimizer it re-inits that same one.
        optimizerNum = ++optimizerNum % optimizers.length;
        optimizer = optimizers[optimizerNum];
        // The new optimizer continues from this optimizer's current position and value.
        optimizer.init(getCurrentPos(), getCurrentValue());
    }

    /**
     * Sets the delta and number of iterations criteria for when to 
     * switch to the next optimizer.
     * @param delta
     * @param numIterations
     */
    public void setChangeCriteria(double delta, int numIterations) {
        this.delta = delta;
        this.numIterations = numIterations;
    }

    /**
     * Initialses a new run with the specified initial guess and the
     * value of this guess. The initial guess is passed on to the
     * current optimizer.
     * @param initialGuess
     * @param value
     */
    @Override
    public void init(double[] initialGuess, double value) {
        super.init(initialGuess, value);
        optimizer.init(initialGuess, value);
        // Baseline for the first improvement check.
        lastCost = getCurrentValue();
    }
}
