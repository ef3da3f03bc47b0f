package seed.minerva;

/** Callback for {@link Graph#topologicalSort(NodeVisitor)}. */
public interface NodeVisitor {
	public void visit(Node node);
}
