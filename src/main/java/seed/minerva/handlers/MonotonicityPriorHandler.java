/*
 * Attaches a monotonicity prior over a span of knots to the graph that already owns the
 * knot-position node. It converts an x range into start and end knot indices, stores them and the
 * two sigmas as nodes, and feeds the prior's differences and variances into an observed
 * multivariate normal. Unlike the other handlers it does not implement Handler.
 */
package seed.minerva.handlers;

import oneLiners.OneLiners;

import seed.minerva.DoubleImpl;
import seed.minerva.GraphicalModel;
import seed.minerva.IntegerImpl;
import seed.minerva.MultivariateNormal;
import seed.minerva.Node;
import seed.minerva.nodetypes.DoubleArray;
import seed.minerva.nodetypes.KnotMonotonicictyPrior;

public class MonotonicityPriorHandler {
    public Node knotXNode;
    public Node knotYNode;
    public IntegerImpl startIdx;
    public IntegerImpl endIdx;
    public DoubleImpl posSigma;
    public DoubleImpl negSigma;
    public KnotMonotonicictyPrior monotonicityPrior;
    public MultivariateNormal obs;

    public void build(DoubleArray knotX, DoubleArray knotY, double positiveSigma, double negativeSigma, double minX, double maxX) {
        knotXNode = (Node) knotX;
        knotYNode = (Node) knotY;
        // knotX must be a Node whose graph is a GraphicalModel; every node created below is added
        // to that graph.
        GraphicalModel g = (GraphicalModel) knotXNode.getGraph();
        // Setting up the monotonicity prior
        double[] x = knotX.getDoubleArray();
        int i0 = OneLiners.getNearestLowerIndex(x, minX);
        // The end index is one past the knot found for maxX, capped at the last knot index.
        int i1 = OneLiners.getNearestLowerIndex(x, maxX) + 1;
        if (i1 >= x.length) i1 = x.length - 1; // don't go over the end
        startIdx = new IntegerImpl(g, "startIdx", i0);
        endIdx = new IntegerImpl(g, "endIdx", i1);
        posSigma = new DoubleImpl(g, "posSigma", positiveSigma);
        negSigma = new DoubleImpl(g, "negSigma", negativeSigma);
        monotonicityPrior = new KnotMonotonicictyPrior(g, "monotonicityPrior");
        monotonicityPrior.setConnection("knotX", knotXNode);
        monotonicityPrior.setConnection("knotY", knotYNode);
        monotonicityPrior.setConnection("positiveDiffSigma", posSigma);
        monotonicityPrior.setConnection("negativeDiffSigma", negSigma);
        monotonicityPrior.setConnection("startIdx", startIdx);
        monotonicityPrior.setConnection("endIdx", endIdx);
        obs = new MultivariateNormal(g, "obs");
        // Mean and covariance come from the prior's getDiff and getSigma2 outputs, named as
        // strings.
        obs.setConnection("mean", monotonicityPrior, "getDiff");
        obs.setConnection("cov", monotonicityPrior, "getSigma2");
        // Marked observed, so this normal's value is treated as data.
        obs.setObserved(true);
    }
}
