package seed.optimization;

/**
 * Base class for all StoppingConditions.  Just contains an optimizer pointer and
 * setter and getter.
 *
 */
public abstract class StoppingCondition implements IStoppingCondition {
	
	/**
	 * Set by setOptimizer before init or update. Subclasses read the optimizer's current state
	 * through it.
	 */
	IOptimizer optimizer;
	
	public StoppingCondition() {}
	
	/**
	 * setOptimizer
	 */ 
	public void setOptimizer(IOptimizer optimizer) {
		this.optimizer = optimizer;
	}

	public IOptimizer getOptimizer() {
		return optimizer;
	}

	/**
	 * do nothing by default
	 */
	public void init(double[] pos, double f) { }
}
