/*
 * Reads and sets the initial step length for methods that need one.
 */
package seed.optimization;

public interface INeedsInitialStep {
	public double getInitialStep();
	public void setInitialStep(double initialStep);
}
