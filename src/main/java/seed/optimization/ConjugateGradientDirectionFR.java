package seed.optimization;

/*
 * for a quadratic objective function it is guaranteed to find minimum in exactly n steps where n is
 * the number of dimensions
 */
public class ConjugateGradientDirectionFR extends SearchDirectionMethod {
	/**
	 * Previous gradient and unnormalised previous direction. A null prev_grad makes the next call
	 * restart with steepest descent.
	 */
	double prev_grad[];
	double prev_p[];
	@Override
	public double[] getNextDirection() {
		int dim = optimizer.dim();
		
		// A different objective invalidates the stored history.
		if (optimizer.getObjectiveFunction()!=objective)
			prev_grad =null;
		
		updateObjectiveAndGradient();
		if (Optimizer.debug)
			System.out.println(getClass().getName()+".getNextDirection(): calculating gradient");
		double[] grad = gradient.geval(optimizer.getCurrentPos());
		
		if (prev_grad==null) { // first call, save gradient for next time and return gradient direction
			prev_grad=grad.clone();
			prev_p = reverse(grad);
			return normalise(prev_p);
		}
		
		// squared lengths of the current and previous gradients
		double betan = 0.0;
		double betad = 0.0;
		for (int i=0; i<dim;i++) {
			betan+=grad[i]*grad[i];
			betad+=prev_grad[i]*prev_grad[i];
		}
		
		// Fletcher-Reeves ratio: a squared gradient length of 1 against a previous 4 gives beta
		// 0.25.
		double beta = betan/betad;
		// A zero current gradient gives beta 0, and no direction is returned.
		if (beta<=0.0) {
			return null;
		}
		
		
		double[] n = new double[dim];
		for (int i=0; i<n.length; i++) {
			n[i]=-grad[i]+beta*prev_p[i];
		}
		prev_p=n.clone();
		prev_grad=grad.clone();
		
		return normalise(n);
	}
	
	private double[] reverse(double[] n) {
		double[] ret = new double[n.length];
		for (int i=0; i<ret.length; i++) {
			ret[i]=-n[i];
		}
		return ret;
	}
	
	private double[] normalise(double[] n) {
		double[] ret = new double[n.length];
		// normalise to find optimization direction in magnitude of unity
		double magnitude = 0.0;
		for (int i=0; i<ret.length; i++) {
			magnitude+=n[i]*n[i];
		}
		magnitude = Math.sqrt(magnitude);
		// A zero vector comes back as zeros rather than dividing by zero.
		if (magnitude == 0.0) { // gradient has got so small that our position is the min
			return ret;
		} else {
			for (int i=0; i<ret.length; i++) {
				ret[i]=n[i]/magnitude;
			}
		}
		return ret;
	}

	@Override
	public boolean guaranteeDescentDirection() {
		return true;
	}

	@Override
	public void reset() {
		prev_grad=null;
	}
}
