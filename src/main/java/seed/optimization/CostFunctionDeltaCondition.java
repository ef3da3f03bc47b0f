/*
 * Signals a stop once the objective value changes by no more than delta between consecutive update
 * calls; init records the starting value.
 */
package seed.optimization;

public class CostFunctionDeltaCondition extends StoppingCondition {
	double last;
	boolean shouldStop = false;
	double delta = 0.001;
	
	public CostFunctionDeltaCondition(double delta) {
		this.setDelta(delta);
	}
	
	
	public void setDelta(double delta) {
		this.delta = delta;
	}


	public double getDelta() {
		return delta;
	}


	@Override
	public void init(double[] pos, double f) {
		super.init(pos, f);
		shouldStop=false;
		last = f;
	}


	@Override
	public boolean shouldStop() {
		return shouldStop;
	}

	@Override
	public void update() {
		double current = optimizer.getCurrentValue();
		// For example, delta 0.001, last 2.0 and current 1.9995 differ by 0.0005, so the condition
		// stops.
		if (Math.abs(current-last)<=delta) {
			shouldStop = true;
		} else {
			shouldStop = false;
		}
		last = current;
	}

	@Override
	public void reset() {
		// Only the flag is cleared; last keeps its value.
		shouldStop = false;
	}
}
