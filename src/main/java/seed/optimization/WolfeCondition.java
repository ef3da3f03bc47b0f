/*
 * Stops when both the Armijo and curvature conditions hold, by wrapping the two in a StoppingAnd.
 * At init it takes the slope of the one-dimensional objective at the start point and gives it to
 * both conditions. The casts in this class rely on Armijo being operand 0 and curvature being
 * operand 1.
 */
package seed.optimization;

import seed.digeom.IFunction;

public class WolfeCondition extends StoppingCondition 
{
    StoppingAnd stop;
    static final int ARMIJO = 0;
    static final int CURVATURE = 1;

    public WolfeCondition()
    {
        stop = new StoppingAnd( 
                new IStoppingCondition[] {
                new ArmijoCondition(),
                new CurvatureCondition()} );
    }
    
    public WolfeCondition(double c1, double c2)
    {
        stop = new StoppingAnd( 
                new IStoppingCondition[] {
                new ArmijoCondition(c1),
                new CurvatureCondition(c2)} );
    }

    public boolean shouldStop() 
    { 
        return stop.shouldStop(); 
    }

    // takes optimizer position, and objective function value, initializes
    // the operands of this stopping condition.
    // should be an optimizer with a one dimensional domain
    public void init(double[] pos,double f) {
        // The optimizer must already be set, as Optimizer.setStoppingCondition does before it
        // calls init. Its objective must supply der(1), and only pos[0] is read.
        IFunction der = optimizer.getObjectiveFunction().der(1);
        double dfdx = der.eval(pos[0]);
        ((ArmijoCondition)stop.operands[0]).init(pos,f,dfdx);
        ((CurvatureCondition)stop.operands[1]).init(pos,f,dfdx,der);
    }

    public void setC1C2(double c1,double c2)
    {
        ((ArmijoCondition)stop.operands[0]).setC1(c1);
        ((CurvatureCondition)stop.operands[1]).setC2(c2);
    }

    public double getC1()
    {
        return ((ArmijoCondition)stop.operands[0]).getC1();
    }

    public double getC2()
    {
        return ((CurvatureCondition)stop.operands[1]).getC2();
    }

    public void update() { stop.update(); }
    public void reset() { stop.reset(); }
    /**
     * Both this object and the inner StoppingAnd keep the optimizer, so the two operands see the
     * same optimizer that init queries.
     */
    public void setOptimizer(IOptimizer optimizer) { 
        super.setOptimizer(optimizer); stop.setOptimizer(optimizer); }
};
