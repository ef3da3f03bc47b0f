package seed.optimization;

import seed.digeom.Function;

/**
 * Derivative-free pattern search. It probes each axis by plus or minus delta, then jumps along the
 * line through the last two base points. Each refine call runs one stage, keeping the loop state
 * in fields.
 */
public class HookeAndJeeves extends Optimizer {

	double stepLengthTermination = 1e-5;
	double initialStepLength = 0.5;
	double contractionParameter = 0.5; 
	long funevals = 0;
	int iteration = 0;
	double minDiff = Double.MIN_VALUE;
	double minStep = Double.MIN_VALUE;
	
	double[] delta = null;
	double[] newpt = null;
	double[] oldpt = null;
	double[] initial = null;
	double[] ofinal = null;
double fmin;
double fold;
double foo;
double steplength; /* stepsize of search vector */
double rho; /*
				 * factor for reducing stepsize
				 */

int i; /* inner loop counter */

int keep; /*
			 * flag used to accept new base point
			 */
int n; /* problem dimension */
boolean inInnerLoop = false;
 	public HookeAndJeeves(Function objective) {
 		this(objective,0.5,0.5,1e-5,null);
	}
 	public HookeAndJeeves(Function objective,IStoppingCondition stoppingCondition) {
 		this(objective,0.5,0.5,1e-5,stoppingCondition);
	}
 	
	public HookeAndJeeves(Function objective, double initialStepLength, double contractionParameter,
			double stepLengthTermination, IStoppingCondition stoppingCondition) {
		this.initialStepLength=initialStepLength;
		this.contractionParameter=contractionParameter;
		this.stepLengthTermination=stepLengthTermination;
		steplength = this.initialStepLength;
		rho = this.contractionParameter;
		setObjectiveFunction(objective);
		setStoppingCondition(stoppingCondition);
	}

	@Override
	public void init(double[] initialGuess) {
		super.init(initialGuess);

		/*
		 * setting initial value and step length
		 */
		steplength = initialStepLength;
		n = objective.getDomain().dim();
		delta = new double[n];
		newpt= new double[n];
		oldpt= new double[n];
		ofinal = new double[n];
		initial = initialGuess.clone(); 
		for (i = 0; i < n; i++) {
			oldpt[i] = initial[i];
			newpt[i] = initial[i];
			// The probe size scales with the start value: x=4 and step 0.5 give 2. Zero
			// coordinates use the step itself.
			delta[i] = steplength * Math.abs(initial[i]);
			if (delta[i] == 0.0)
				delta[i] = steplength;
		}
		// Unlike the two-argument init, this costs one objective evaluation.
		fold = objective.eval(initial);
		
		keep = 1;
	
		inInnerLoop =false;
	}
	
	@Override
	public void init(double[] initialGuess, double f) {
		super.init(initialGuess, f);
		
		/*
		 * setting initial value and step length
		 */
		steplength = initialStepLength;
		n = objective.getDomain().dim();
		delta = new double[n];
		newpt= new double[n];
		oldpt= new double[n];
		ofinal = new double[n];
		initial = initialGuess.clone(); 
		for (i = 0; i < n; i++) {
			oldpt[i] = initial[i];
			newpt[i] = initial[i];
			delta[i] = steplength * Math.abs(initial[i]);
			if (delta[i] == 0.0)
				delta[i] = steplength;
		}
		fold = f;
		
		keep = 1;
		
		inInnerLoop = false;
	}

	@Override
	public void refine() {

		// A fresh exploratory search around the base point starts only outside a pattern run.
		if (!inInnerLoop) {
			for (i = 0; i < n; i++)        /* set base point */
			  newpt[i] = oldpt[i];         
			fmin = fold;
			foo=step(delta,newpt,fmin,n);
			fmin = foo;
			keep = 1;
		}

		if ((fmin < fold) && (keep == 1)){
			inInnerLoop = true;
			for (i = 0; i < n; i++) {
				
				if(newpt[i]>oldpt[i]){
					// Delta takes the sign of the last successful move, so the next probe tries
					// that way first.
					delta[i]=Math.abs(delta[i]);
				} else {
					delta[i]=0-Math.abs(delta[i]);
				}
				
				foo = oldpt[i]; /* push new point in */
				oldpt[i] = newpt[i]; /* the direction     */
				// Pattern move to 2*new - old: old 1 and new 3 give 5.
				newpt[i] = newpt[i] + newpt[i] - foo; /* of the new minimum */
			}
			fold = fmin;
			foo=step(delta,newpt,fmin,n);
			fmin = foo;
			if (fmin >= fold) {
				inInnerLoop=false;
			} else {
				keep = 0;
				// Keep stays 1 only if some axis moved more than half its delta; otherwise the
				// pattern has stalled.
				for (i = 0; i < n; i++) {
					keep = 1;
					if (Math.abs(newpt[i] - oldpt[i]) > (0.5 * Math.abs(delta[i])))
						break;
					else
						keep = 0;
				}
			}
			if (keep == 0){			/* if the move has been unsuccessful, keep has been set to */
				inInnerLoop = false;
			}		        /* zero, and a re-scaling of the search step length will occur */
		}
		if (!inInnerLoop) {
			// Shrinks every probe by rho only when nothing improved and the step is not yet below
			// the termination length.
			if ((steplength >= stepLengthTermination) && ((fmin >= fold))) {
				steplength = rho * steplength;
				for (i = 0; i < n; i++)
					delta[i] *= rho;
			}
			for (i = 0; i < n; i++)
				ofinal[i] = oldpt[i];
		}
		if (Optimizer.debug)
			System.out.println(getClass().getSimpleName()+"\t best: "+best);
		if (stoppingCondition!=null)
			stoppingCondition.update();
	}
	private void setOptimium(double[] p,double f) {
		pos=p.clone();
		best = f;
	}
	/**
	 * The search direction - derivative free
	 * @param delta - The search direction
	 * @param newpt - current position
	 * @param fmin - the current min objective value
	 * @param n - problem dimension
	 * @return the lowest objective value found
	 */
	private double step(double[] delta,double[] newpt, double fmin,int n ){
		// Mutates delta and newpt in place. An axis that fails both ways leaves delta negated and
		// newpt at its starting coordinate.
		double min = fmin;
		for (int i=0;i<n;i++) {
			
			newpt[i] = newpt[i] + delta[i];
			double fnew = objective.eval(newpt);
			if (Optimizer.debug)
				System.out.println(getClass().getSimpleName()+"\t trying: "+fnew);
			if (fnew < min) {
				min = fnew;
				// Records every improvement as the optimizer's best position and value.
				setOptimium(newpt,min);
			} else {
				delta[i] = 0.0- delta[i];
				// After the sign flip, adding delta twice moves from x+d to x-d.
				newpt[i] = newpt[i] + delta[i] + delta[i];
				fnew = objective.eval(newpt);
				if (Optimizer.debug)
					System.out.println(getClass().getSimpleName()+"\t trying: "+fnew);
				if (fnew<min) {
					min = fnew;
					setOptimium(newpt,min);
				} else {
					newpt[i] = newpt[i] - delta[i];
				}
			}
		}
		return min;
	}


}
