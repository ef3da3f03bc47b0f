package garlenex.contouring;

/**
 * Receives the output of the contouring classes, point by point.
 */
public interface ContourCallback {

	/**
	 * Next point of the contour being traced.
	 * 
	 * @return false to abort the trace
	 */
	public boolean contourPoint(double level, double x, double y);

	/**
	 * End of the contour being traced.
	 * 
	 * @param terminationReason 0 closed, -1 aborted, -2 hit grid boundary, -3 failed
	 * @return false to abort the run
	 */
	public boolean contourEnd(double level, int terminationReason);
}
