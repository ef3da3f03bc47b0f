/*
 * Combines stopping conditions so the optimizer stops as soon as any one operand wants to stop.
 * The init, reset, update and setOptimizer calls are passed on to each operand in array order, so
 * the operands must be set first.
 */
package seed.optimization;

/**
 * Or combination of IStoppingCondition objects:
 */
public class StoppingOr extends StoppingCondition {
	IStoppingCondition[] operands;
	public StoppingOr() {}
	public StoppingOr(IStoppingCondition[] operands) {
		this.operands = operands;
	}
    public void init(double[] pos, double f)
    {
        for (int i=0;i<operands.length;i++)
            operands[i].init(pos,f);
    }
	public IStoppingCondition[] getOperands() { return operands; }
	
	public void setOperands(IStoppingCondition[] operands) { this.operands = operands; }
	public boolean shouldStop() {
		// Starts at false, so an empty operand array never stops. The loop breaks at the first
		// operand that wants to stop.
		boolean ret = false;
		for (int i=0; i<operands.length; i++)
			if (operands[i].shouldStop()) {
				ret = true;
				break;
			}
		return ret;
	}
    /**
     * resets each operand objects.
     */
    public void reset()
    {
        for (int i=0;i<operands.length;i++)
        {
            operands[i].reset();
        }
    }

	public void update() {
		for (int i=0;i<operands.length;i++)
			operands[i].update();
	}
	
	public void setOptimizer(IOptimizer optimizer) {
		for (int i=0;i<operands.length;i++)
			operands[i].setOptimizer(optimizer);
	}
}
