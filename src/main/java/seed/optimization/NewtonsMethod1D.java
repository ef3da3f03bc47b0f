package seed.optimization;

import seed.digeom.Function;
import seed.digeom.IFunction;
import seed.digeom.operators.function.OpForwDiffDer;

/**
 * Newton's method iterative line minimization.
 * <p>
 * Note:  This optimizer uses the derivatives _of the objective function_
 * to compute newton steps, NOT the gradient of the high dimensional search.
 * <p>
 * Implementation: uses forward differences if no derivative available
 *                 Uses OpForwDiffDer(f,0,0) to find the derivative of the function you're slicing to!
 *
 */
public class NewtonsMethod1D extends LineOptimizer
{
    // holds 1st and 2nd derivative of objective:
    IFunction f, der;

    public NewtonsMethod1D() {
        super();
    }

    public NewtonsMethod1D(IStoppingCondition stop) {
        super();
        setStoppingCondition(stop);
    }

    public void refine() {
        double x0 = pos[0];
        double f0 = f.eval(x0);
        // f is the first derivative and der the second, so the step x0 - f'/f'' heads for a zero
        // of the slope. For x², starting at 3: 3 - 6/2 = 0. A zero second derivative jumps to x =
        // 1 instead of dividing.
        double df0 = der.eval(x0);
        // take a newton step:
        double x1 = df0==0 ? 1 /*df0 is 0 initially for planes*/ : x0 - f0/df0;
        double f1 = objective.eval(x1);
        // The step is kept only if it lowers best. Otherwise pos and best stay as they were.
        if (f1 < best) {
            pos[0] = x1;
            best = f1;
        }
        if (stoppingCondition!=null) stoppingCondition.update();
    }

    public void setObjectiveFunction(Function objective) {
        super.setObjectiveFunction(objective);
        // Uses the analytic derivative when available and a forward difference otherwise. The same
        // choice is applied again to f to get the second derivative.
        if (objective.canDifferentiate(0,new int[1])) {
            f = objective.der(0+1);
        } else {
            f = new OpForwDiffDer(objective,0,0);
        }
        if (f.canDifferentiate(0,new int[1])) {
            der = f.der(0+1);
        } else {
            der = new OpForwDiffDer(f,0,0);
        }
    }
}
