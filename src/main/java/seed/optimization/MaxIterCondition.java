package seed.optimization;

/**
 * 
 * A simple stopping condition that limits the maximum number of iterations.
 *
 */
public class MaxIterCondition extends StoppingCondition {

    /**
     * Counts update() calls since the last reset().
     */
    long iterationNum=0;
    long maxIteration=0;

    /**
     * Default constructor.  Must use setMaxIterations to initialize!
     */
    public MaxIterCondition() {
        super();
    }

    public MaxIterCondition(long stop) {
        super();
        maxIteration=stop;
    }

    /**
     * Sets the maximum number of allowable iterations.
     */
    public void setMaxIterations(long maxIter) {
        maxIteration=maxIter;
    }

    public long getMaxIteration()
    {
        return maxIteration;
    }

    /**
     * returns true once the iteration number reaches maxIteration, otherwise false.
     */
    public boolean shouldStop() {
        // With maxIteration 0, as left by the default constructor until setMaxIterations is
        // called, this stops at once. With 3, it stops after three updates.
        if (iterationNum>=maxIteration)
            return true;
        return false;
    }
    public void reset()
    {
        iterationNum=0;
    }
    /**
     * increments the iterationNum
     */
    public void update() {
        iterationNum++;
    }

}
