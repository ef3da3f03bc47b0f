package seed.minerva.nodetypes;

/** A node (or adapter) providing an int matrix. */
public interface IntegerMatrix {
	public int[][] getIntegerMatrix();
}
