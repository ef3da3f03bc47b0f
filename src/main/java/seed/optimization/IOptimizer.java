/*
 * Declares an iterative optimizer. An objective, and optionally a gradient, is set, init is called
 * at a start point, and then refine is called repeatedly or refineUntilConverged is used. The
 * current value and position can be read at any point, and an attached stopping condition decides
 * when to stop.
 */
package seed.optimization;

import seed.digeom.Function;

public interface IOptimizer {
	/**
	 * This form takes an already-known objective value, which HookeAndJeeves uses instead of
	 * evaluating the start point.
	 */
	public void init(double[] initialGuess,double f);
	public void init(double[] initialGuess);
	
	public void setObjectiveFunction(Function objective);
	public Function getObjectiveFunction();
	
	public void setGradientFunction(Function objective);
	public Function getGradientFunction();
	
	public void refine();
	public void refineUntilConverged();
	public double getCurrentValue();
	public double[] getCurrentPos();
	
	public void synchronize();
	/**
	 * @return the size of the position argument vector
	 */
	public int dim();
	public void setStoppingCondition(IStoppingCondition stoppingCondition);
	public IStoppingCondition getStoppingCondition();
	public boolean shouldStop();
	public boolean shouldStop(double[] pos,double f);
}
