package seed.minerva.nodetypes;

/** A node (or adapter) providing a double matrix. */
public interface DoubleMatrix {
	public double[][] getDoubleMatrix();
}
