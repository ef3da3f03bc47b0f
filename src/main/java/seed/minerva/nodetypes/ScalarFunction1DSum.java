/*
 * Adds two connected one-dimensional scalar functions point by point at the same positions.
 */
package seed.minerva.nodetypes;

import seed.minerva.ConnectionPoint;
import seed.minerva.GraphicalModel;
import seed.minerva.Node;
import seed.minerva.NodeImpl;

/**
 * A sum of two 1D scalar functions:
 *
 * ScalarFunction1DSum(func1, func2) := func1 + func2
 *
 */
public class ScalarFunction1DSum extends NodeImpl
	implements ScalarFunction1D
{
	ScalarFunction1D func1;
	ScalarFunction1D func2;

	public ScalarFunction1DSum(String name) {

		super(name);

		addConnectionPoint(new ConnectionPoint("func1", ScalarFunction1D.class, false, getField("func1")));
		addConnectionPoint(new ConnectionPoint("func2", ScalarFunction1D.class, false, getField("func2")));
	}

	/**
	 * Adds the node to g first, then connects both inputs to the given functions.
	 */
	public ScalarFunction1DSum(GraphicalModel g, String name, ScalarFunction1D func1, ScalarFunction1D func2) {

		this(name);

		g.add(this);

		setConnection("func1", (Node) func1);
		setConnection("func2", (Node) func2);
	}

	public double[] eval(double[] x) {
		// The result length follows x, so each input must return at least x.length values; both
		// inputs are evaluated at the same positions.
		double[] ret = new double[x.length];

		double[] f1 = func1.eval(x);
		double[] f2 = func2.eval(x);

		for (int i=0; i<x.length; i++)
		{
			ret[i] = f1[i] + f2[i];
		}

		return ret;
	}

}
