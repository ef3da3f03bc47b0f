package seed.minerva;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import seed.minerva.nodetypes.DoubleArray;
import seed.minerva.nodetypes.DoubleValue;
import seed.minerva.nodetypes.IntegerValue;

/**
 * Drawing of graphs with Graphviz: nodes (probability nodes as ellipses, grey when observed,
 * dashed when inactive; other nodes as boxes), one cluster per sub-graph, and an edge from each
 * parent to each child labelled with the connection name (and the getter, for method
 * connections).
 */
public class GraphUtil {

	public static void mustCreateDotImageFile(Graph g, boolean printValues, String format, String dotArgs, String outFile) {
		mustCreateDotImageFile(g, printValues, format, dotArgs, outFile, false);
	}

	/**
	 * Writes the Graphviz description of g and runs "dot -T&lt;format&gt; &lt;dotArgs&gt; -o outFile".
	 * Throws a MinervaRuntimeException if that fails.
	 *
	 * @param printValues add the values of value nodes (scalars, arrays as length and range)
	 * @param keepDot keep the description as outFile + ".dot"
	 */
	public static void mustCreateDotImageFile(Graph g, boolean printValues, String format, String dotArgs, String outFile, boolean keepDot) {
		File out = new File(outFile).getAbsoluteFile();
		out.getParentFile().mkdirs();
		File dot = new File(out.getPath() + ".dot");
		try {
			Files.write(dot.toPath(), dotDescription(g, printValues).getBytes(StandardCharsets.UTF_8));
			List<String> cmd = new ArrayList<String>(Arrays.asList("dot", "-T" + format));
			for (String a : dotArgs.trim().split("\\s+"))
				if (!a.isEmpty())
					cmd.add(a);
			cmd.addAll(Arrays.asList("-o", out.getPath(), dot.getPath()));
			Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
			String msg = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			if (p.waitFor() != 0)
				throw new MinervaRuntimeException("dot failed for " + outFile + ": " + msg);
		} catch (IOException | InterruptedException e) {
			throw new MinervaRuntimeException("Could not create graph image " + outFile, e);
		} finally {
			if (!keepDot)
				dot.delete();
		}
	}

	/** The Graphviz (dot language) description of g. */
	static String dotDescription(Graph g, boolean printValues) {
		Map<Node, String> ids = new LinkedHashMap<Node, String>();
		StringBuilder s = new StringBuilder("digraph " + quote(g.getName()) + " {\n");
		appendGraph(s, g, ids, printValues, "");
		for (Node n : new ArrayList<Node>(ids.keySet()))
			for (ConnectionPoint cp : ((NodeImpl) n).connectionPoints) {
				Node p = cp.getParent();
				if (p == null)
					continue;
				if (!ids.containsKey(p)) // a parent outside g
					appendNode(s, p, ids, printValues, "");
				String label = cp.getName();
				if (cp.getParentImplementingObject() != p) {
					String a = cp.getParentImplementingObject().toString();
					label += "\\n" + a.substring(a.lastIndexOf('.') + 1);
				}
				s.append(ids.get(p) + " -> " + ids.get(n) + " [label=" + quote(label) + "];\n");
			}
		return s.append("}\n").toString();
	}

	private static void appendGraph(StringBuilder s, Graph g, Map<Node, String> ids, boolean printValues, String indent) {
		for (Graph sub : g.graphs) {
			s.append(indent + "subgraph cluster_" + System.identityHashCode(sub) + " {\n" + indent + "label=" + quote(sub.getName()) + ";\n");
			appendGraph(s, sub, ids, printValues, indent + "  ");
			s.append(indent + "}\n");
		}
		for (Node n : g.nodes)
			appendNode(s, n, ids, printValues, indent);
	}

	private static void appendNode(StringBuilder s, Node n, Map<Node, String> ids, boolean printValues, String indent) {
		String id = "n" + ids.size();
		ids.put(n, id);
		String label = n.getName() + "\\n(" + n.getClass().getSimpleName() + ")";
		if (printValues)
			label += value(n);
		String style = "shape=box";
		if (n instanceof ProbabilityNode) {
			ProbabilityNode p = (ProbabilityNode) n;
			style = "shape=ellipse" + (p.isObserved() ? ", fillcolor=lightgrey" : "")
					+ (p.isObserved() && !p.isActive() ? ", style=\"filled,dashed\"" : p.isObserved() ? ", style=filled" : p.isActive() ? "" : ", style=dashed");
		}
		s.append(indent + id + " [label=" + quote(label) + ", " + style + "];\n");
	}

	/** The value of a value node as a label line, or "" for other nodes and nodes that cannot evaluate yet. */
	private static String value(Node n) {
		try {
			if (n instanceof DoubleValue)
				return "\\n= " + ((DoubleValue) n).getDouble();
			if (n instanceof IntegerValue)
				return "\\n= " + ((IntegerValue) n).getInteger();
			if (n instanceof DoubleArray) {
				double[] a = ((DoubleArray) n).getDoubleArray();
				if (a == null || a.length <= 4)
					return "\\n= " + Arrays.toString(a);
				double lo = a[0], hi = a[0];
				for (double v : a) {
					lo = Math.min(lo, v);
					hi = Math.max(hi, v);
				}
				return "\\n[" + a.length + "] in " + lo + " .. " + hi;
			}
		} catch (RuntimeException e) {
			return "\\n(no value: " + e.getClass().getSimpleName() + ")";
		}
		return "";
	}

	private static String quote(String s) {
		return "\"" + s.replace("\"", "\\\"") + "\"";
	}
}
