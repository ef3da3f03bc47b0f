/*
 * Returns the steepest-descent direction: the gradient at the optimizer's current position,
 * negated and scaled to unit length.
 */
package seed.optimization;

public class GradientDescentDirection extends SearchDirectionMethod {
	@Override
	public double[] getNextDirection() {
		updateObjectiveAndGradient();
		double[] n = gradient.geval(optimizer.getCurrentPos());
		double magnitude = 0.0;
		for (int i=0; i<n.length; i++) {
			magnitude+=n[i]*n[i];
		}
		// A zero gradient gives null rather than a direction.
		if (magnitude <= 0.0) {
			return null;
		}
		magnitude = Math.sqrt(magnitude);
		if (magnitude == 0.0) { // gradient has got so small that our position is the min
			return n;
		} else {
			for (int i=0; i<n.length; i++) {
				// Dividing by the negative magnitude flips and normalises in one pass, overwriting
				// the array geval returned; a gradient of (3,4) becomes (-0.6,-0.8).
				n[i]=n[i]/-magnitude;
			}
		}
		return n;
	}

	@Override
	public boolean guaranteeDescentDirection() {
		return true;
	}

	@Override
	public void reset() {
		
	}
}
