package seed.minerva;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Base of all nodes: name, graph membership, connection points and change stamps.
 *
 * Changes are pulled, not pushed. A global clock ticks on every change; each node keeps the tick
 * of its own last change (setChanged, or a (dis)connection of one of its points).
 * {@link #latestStamp()} is the latest tick of the node and all its ancestors, memoised per clock
 * value, so a descendant sees a change without any broadcast. Stateful nodes compare it with what
 * they saw at their last update, see {@link StateFullNodeImpl}.
 */
public abstract class NodeImpl implements Node {

	/** Starts at 1, so transient memo fields (0 after deserialisation) are never taken as valid. */
	static final AtomicLong clock = new AtomicLong(1);

	private String name;
	Graph graph;
	final List<ConnectionPoint> connectionPoints = new ArrayList<ConnectionPoint>();
	final List<Node> children = new ArrayList<Node>();
	/** null = all implemented interfaces are visible to children. */
	Class[] visibleInterfaces;

	private long changeStamp;
	private transient long memoClock;
	private transient long memoStamp;

	/** Named after the class; used by the XML deserialiser, which sets the name afterwards. */
	public NodeImpl() {
		name = getClass().getSimpleName();
	}

	public NodeImpl(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPath() {
		return graph == null ? name : graph.getPath() + "/" + name;
	}

	public Graph getGraph() {
		return graph;
	}

	@Override
	public String toString() {
		return getPath();
	}

	/** A field of this node's class or any superclass, made accessible. */
	protected Field getField(String fieldName) {
		for (Class c = getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(fieldName);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
			}
		}
		throw new MinervaRuntimeException("No field '" + fieldName + "' in " + getClass().getName());
	}

	public void addConnectionPoint(ConnectionPoint connectionPoint) {
		connectionPoint.owner = this;
		connectionPoints.add(connectionPoint);
	}

	/** The named connection point, or null. */
	public ConnectionPoint getConnection(String connectionName) {
		for (ConnectionPoint cp : connectionPoints)
			if (cp.getName().equals(connectionName))
				return cp;
		return null;
	}

	public void setConnection(String connectionName, Node parent) {
		setConnection(connectionName, parent, null, null);
	}

	public void setConnection(String connectionName, Node parent, String methodName) {
		setConnection(connectionName, parent, null, parent.getMethod(methodName));
	}

	public void setConnection(String connectionName, Node parent, Class parentInterface, Method parentMethod) {
		ConnectionPoint cp = getConnection(connectionName);
		if (cp == null)
			throw new MinervaRuntimeException("Node " + getPath() + " has no connection point '" + connectionName + "'");
		Node oldParent = cp.getParent();
		cp.bind(parent, parentInterface, parentMethod);
		if (oldParent != null)
			((NodeImpl) oldParent).children.remove(this);
		if (parent != null)
			((NodeImpl) parent).children.add(this);
		// a new input changes this node's output too
		changeStamp = clock.incrementAndGet();
		parentReplaced(cp, oldParent, parent, parentMethod);
	}

	/** Hook called after every (dis)connection; overriders call super first. */
	public void parentReplaced(ConnectionPoint connectionPoint, Node oldParent, Node newParent, Method newMethod) {
	}

	/** Restricts the interfaces by which children may bind this node. */
	public void setVisibleInterfaces(Class[] interfaces) {
		visibleInterfaces = interfaces;
	}

	public Method getMethod(String methodName) {
		try {
			return getClass().getMethod(methodName);
		} catch (NoSuchMethodException e) {
			throw new MinervaRuntimeException("Node " + getPath() + " has no public method " + methodName + "()", e);
		}
	}

	public void detachNode() {
		for (ConnectionPoint cp : connectionPoints)
			if (cp.getParent() != null)
				((NodeImpl) cp.getParent()).children.remove(this);
		for (Node child : new ArrayList<Node>(children))
			for (ConnectionPoint cp : ((NodeImpl) child).connectionPoints)
				if (cp.getParent() == this)
					child.setConnection(cp.getName(), null);
	}

	public void setChanged() {
		setChanged(null);
	}

	/** Marks this node's output changed; property names matter to stateful nodes only. */
	public void setChanged(String property) {
		changeStamp = clock.incrementAndGet();
	}

	/** Latest change tick of this node and all its ancestors. */
	long latestStamp() {
		long now = clock.get();
		if (memoClock == now)
			return memoStamp;
		// set first, so a (mistaken) cycle ends here
		memoClock = now;
		memoStamp = changeStamp;
		long stamp = changeStamp;
		for (ConnectionPoint cp : connectionPoints)
			stamp = Math.max(stamp, cp.parentStamp());
		memoStamp = stamp;
		return stamp;
	}

	/** Moves the clock past the stamps read, so later changes are seen as newer. */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		clock.accumulateAndGet(changeStamp, Math::max);
	}
}
