package seed.minerva.diagnostics;

import seed.matrix.Mat;
import seed.minerva.ConnectionPoint;
import seed.minerva.GraphicalModel;
import seed.minerva.StateFullNodeImpl;
import seed.minerva.nodetypes.DoubleValue;

/**
 * Defines a straight line of sight between two end points
 *
 */
public class LineOfSight extends StateFullNodeImpl {
	// x,y,z position of the two end points
	DoubleValue x1;
	DoubleValue y1;
	DoubleValue z1;
	DoubleValue x2;
	DoubleValue y2;
	DoubleValue z2;

	/**
	 * dist[j] is the distance of points[*][j] from the first end point. Both arrays are rebuilt
	 * together in updateCoordinates.
	 */
	double[] dist;

	// x,y,z positions of the points sampling the LOS
	double[][] points;

	// number of points sampling the LOS
	int numPoints = 100;

	public LineOfSight() {
		this(null, "LOS");
	}

	public LineOfSight(GraphicalModel g, String name) {
		super(name);
		addConnectionPoint(new ConnectionPoint("x1", DoubleValue.class, false,
				getField("x1")));
		addConnectionPoint(new ConnectionPoint("y1", DoubleValue.class, false,
				getField("y1")));
		addConnectionPoint(new ConnectionPoint("z1", DoubleValue.class, false,
				getField("z1")));
		addConnectionPoint(new ConnectionPoint("x2", DoubleValue.class, false,
				getField("x2")));
		addConnectionPoint(new ConnectionPoint("y2", DoubleValue.class, false,
				getField("y2")));
		addConnectionPoint(new ConnectionPoint("z2", DoubleValue.class, false,
				getField("z2")));
		if (g != null)
			g.add(this);
	}

	/**
	 * Returns the coordinates xyz of the points sampling the line of sight.
	 * The points are uniformly distributed between the two end points.
	 *
	 * @return [3][numPoints] matrix with xyz of the points sampling the line of
	 *         sight
	 */
	public double[][] getPoints() {
		// The stored array itself is returned, so changes made by a caller persist until the next
		// recompute.
		update();
		return points;
	}

	/**
	 * Return the vector holding the distances of the points from the first
	 * end point
	 */
	public double[] getDistances() {
		update();
		return dist;
	}

	/**
	 * This returns the number of points sampling a Line Of Sight
	 */
	public int getNumPoints() {
		return this.numPoints;
	}

	/**
	 * This sets the number of points sampling a Line of Sight.
	 */
	public void setNumPoints(int n) {
		this.numPoints = n;
		// Marks the node changed so the next update() rebuilds dist and points at the new size.
		setChanged();
	}

	/**
	 * This returns n points uniformly sampling the whole line of sight, from
	 * the first to the second end point. l0 and l1 are not used.
	 */
	public double[][] getCoordinates(double l0, double l1, int n) {
		update();
		double[][] ret = new double[3][n];
		double x1v = x1.getDouble();
		double y1v = y1.getDouble();
		double z1v = z1.getDouble();
		double x2v = x2.getDouble();
		double y2v = y2.getDouble();
		double z2v = z2.getDouble();

		double length = Math.sqrt(Math.pow(x2v - x1v, 2)
				+ Math.pow(y2v - y1v, 2) + Math.pow(z2v - z1v, 2));

		// Coincident end points give length 0, and the direction components become NaN.
		double nx = (x2v - x1v) / length;
		double ny = (y2v - y1v) / length;
		double nz = (z2v - z1v) / length;

		for (int j = 0; j < n; j++) {
			// Both ends are included, at j = 0 and j = n - 1. For example, length 10 and n = 5
			// give d = 0, 2.5, 5, 7.5, 10.
			double d = j * length / (n - 1);
			ret[0][j] = x1v + d * nx;
			ret[1][j] = y1v + d * ny;
			ret[2][j] = z1v + d * nz;
		}
		return ret;
	}

	public double[][] getCoordinates(double l0, double l1, double step) {
		update();
		// Distances are measured from the first end point along the line and are not clipped to
		// its length, so points may lie beyond either end.
		double[] dist = Mat.linSpace(l0, l1, step);
		int n = dist.length;

		double[][] ret = new double[3][n];
		double x1v = x1.getDouble();
		double y1v = y1.getDouble();
		double z1v = z1.getDouble();
		double x2v = x2.getDouble();
		double y2v = y2.getDouble();
		double z2v = z2.getDouble();

		double length = Math.sqrt(Math.pow(x2v - x1v, 2)
				+ Math.pow(y2v - y1v, 2) + Math.pow(z2v - z1v, 2));

		double nx = (x2v - x1v) / length;
		double ny = (y2v - y1v) / length;
		double nz = (z2v - z1v) / length;

		for (int j = 0; j < n; j++) {
			ret[0][j] = x1v + dist[j] * nx;
			ret[1][j] = y1v + dist[j] * ny;
			ret[2][j] = z1v + dist[j] * nz;
		}
		return ret;
	}

	public double length() {
		update();
		double x1v = x1.getDouble();
		double y1v = y1.getDouble();
		double z1v = z1.getDouble();
		double x2v = x2.getDouble();
		double y2v = y2.getDouble();
		double z2v = z2.getDouble();

		double length = Math.sqrt(Math.pow(x2v - x1v, 2)
				+ Math.pow(y2v - y1v, 2) + Math.pow(z2v - z1v, 2));
		return length;
	}

	/**
	 * Returns the points at the given distances from the first end point, towards the second.
	 * This overload does not call update() and reads the end points as they currently are.
	 */
	public double[][] getCoordinates(double[] distances) {
		double x1v = x1.getDouble();
		double y1v = y1.getDouble();
		double z1v = z1.getDouble();
		double x2v = x2.getDouble();
		double y2v = y2.getDouble();
		double z2v = z2.getDouble();

		double[][] ret = new double[3][distances.length];
		double[] n = new double[] { x2v - x1v, y2v - y1v, z2v - z1v };
		double length = Math.sqrt(n[0] * n[0] + n[1] * n[1] + n[2] * n[2]);
		for (int i = 0; i < n.length; i++)
			n[i] /= length;
		for (int i = 0; i < distances.length; i++) {
			ret[0][i] = x1v + distances[i] * n[0];
			ret[1][i] = y1v + distances[i] * n[1];
			ret[2][i] = z1v + distances[i] * n[2];
		}
		return ret;
	}

	/**
	 * Computes the coordinates xyz of the points sampling the Line of Sight.
	 */
	private void updateCoordinates() {
		dist = new double[numPoints];
		points = new double[3][numPoints];

		double x1v = x1.getDouble();
		double y1v = y1.getDouble();
		double z1v = z1.getDouble();
		double x2v = x2.getDouble();
		double y2v = y2.getDouble();
		double z2v = z2.getDouble();

		double length = Math.sqrt(Math.pow(x2v - x1v, 2)
				+ Math.pow(y2v - y1v, 2) + Math.pow(z2v - z1v, 2));

		double nx = (x2v - x1v) / length;
		double ny = (y2v - y1v) / length;
		double nz = (z2v - z1v) / length;

		for (int j = 0; j < numPoints; j++) {
			// For example, length 10 and numPoints 5 give d = 0, 2.5, 5, 7.5, 10, so the last
			// point lands on the second end point.
			double d = j * length / (numPoints - 1);
			points[0][j] = x1v + d * nx;
			points[1][j] = y1v + d * ny;
			points[2][j] = z1v + d * nz;
			dist[j] = d;
		}
	}

	public double getX1() {
		return x1.getDouble();
	}

	public double getX2() {
		return x2.getDouble();
	}

	public double getY1() {
		return y1.getDouble();
	}

	public double getY2() {
		return y2.getDouble();
	}

	public double getZ1() {
		return z1.getDouble();
	}

	public double getZ2() {
		return z2.getDouble();
	}

	@Override
	public void updateState() {
		updateCoordinates();
	}
}
