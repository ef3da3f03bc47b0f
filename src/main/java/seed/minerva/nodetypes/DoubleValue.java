package seed.minerva.nodetypes;

/** A node (or adapter) providing a single double. */
public interface DoubleValue {
	public double getDouble();
}
