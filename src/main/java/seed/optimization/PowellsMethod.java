package seed.optimization;

import seed.digeom.Function;

/**
 * Powell's Method
 * 
 * Minimizes a function using conjugate directions but without calculating gradients.
 * The refinement step is not implemented yet.
 *
 */
public class PowellsMethod extends Optimizer 
{
    /**
     * init fills p with the identity, one unit vector per row. For dim 3 the rows are (1,0,0),
     * (0,1,0), (0,0,1).
     */
    double[][] p;
    
    public PowellsMethod(Function objective) {
        // With no stopping condition, shouldStop() only reacts to emergencyStop.
        this(objective,null);
    }

    public PowellsMethod(Function objective, IStoppingCondition stoppingCondition) {
        super();
        setObjectiveFunction(objective);
        setStoppingCondition(stoppingCondition);
    }

    public void init(double[] initialGuess, double f) {
        super.init(initialGuess,f);
        int dim = initialGuess.length;
        p = new double[dim][dim];
        for (int i=0;i<dim;i++)
            p[i][i] = 1;
    }

    public void refine() 
    { 
        throw new RuntimeException("Not yet implemented!");
    }

}
