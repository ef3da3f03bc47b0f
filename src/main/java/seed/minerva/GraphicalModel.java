package seed.minerva;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * A graph with a joint probability: the sum of the log densities of its active probability
 * nodes (sub-graphs included). The active unobserved nodes are the free parameters.
 */
public class GraphicalModel extends Graph {

	public GraphicalModel() {
	}

	public GraphicalModel(String name) {
		super(name);
	}

	/** Active probability nodes of this graph and its sub-graphs, in graph order. */
	public List<ProbabilityNode> getActiveProbabilityNodes() {
		List<ProbabilityNode> ret = new ArrayList<ProbabilityNode>();
		for (Node n : getAllNodes())
			if (n instanceof ProbabilityNode && ((ProbabilityNode) n).isActive())
				ret.add((ProbabilityNode) n);
		return ret;
	}

	public List<ProbabilityNode> getObservedNodes() {
		return getActiveNodes(true);
	}

	/** The free parameters. */
	public List<ProbabilityNode> getUnobservedNodes() {
		return getActiveNodes(false);
	}

	private List<ProbabilityNode> getActiveNodes(boolean observed) {
		List<ProbabilityNode> ret = new ArrayList<ProbabilityNode>();
		for (ProbabilityNode n : getActiveProbabilityNodes())
			if (n.isObserved() == observed)
				ret.add(n);
		return ret;
	}

	/** Active probability nodes among the ancestors of node. */
	public List<ProbabilityNode> getActiveProbabilityNodeAncestors(Node node) {
		Set<Node> ancestors = new LinkedHashSet<Node>();
		collectAncestors(node, ancestors);
		List<ProbabilityNode> ret = new ArrayList<ProbabilityNode>();
		for (Node n : ancestors)
			if (n instanceof ProbabilityNode && ((ProbabilityNode) n).isActive())
				ret.add((ProbabilityNode) n);
		return ret;
	}

	private static void collectAncestors(Node node, Set<Node> ancestors) {
		for (ConnectionPoint cp : ((NodeImpl) node).connectionPoints) {
			Node p = cp.getParent();
			if (p != null && ancestors.add(p))
				collectAncestors(p, ancestors);
		}
	}

	/** Total dimension of the free parameters. */
	public int numFree() {
		int n = 0;
		for (ProbabilityNode p : getUnobservedNodes())
			n += p.dim();
		return n;
	}

	/** The values of the free parameters, concatenated in {@link #getUnobservedNodes()} order. */
	public double[] getFreeParameters() {
		List<ProbabilityNode> free = getUnobservedNodes();
		int n = 0;
		for (ProbabilityNode p : free)
			n += p.dim();
		double[] ret = new double[n];
		int k = 0;
		for (ProbabilityNode p : free) {
			int d = p.dim();
			if (p instanceof Univariate)
				ret[k] = ((Univariate) p).getDouble();
			else
				System.arraycopy(((Multivariate) p).getDoubleArray(), 0, ret, k, d);
			k += d;
		}
		return ret;
	}

	/** Splits params over the free parameters as {@link #getFreeParameters()} joins them. */
	public void setFreeParameters(double[] params) {
		int k = 0;
		for (ProbabilityNode p : getUnobservedNodes()) {
			int d = p.dim();
			if (p instanceof Univariate)
				((Univariate) p).setDouble(params[k]);
			else
				((Multivariate) p).setDoubleArray(Arrays.copyOfRange(params, k, k + d));
			k += d;
		}
	}

	/** Sum of logpdf() over the active probability nodes; -infinity as soon as one term is. */
	public double logPdf() {
		double sum = 0;
		for (ProbabilityNode n : getActiveProbabilityNodes()) {
			double l = n.logpdf();
			if (l == Double.NEGATIVE_INFINITY)
				return l;
			sum += l;
		}
		return sum;
	}

	/**
	 * Writes this graph (with everything it references, so the whole root graph) by Java
	 * serialisation. Call tidyUp() first to drop bulky or non-serialisable state.
	 *
	 * @param compress GZIP the stream
	 * @param verbose print the number of nodes written
	 */
	public void serializeState(OutputStream out, boolean compress, boolean verbose) throws IOException {
		GZIPOutputStream zip = compress ? new GZIPOutputStream(out) : null;
		ObjectOutputStream oos = new ObjectOutputStream(compress ? zip : out);
		oos.writeObject(this);
		oos.flush();
		if (compress)
			zip.finish();
		if (verbose)
			System.out.print("(" + getRootGraph().getAllNodes().size() + " nodes) ");
	}

	/** Reads a graph written by {@link #serializeState}; the flags must match those used there. */
	public static Graph deserializeState(InputStream in, boolean compress, boolean verbose) throws IOException {
		ObjectInputStream ois = new ObjectInputStream(compress ? new GZIPInputStream(in) : in);
		Graph g;
		try {
			g = (Graph) ois.readObject();
		} catch (ClassNotFoundException e) {
			throw new IOException("Graph stream refers to an unknown class", e);
		}
		if (verbose)
			System.out.print("(" + g.getRootGraph().getAllNodes().size() + " nodes) ");
		return g;
	}
}
