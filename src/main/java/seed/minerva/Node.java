package seed.minerva;

import java.lang.reflect.Method;

/**
 * A node of a graphical model. Parents are bound into the node's connection points, see
 * {@link NodeImpl}.
 */
public interface Node extends GraphElement {

	/** Binds parent (or disconnects, if null) to the named connection point. */
	public void setConnection(String connectionName, Node parent);

	/** Binds the getter parent.methodName() to the named connection point. */
	public void setConnection(String connectionName, Node parent, String methodName);

	/**
	 * General form: a non-null parentInterface forces the slot, a non-null parentMethod binds a
	 * getter of the parent instead of the parent itself.
	 */
	public void setConnection(String connectionName, Node parent, Class parentInterface, Method parentMethod);

	public ConnectionPoint getConnection(String connectionName);

	/** The public no-argument method of this node with the given name. */
	public Method getMethod(String methodName);

	/** Marks the output of this node as changed; every descendant recomputes on its next update. */
	public void setChanged();

	/** Removes this node from its parents' children and disconnects it from all its children. */
	public void detachNode();
}
