package seed.optimization;

import seed.digeom.Function;

/**
 * Base class handles members, init, setters/getters
 */
public abstract class Optimizer implements IOptimizer
{
	/**
	 * The current position
	 */
	protected double[] pos;

	/**
	 * The value of the objective at the current position
	 */
	protected double best;

	/**
	 * The objective function this optimizer is minimizing.
	 */
	protected Function objective;

	/**
	 * The function that returns a gradient that this optimizer is using to find a search direction.
	 */
	protected Function gradient;

	/**
	 * The stopping condition for this Optimizer.
	 */
	protected IStoppingCondition stoppingCondition;

    /**
     If set to true, this optimizer will print useful information as it iterates.
     This only works for some optimizers.
     dumpStatus() is available for some optimizers - it is a nop for the base.

     ALL debug output should be turned on and off by this variable, to
     make keep both the optimizers quiet, and to make the subclasses easier to debug/understand.

     Subclasses are encouraged to override dumpStatus()
     and use this variable.
     */
    public static boolean debug = false;

	////////////////////////////////////////
	// implementation of IOptimizer interface:
	////////////////////////////////////////

    /** Default initialization function: */
    public void init(double[] initialGuess, double f) {
        // The guess is cloned because refine() implementations update pos in place. The caller's
        // array is left untouched.
        pos = (double[]) initialGuess.clone();
        best = f;
		// Clearing the flag lets an optimizer stopped by emergencyStop be reused after a new init.
		emergencyStop = false;

        // init stopping condition:
        if (stoppingCondition!=null) stoppingCondition.init(pos,best);
    }

	/** Default initialization function: */
	public void init(double[] initialGuess) {
		pos = (double[]) initialGuess.clone();
		// Unlike init(guess, f), this evaluates the objective itself instead of taking f as the
		// value at the guess.
		best = objective.eval(initialGuess);
		emergencyStop = false;

		// init stopping condition:
        if (stoppingCondition!=null) stoppingCondition.init(pos,best);
	}

	/**
	 * Sets the objective function that this optimizer is trying to minimize.
	 */
	public void setObjectiveFunction(Function objective) {
		this.objective = objective;
	}

	public Function getObjectiveFunction() { return objective; }

	/**
	 * Sets a more accurate/efficient gradient function than already in objective function.
	 */
	public void setGradientFunction(Function gradient) {
		this.gradient = gradient;
	}

	public Function getGradientFunction() { return gradient; }
    
    /**
     * convenience function that calls refine until shouldStop==true
     */
    public void refineUntilConverged() {
        // The check comes before the first refine(), so nothing runs if the condition already
        // holds. Conditions driven by update() only advance when refine() calls it.
        while(!shouldStop())
            refine();
    }

	public double getCurrentValue() { return best; }

	public double[] getCurrentPos() { return pos; }

	public void synchronize() {
		// recomputes the objective value at the current position
		best = objective.eval(pos);
	}

    /**
     * Needs the objective to be set.
     */
    public int dim() {
		return objective.getDomain().dim();
    }

    /**
     * If pos already exists, the new condition is initialized at the current state now. Otherwise
     * init() will do it.
     */
    public void setStoppingCondition(IStoppingCondition stop) {
		stoppingCondition = stop;
		if (stop!=null) {
            stop.setOptimizer(this);
            if (this.pos!=null)
                stop.init(pos,best);
        }
	}

	public IStoppingCondition getStoppingCondition() { return stoppingCondition; }

	////////////////////////////////////////
	// shouldStop:
	////////////////////////////////////////

	boolean emergencyStop = false;
	/**
	 * Stops if emergency stop is true, or if stopping condition
	 * (if one specified) returns true;
	 */
	public boolean shouldStop() {
		// emergencyStop takes priority over any stopping condition.
		if (emergencyStop) return true;
        if (stoppingCondition != null)
            return stoppingCondition.shouldStop();
		return false;
    }

	/**
	 * Evaluates the stopping condition as if the optimizer sat at p with value f. Conditions
	 * reading getCurrentPos/getCurrentValue see the candidate, and the real state is restored
	 * before returning.
	 */
	public boolean shouldStop(double[] p, double f) {
		if (emergencyStop) return true;
        if (stoppingCondition != null) {
            double[] save_pos = pos;
            double save_best = best;

            pos = p;
            best = f;

            boolean ret = stoppingCondition.shouldStop();

            pos = save_pos;
            best = save_best;
            return ret;
        } else
            return false;
    }

	////////////////////////////////////////
	// debugging:
	////////////////////////////////////////
    public void dumpStatus() { }
}
