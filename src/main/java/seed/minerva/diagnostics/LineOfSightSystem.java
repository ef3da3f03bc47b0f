package seed.minerva.diagnostics;

import seed.minerva.ConnectionPoint;
import seed.minerva.Graph;
import seed.minerva.StateFullNodeImpl;
import seed.minerva.nodetypes.DoubleArray;

/**
 * Defines a set of LOS of known lengths and position and direction
 */
public class LineOfSightSystem extends StateFullNodeImpl {
    // x, y, z position of the "emitters", one entry for each LOS-i
    DoubleArray x1;
    DoubleArray y1;
    DoubleArray z1;
    // x, y, z position of the "receivers", one entry for each LOS-i
    DoubleArray x2;
    DoubleArray y2;
    DoubleArray z2;

    /**
     * dist[i][j] is the distance of points[i][*][j] from emitter i.
     */
    double[][] dist;

    // x, y, z positions of the points sampling the LOS system.
    // first dimension spans the LOS-i
    double[][][] points;

    /**
     * Shared by every LOS and must be at least 2; with 1 the spacing divides 0 by 0.
     */
    int numPoints = 100;

    public LineOfSightSystem() {
        this(null, "LOS");
    }

    public LineOfSightSystem(String name) {
        this(null, name);
    }

    public LineOfSightSystem(Graph g, String name) {
        super(name);
        addConnectionPoint(new ConnectionPoint("x1", DoubleArray.class, false, getField("x1")));
        addConnectionPoint(new ConnectionPoint("y1", DoubleArray.class, false, getField("y1")));
        addConnectionPoint(new ConnectionPoint("z1", DoubleArray.class, false, getField("z1")));
        addConnectionPoint(new ConnectionPoint("x2", DoubleArray.class, false, getField("x2")));
        addConnectionPoint(new ConnectionPoint("y2", DoubleArray.class, false, getField("y2")));
        addConnectionPoint(new ConnectionPoint("z2", DoubleArray.class, false, getField("z2")));
        if (g != null)
            g.add(this);
    }

    /**
     * Returns the coordinates xyz of the points sampling the lines of sight.
     * The points are uniformly distributed between the two end points of each line.
     * 
     * @return [numRays][3][numPoints] matrix with xyz of the points sampling
     *         each line of sight
     */
    public double[][][] getPoints() {
        update();
        return points;
    }

    public double[][] getDistances() {
        update();
        return dist;
    }

    /**
     * losNum indexes all six end-point arrays. Returns the points at the given distances from
     * emitter losNum, towards its receiver.
     */
    public double[][] getCoordinates(int losNum, double[] distances) {
        double[] x1v = x1.getDoubleArray();
        double[] y1v = y1.getDoubleArray();
        double[] z1v = z1.getDoubleArray();
        double[] x2v = x2.getDoubleArray();
        double[] y2v = y2.getDoubleArray();
        double[] z2v = z2.getDoubleArray();

        double[][] ret = new double[3][distances.length];
        double[] n = new double[] { x2v[losNum] - x1v[losNum], y2v[losNum] - y1v[losNum], z2v[losNum] - z1v[losNum] };
        double length = Math.sqrt(n[0] * n[0] + n[1] * n[1] + n[2] * n[2]);
        for (int i = 0; i < n.length; i++)
            n[i] /= length;
        for (int i = 0; i < distances.length; i++) {
            ret[0][i] = x1v[losNum] + distances[i] * n[0];
            ret[1][i] = y1v[losNum] + distances[i] * n[1];
            ret[2][i] = z1v[losNum] + distances[i] * n[2];
        }
        return ret;
    }

    public int getNumLOS() {
        update();
        // The count comes from x1 alone, and the other five arrays are expected to have the same
        // length.
        return x1.getDoubleArray().length;
    }

    public int getNumPoints() {
        return this.numPoints;
    }

    public void setNumPoints(int n) {
        this.numPoints = n;
        // Marks the node changed so the next update() reallocates dist and points.
        setChanged();
    }

    /**
     * Computes the coordinates xyz of the points sampling the LOS system.
     */
    private void updateCoordinates() {
        // Any end-point array shorter than x1 causes an ArrayIndexOutOfBoundsException in the loop
        // below.
        int numLos = x1.getDoubleArray().length;
        this.dist = new double[numLos][numPoints];
        this.points = new double[numLos][3][numPoints];

        double[] x1v = x1.getDoubleArray();
        double[] y1v = y1.getDoubleArray();
        double[] z1v = z1.getDoubleArray();
        double[] x2v = x2.getDoubleArray();
        double[] y2v = y2.getDoubleArray();
        double[] z2v = z2.getDoubleArray();

        for (int i = 0; i < numLos; i++) {
            double length = Math.sqrt(Math.pow(x2v[i] - x1v[i], 2) + Math.pow(y2v[i] - y1v[i], 2)
                    + Math.pow(z2v[i] - z1v[i], 2));

            double nx = (x2v[i] - x1v[i]) / length;
            double ny = (y2v[i] - y1v[i]) / length;
            double nz = (z2v[i] - z1v[i]) / length;

            for (int j = 0; j < numPoints; j++) {
                // Every LOS gets the same number of points, but the step length_i / (numPoints -
                // 1) differs per LOS.
                double d = j * length / (numPoints - 1);
                points[i][0][j] = x1v[i] + d * nx;
                points[i][1][j] = y1v[i] + d * ny;
                points[i][2][j] = z1v[i] + d * nz;
                dist[i][j] = d;
            }
        }
    }

    @Override
    public void updateState() {
        updateCoordinates();
    }

    public double[] getX1() {
        return x1.getDoubleArray();
    }

    public double[] getX2() {
        return x2.getDoubleArray();
    }

    public double[] getY1() {
        return y1.getDoubleArray();
    }

    public double[] getY2() {
        return y2.getDoubleArray();
    }

    public double[] getZ1() {
        return z1.getDoubleArray();
    }

    public double[] getZ2() {
        return z2.getDoubleArray();
    }
}
