package seed.optimization;

import seed.digeom.Function;
import seed.digeom.Function1D;
import seed.digeom.Util;

/**
 * Base class for line search optimizers.
 * <p>
 * Concrete optimizers derived from this base class use whatever numeric optimizer is
 * specified via setLineOptimizer to perform line search along the directions returned by the search direction method.
 * <p>
 * Note that the data members objective, pos, dim() and best specify the state of this optimizer. The lineOptimizer is underlying 1D optimizer
 * that is used within refine(). Concrete derived classes defining
 * various search strategies are permitted to manipulate the lineOptimizer as desired - in particular 
 * that IStoppingCondition on lineOptimizer may be changed, but the data members of this object will always be the
 * appropriate reslt for search along the given search direction (after refine returns of course).
 *
 */
public class LineSearchOptimizer extends Optimizer {
	/**
	 * Replaced per step: refine() overwrites this optimizer's objective with a slice along the
	 * current direction. Only its stopping condition and bracket method are used as configured.
	 */
	IOptimizer lineOptimizer;
	ISearchDirectionMethod searchDirectionMethod;

	////////////////////////////////////////
	// constructors:
	////////////////////////////////////////
	/**
	 * Default constructor.  This object cannot be used without setting an
	 * objective function, objective function gradient, stopping condition, and
	 * a search direction method.  Use init methods to properly intialize.
	 */
	public LineSearchOptimizer() {
		super();
	}

	/**
	 * setSearchDirectionMethod registers this optimizer with the method. setLineOptimizer throws a
	 * RuntimeException if the line optimizer has no stopping condition, or if it needs a bracket
	 * and has no bracket method.
	 */
	public LineSearchOptimizer(Function objective,
							   ISearchDirectionMethod searchDirectionMethod,
							   IOptimizer lineOptimizer) {
		super();
		setObjectiveFunction(objective);
        setSearchDirectionMethod(searchDirectionMethod);
        setLineOptimizer(lineOptimizer);
	}

	////////////////////////////////////////
	// implementing refine()
	////////////////////////////////////////
    public void refine() {

        // Local copy, so a Backtracking fallback replaces the line optimizer for this step only.
        // The configured lineOptimizer is used again on the next refine().
        IOptimizer lopt = lineOptimizer;
        // Resetting clears counts such as a MaxIterCondition's iteration number left over from the
        // previous line search.
        lopt.getStoppingCondition().reset();

        if (Optimizer.debug)
            System.out.println(getClass().getName()+".refine(): getting next search direction");

        // get search direction:
        double[] n = searchDirectionMethod.getNextDirection();
        // A null direction leaves pos and best unchanged and sets emergencyStop, so shouldStop()
        // returns true until init is called again.
        if (n==null) {
        	// only continue when computing successful
        	objective.eval(pos);
        	emergencyStop = true;
        	return;
        }

        if (Optimizer.debug)
            System.out.println(getClass().getName()+".refine(): slicing objective along line search direction");

        // set objective function of line optimizer to slice along search base point and search direction:
        Function1D linefunc = Util.sliceAlongLine(objective,pos,n);

        // set objective function in line optimizer:
        lopt.setObjectiveFunction(linefunc);

        // Line parameter 0 is the current pos, so the slice value there is best and no evaluation
        // is needed.
        if (Optimizer.debug)
            System.out.println(getClass().getName()+".refine(): init line optimizer");

        // init lopt state:
        lopt.init(new double[] {0}, best);

        // get initial 1D domain point:
        double step = 0;
        boolean holeInOne = false;
        // The recommended step is tested against the line optimizer's stopping condition. If that
        // condition already accepts it, no 1D search runs and the step is used as given.
        if (searchDirectionMethod.hasRecommendedIntialStep()) {
            step = searchDirectionMethod.recommendedIntialStep();
            if (Optimizer.debug) System.out.println(getClass().getName()+".refine(): getting initial step for line optimizer");
            double f=linefunc.eval(step);
            if (lopt.shouldStop(new double[] { step }, f)) {
                // hole in one => don't do any optimization
                best = f;
                holeInOne = true;
            }
        }

        // check if we've interpolated our way out:
        if (!holeInOne) {

            // get initial bracket if needed:
            if (lopt instanceof INeedsInitialBracket) {
                if (Optimizer.debug)
                    System.out.println(getClass().getName()+".refine(): calculating bracket");
                
                double[] xt = new double[3], ft = new double[3];
                // The bracket search starts at parameter 0 with value best and fills three points
                // xt with their values ft.
                boolean success = ((INeedsInitialBracket)lopt).getIntialBracketMethod().calculateBracket(linefunc,0,best,xt,ft);
                if (success)
                    ((INeedsInitialBracket)lopt).setInitialBracket(xt,ft);
                else {
                    // If no bracket is found, a new Backtracking optimizer handles this step,
                    // starting from 0 with value best. The lineOptimizer field is not changed.
                    if (Optimizer.debug)
                        System.out.println(getClass().getName()+".refine(): change to backtracking line optimizer");
                    // change lopt to be 
                    // backtracking optimizer:
                    lopt = new Backtracking();
                    lopt.setObjectiveFunction(linefunc);
                    lopt.init(new double[]{0},best);
                }
            }
        
            if (Optimizer.debug)
                System.out.println(getClass().getName()+".refine(): starting 1D line search optimizer refine");
            // perform 1D line search:
            lopt.refineUntilConverged();

            // The new position is pos + step*n. For example, step 0.5 and n = (2, 0) move pos by
            // (1, 0).
            step = lopt.getCurrentPos()[0];
            best = lopt.getCurrentValue();
        }

        // update position:
        for (int i=0;i<pos.length;i++)
            pos[i] += step*n[i];

        // evaluate objective at the new position:
        objective.eval(pos);

        // update stopping condition:
        if (stoppingCondition!=null) stoppingCondition.update();
    }

    /**
     * Set the line optimizer for this converter.  This must be set before this can be used. The stopping condition on the line optimizer will be preserved.
     * The objective and gradient function of the line optimizer will be overwriten by this optimizer before calling
     * refine(), hence will be irrelevant.
     */
    public void setLineOptimizer(IOptimizer lineOptimizer) {

        // make sure line optimizer has a stopping condition set up:
        if (lineOptimizer.getStoppingCondition()==null)
            throw new RuntimeException("Linesearch optimizer must have stopping criterion");

        // make sure the line optimizer either calculates brackets or doesnt need them:
        if (lineOptimizer instanceof INeedsInitialBracket) {
            if (((INeedsInitialBracket)lineOptimizer).getIntialBracketMethod()==null)
                throw new RuntimeException("The given linesearch optimizer must have initial bracket method");
        }

        this.lineOptimizer = lineOptimizer;
    }

    public IOptimizer getLineOptimizer() {
        return lineOptimizer;
    }

    /**
     * The search direction method for this converter.
     */
    public void setSearchDirectionMethod(ISearchDirectionMethod searchDirectionMethod) {
        this.searchDirectionMethod = searchDirectionMethod;
        searchDirectionMethod.setOptimizer(this);
    }

    public ISearchDirectionMethod getSearchDirectionMethod() {
        return searchDirectionMethod;
    }

}
