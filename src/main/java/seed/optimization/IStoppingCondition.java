/*
 * Decides when to stop: init with the start point and value, update after each refine, then query
 * shouldStop.
 */
package seed.optimization;

public interface IStoppingCondition {
	public void init(double[] currentGuess, double f);
	public void setOptimizer(IOptimizer optimizer);
	public IOptimizer getOptimizer();
	public boolean shouldStop();
	public void update();
	public void reset();
}
