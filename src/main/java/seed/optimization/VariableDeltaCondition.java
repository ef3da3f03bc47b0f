/*
 * Sets the stop flag at the first update in which no coordinate of the optimizer's position has
 * moved more than delta since the last init or update.
 */
package seed.optimization;

/**
 * Stopping condition that terminates if a position variable doesnt
 * change more than a specified amount.
 *
 */
public class VariableDeltaCondition extends StoppingCondition {
    double[] last;
    boolean shouldStop = false;
    double delta = 1e-3;

    public VariableDeltaCondition(double delta) { setDelta(delta); }

    public double getDelta() { return delta; }
    public void setDelta(double delta) { this.delta = delta; }

    public void init(double[] pos, double f) {
        super.init(pos,f);
        shouldStop = false;
        last = (double[]) pos.clone();
    }

    public boolean shouldStop() { return shouldStop; }
    public void update() {
        double pos[] = optimizer.getCurrentPos();
        for (int i=0;i<pos.length;i++) {
            // With delta 1e-3 and last {0,0}, pos {0.0005,0.002} moves past delta in the second
            // coordinate, so last is replaced and no stop is set.
            if (Math.abs(pos[i]-last[i])>delta) {
                last = (double[]) pos.clone();
                return;
            }
        }
        last = (double[]) pos.clone();
        shouldStop = true;
    }
    public void reset() { shouldStop = false; }
}
