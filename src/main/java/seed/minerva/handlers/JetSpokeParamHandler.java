/*
 * Builds a named sub-graph holding a spoke-parameterised function together with uniform-prior
 * nodes for its centre position, per-spoke edge positions and per-node parameters, and wires them
 * all into the function. The build overloads must run first, since saveState and saveFuncGrid use
 * the fields they set. saveState writes the centre, edge, first-wall spoke coordinates and
 * parameter nodes as binary files under "/spokeFlux". loadState always throws and the sampling
 * hooks are empty.
 */
package seed.minerva.handlers;

import oneLiners.BinaryMatrixFile;
import oneLiners.OneLiners;

import seed.minerva.DoubleArrayImpl;
import seed.minerva.GraphicalModel;
import seed.minerva.IntegerArrayImpl;
import seed.minerva.MultivariateUniform;
import seed.minerva.Node;
import seed.minerva.diagnostics.FirstWall;
import seed.minerva.nodetypes.DoubleValue;
import seed.minerva.nodetypes.IntegerValue;
import seed.minerva.toBeGeneral.SpokeParameterisedFunction;

import otherSupport.NotImplementedException;

/**
 * Builds a spoke-parameterised function with its centre, edge and parameter
 * nodes into a sub-graph, and saves its state.
 */
public class JetSpokeParamHandler implements Handler {
    /**
     * Used as the sub-graph name by the build overload that takes no name.
     */
    public static final String defaultName = "JetSpokeFluxParamHandler";

    public final static String outputSubdir = "/spokeFlux";

    public GraphicalModel g;
    public DoubleArrayImpl spokeAngles;
    public IntegerArrayImpl paramedSpokeIndecies;
    public DoubleArrayImpl centrePositionMins;
    public DoubleArrayImpl centrePositionMaxs;
    public MultivariateUniform centrePositionsNode;
    public DoubleArrayImpl spokeEdgePositionMins;
    public DoubleArrayImpl spokeEdgePositionMaxs;
    public MultivariateUniform spokeEdgePositionsNode;
    public DoubleArrayImpl paramMins;
    public DoubleArrayImpl paramMaxs;
    public MultivariateUniform paramsNode;
    public SpokeParameterisedFunction spokeFunc;

    public void build(GraphicalModel parent, final IntegerValue pulseNode, final DoubleValue timeNode, final FirstWall firstwall, int nSpokes, int nParamedSpokes, int nNodesPerSpoke, double funcMin, double funcMax) {
        build(parent, defaultName, pulseNode, timeNode, firstwall, nSpokes, nParamedSpokes, nNodesPerSpoke, funcMin, funcMax);
    }

    /**
     * Requires nSpokes to be a multiple of nParamedSpokes; otherwise an IllegalArgumentException
     * is thrown before any spoke nodes are created, though the sub-graph and centre nodes are
     * already added.
     */
    public void build(GraphicalModel parent, String name, final IntegerValue pulseNode, final DoubleValue timeNode, final FirstWall firstwall, int nSpokes, int nParamedSpokes, int nNodesPerSpoke, double funcMin, double funcMax) {
        g = new GraphicalModel(name);
        parent.add(g);

        centrePositionMins = new DoubleArrayImpl(g, "centrePositionMins", new double[]{2.2, -1.});
        centrePositionMaxs = new DoubleArrayImpl(g, "centrePositionMaxs", new double[]{3.8, 1.0});
        // The centre has two coordinates, bounded by the min and max arrays above and starting at
        // 3.0 and 0.3.
        centrePositionsNode = new MultivariateUniform(g, "centrePositionsNode", centrePositionMins, centrePositionMaxs, new double[]{3.0, 0.3}, 2);
        // One {low, high} row per coordinate, narrower than the hard bounds.
        centrePositionsNode.setTypicalRangeOverride(new double[][]{{2.3, 3.8}, {-0.5, 0.5}});

        int[] spokeIdxs = new int[nParamedSpokes];
        if (nSpokes % nParamedSpokes != 0) {
            throw new IllegalArgumentException("nSpokes must be a multiple of nParamedSpokes");
        }
        // Parameterised spokes are spread evenly; e.g. nSpokes 12 and nParamedSpokes 4 give a step
        // of 3 and indices 0, 3, 6, 9.
        int dIdx = nSpokes / nParamedSpokes;
        for (int i = 0; i < nParamedSpokes; i++) {
            spokeIdxs[i] = i * dIdx;
        }

        // The last angle stops one step short of 2π so no spoke duplicates angle 0; e.g. 4 spokes
        // give 0, π/2, π, 3π/2.
        spokeAngles = new DoubleArrayImpl(g, "spokeAngles", OneLiners.linSpace(0, 2 * Math.PI * (nSpokes - 1) / nSpokes, nSpokes));
        paramedSpokeIndecies = new IntegerArrayImpl(g, "paramedSpokeIndecies", spokeIdxs);

        double[] edgePosMin = new double[nSpokes];
        double[] edgePosMax = new double[nSpokes];
        double[] edgePos = new double[nSpokes];

        // Every spoke edge is bounded to [0, 1] and starts at 0.9.
        for (int i = 0; i < nSpokes; i++) {
            edgePosMin[i] = 0.0;
            edgePosMax[i] = 1.0;
            edgePos[i] = 0.9;
        }

        spokeEdgePositionMins = new DoubleArrayImpl(g, "spokeEdgePositionMins", edgePosMin);
        spokeEdgePositionMaxs = new DoubleArrayImpl(g, "spokeEdgePositionMaxs", edgePosMax);
        spokeEdgePositionsNode = new MultivariateUniform(g, "spokeEdgePositionsNode", spokeEdgePositionMins, spokeEdgePositionMaxs, edgePos, 2);
        // Transposing two rows of length nSpokes gives one {0.5, 1.0} row per spoke, matching the
        // centre node's range layout.
        spokeEdgePositionsNode.setTypicalRangeOverride(OneLiners.transpose(new double[][]{OneLiners.fillArray(0.5, nSpokes), OneLiners.fillArray(1.0, nSpokes)}));

        // one set of nodes per parameterised spoke, plus the centre value
        int nParams = (nParamedSpokes) * nNodesPerSpoke + 1;
        double[] paramMin = new double[nParams];
        double[] paramMax = new double[nParams];
        double[] paramVal = new double[nParams];
        double peakVal;
        // Starts at three quarters of whichever bound has the larger magnitude, keeping its sign;
        // e.g. funcMin -2 and funcMax 1 give -1.5, and equal magnitudes pick funcMin.
        if (funcMax * funcMax > funcMin * funcMin) {
            peakVal = 3 * funcMax / 4;
        } else {
            peakVal = 3 * funcMin / 4;
        }
        for (int i = 0; i < nParamedSpokes; i++) {
            for (int j = 0; j < nNodesPerSpoke; j++) {
                paramMin[i * nNodesPerSpoke + j] = funcMin;
                paramMax[i * nNodesPerSpoke + j] = funcMax;
                // Parameters are laid out spoke by spoke; rho runs from 0 to 1 along a spoke, so
                // with 5 nodes the start values are 1, 0.75, 0.5, 0.25 and 0 times peakVal.
                double rho = j / (nNodesPerSpoke - 1.0);
                paramVal[i * nNodesPerSpoke + j] = (1 - rho) * peakVal;
            }
        }
        paramMin[nParams - 1] = funcMin;
        paramMax[nParams - 1] = funcMax;
        paramVal[nParams - 1] = peakVal;

        paramMins = new DoubleArrayImpl(g, "paramMins", paramMin);
        paramMaxs = new DoubleArrayImpl(g, "paramMaxs", paramMax);
        paramsNode = new MultivariateUniform(g, "paramsNode", paramMins, paramMaxs, paramVal, 2);
        // Cloning gives the range override its own copies of the bounds.
        paramsNode.setTypicalRangeOverride(OneLiners.transpose(new double[][]{paramMin.clone(), paramMax.clone()}));

        spokeFunc = new SpokeParameterisedFunction();
        g.add(spokeFunc);
        // Inputs are matched by connection name; the function reads the wall, spoke layout,
        // centre, edges and parameters from these six links.
        spokeFunc.setConnection("firstwall", (Node) firstwall);
        spokeFunc.setConnection("spokeAngles", spokeAngles);
        spokeFunc.setConnection("paramedSpokeIndecies", paramedSpokeIndecies);
        spokeFunc.setConnection("centrePosition", centrePositionsNode);
        spokeFunc.setConnection("spokeEdgePositions", spokeEdgePositionsNode);
        spokeFunc.setConnection("paramNodes", paramsNode);
    }

    @Override
    public void saveState(String destDir) {
        BinaryMatrixFile.mustWrite(destDir + outputSubdir + "/centrePos.bin", centrePositionsNode.getDoubleArray());
        BinaryMatrixFile.mustWrite(destDir + outputSubdir + "/edge.bin", spokeFunc.getEdge(), true);
        BinaryMatrixFile.mustWrite(destDir + outputSubdir + "/spokeFirstWallCoords.bin", spokeFunc.getSpokeFirstWallCoords(), true);
        double[][] nodeCoords = spokeFunc.getParamNodeCoords();
        // Three rows: the two coordinate rows from the function, then the current parameter
        // values.
        BinaryMatrixFile.mustWrite(destDir + outputSubdir + "/paramNodes.bin", new double[][]{nodeCoords[0], nodeCoords[1], paramsNode.getDoubleArray()}, true);
    }

    /**
     * Writes an (nZ+1) by (nR+1) table of the function's flux coordinate over an evenly spaced R-Z
     * grid; e.g. R0 2, R1 4, nR 3 give R columns 2, 3, 4, and the corner cell stays 0.
     */
    public void saveFuncGrid(String fileName, double R0, double R1, int nR, double Z0, double Z1, int nZ) {
        // first row holds R, first column holds Z
        double[][] psiN = new double[nZ + 1][nR + 1];
        double[] y = new double[nR];
        double[] R = OneLiners.linSpace(R0, R1, nR);
        System.arraycopy(R, 0, psiN[0], 1, nR);
        for (int i = 0; i < nZ; i++) {
            double Z = Z0 + i * (Z1 - Z0) / (nZ - 1);
            // Every point in the row shares this Z, while y stays all zeros.
            double[] Za = OneLiners.linSpace(Z, Z, nR);
            psiN[i + 1][0] = Z;
            // Only the first row of the flux-coordinate result is kept.
            System.arraycopy(spokeFunc.toFluxCoord(R, y, Za)[0], 0, psiN[i + 1], 1, nR);
        }
        BinaryMatrixFile.mustWrite(fileName, psiN, false);
    }

    @Override
    public void loadState(String destDir) {
        // State written by saveState cannot be read back through this handler.
        throw new NotImplementedException();
    }

    @Override
    public void initSampling(String destDir) {

    }

    @Override
    public void writeSample(int sampleNo) {

    }

    @Override
    public void endSampling() {

    }

}
