package garlenex;

import java.util.ArrayList;

/**
 * Piecewise linear interpolation of values given at scattered points (x, y). The points are
 * Delaunay triangulated (Bowyer-Watson) and each triangle interpolates its three corner values
 * linearly. Points outside the triangulation, i.e. outside the convex hull, evaluate to
 * extrapValue.
 */
public class DelaunayTriangulationInterpolation {
	private double[] x, y, f;
	private double extrapValue;
	/** Corner point indices of each triangle, counterclockwise. */
	private int[][] tri;

	public DelaunayTriangulationInterpolation(double[] x, double[] y, double[] f, double extrapValue) {
		this.x = x;
		this.y = y;
		this.f = f;
		this.extrapValue = extrapValue;
		triangulate();
	}

	/** Replaces the values at the points; the triangulation is kept. */
	public void setF(double[] f) {
		this.f = f;
	}

	public double[] eval(double[] xq, double[] yq) {
		double[] ret = new double[xq.length];
		// Neighbouring queries often fall in the same triangle, so the search starts at the last hit.
		int last = 0;
		for (int q = 0; q < xq.length; q++) {
			ret[q] = extrapValue;
			for (int k = 0; k < tri.length; k++) {
				int t = (last + k) % tri.length;
				int a = tri[t][0], b = tri[t][1], c = tri[t][2];
				double det = (x[b] - x[a]) * (y[c] - y[a]) - (x[c] - x[a]) * (y[b] - y[a]);
				double wb = ((xq[q] - x[a]) * (y[c] - y[a]) - (x[c] - x[a]) * (yq[q] - y[a])) / det;
				double wc = ((x[b] - x[a]) * (yq[q] - y[a]) - (xq[q] - x[a]) * (y[b] - y[a])) / det;
				double eps = 1e-12;
				if (wb >= -eps && wc >= -eps && wb + wc <= 1 + eps) {
					ret[q] = (1 - wb - wc) * f[a] + wb * f[b] + wc * f[c];
					last = t;
					break;
				}
			}
		}
		return ret;
	}

	/** @return {x, y} of the points */
	public double[][] getPoints() {
		return new double[][] { x, y };
	}

	/**
	 * @return the corners of every triangle, one triangle per column: rows 0-2 hold the x of the
	 *         three corners and rows 3-5 their y
	 */
	public double[][] getTriangleVertexCoords() {
		double[][] ret = new double[6][tri.length];
		for (int t = 0; t < tri.length; t++)
			for (int k = 0; k < 3; k++) {
				ret[k][t] = x[tri[t][k]];
				ret[3 + k][t] = y[tri[t][k]];
			}
		return ret;
	}

	/** Bowyer-Watson: insert the points one by one into a triangulation of a large enclosing triangle. */
	private void triangulate() {
		int n = x.length;
		double x0 = Algorithms.min(x, null), x1 = Algorithms.max(x, null);
		double y0 = Algorithms.min(y, null), y1 = Algorithms.max(y, null);
		double size = Math.max(x1 - x0, y1 - y0), cx = (x0 + x1) / 2, cy = (y0 + y1) / 2;
		// Points n, n+1, n+2 are the corners of the enclosing triangle.
		double[] px = new double[n + 3], py = new double[n + 3];
		System.arraycopy(x, 0, px, 0, n);
		System.arraycopy(y, 0, py, 0, n);
		px[n] = cx - 20 * size; py[n] = cy - 10 * size;
		px[n + 1] = cx + 20 * size; py[n + 1] = cy - 10 * size;
		px[n + 2] = cx; py[n + 2] = cy + 20 * size;
		ArrayList<int[]> tris = new ArrayList<>();
		tris.add(new int[] { n, n + 1, n + 2 });
		for (int p = 0; p < n; p++) {
			ArrayList<int[]> edges = new ArrayList<>();
			for (int t = tris.size() - 1; t >= 0; t--) {
				int[] tr = tris.get(t);
				if (inCircumcircle(px, py, tr, px[p], py[p])) {
					tris.remove(t);
					for (int k = 0; k < 3; k++)
						addOrCancelEdge(edges, tr[k], tr[(k + 1) % 3]);
				}
			}
			// The edges of the cavity that belong to one removed triangle only form its outline.
			for (int[] e : edges)
				tris.add(new int[] { e[0], e[1], p });
		}
		ArrayList<int[]> keep = new ArrayList<>();
		for (int[] tr : tris)
			if (tr[0] < n && tr[1] < n && tr[2] < n)
				keep.add(tr);
		tri = keep.toArray(new int[keep.size()][]);
	}

	private static void addOrCancelEdge(ArrayList<int[]> edges, int a, int b) {
		for (int i = 0; i < edges.size(); i++) {
			int[] e = edges.get(i);
			if (e[0] == b && e[1] == a) {
				edges.remove(i);
				return;
			}
		}
		edges.add(new int[] { a, b });
	}

	/** Triangles are kept counterclockwise, so the usual determinant test applies. */
	private static boolean inCircumcircle(double[] px, double[] py, int[] t, double qx, double qy) {
		double ax = px[t[0]] - qx, ay = py[t[0]] - qy;
		double bx = px[t[1]] - qx, by = py[t[1]] - qy;
		double cx = px[t[2]] - qx, cy = py[t[2]] - qy;
		return (ax * ax + ay * ay) * (bx * cy - cx * by) - (bx * bx + by * by) * (ax * cy - cx * ay)
				+ (cx * cx + cy * cy) * (ax * by - bx * ay) > 0;
	}
}
