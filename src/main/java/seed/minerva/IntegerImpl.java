package seed.minerva;

import seed.minerva.nodetypes.IntegerValue;

/** A node holding a settable int. */
public class IntegerImpl extends NodeImpl implements IntegerValue {

	private int value;

	public IntegerImpl() {
	}

	public IntegerImpl(String name, int value) {
		super(name);
		this.value = value;
	}

	/** Adds the node to g if g is not null. */
	public IntegerImpl(Graph g, String name, int value) {
		this(name, value);
		if (g != null)
			g.addNode(this);
	}

	public int getInteger() {
		return value;
	}

	/** Fires a change only if the value differs. */
	public void setInteger(int value) {
		if (this.value != value) {
			this.value = value;
			setChanged();
		}
	}
}
