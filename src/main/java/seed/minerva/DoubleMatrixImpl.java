package seed.minerva;

import seed.minerva.nodetypes.DoubleMatrix;

/** A node holding a double matrix. */
public class DoubleMatrixImpl extends NodeImpl implements DoubleMatrix {

	private double[][] value;

	public DoubleMatrixImpl() {
	}

	/** Adds the node to g if g is not null. */
	public DoubleMatrixImpl(Graph g, String name, double[][] value) {
		super(name);
		this.value = value;
		if (g != null)
			g.addNode(this);
	}

	public double[][] getDoubleMatrix() {
		return value;
	}

	public void setDoubleMatrix(double[][] value) {
		this.value = value;
		setChanged();
	}
}
