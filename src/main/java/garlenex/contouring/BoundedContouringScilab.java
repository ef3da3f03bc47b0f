package garlenex.contouring;

/**
 * {@link BoundedContouring} on the triangular ("Scilab") contourer: the same boundary handling,
 * LCFS bisection and FOFS tracing.
 */
public class BoundedContouringScilab extends ContouringTriangularScilab {

	/** Fast inside and crossing tests against the boundary polygon, on the contouring grid. */
	public OptimisedBoundaryHandler boundary;

	private final BoundedContouring.LCFSSearch search;

	/**
	 * @param f flat array indexed [nx*j+i]
	 */
	public BoundedContouringScilab(ContourCallback callbacks, double x0, double x1, int nx, double y0, double y1, int ny,
			double[] f, double[] bx, double[] by) {
		super(callbacks, x0, x1, nx, y0, y1, ny, f);
		boundary = new OptimisedBoundaryHandler(bx, by, x0, x1, nx, y0, y1, ny);
		search = new BoundedContouring.LCFSSearch(boundary, x, y) {
			@Override
			double node(int i, int j) {
				return BoundedContouringScilab.this.f[j * BoundedContouringScilab.this.nx + i];
			}

			@Override
			void route(ContourCallback cb) {
				BoundedContouringScilab.super.setCallbacks(cb);
			}

			@Override
			int trace(int i, int j, double level, boolean up) {
				clearFlags();
				return up ? contourFromSquare(i, j, i + 1, j, true, level) : contourFromSquare(i + 1, j, i, j, true, level);
			}
		};
		setCallbacks(callbacks);
	}

	@Override
	public void setCallbacks(ContourCallback callbacks) {
		super.setCallbacks(callbacks);
		if (search != null)
			search.user = callbacks;
	}

	/** @see BoundedContouring#getAllGridContours(double[]) */
	public void getAllGridContours(double[] levels) {
		getAllContours(levels);
	}

	/** @see BoundedContouring#getLastClosedContour(double, double, int, double, boolean) */
	public double[] getLastClosedContour(double x0, double y0, int maxBisects, double tol, boolean emitAttempts) {
		return search.lastClosed(x0, y0, maxBisects, tol, emitAttempts);
	}

	/** @see BoundedContouring#traceFirstOpenContourComplete() */
	public void traceFirstOpenContourComplete() {
		search.traceFOFS();
	}
}
