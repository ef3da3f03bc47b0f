package seed.minerva;

import java.util.HashSet;
import java.util.Set;

/**
 * A node that caches state computed from its parents. Getters call {@link #update()}, which runs
 * {@link #updateState()} only when needed: on the first update, when a connected parent or any
 * of its ancestors changed since the last completed update, after a (dis)connection, or after
 * {@link #setChanged(String)} on this node. Inside updateState(), {@link #isAncestorChanged} and
 * {@link #isPropertyChanged} tell what changed. No broadcast is needed (see {@link NodeImpl}).
 */
public abstract class StateFullNodeImpl extends NodeImpl {

	private boolean updatedOnce;
	private boolean anyPropertyChanged;
	private Set<String> changedProperties = new HashSet<String>();

	/** Re-entry guard: getters called from inside updateState() do not update again. */
	private transient boolean updating;
	/** Clock value at which this node was last found up to date. */
	private transient long upToDateClock;

	public StateFullNodeImpl() {
	}

	public StateFullNodeImpl(String name) {
		super(name);
	}

	/** Recomputes the cached state of this node from its parents. */
	public abstract void updateState();

	public void update() {
		long now = clock.get();
		if (updating || now == upToDateClock)
			return;
		boolean needed = !updatedOnce || anyPropertyChanged;
		for (ConnectionPoint cp : connectionPoints) {
			cp.pendingStamp = cp.parentStamp();
			cp.changed = cp.reconnected || cp.getParent() != null && (!updatedOnce || cp.pendingStamp != cp.seenStamp);
			needed |= cp.changed;
		}
		if (needed) {
			updating = true;
			try {
				updateState();
			} finally {
				updating = false;
			}
			// stamps from before updateState(): changes made meanwhile are seen next time
			for (ConnectionPoint cp : connectionPoints) {
				cp.seenStamp = cp.pendingStamp;
				cp.changed = cp.reconnected = false;
			}
			updatedOnce = true;
			anyPropertyChanged = false;
			changedProperties.clear();
		}
		upToDateClock = now;
	}

	/**
	 * Whether the parent of the named point or any of its ancestors changed, or the point was
	 * (dis)connected, since the last completed update. True for every connected point on the
	 * first update; false for unknown names.
	 */
	public boolean isAncestorChanged(String connectionName) {
		ConnectionPoint cp = getConnection(connectionName);
		return cp != null && cp.changed;
	}

	/** Whether setChanged(property) was called since the last completed update. */
	public boolean isPropertyChanged(String property) {
		return changedProperties.contains(property);
	}

	/** Whether any setChanged(...) was called since the last completed update. */
	public boolean isPropertyChanged() {
		return anyPropertyChanged;
	}

	@Override
	public void setChanged(String property) {
		super.setChanged(property);
		anyPropertyChanged = true;
		if (property != null)
			changedProperties.add(property);
	}

	/**
	 * Releases bulky state before serialisation; overriders call super first. Flags "__tidyUp" so
	 * the next update rebuilds.
	 */
	public void tidyUpState() {
		setChanged("__tidyUp");
	}
}
