package seed.optimization;

import seed.digeom.IFunction;
import seed.digeom.operators.function.OpForwDiffDer;

/**
 * Finds three points around a minimum by walking downhill from x0, opposite the sign of the slope,
 * and growing the step each round.
 */
public class BracketingDerivatives implements IBracketingMethod {
	double rhoForward = 2.0;
	double rhoBack = 0.5;
	double maxStep = 1e20;
	double minStep = 1e-20;
	/**
	 * This function finds a bracket depending on the sign
	 * of the first derivative.
	 */
	@Override
	public boolean calculateBracket(IFunction f, double x0, double f0, double[] xt, double[] ft){
		IFunction der;
		// Prefers the function's own derivative and falls back to a forward difference otherwise.
		if (f.canDifferentiate(0,new int[1])) {
			der = f.der(1); // uses optimal way to differentiate
		} else {
			der = new OpForwDiffDer(f,0,0);
		}
		double df0 = der.eval(x0);
		// A NaN slope gives no direction, so no bracket is reported.
		if (Double.isNaN(df0))
			return false;
		double direction = df0<0?1:-1;
		
		// we set xlow, and flow to sane values
		// these will be set to whatever gives convergence first
		double xlow = Double.MAX_VALUE;
		double flow = Double.MAX_VALUE;
		
		// The first trial point is a Newton-like step: x0=2, f0=4 and df0=-2 give x1=4.
		double x1 = (df0==0)?x0+1:x0-f0/df0;
		double f1 = f.eval(x1);
		if (Optimizer.debug)
			System.out.println(getClass().getSimpleName()+"\t x1: "+x1+"\t f1: "+f1);
		if (f1<flow) {
			xlow=x1;
			flow=f1;
		}
		// The step keeps the size of the first move but takes the downhill sign.
		double step = direction*Math.abs(x1-x0); // how big a step to take
		do { // while the new value is smaller than the old
			if (f1<f0) {
				x1 = x0+step;
				f1 = f.eval(x1);
				if (Optimizer.debug)
					System.out.println(getClass().getSimpleName()+"\t x1: "+x1+"\t f1: "+f1+"\t step: "+step);
				if (f1<flow) {
					xlow=x1;
					flow=f1;
				}
				// Doubles by default, so trial offsets grow geometrically until one stops
				// improving.
				step*=rhoForward;
			} else {
				// no point below both ends was found, so reduce the step
				if (flow==f1 || flow>f0) {
					while (true) {
						if (Math.abs(step)<minStep)
							return false;
						double fs = f.eval(x0+step);
						if (fs < f0) {
							xlow=x0+step;
							flow=fs;
							break;
						} else {
							// the reduced step's point is the new far end
							x1=x0+step;
							f1=fs;
							step*=rhoBack;
						}
					} // while(true) - reduce step until bound found
					// a first point on the other side of x0 is no far end: keep going downhill
					if ((x1-x0)*step < 0) {
						x1=xlow;
						f1=flow;
						step*=rhoForward;
						continue;
					}
				}
				xt[0]=x0;
				ft[0]=f0;
				xt[1]=xlow;
				ft[1]=flow;
				xt[2]=x1;
				ft[2]=f1;
				// moving backwards
				if (direction<0) {
					double t = xt[0];
					xt[0]=xt[2];
					xt[2]=t;
					t = ft[0];
					ft[0]=ft[2];
					ft[2]=t;
				}
				if (Optimizer.debug) {
					System.out.println(getClass().getSimpleName()+
							"\t Found bracket: "+xt[0]+", "+xt[1]+", "+xt[2]+": "+ft[0]+", "
							+ft[1]+", "+ft[2]);
				}
				return true; // found it
			}
		} while (step<maxStep);
		return false;
	}
	
	public double getRhoBack() {
		return rhoBack;
	}
	public void setRhoBack(double rhoBack) {
		this.rhoBack = rhoBack;
	}
	public double getRhoForward() {
		return rhoForward;
	}
	public void setRhoForward(double rhoForward) {
		this.rhoForward = rhoForward;
	}
	public double getMaxStep() {
		return maxStep;
	}
	public void setMaxStep(double maxStep) {
		this.maxStep = maxStep;
	}
	public double getMinStep() {
		return minStep;
	}
	public void setMinStep(double minStep) {
		this.minStep = minStep;
	}
}
