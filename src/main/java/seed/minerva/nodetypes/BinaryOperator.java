package seed.minerva.nodetypes;

import seed.minerva.Graph;
import seed.minerva.NodeImpl;

/**
 * Base of the two-argument operators (Divide, Subtract). Subclasses declare the "arg1"/"arg2"
 * connection points and pick their visible interfaces in parentReplaced.
 */
public abstract class BinaryOperator extends NodeImpl {

	public BinaryOperator(Graph g, String name) {
		super(name);
		if (g != null)
			g.addNode(this);
	}
}
