package seed.minerva.nodetypes;

/** A node (or adapter) providing a double vector. */
public interface DoubleArray {
	public double[] getDoubleArray();
}
