package seed.minerva.nodetypes;

/** A node (or adapter) providing a single int. */
public interface IntegerValue {
	public int getInteger();
}
