package seed.minerva;

import seed.minerva.nodetypes.DoubleValueWriteable;

/** A node holding a settable double. */
public class DoubleImpl extends NodeImpl implements DoubleValueWriteable {

	private double value;

	public DoubleImpl() {
	}

	public DoubleImpl(String name) {
		super(name);
	}

	public DoubleImpl(String name, double value) {
		super(name);
		this.value = value;
	}

	/** Adds the node to g if g is not null. */
	public DoubleImpl(Graph g, String name, double value) {
		this(name, value);
		if (g != null)
			g.addNode(this);
	}

	public double getDouble() {
		return value;
	}

	/** Fires a change only if the value differs (so NaN always fires). */
	public void setDouble(double value) {
		if (this.value != value) {
			this.value = value;
			setChanged();
		}
	}
}
