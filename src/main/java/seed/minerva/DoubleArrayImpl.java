package seed.minerva;

import seed.minerva.nodetypes.DoubleArray;

/** A node holding a double vector. */
public class DoubleArrayImpl extends NodeImpl implements DoubleArray {

	private double[] value;

	public DoubleArrayImpl() {
	}

	/** Adds the node to g if g is not null. */
	public DoubleArrayImpl(Graph g, String name, double[] value) {
		super(name);
		this.value = value;
		if (g != null)
			g.addNode(this);
	}

	/** The held array itself: after editing it in place, call setChanged(). */
	public double[] getDoubleArray() {
		return value;
	}

	public void setDoubleArray(double[] value) {
		this.value = value;
		setChanged();
	}
}
