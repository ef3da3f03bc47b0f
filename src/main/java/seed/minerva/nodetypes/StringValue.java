package seed.minerva.nodetypes;

/** A node (or adapter) providing a string. */
public interface StringValue {
	public String getString();
}
