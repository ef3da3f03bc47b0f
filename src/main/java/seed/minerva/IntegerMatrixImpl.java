/*
 * Node holding an int matrix; the getter hands out the stored array itself, and the setter
 * replaces it and marks the node changed.
 */
package seed.minerva;

import seed.minerva.nodetypes.IntegerMatrix;

/** A node holding an int matrix. */
public class IntegerMatrixImpl extends NodeImpl implements IntegerMatrix {

	private int[][] value;

	public IntegerMatrixImpl() {
	}

	public IntegerMatrixImpl(String name, int[][] value) {
		super(name);
		this.value = value;
	}

	public int[][] getIntegerMatrix() {
		return value;
	}

	/**
	 * Marks a change on every call, even when the same array is passed again, unlike
	 * IntegerImpl.setInteger, which compares values first.
	 */
	public void setIntegerMatrix(int[][] value) {
		this.value = value;
		setChanged();
	}
}
