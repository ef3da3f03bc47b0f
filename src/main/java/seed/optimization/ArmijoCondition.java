package seed.optimization;

import seed.digeom.IFunction;
import seed.digeom.operators.function.OpForwDiffDer;

/**
 * A stopping condition which stops the lineSearch when the Armijo condition has been met:
 * f(t) < f(0) + c1 * |t| * f'(0);
 * 
 * This stopping condition approximates the behaviour of the Wolfe condition when
 * the inital step is derivative based. Where f(x0 + t*p) < f(x0) + c*t*gradientAtx0  
 */
public class ArmijoCondition extends StoppingCondition {
	
	/**
	 * The factor used in the condition
	 */
	double c1 = 0.0001;
	/**
	 * These are scalars: only coordinate 0 of a position is used, so the condition applies to
	 * one-dimensional line functions.
	 */
	double x0,f0,dfdx0;
	
	/**
	 * Constructs a ArmijoCondition using the default c1 value of 0.0001.
	 */
	public ArmijoCondition() {
		
	}
	
	/**
	 * Constructs a ArmijoCondition using the input c1 value.
	 * @param c1 The c1 value of the condition, should be >0 and <1  
	 */
	public ArmijoCondition(double c1) {
		this.c1 = c1;
	}
	
	/**
	 * Sets the optimizer to apply the Armijo condition to. The condition will only work
	 * when added to a LineOptimizer.
	 * @param o The optimizer to use the condition on
	 */
	@Override
	public void setOptimizer(IOptimizer o) {
		super.setOptimizer(o);
	}
	
	/**
	 * Get the initial condition for the Armijo condition and set that value.
	 * @param x
	 * @param f0 The initial condition
	 */
	@Override
	public void init(double[] x, double f0) {
		IFunction f = optimizer.getObjectiveFunction();
		int [] orders = new int[1]; //init orders all to zero
		if (f.canDifferentiate(0, orders)) {
			//its trival to take the first partial der for 1d functions
			dfdx0 = f.der(1).eval(x);
		} else {
		    // Without an analytic derivative, a forward-difference derivative in parameter 0 is
		    // used.
		    dfdx0 = new OpForwDiffDer(f,0,0).eval(x);
		}
		init(x, f0, dfdx0);
	}
	
	protected void init(double[] x, double f0, double dfdx0) {
		this.x0 = x[0];
		this.f0 = f0; 
		this.dfdx0 = dfdx0;
	    // The slope is forced to be non-positive. Together with |t| in shouldStop, the threshold
	    // is never above f0 whichever way the line is searched.
	    if(this.dfdx0 > 0) {
	    	//must be negative so make it negative
	    	this.dfdx0 = -this.dfdx0;
	    }
	}

	/**
	 * Returns true when the Armijo condition has been satisfied
	 */
	@Override
	public boolean shouldStop() {
		// The test is strict. For example, f0 = 10, c1 = 1e-4, slope -50 and a step of 2 need a
		// value below 9.99.
		if(optimizer.getCurrentValue() < f0 + c1*Math.abs((optimizer.getCurrentPos()[0] - x0))*dfdx0)
			return true;
		else return false;
	}
	
	/**
	 * Does nothing no need to update, only the optimizers current pos value
	 * will suffice.
	 */
	@Override
	public void update() {
	}
	
	/**
	 * ArmijoCondition does not need to be reset.
	 */
	@Override
	public void reset() {
	}
	
	/**
	 * Get the current c1 value as used in the Armijo condition
	 * @return The current c1 value
	 */
	public double getC1() {
		return c1;
	}

	/**
	 * Set the c1 value as used in the Armijo condition, must be greater than 0
	 * @param c1 The new c1 value
	 */
	public void setC1(double c1) {
		// Only this setter rejects values of zero or less.
		if(c1 <= 0) throw new RuntimeException("C1 <= 0 in the Armijo condition");
		this.c1 = c1;
	}
}
