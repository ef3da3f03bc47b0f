package seed.minerva;

import seed.minerva.nodetypes.IntegerArray;

/** A node holding an int vector. */
public class IntegerArrayImpl extends NodeImpl implements IntegerArray {

	private int[] value;

	public IntegerArrayImpl() {
	}

	/** Adds the node to g if g is not null. */
	public IntegerArrayImpl(Graph g, String name, int[] value) {
		super(name);
		this.value = value;
		if (g != null)
			g.addNode(this);
	}

	public int[] getIntegerArray() {
		return value;
	}
}
