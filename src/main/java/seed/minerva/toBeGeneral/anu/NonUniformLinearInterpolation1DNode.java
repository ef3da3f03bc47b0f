/*
 * Exposes a piecewise-linear one-dimensional profile as a graph node: eval first runs update,
 * which keeps a cached LinearInterp1D built from the connected knotXs and knotYs arrays, then
 * hands evaluation to it.
 */
package seed.minerva.toBeGeneral.anu;

import seed.minerva.ConnectionPoint;
import seed.minerva.StateFullNodeImpl;
import seed.minerva.nodetypes.DoubleArray;
import seed.minerva.nodetypes.ScalarFunction1D;

/**
 * Linear interpolation using non-uniformly spaced knots
 *
 */
public class NonUniformLinearInterpolation1DNode extends StateFullNodeImpl implements ScalarFunction1D {

    DoubleArray knotXs;
    DoubleArray knotYs;
    private LinearInterp1D prof;

    public NonUniformLinearInterpolation1DNode(String name) {
        super(name);
        addConnectionPoint(new ConnectionPoint("knotXs", DoubleArray.class, false, getField("knotXs")));
        addConnectionPoint(new ConnectionPoint("knotYs", DoubleArray.class, false, getField("knotYs")));
    }

    @Override
    public double[] eval(double[] pos) {
        update();
        return prof.eval(pos);
    }

    @Override
    public void updateState() {
        if (prof == null || isAncestorChanged("knotXs") || isAncestorChanged("knotYs") || isPropertyChanged("interpolationMode")) {
            // The interpolator is rebuilt only when absent or when a knot input changed, so
            // repeated eval calls reuse it; note the Ys are passed before the Xs.
            prof = new LinearInterp1D(knotYs.getDoubleArray(), knotXs.getDoubleArray());
        }
    }
}
