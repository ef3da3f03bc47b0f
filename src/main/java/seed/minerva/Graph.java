package seed.minerva;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A named set of nodes and sub-graphs. Iteration follows insertion order, so graphs built or
 * deserialised the same way enumerate their nodes the same way.
 */
public class Graph implements GraphElement {

	private String name;
	private Graph parent;
	Set<Node> nodes = new LinkedHashSet<Node>();
	List<Graph> graphs = new ArrayList<Graph>();

	/** Named after the class; used by the XML deserialiser, which sets the name afterwards. */
	public Graph() {
		name = getClass().getSimpleName();
	}

	public Graph(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPath() {
		return parent == null ? name : parent.getPath() + "/" + name;
	}

	/** The graph containing this one, or null for a root graph. */
	public Graph getGraph() {
		return parent;
	}

	public Graph getRootGraph() {
		return parent == null ? this : parent.getRootGraph();
	}

	@Override
	public String toString() {
		return getPath();
	}

	/** Adds nodes and sub-graphs. */
	public void add(GraphElement... elements) {
		for (GraphElement e : elements) {
			if (e instanceof Graph)
				addGraph((Graph) e);
			else
				addNode((Node) e);
		}
	}

	/** Adds nodes, moving them out of any other graph they were in. */
	public void addNode(Node... newNodes) {
		for (Node n : newNodes) {
			NodeImpl node = (NodeImpl) n;
			if (node.graph != null && node.graph != this)
				node.graph.nodes.remove(n);
			node.graph = this;
			nodes.add(n);
		}
	}

	public void addGraph(Graph g) {
		if (g.parent != null && g.parent != this)
			g.parent.graphs.remove(g);
		g.parent = this;
		if (!graphs.contains(g))
			graphs.add(g);
	}

	/** Removes the node from this graph only; it stays connected. */
	public void removeNode(Node n) {
		if (nodes.remove(n))
			((NodeImpl) n).graph = null;
	}

	public void connect(Node child, String connectionName, Node parent) {
		child.setConnection(connectionName, parent);
	}

	/** The node of that name among this graph's own nodes, else the first in the sub-graphs, else null. */
	public Node getNode(String nodeName) {
		for (Node n : nodes)
			if (nodeName.equals(n.getName()))
				return n;
		for (Graph g : graphs) {
			Node n = g.getNode(nodeName);
			if (n != null)
				return n;
		}
		return null;
	}

	/** All nodes of this graph and its sub-graphs, own nodes first. */
	public Set<Node> getAllNodes() {
		Set<Node> all = new LinkedHashSet<Node>(nodes);
		for (Graph g : graphs)
			all.addAll(g.getAllNodes());
		return all;
	}

	/**
	 * Nothing to do: nodes pull changes from their ancestors when next read (see
	 * {@link NodeImpl}). Kept for callers that push changes explicitly.
	 */
	public void broadcastChanges() {
	}

	/** Visits all nodes of this graph and its sub-graphs, every node after its parents. */
	public void topologicalSort(NodeVisitor visitor) {
		Set<Node> all = getAllNodes();
		Set<Node> done = new HashSet<Node>();
		for (Node n : all)
			visitAfterParents(n, all, done, visitor);
	}

	private static void visitAfterParents(Node n, Set<Node> all, Set<Node> done, NodeVisitor visitor) {
		if (!done.add(n))
			return;
		for (ConnectionPoint cp : ((NodeImpl) n).connectionPoints) {
			Node p = cp.getParent();
			if (p != null && all.contains(p))
				visitAfterParents(p, all, done, visitor);
		}
		visitor.visit(n);
	}

	/** Calls tidyUpState() on every stateful node, including those of sub-graphs. */
	public void tidyUp() {
		for (Node n : getAllNodes())
			if (n instanceof StateFullNodeImpl)
				((StateFullNodeImpl) n).tidyUpState();
	}
}
