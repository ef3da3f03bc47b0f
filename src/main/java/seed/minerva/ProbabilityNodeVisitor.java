package seed.minerva;

import java.util.ArrayList;
import java.util.List;

/** Collects the active probability nodes in the order they are visited. */
public class ProbabilityNodeVisitor implements NodeVisitor {

	private List<ProbabilityNode> visited = new ArrayList<ProbabilityNode>();

	public void visit(Node node) {
		if (node instanceof ProbabilityNode && ((ProbabilityNode) node).isActive())
			visited.add((ProbabilityNode) node);
	}

	public List<ProbabilityNode> getVisitedNodes() {
		return visited;
	}
}
