package seed.optimization;

import seed.digeom.Function;
import seed.digeom.IFunction;
import seed.digeom.operators.function.OpForwDiffDer;

/**
 * Uses backtracking to find an efficient step length. Starting from the
 * initial step length it multiplies the step length by rho until a step length which
 * reduces the objective function is found, and then it returns.
 */
public class Backtracking extends LineOptimizer implements INeedsInitialStep {

    double rho = 0.5; //backtracking factor
    double initialStep = 1;
    /**
     * Reset to initialStep on every init. Between refine calls it keeps the last successful step.
     */
    double alpha = initialStep; //the current step length
    double x0;
    double minStep = 1e-20;
    double direction = 1; //correctly init this to the correct sign
    IFunction der;
    
    /**
     * Constructs a new backtracking algorithm and sets the stopping condition to that specified.
     * @param stop - The stopping condition for the backtracking algorithm. Most appropriate
     * to set this to something like the Armijo condition or arbitrary loop accumluation. The
     * Armijo condition is similar to the Wolfe condition when the intial steps are
     * in the descent direction. I.e. f(x0 + t*p) < f(x0) + c*t*gradientAtx0  
     */
    public Backtracking(IStoppingCondition stop) {
    	setStoppingCondition(stop);
    }
    
	public Backtracking() {
	}
	
	/**
	 * Inherits the initial guess x0 and evaluation of f0 from the super class.
	 * The direction of the exploration is set by evaluating the first derivative.
	 * @param x0
	 * @param f0
	 */
    @Override
    public void init(double[] x0, double f0) {
    	super.init(x0,f0);
    	this.x0 = x0[0];
    	alpha = initialStep; //reset
    	// der is set by setObjectiveFunction, so that must be called before init. Moves downhill,
    	// and a zero slope goes in the -1 direction.
    	double dfdx0 = der.eval(x0[0]);
    	if(dfdx0 < 0)
    		direction = 1;
    	else
    		direction = -1;
    }
	
    /**
     * Sets the objective function of this optimizer and the first derivative
     * used to choose the search direction.
     * @param f - The objective function
     */
    @Override
    public void setObjectiveFunction(Function f) {
        super.setObjectiveFunction(f);
        int [] orders = new int[1];
        // Falls back to a forward-difference derivative when no analytic one is available.
        if(f.canDifferentiate(0, orders)) //lets hope it does
        	der = f.der(1);
        else der = new OpForwDiffDer(f,0,0);
    }

    /**
     * Performs one iteration of the backtracking algorithm, sets the current best cost and pos.
     * Will only stop when no more improvement can be gained, there is no convergence condition.
     */
    @Override
    public void refine() {
        // rho must be between 0 and 1, or alpha never drops below minStep and the loop does not
        // end. With rho = 0.5 and an initial step of 1, 67 failed trials bring alpha to 2^-67,
        // which is under 1e-20.
        while (true) {
        	if(alpha < minStep) {
        		emergencyStop = true;
        		return;
        	}
        	
            // Trial points are always measured from x0, not from the last improved position.
            double x = x0 + direction*alpha; //this should be normalised to increase precision and reduce backtracks
            double f = objective.eval(x);
            // Strictly lower only. An equal value counts as a failure.
            if (f < best) {
                best = f;
                pos[0] = x;
                if(stoppingCondition != null) {
                	stoppingCondition.update();
                }
                return; //we can stop as improvement made
            } else {
            	//didn't make an improvement
            	alpha = alpha*rho;
            }
        }
    }

    /**
     * Set the backtracking factor, must be >0 & <1. Smaller values i.e 0.1 make the algorithm
     * converge faster but reduce the probity of finding the minimum. Larger values i.e. 0.9 make
     * the algorithm slower more likely to step around like a gradient descent. The default
     * factor is .5 which gives a good balance.
     * @param rho 
     */
    public void setBacktrackingFactor(double rho) {
    	this.rho = rho;
    }
    
    /**
     * Gets the backtracking factor
     * @return 
     */
    public double getBacktrackingfactor() {
    	return rho;
    }

	@Override
	public double getInitialStep() {
		return initialStep;
	}
	
	@Override
	public void setInitialStep(double initialStep) {
		// Takes effect at the next init, when alpha is reset.
		this.initialStep = initialStep;
	}

	/**
	 * Get the minimum step increment
	 * @return 
	 */
	public double getMinStep() {
		return minStep;
	}

	/**
	 * Set the minimum step increment
	 * @param minStep 
	 */
	public void setMinStep(double minStep) {
		this.minStep = minStep;
	}
}
