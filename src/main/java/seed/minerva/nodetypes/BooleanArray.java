package seed.minerva.nodetypes;

/** A node (or adapter) providing a boolean vector, e.g. enable flags. */
public interface BooleanArray {
	public boolean[] getBooleanArray();
}
