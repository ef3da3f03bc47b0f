package seed.optimization;

import seed.digeom.Function;
import seed.digeom.operators.function.OpFuncGradAnalytical;
import seed.digeom.operators.function.OpFuncGradForwDiff;

/**
 * Base class for search direction methods.  Contains the reference to the optimizer its using.
 * 
 * @see LineSearchOptimizer
 * 
 * This is an abstract base class for optimization strategies.  To make things more
 * modular an IOptimizer has-an ISearchDirectionMethod.
 * 
 * Concrete derived classes define the search direction method used in the optimization.
 * In the case of the LineSearchOptimizer, this is, as the name implies, just the direction along
 * which the optimizer should search.
 * 
 * Derived classes are allowed to keep track of various state along the way in any way they please.
 * 
 * Also, derived classes are allowed to adjust the underlying custom optimizers line search
 * optimizer any way they please.
 * 
 *
 */
public abstract class SearchDirectionMethod implements ISearchDirectionMethod {
    
    /**
     * Set by setOptimizer. updateObjectiveAndGradient dereferences it, so it must be set before
     * that is called.
     */
    IOptimizer optimizer;
    
    Function  objective  = null;
    Function  gradient   = null;
    /**
     * Stays null unless setForwardDifferenceStep is called, and is passed to OpFuncGradForwDiff as
     * it stands.
     */
    double[]  diffStep   = null;

    ////////////////////////////////////////
    // Implementation of ISearchDirectionMethod
    ////////////////////////////////////////
    public void   setOptimizer(IOptimizer optimizer) { this.optimizer = optimizer;  }
    public IOptimizer getOptimizer()                 { return this.optimizer; }

    /**
     * @return false because its not good practice to initialize based on ones bad guess :).
     * Derived classes should override this as necessary.
     */
    public boolean  hasRecommendedIntialStep()       { return false;   }
    /**
     * LineSearchOptimizer reads this only when hasRecommendedIntialStep() returns true.
     */
    public double   recommendedIntialStep()          { return 1;       }  // needs to make sense... might not be good for all objective functions...

    /**
     * Uses the same step for every coordinate. For step 1e-6 and dim 3 this gives {1e-6, 1e-6,
     * 1e-6}.
     */
    public void setForwardDifferenceStep(double step, int dim) {
        diffStep = new double[dim];
        for (int i=0;i<dim;i++)
            diffStep[i] = step;
    }

    /**
     * Stores the caller's array itself, so later changes to it change the steps used.
     */
    public void setForwardDifferenceStep(double[] step) {
        diffStep = step;
    }

    /**
     * The objective is compared by reference, so the gradient is rebuilt when the optimizer holds
     * a different Function object. Priority is the user gradient, then an analytic gradient, then
     * forward differences.
     */
    protected void updateObjectiveAndGradient() {
        // cache gradient function:
        Function userGradient = optimizer.getGradientFunction();
        // check if objective and gradient function are current.  if not, update them:
        if (optimizer.getObjectiveFunction() != this.objective) {
            objective = optimizer.getObjectiveFunction();
            // implement gradient based on given objective:
            if (userGradient != null) {
                gradient = userGradient;
            } else if (objective.canDifferentiate(0,new int[1])) {
                if (Optimizer.debug)
                    System.out.println(this.getClass().getName()+".updateObjectiveAndGradient(): using gradient stored in function (analytical)");
                gradient = new OpFuncGradAnalytical(objective);
            } else {
                if (Optimizer.debug)
                    System.out.println(this.getClass().getName()+".updateObjectiveAndGradient(): using forward difference gradient)");
                gradient   = new OpFuncGradForwDiff(objective,diffStep);
            }
        } else {
            // re-implement gradient from given objective, or update stored gradient to new
            // user specified gradient if needed:
            if (userGradient != null) {
                gradient = userGradient;
            } else if (gradient != null) {   // implement gradient
                if (objective.canDifferentiate(0,new int[1])) {
                    if (Optimizer.debug)
                        System.out.println(this.getClass().getName()+".updateObjectiveAndGradient(): using gradient stored in function (analytical)");
                    gradient = new OpFuncGradAnalytical(objective);
                } else {
                    if (Optimizer.debug)
                        System.out.println(this.getClass().getName()+".updateObjectiveAndGradient(): using forward difference gradient)");
                    gradient   = new OpFuncGradForwDiff(objective,diffStep);
                }
            }
        }
    }
}
