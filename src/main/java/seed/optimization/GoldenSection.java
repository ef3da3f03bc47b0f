/*
 * Minimises a function of one variable by golden-section search on a bracket (a,b,c) whose middle
 * value is below both ends. Each refine call evaluates one new point, shrinks the bracket in place
 * and reports the middle point as the current best. The bracket comes from setInitialBracket, and
 * the held bracketing method defaults to BracketingDerivatives.
 */
package seed.optimization;

import seed.digeom.IFunction;

public class GoldenSection extends LineOptimizer implements INeedsInitialBracket{
	double[] xt = new double[3];
	double[] ft = new double[3];

	IBracketingMethod bracketingMethod = new BracketingDerivatives();
	
	public GoldenSection() {
		
	}

	public GoldenSection(IStoppingCondition stop) {
		this.setStoppingCondition(stop);
	}
	
	public GoldenSection(IStoppingCondition stop,IBracketingMethod bracketingMethod) {
		this.setStoppingCondition(stop);
		this.setInitialBracketMethod(bracketingMethod);
	}
	
	@Override
	public void setInitialBracket(double[] xt, double[] ft) {
		// The arrays are cloned because gssearch overwrites them on each step.
		this.xt = xt.clone();
		this.ft = ft.clone();
	}

	@Override
	public void setInitialBracketMethod(IBracketingMethod initialBracketMethod) {
		this.bracketingMethod = initialBracketMethod;
	}

	@Override
	public IBracketingMethod getIntialBracketMethod() {
		return bracketingMethod;
	}
	
	/**
	 * The golden-section fraction, (3-√5)/2.
	 */
	static final double GSPROPORTION = 0.38196601125011;
	
	@Override
	public void refine() { // one iteration
		gssearch(xt,ft,objective);
		best = ft[1];
		pos[0]=xt[1]; // return the middle
		if (Optimizer.debug)
			System.out.println(getClass().getSimpleName()+"\t pos: "+pos[0]+"\t best: "+best);
		if (stoppingCondition!=null)
			stoppingCondition.update();
	}
	
	public void gssearch(double[] xt,double[] ft,IFunction f) {
		double a = xt[0], b=xt[1], c=xt[2];
		// The probe goes into the larger half. For a=0, b=1, c=3 the right half is larger, so x =
		// 1 + 0.382·2 ≈ 1.764. If f(x) < f(b), the bracket becomes (1, 1.764, 3); otherwise it
		// becomes (0, 1, 1.764).
		if ((b-a) > (c-b)) {
			// left side
			double x = b - GSPROPORTION*(b-a);
			double fx = f.eval(x);
			if (fx < ft[1]) { // new b
				xt[2] = xt [1]; ft[2] = ft[1];
				xt[1] = x; ft[1] = fx;
			} else {
				xt[0] = x; ft[0] = fx;
			}
		} else { //  right side
			double x = b + GSPROPORTION*(c-b);
			double fx = f.eval(x);
			if (fx < ft[1]) { // new b
				xt[0] = xt [1]; ft[0] = ft[1];
				xt[1] = x; ft[1] = fx;
			} else {
				xt[2] = x; ft[2] = fx;
			}
		}
	}

}
