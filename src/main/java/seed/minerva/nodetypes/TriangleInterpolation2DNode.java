package seed.minerva.nodetypes;

import garlenex.DelaunayTriangulationInterpolation;

import seed.minerva.ConnectionPoint;
import seed.minerva.StateFullNodeImpl;

/**
 * Linear interpolation over the Delaunay triangulation of scattered points: "X" and "Y" give the
 * points and "Z" the values at them. Outside the triangulation eval gives the extrapolation value.
 * The triangulation is rebuilt when the points change; a change of Z only replaces the values.
 */
public class TriangleInterpolation2DNode extends StateFullNodeImpl implements ScalarFunction2D {

	DoubleArray X;
	DoubleArray Y;
	DoubleArray Z;
	double extrapolationValue;
	/** Not serialisable: released by tidyUpState and rebuilt on the next update. */
	transient DelaunayTriangulationInterpolation interp;

	public TriangleInterpolation2DNode(String name, double extrapolationValue) {
		super(name);
		this.extrapolationValue = extrapolationValue;
		addConnectionPoint(new ConnectionPoint("X", DoubleArray.class, false, getField("X")));
		addConnectionPoint(new ConnectionPoint("Y", DoubleArray.class, false, getField("Y")));
		addConnectionPoint(new ConnectionPoint("Z", DoubleArray.class, false, getField("Z")));
	}

	@Override
	public void updateState() {
		if (interp == null || isAncestorChanged("X") || isAncestorChanged("Y"))
			interp = new DelaunayTriangulationInterpolation(X.getDoubleArray(), Y.getDoubleArray(), Z.getDoubleArray(), extrapolationValue);
		else if (isAncestorChanged("Z"))
			interp.setF(Z.getDoubleArray());
	}

	public double[] eval(double[] x, double[] y) {
		update();
		return interp.eval(x, y);
	}

	public DelaunayTriangulationInterpolation getInterpolator() {
		update();
		return interp;
	}

	@Override
	public void tidyUpState() {
		super.tidyUpState();
		interp = null;
	}
}
