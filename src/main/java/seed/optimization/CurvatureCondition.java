package seed.optimization;

import seed.digeom.IFunction;

/**
 * The curvature condition requires the function's derivative at the current position
 * to be at least c2 times the derivative at the initial position.
 *
 */
public class CurvatureCondition extends StoppingCondition {
	double c2 = 0.9;
	double x0, f0, dfdx0;
	IFunction der;
	
	public CurvatureCondition() {
		
	}
	
	public CurvatureCondition( double c2) {
		this.c2=c2;
	}
	
	public void setOptimizer(IOptimizer optimizer) {
		super.setOptimizer(optimizer);
	}
	
	public void init(double[] x0,double f0) {
		this.x0=x0[0];
		this.f0=f0;
		// Caches the starting slope; only the first coordinate of x0 is stored.
		der = optimizer.getObjectiveFunction().der(1);
		dfdx0 = der.eval(x0);
	}
	/**
	 * Lets a caller supply an already computed slope and derivative.
	 */
	protected void init(double[] x0,double f0, double dfdx0, IFunction der) {
		this.x0=x0[0];
		this.f0=f0;
		this.dfdx0 = dfdx0;
		this.der = der;
	}
	
	public boolean shouldStop() {
		// curvature condition is satisfied when:
		double dfdx_k = der.eval(optimizer.getCurrentPos());
		// Example: c2 0.9 and a starting slope of -10 stop once the slope reaches -9.
		boolean curvatur = dfdx_k >= c2*dfdx0;
		
		return curvatur;
	}
	
	
	/**
	 * Nothing to accumulate; shouldStop re-evaluates the derivative on each call.
	 */
	public void update(){}
	
	public void reset() {
		
	}

	public double getC2() {
		return c2;
	}

	public void setC2(double c2) {
		this.c2 = c2;
	}
}
