package seed.minerva.nodetypes;

/** A node (or adapter) providing an int vector. */
public interface IntegerArray {
	public int[] getIntegerArray();
}
