package garlenex.contouring;

/**
 * Contouring inside a bounding polygon (e.g. the first wall of a vessel). Besides contouring the
 * whole grid, it finds by bisection the last contour around a given point that closes without
 * crossing the boundary (the last closed flux surface, LCFS) and the first one that does not
 * (the first open flux surface, FOFS).
 * <p>
 * Both searches work along a ray: the grid row nearest the start point, from the node nearest
 * the start point towards increasing x, up to the first node beyond the boundary. The contour of
 * a level is traced from its first crossing of that ray.
 */
public class BoundedContouring extends Contouring {

	/** Fast inside and crossing tests against the boundary polygon, on the contouring grid. */
	public OptimisedBoundaryHandler boundary;

	private final LCFSSearch search;

	public BoundedContouring(ContourCallback callbacks, double x0, double x1, int nx, double y0, double y1, int ny,
			GridFunction f, double[] bx, double[] by) {
		super(callbacks, x0, x1, nx, y0, y1, ny, f);
		boundary = new OptimisedBoundaryHandler(bx, by, x0, x1, nx, y0, y1, ny);
		search = newSearch();
		setCallbacks(callbacks);
	}

	/**
	 * @param f flat array indexed [nx*j+i]
	 */
	public BoundedContouring(ContourCallback callbacks, double x0, double x1, int nx, double y0, double y1, int ny,
			double[] f, double[] bx, double[] by) {
		super(callbacks, x0, x1, nx, y0, y1, ny, f);
		boundary = new OptimisedBoundaryHandler(bx, by, x0, x1, nx, y0, y1, ny);
		search = newSearch();
		setCallbacks(callbacks);
	}

	private LCFSSearch newSearch() {
		return new LCFSSearch(boundary, x, y) {
			@Override
			double node(int i, int j) {
				return FVAL(i, j);
			}

			@Override
			void route(ContourCallback cb) {
				BoundedContouring.super.setCallbacks(cb);
			}

			@Override
			int trace(int i, int j, double level, boolean up) {
				clearFlags();
				return up ? contourFromEdge(i, j, EDGE_TOP, level) : contourFromEdge(i, j - 1, EDGE_BOTTOM, level);
			}
		};
	}

	@Override
	public void setCallbacks(ContourCallback callbacks) {
		super.setCallbacks(callbacks);
		if (search != null)
			search.user = callbacks;
	}

	/**
	 * All contours of the given levels on the whole grid, whether or not they cross the boundary.
	 */
	public void getAllGridContours(double[] levels) {
		getAllContours(levels);
	}

	/**
	 * Bisects the level between the grid value near (x0,y0) and the value at the first grid node
	 * beyond the boundary on the ray, until the last closed contour inside the boundary and the
	 * first open one differ by less than tol. The LCFS contour is then passed to the callbacks
	 * (after the attempts, if emitAttempts is set; otherwise it is the only output).
	 * 
	 * @param x0 start point, e.g. the magnetic axis; must be inside the boundary
	 * @param maxBisects most bisection steps
	 * @param emitAttempts pass every contour traced during the bisection to the callbacks
	 * @return {level of the LCFS, level of the FOFS}
	 * @throws ArithmeticException if no closed contour is found or the bisection does not converge
	 */
	public double[] getLastClosedContour(double x0, double y0, int maxBisects, double tol, boolean emitAttempts) {
		return search.lastClosed(x0, y0, maxBisects, tol, emitAttempts);
	}

	/**
	 * As {@link #getLastClosedContour(double, double, int, double, boolean)}, starting from the grid
	 * node inside the boundary with the lowest value, or the highest if findMaximum is set.
	 */
	public double[] getLastClosedContour(boolean findMaximum, int maxBisects, double tol, boolean emitAttempts) {
		double[] p = search.extremumInside(findMaximum);
		return search.lastClosed(p[0], p[1], maxBisects, tol, emitAttempts);
	}

	/**
	 * Traces the FOFS level found by the last getLastClosedContour() as two contours from the same
	 * start point on the ray, in opposite directions, each ending where it crosses the boundary
	 * (its last point is the crossing) with termination reason -1, or at the grid edge.
	 */
	public void traceFirstOpenContourComplete() {
		search.traceFOFS();
	}

	/**
	 * The bisection and ray logic, shared with {@link BoundedContouringScilab}. Subclasses supply
	 * the grid values and the tracing of one contour.
	 */
	static abstract class LCFSSearch {
		final OptimisedBoundaryHandler boundary;
		final double[] x, y;
		/** The callbacks set by the user, which the tracer is routed back to after a search. */
		ContourCallback user;
		/** The ray runs along grid row rayJ from node rayI0 to node rayI1. */
		int rayJ, rayI0, rayI1;
		double fofsLevel = Double.NaN;

		LCFSSearch(OptimisedBoundaryHandler boundary, double[] x, double[] y) {
			this.boundary = boundary;
			this.x = x;
			this.y = y;
		}

		abstract double node(int i, int j);

		/** Sends the tracer's output to cb. */
		abstract void route(ContourCallback cb);

		/**
		 * Clears the done flags and traces the level from its crossing of the grid edge between
		 * nodes (i,j) and (i+1,j), into increasing j if up is set, else into decreasing j.
		 * 
		 * @return the termination reason
		 */
		abstract int trace(int i, int j, double level, boolean up);

		double[] lastClosed(double x0, double y0, int maxBisects, double tol, boolean emitAttempts) {
			int nx = x.length, ny = y.length;
			rayJ = Math.min(Math.max(nearest(y, y0), 1), ny - 2);
			rayI0 = Math.min(nearest(x, x0), nx - 2);
			rayI1 = rayI0 + 1;
			while (rayI1 < nx - 1 && !boundary.isCrossing(x[rayI1 - 1], y[rayJ], x[rayI1], y[rayJ], null))
				rayI1++;
			fofsLevel = Double.NaN;
			double lo = node(rayI0, rayJ), hi = node(rayI1, rayJ);
			boolean found = false;
			try {
				for (int k = 0; k < maxBisects && !(found && Math.abs(hi - lo) < tol); k++) {
					double mid = 0.5 * (lo + hi);
					if (isClosed(mid, emitAttempts ? user : null)) {
						lo = mid;
						found = true;
					} else {
						hi = mid;
					}
				}
				if (!found)
					throw new ArithmeticException("No closed contour inside the boundary around (" + x0 + ", " + y0 + ").");
				if (Math.abs(hi - lo) >= tol)
					throw new ArithmeticException("LCFS bisection did not converge to " + tol + " in " + maxBisects + " steps.");
				isClosed(lo, user);
			} finally {
				route(user);
			}
			fofsLevel = hi;
			return new double[] { lo, hi };
		}

		void traceFOFS() {
			int i = Double.isNaN(fofsLevel) ? -1 : firstCrossing(fofsLevel);
			if (i < 0)
				throw new ArithmeticException("No first open contour: getLastClosedContour() has not succeeded.");
			try {
				traceStopped(i, fofsLevel, true, user);
				traceStopped(i, fofsLevel, false, user);
			} finally {
				route(user);
			}
		}

		double[] extremumInside(boolean findMaximum) {
			double best = Double.NaN, bx = Double.NaN, by = Double.NaN;
			for (int i = 0; i < x.length; i++)
				for (int j = 0; j < y.length; j++) {
					double v = node(i, j);
					if ((Double.isNaN(best) || (findMaximum ? v > best : v < best)) && boundary.isInside(x[i], y[j])) {
						best = v;
						bx = x[i];
						by = y[j];
					}
				}
			if (Double.isNaN(best))
				throw new ArithmeticException("No grid value inside the boundary.");
			return new double[] { bx, by };
		}

		private boolean isClosed(double level, ContourCallback target) {
			int i = firstCrossing(level);
			if (i < 0)
				return false;
			WallStop ws = traceStopped(i, level, true, target);
			return ws.reason == Contouring.RETURN_CLOSED && !ws.hitWall;
		}

		private WallStop traceStopped(int i, double level, boolean up, ContourCallback target) {
			WallStop ws = new WallStop(target);
			route(ws);
			int ret = trace(i, rayJ, level, up);
			// The triangular tracer can abort on its first point without reporting an end.
			if (!ws.ended)
				ws.contourEnd(level, ret);
			return ws;
		}

		/** The first ray edge (i,rayJ)-(i+1,rayJ) crossed by the level, or -1. */
		private int firstCrossing(double level) {
			for (int i = rayI0; i < rayI1; i++) {
				double a = node(i, rayJ), b = node(i + 1, rayJ);
				if (level > Math.min(a, b) && level <= Math.max(a, b))
					return i;
			}
			return -1;
		}

		private static int nearest(double[] a, double v) {
			int k = 0;
			for (int i = 1; i < a.length; i++)
				if (Math.abs(a[i] - v) < Math.abs(a[k] - v))
					k = i;
			return k;
		}

		/**
		 * Passes the contour on to target (which may be null) until it leaves the boundary. The
		 * crossing point is then passed as the last point and the trace is aborted.
		 */
		private class WallStop implements ContourCallback {
			final ContourCallback target;
			final double[] hit = new double[2];
			boolean started, hitWall, ended;
			int reason;
			double px, py;

			WallStop(ContourCallback target) {
				this.target = target;
			}

			@Override
			public boolean contourPoint(double level, double cx, double cy) {
				if (started ? boundary.isCrossing(px, py, cx, cy, hit) : !boundary.isInside(cx, cy)) {
					hitWall = true;
					if (target != null)
						target.contourPoint(level, started ? hit[0] : cx, started ? hit[1] : cy);
					return false;
				}
				started = true;
				px = cx;
				py = cy;
				return target == null || target.contourPoint(level, cx, cy);
			}

			@Override
			public boolean contourEnd(double level, int terminationReason) {
				ended = true;
				reason = terminationReason;
				return target == null || target.contourEnd(level, terminationReason);
			}
		}
	}
}
