/*
 * Combines stopping conditions so the optimizer stops only when every operand wants to stop. The
 * init, reset, update and setOptimizer calls are passed on to each operand in array order. The
 * operands must be set, by the constructor or setOperands, before any call, since every method
 * loops over the array.
 */
package seed.optimization;

/**
 * And combination of an array of IStoppingCondition objects.
 */
public class StoppingAnd extends StoppingCondition {
	IStoppingCondition[] operands;
	public StoppingAnd() { super(); }
    public void init(double[] pos, double f)
    {
        for (int i=0;i<operands.length;i++)
            operands[i].init(pos,f);
    }
	public StoppingAnd(IStoppingCondition[] operands) {
		super();
		this.operands = operands;
	}
	
	public void setOperands(IStoppingCondition[] operands) { this.operands = operands; }
	public IStoppingCondition[] getOperands() { return operands; }
	
	/**
	 * And combination of operands.
	 */
	public boolean shouldStop() {
		// Starts at true, so an empty operand array stops at once. The loop breaks at the first
		// operand that does not want to stop, so later operands are not asked.
		boolean ret = true;
		for (int i=0; i<operands.length; i++) {
			if (!operands[i].shouldStop()) {
				ret = false;
                break;
            }
		}
		return ret;
	}
    /**
     * reset all operands
     */
    public void reset()
    {
        for (int i=0;i<operands.length;i++)
        {
            operands[i].reset();
        }
    }
	/**
	 * Updates all operands.
	 */
	public void update() {
		for (int i=0;i<operands.length;i++)
			operands[i].update();
	}

	/**
	 * Sets the optimizer for all operands.
	 */
	public void setOptimizer(IOptimizer optimizer) {
		for (int i=0;i<operands.length;i++)
			operands[i].setOptimizer(optimizer);
	}
}
