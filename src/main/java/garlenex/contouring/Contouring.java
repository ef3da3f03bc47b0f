package garlenex.contouring;

/**
 * <code>Contouring</code> class is a utility for efficient extraction of multiple 
 * contours from a 2D grid. It uses the fact that the contour either forms a closed
 * loop, or spans boundaries to limit repeat calculations. The definition for a contour
 * is any curve along which <em>f(x,y)</em> equals some constant.
 */
public class Contouring {
	protected int nx, ny;

	/** Grid point locations along x and y. */
	protected double[] x;
	protected double[] y;

	/**
	 * Interface calls to this object. This is where your application will handle
	 * the data which results from the contour calculation. For example if you
	 * are sending this info to OpenGL, it will be in here.
	 */
	private ContourCallback callbacks;

	/**
	 * These values are also column indices into the leaving-edge tables, so their order must stay
	 * top, right, bottom, left.
	 */
	public final static int EDGE_TOP = 0, EDGE_RIGHT = 1, EDGE_BOTTOM = 2,
			EDGE_LEFT = 3;

	public final static int RETURN_FAILED = -3, RETURN_HIT_GRID_BOUNDARY = -2,
			RETURN_ABORTED = -1, RETURN_CLOSED = 0;

	/**
	 * If the contour crosses the left or top edge of the [i,j] square then the
	 * TOP_DONE or LEFT_DONE bits are set for [i,j].
	 */
	private final int TOP_DONE = 0x01, LEFT_DONE = 0x02;

	public static interface GridFunction {
		/**
		 * Evaluate the function (ie look up f[i,j]) for contour calculations
		 * 
		 * @param i
		 *            column offset
		 * @param j
		 *            row offset
		 * @return the value at x[i] and y[j]
		 */
		public double eval(int i, int j);
	}
	
	public static class FlatArrayGrid implements GridFunction {
		public double[] data;
		int nx;
		public FlatArrayGrid(double[] data, int nx) {
			this.data = data;
			this.nx = nx;
		}
		@Override
		public double eval(int i, int j) {
			// The layout is row-major with rows of length nx: for nx = 4, (i=1, j=2) reads
			// data[9]. The array itself is kept, not copied.
			return data[j*nx + i];
		}
	}

	/**
	 * <code>f</code> is a GridFunction implementation for the scalar field that you
	 * want to investigate. By default it is just an access to a flat array of values.
	 */
	protected GridFunction f;

	/**
	 * The <code>done[]</code> array holds the TOP_DONE and LEFT_DONE bits of
	 * the grid edges that have already been crossed by a contour, indexed as
	 * <code>[nx*j+i]</code>.
	 */
	private int done[];

	private static final int X = -1;

	/**
	 * Looks up the edge that a contour leaves a grid square across, indexed by
	 * square type and entering edge. Used by
	 * <code>getLeavingEdgeOld(i,j,enteringEdge,level)</code>.
	 * 
	 * Possible leaving edges. (-1 = impossible)  
	 */
	private static final int leavingEdgeTableOld[][] = { /* 0,1,2,3 */
	/*
	 * Note, case 0 is all below the level and case 15 is all at or above
	 * the level.
	 */
	{ X, X, X, X }, /* case 0 */

	{ X, 2, 1, X }, /* case 1 */

	{ X, X, 3, 2 }, /* case 2 */

	{ X, 3, X, 1 }, /* case 3 */

	{ 1, X, X, X }, /* case 4 */

	{ 2, X, X, X }, /* case 5 */

	{ 1, X, 3, 2 }, /* case 6 */

	{ 3, X, X, X }, /* case 7 */

	{ 3, X, X, X }, /* case 8 */

	{ 3, 2, 1, X }, /* case 9 */

	{ 2, X, X, X }, /* case 10 */

	{ 1, X, X, X }, /* case 11 */

	{ X, 3, X, 1 }, /* case 12 */

	{ X, X, 3, 2 }, /* case 13 */

	{ X, 2, 1, X }, /* case 14 */

	{ X, X, X, X }, /* case 15 */

	{ 3, 2, 1, X } /* case 16 */, { 1, X, 3, 2 } /* case 17 */
	};

	/**
	 * Looks up the edge that a contour leaves a grid square across, indexed by
	 * square type and entering edge. Used by
	 * <code>getLeavingEdge(i,j,enteringEdge,level)</code>.
	 * 
	 * The square type adds BL = 8, BR = 4, TR = 2, TL = 1 for each corner
	 * that is below the level.
	 */
	private static final int leavingEdgeMainTable[][] = { /* 0,1,2,3 */
	{ X, X, X, X }, /* case 0 */

	{ 3, X, X, 0 }, /* case 1 */

	{ 1, 0, X, X }, /* case 2 */

	{ X, 3, X, 1 }, /* case 3 */

	{ X, 2, 1, X }, /* case 4 */

	/*
	 * Saddle point. See leavingEdgeAmbiguousTable[] for values.
	 */
	{ 4, 4, 4, 4 }, /* case 5 */

	{ 2, X, 0, X }, /* case 6 */

	{ X, X, 3, 2 }, /* case 7 */

	{ X, X, 3, 2 }, /* case 8 */

	{ 2, X, 0, X }, /* case 9 */

	/*
	 * Saddle point. See leavingEdgeAmbiguousTable[] for values.
	 */
	{ 5, 5, 5, 5 }, /* case 10 */

	{ X, 2, 1, X }, /* case 11 */

	{ X, 3, X, 1 }, /* case 12 */

	{ 1, 0, X, X }, /* case 13 */

	{ 3, X, X, 0 }, /* case 14 */

	{ X, X, X, X } /* case 15 */
	};

	/**
	 * If we're in an ambiguous case (i.e. leavingEdge == 4 or 5) then this is the
	 * look up table for what to do. The first index is 0 or 1, chosen from the
	 * saddle type and the value at the cell centre. The second index is the
	 * entering edge, as for the other edge mappings.
	 */
	private static final int leavingEdgeAmbiguousTable[][] = { /* 0,1,2,3 */
	/* 0 */{ 3, 2, 1, 0 }, { 1, 0, 3, 2 } };

	/**
	 * Older version of the method which uses an 18 entry table, with the two
	 * saddle cases resolved by the value at the cell centre.
	 * 
	 * @param i
	 *            x position of the square cell (column)
	 * @param j
	 *            y position of the square cell (row)
	 * @return the edge the contour leaves the cell across
	 */
	public final int getLeavingEdgeOld(int i, int j, int enteringEdge,
			double level) {
		boolean tl = FVAL(i, j) >= level;
		boolean tr = FVAL(i + 1, j) >= level;
		boolean br = FVAL(i + 1, j + 1) >= level;
		boolean bl = FVAL(i, j + 1) >= level;

		// This encoding is reversed from getLeavingEdge: TL=8, TR=4, BL=2 and BR=1, set for
		// corners at or above the level. Its case numbers therefore do not match
		// leavingEdgeMainTable. Cases 6 and 9 are the saddles, moved to 16 and 17 when the centre
		// average is above the level.
		int tabIdx = (tl ? 8 : 0) + (tr ? 4 : 0) + (bl ? 2 : 0) + (br ? 1 : 0);

		if (tabIdx == 6) {
			if ((FVAL(i, j) + FVAL(i, j + 1) + FVAL(i + 1, j + 1) + FVAL(i + 1,
					j))
					/ 4. > level)
				tabIdx = 16;
		} else if (tabIdx == 9) {
			if ((FVAL(i, j) + FVAL(i, j + 1) + FVAL(i + 1, j + 1) + FVAL(i + 1,
					j))
					/ 4. > level)
				tabIdx = 17;
		}

		if (tabIdx == 0 || tabIdx == 15) {
			/*
			 * Get us off the singular value.
			 */

			double fC = (FVAL(i, j) + FVAL(i, j + 1) + FVAL(i + 1, j + 1) + FVAL(
					i + 1, j)) / 4.0;

			// With all four corners on one side, the level is nudged a millionth of the way toward
			// the centre average and the lookup is retried. For example, level 2 with centre 4
			// retries at 2.000002.
			return getLeavingEdgeOld(i, j, enteringEdge,
					level + 0.000001 * (fC - level));
		}

		{
			int ret = leavingEdgeTableOld[tabIdx][enteringEdge];

			// An X entry means the contour cannot enter that edge for this square type.
			if (ret == X) {
				debugDumpState(i, j, enteringEdge, level);
				throw new RuntimeException("Contouring got lost. "
						+ "Shouldn't be entering edge " + enteringEdge
						+ " of a square type " + tabIdx + ".\n");
			}

			return ret;
		}
	}

	/**
	 * Finds the edge a contour leaves a grid square across, using a 16 entry
	 * table with the saddle cases (4 and 5) resolved by the value at the cell
	 * centre.
	 * 
	 * @param i
	 *            x position of the square cell (column)
	 * @param j
	 *            y position of the square cell (row)
	 * @return the edge the contour leaves the cell across
	 */
	public final int getLeavingEdge(int i, int j, int enteringEdge, double level) {
		boolean tl = FVAL(i, j) < level;
		boolean tr = FVAL(i + 1, j) < level;
		boolean br = FVAL(i + 1, j + 1) < level;
		boolean bl = FVAL(i, j + 1) < level;

		// Bits are BL=8, BR=4, TR=2 and TL=1, set for corners strictly below the level. A corner
		// equal to the level therefore counts as above, which matches isOnEdge. For example, TL
		// and BR below gives 1+4 = 5, a saddle.
		int tabIdx = (bl ? 8 : 0) + (br ? 4 : 0) + (tr ? 2 : 0) + (tl ? 1 : 0);

		int ret = leavingEdgeMainTable[tabIdx][enteringEdge];

		if ((ret & 4) != 0) {
			/*
			 * Saddle point: resolve it using the value at the cell centre.
			 */
			if (ret == 4) {
				if ((FVAL(i, j) + FVAL(i, j + 1) + FVAL(i + 1, j + 1) + FVAL(
						i + 1, j))
						/ 4. < level) {
					ret = leavingEdgeAmbiguousTable[1][enteringEdge];
				} else {
					ret = leavingEdgeAmbiguousTable[0][enteringEdge];
				}
			} else {
				if ((FVAL(i, j) + FVAL(i, j + 1) + FVAL(i + 1, j + 1) + FVAL(
						i + 1, j))
						/ 4. < level) {
					ret = leavingEdgeAmbiguousTable[0][enteringEdge];
				} else {
					ret = leavingEdgeAmbiguousTable[1][enteringEdge];
				}
			}

		}

		// An exit outside 0..3 means the contour could not have entered this way. The cell state
		// is dumped and an exception thrown.
		if (!(ret > -1 && ret <= 3)) {
			debugDumpState(i, j, enteringEdge, level);
			throw new RuntimeException("Contouring got lost. "
					+ "Shouldn't be entering edge " + enteringEdge
					+ " of a square type " + tabIdx + ".\n");
		}

		return ret;
	}

	/**
	 * Starts a contour from the first unfinished edge of the square (top,
	 * right or bottom) that the contour crosses. It returns the result of
	 * <code>contourFromEdge(..)</code>.
	 * 
	 * @return -1 if no such edge was found, otherwise the result of
	 *         <code>contourFromEdge(..)</code>
	 */
	public int contourFromSquare(int i, int j, double level) {
		/* Start looking for contour crossings around the square: */
		for (int edge = 0; edge < 3; edge++) {
			// Only top, right and bottom are tried. The left edge of (i,j) is the right edge of
			// (i-1,j), which getRemainingContours visits earlier; for i = 0 it is a boundary edge,
			// handled by getBoundaryContours.
			if ((!isEdgeDone(i, j, edge)) && isOnEdge(i, j, edge, level)) {
				return contourFromEdge(i, j, edge, level);
			}
		}
		// -1 means no unmarked edge of this square carries the level.
		return -1;
	}

	public boolean isEdgeDone(int i, int j, int edge) {
		// Right and bottom are stored as the left bit of (i+1,j) and the top bit of (i,j+1), so
		// each shared edge has exactly one bit.
		switch (edge) {
		default:
			return false;
		case EDGE_TOP:
			return IS_TOP_DONE(i, j);
		case EDGE_RIGHT:
			return IS_LEFT_DONE(i + 1, j);
		case EDGE_BOTTOM:
			return IS_TOP_DONE(i, j + 1);
		case EDGE_LEFT:
			return IS_LEFT_DONE(i, j);
		}
	}

	/**
	 * Is the contour we want on this edge?
	 * 
	 * @return boolean if the contour passes across this edge, or not
	 */
	public boolean isOnEdge(int i, int j, int enteringEdge, double level) {
		// The crossing test is half-open: the level must be above the lower end and at or below
		// the higher one. With ends 1 and 3, level 1 gives false and level 3 gives true, so an
		// edge counts as crossed exactly when one end is below the level. A NaN end makes both
		// comparisons false.
		double fA, fB;

		switch (enteringEdge) {
		case EDGE_TOP: {
			fA = FVAL(i + 1, j);
			fB = FVAL(i, j);
		}
			break;
		case EDGE_RIGHT: {
			fA = FVAL(i + 1, j + 1);
			fB = FVAL(i + 1, j);
		}
			break;
		case EDGE_BOTTOM: {
			fA = FVAL(i + 1, j + 1);
			fB = FVAL(i, j + 1);
		}
			break;
		case EDGE_LEFT: {
			fA = FVAL(i, j + 1);
			fB = FVAL(i, j);
		}
			break;

		default:
			throw new RuntimeException("Unrecognised edge type '"
					+ enteringEdge + "'.");
		}

		/* Do fA and fB lie either side of the level? */
		if (level > Math.min(fA, fB) && level <= Math.max(fA, fB))
			return true;
		return false;
	}

	/**
	 * 
	 * @param hitPos
	 *            <code>hitPos</code> is a double[] array of size 2 to pass
	 *            contour crossing positions back. X and Y. The position is
	 *            interpolated linearly based on the level.
	 * @return the fraction of the intersection along the edge, in [0,1] if
	 *         the level lies on the edge
	 */
	public double getCrossingPoint(int i, int j, int edge, double level,
			double[] hitPos, boolean sanityCheck) {
		double f;
		// f is the fraction from x[i] toward x[i+1], or from y[j] toward y[j+1]. Corners 1 and 3
		// with level 2 give f = 0.5, the midpoint of the edge.
		switch (edge) {
		case EDGE_TOP:
			f = (level - FVAL(i, j)) / (FVAL(i + 1, j) - FVAL(i, j));
			hitPos[0] = x[i] + f * (x[i + 1] - x[i]);
			hitPos[1] = y[j];
			break;

		case EDGE_RIGHT:
			f = (level - FVAL(i + 1, j)) / (FVAL(i + 1, j + 1) - FVAL(i + 1, j));
			hitPos[0] = x[i + 1];
			hitPos[1] = y[j] + f * (y[j + 1] - y[j]);
			break;

		case EDGE_BOTTOM:
			f = (level - FVAL(i, j + 1)) / (FVAL(i + 1, j + 1) - FVAL(i, j + 1));
			hitPos[0] = x[i] + f * (x[i + 1] - x[i]);
			hitPos[1] = y[j + 1];
			break;

		case EDGE_LEFT:
			f = (level - FVAL(i, j)) / (FVAL(i, j + 1) - FVAL(i, j));
			hitPos[0] = x[i];
			hitPos[1] = y[j] + f * (y[j + 1] - y[j]);
			break;

		default:
			throw new RuntimeException("Unrecognised edge type '" + edge + "'.");
		}

		// With sanityCheck set, a level outside the edge's corner range throws instead of
		// returning a point beyond the edge.
		if (sanityCheck && (f < 0 || f > 1)) {
			/*
			 * There is an error if the contour does not cut the edge of the
			 * grid cell.
			 */
			debugDumpState(i, j, edge, level);

			throw new IllegalArgumentException("Edge " + edge + " of cell (" + i
					+ "," + j + ") doesn't contain the level f=" + level);
		}
		return f;
	}

	/**
	 * A contour entered the grid cell across this edge. Follow it.
	 * 
	 * @return <code>0</code> if the contour is closed, <code>-1</code> if
	 *         the processing was aborted, <code>-2</code> if the contour hit
	 *         the boundary or <code>-3</code> if it entered a cell with a NaN
	 *         value
	 */
	public int contourFromEdge(final int i0, final int j0, int enteringEdge,
			double level) {

		// The entering edge is marked before anything else, so that a closed loop can recognise
		// its starting edge when it comes back round to it.
		int i = i0;
		int j = j0;
		/* Mark edge as done: */
		switch (enteringEdge) {
		case EDGE_TOP:
			SET_TOP_DONE(i, j);
			break;
		case EDGE_RIGHT:
			SET_LEFT_DONE(i + 1, j);
			break;
		case EDGE_BOTTOM:
			SET_TOP_DONE(i, j + 1);
			break;
		case EDGE_LEFT:
			SET_LEFT_DONE(i, j);
			break;
		default:
			break;
		}

		/*
		 * Now follow the contour from square to square until it closes or
		 * leaves the grid.
		 */

		double[] hitPos = new double[2];
		while (true) {
			// A NaN at any corner stops the trace with RETURN_FAILED. The entering edge stays
			// marked, so this level will not start from it again.
			if (Double.isNaN(FVAL(i, j)) || Double.isNaN(FVAL(i + 1, j))
					|| Double.isNaN(FVAL(i + 1, j + 1))
					|| Double.isNaN(FVAL(i, j + 1))) {
				/*
				 * The cell is not plottable so we have nothing further to do.
				 */
				System.err
						.println("WARNING: Contouring entered grid square with NaN value.");
				callbacks.contourEnd(level, RETURN_FAILED);
				return RETURN_FAILED;
			}
			/*
			 * Output a point, and check if we want to continue?
			 */
			getCrossingPoint(i, j, enteringEdge, level, hitPos, true);
			// A false from contourPoint ends the trace at once. contourEnd still receives
			// RETURN_ABORTED, but its own result is ignored here.
			if (!callbacks.contourPoint(level, hitPos[0], hitPos[1])) {
				/*
				 * Immediately quit the contouring routine if the user returns
				 * an abort result.
				 */
				callbacks.contourEnd(level, RETURN_ABORTED);
				return RETURN_ABORTED;
			}
			int leavingEdge = getLeavingEdge(i, j, enteringEdge, level);

			/* Is the contour closed? */
			boolean nextEdgeDone = false;

			/* Now make the exit edge into the next enteringEdge. */
			switch (leavingEdge) {
			case EDGE_TOP:
				// nextEdgeDone is read before i or j changes, while the leaving edge is still
				// addressed from the current cell.
				nextEdgeDone = IS_TOP_DONE(i, j);

				/* We will now enter from the bottom */
				j--;
				enteringEdge = EDGE_BOTTOM;
				break;
			case EDGE_RIGHT:
				nextEdgeDone = IS_LEFT_DONE(i + 1, j);

				/* We will now enter from the left */
				i++;
				enteringEdge = EDGE_LEFT;
				break;
			case EDGE_BOTTOM:
				nextEdgeDone = IS_TOP_DONE(i, j + 1);

				/* We will now enter from the top */
				j++;
				enteringEdge = EDGE_TOP;
				break;
			case EDGE_LEFT:
				nextEdgeDone = IS_LEFT_DONE(i, j);

				/* We will now enter from the right */
				i--;
				enteringEdge = EDGE_RIGHT;
				break;
			}

			/* Mark the next edge: */
			switch (enteringEdge) {
			// Marking before the bounds check is valid. After stepping off the grid, i is -1 or
			// nx-1, or j is -1 or ny-1, but the shared edge still maps to an index inside done[],
			// such as (0,j) or (i,0).
			case EDGE_TOP:
				SET_TOP_DONE(i, j);
				break;
			case EDGE_RIGHT:
				SET_LEFT_DONE(i + 1, j);
				break;
			case EDGE_BOTTOM:
				SET_TOP_DONE(i, j + 1);
				break;
			case EDGE_LEFT:
				SET_LEFT_DONE(i, j);
				break;
			}

			/*
			 * Is the next square still inside the grid?
			 */
			if (i >= 0 && i < nx - 1 && j >= 0 && j < ny - 1) {

				// Reaching an already marked edge inside the grid ends the trace. The result is
				// RETURN_CLOSED only when the cell just entered is the start cell (i0,j0).
				// Otherwise the trace has run into an edge traced earlier, and it reports
				// RETURN_ABORTED.
				if (nextEdgeDone) {
					int retCode = (i == i0 && j == j0) ? RETURN_CLOSED
							: RETURN_ABORTED;
					// The crossing on the marked edge is output once more, so the polyline ends on
					// that edge.
					getCrossingPoint(i, j, enteringEdge, level, hitPos,
							true);
					if (!callbacks.contourPoint(level, hitPos[0], hitPos[1])) {
						/*
						 * Immediately quit the contouring routine if the user
						 * returns an abort result.
						 */
						retCode = RETURN_ABORTED;
					}
					// A false from contourEnd turns any result into RETURN_ABORTED.
					if (!callbacks.contourEnd(level, retCode)) {
						return RETURN_ABORTED;
					} else {
						return retCode;
					}
				}

			} else {
				/*
				 * We are at the edge.
				 */
				getCrossingPoint(i, j, enteringEdge, level, hitPos, true);
				// The point just output lies on a boundary edge, and both of that edge's corners
				// are inside the grid.
				if (!callbacks.contourPoint(level, hitPos[0], hitPos[1])) {
					/*
					 * Immediately quit the contouring routine if the user
					 * returns an abort result.
					 */
					callbacks.contourEnd(level, RETURN_ABORTED);
					return RETURN_ABORTED;
				}

				if (!callbacks.contourEnd(level, RETURN_HIT_GRID_BOUNDARY)) {
					return RETURN_ABORTED;
				} else {
					return RETURN_HIT_GRID_BOUNDARY;
				}
			}
		}
	}

	private void debugDumpState(int i, int j, int edge, double level) {
		double fC = (FVAL(i, j) + FVAL(i + 1, j) + FVAL(i + 1, j + 1) + FVAL(i,
				j + 1)) / 4;
		System.err.println("edge = " + edge + "\n" + "contourValue = " + level
				+ "\n" + "tl: f= " + FVAL(i, j) + "\t\tdiff=" + (FVAL(i, j)-level) +"\n" + "tr: f= " + FVAL(i + 1, j)
				+ "\t\tdiff=" + (FVAL(i + 1, j)- level) + "\n" + "br: f= "
				+ FVAL(i + 1, j + 1) + "\t\tdiff="+(FVAL(i + 1, j + 1)-level) +"\n" + "bl: f= " + FVAL(i, j + 1)
				+ "\t\tdiff="+( FVAL(i, j + 1)-level) + "\n" + "center: " + fC + "\t\tdiff=" + (fC-level) + "\n");
	}

	protected final double FVAL(int x, int y) {
		return f.eval(x, y);
	}

	/**
	 * x and y here are grid indices, not the coordinate arrays they shadow.
	 */
	private final boolean IS_LEFT_DONE(int x, int y) {
		if ((done[nx * y + x] & LEFT_DONE) != 0) {
			return true;
		}
		return false;
	}

	private final boolean IS_TOP_DONE(int x, int y) {
		if ((done[nx * y + x] & TOP_DONE) != 0) {
			return true;
		}
		return false;
	}

	private final void SET_LEFT_DONE(int x, int y) {
		done[nx * y + x] = done[nx * y + x] | LEFT_DONE;
	}

	private final void SET_TOP_DONE(int x, int y) {
		done[nx * y + x] = done[nx * y + x] | TOP_DONE;
	}

	/**
	 * Clear all the bits of the <code>done []</code> array between all runs.
	 */
	protected final void clearFlags() {
		// There is one entry per grid point rather than per cell, because the right and bottom
		// boundary edges are stored at i = nx-1 and j = ny-1. Reallocating the array clears every
		// bit.
		done = new int[ny * nx];
	}

	private static final double[] linearSpace(double x0, double x1,
			int nx) {
		double[] x = new double[nx];
		// With x0 = 0, x1 = 1 and nx = 5 this gives 0, 0.25, 0.5, 0.75, 1. nx must be at least 2,
		// or the step divides by zero.
		double dx = (x1-x0)/(((double)nx)-1.);
		for(int i=0; i<nx; i++) {
			x[i] = x0 + ((double)i) * dx; 
		}
		return x;
	}
	
	public Contouring(ContourCallback callbacks, double x0, double x1,
			int nx, double y0, double y1, int ny, GridFunction f) {
		this(callbacks, linearSpace(x0, x1, nx), linearSpace(y0, y1, ny),f);
	}
	
	public Contouring(ContourCallback callbacks, double x0, double x1,
			int nx, double y0, double y1, int ny, double[] f) {
		this(callbacks, linearSpace(x0, x1, nx), linearSpace(y0, y1, ny),f);
	}
	
	public Contouring(ContourCallback callbacks, double x0, double x1,
			int nx, double y0, double y1, int ny, double[][] f) {
		this(callbacks, linearSpace(x0, x1, nx), linearSpace(y0, y1, ny),f);
	}
	
	public Contouring(ContourCallback callbacks, double[] x, double[] y,
			double[] f) {

		this.callbacks = callbacks;

		this.x = x;
		this.y = y;

		this.nx = x.length;
		this.ny = y.length;

		/*
		 * Check array consistency
		 */
		if(f != null) {
			// A null f skips the length check.
			if (!(f.length== nx*ny)) {
				throw new IllegalArgumentException(
						"f[] should to be (x.length * y.length) long.");
			}
		}
		setF(f);
		
		this.clearFlags();
	}
	
	public Contouring(ContourCallback callbacks, double[] x, double[] y,
			double[][] f) {

		this.callbacks = callbacks;

		this.x = x;
		this.y = y;

		this.nx = x.length;
		this.ny = y.length;

		setF(f);
		
		this.clearFlags();
	}

	/**
	 * Create the contouring object and initialise variables but don't do any
	 * work yet.
	 * 
	 * @param callbacks
	 *            <code>ContourCallback</code> is the object responsible for
	 *            reacting to the contouring. It receives the contour points
	 *            and contour ends as they are generated.
	 * @param x
	 *            x grid locations in
	 * @param y
	 *            y grid locations in
	 * @param f
	 *            the function to contour
	 */
	public Contouring(ContourCallback callbacks, double[] x, double[] y, GridFunction f) {

		this.callbacks = callbacks;

		this.x = x;
		this.y = y;

		this.nx = x.length;
		this.ny = y.length;

		setF(f);

		this.clearFlags();
	}

	/**
	 * Sets the field from a flat array indexed as <code>[nx*j+i]</code>.
	 * 
	 * @param f
	 */
	public final void setF(double[] f) {
		this.f = new FlatArrayGrid(f, nx);
	}
	
	public final void setF(double[][] f) {
		// Only the first row's length is checked. Rows are read as f[j][i] and copied into a new
		// flat array, so later changes to f[][] are not seen.
		if (f.length != ny || f[0].length != nx) {
			throw new IllegalArgumentException(
					"f[][] should to be (y.length) x (x.length)");
		}
		double[] f1d = new double[ny * nx];
		for (int i = 0; i < ny; i++) {
			System.arraycopy(f[i], 0, f1d, i * nx, nx);
		}
		setF(f1d);
	}

	public final void setF(GridFunction f) {
		this.f = f;
	}

	public void setCallbacks(ContourCallback callbacks) {
		this.callbacks = callbacks;
	}

	/**
	 * Multiple contours API
	 * 
	 * @param f
	 *            values of the contours that should be output.
	 */
	public final void getAllContours(double[] f) {
		for (int i = 0; i < f.length; i++) {
			// Done bits belong to one level, so they are cleared before each. Boundary contours
			// come first so each open contour is traced whole, from one boundary crossing to the
			// other. The interior pass then starts only on edges that no earlier trace has marked.
			this.clearFlags();

			/* Pick out and follow any contours passing along the grid edge. */
			this.getBoundaryContours(f[i]);

			/*
			 * Now we want to check out every square in turn to see if we missed
			 * a contour that does not touch the grid boundary.
			 */
			this.getRemainingContours(f[i]);

		}
	}

	/**
	 * Follows all contours of the given level that cross the outer edges of
	 * the grid.
	 * 
	 * @param level
	 */
	public void getBoundaryContours(double level) {
		for (int i = 0; i < nx - 1; i++) {
			/* Visit top edge: */
			if ((!IS_TOP_DONE(i, 0)) && isOnEdge(i, 0, EDGE_TOP, level)) {
				contourFromEdge(i, 0, EDGE_TOP, level);
			}
		}

		// The right boundary is the right edge of cell nx-2, stored as the left bit of column
		// nx-1.
		for (int j = 0; j < ny - 1; j++) {
			/* Visit right edge: */
			if ((!IS_LEFT_DONE(nx - 1, j)) && isOnEdge(nx - 2, j, EDGE_RIGHT,
					level)) {
				contourFromEdge(nx - 2, j, EDGE_RIGHT, level);
			}
		}

		for (int i = 0; i < nx - 1; i++) {
			/*
			 * Visit bottom edge: IS_BOTTOM_DONE(i,ny-2) === IS_TOP_DONE(i,ny-1)
			 */
			if ((!IS_TOP_DONE(i, ny - 1))
					&& isOnEdge(i, ny - 2, EDGE_BOTTOM, level)) {
				contourFromEdge(i, ny - 2, EDGE_BOTTOM, level);
			}
		}
		for (int j = 0; j < ny - 1; j++) {
			/* Visit left edge: */
			if ((!IS_LEFT_DONE(0, j)) && isOnEdge(0, j, EDGE_LEFT, level)) {
				contourFromEdge(0, j, EDGE_LEFT, level);
			}
		}
	}

	/**
	 * Now we want to check out every square in turn to see if we missed a
	 * contour that does not touch the grid boundary.
	 * 
	 * @param level
	 */
	public void getRemainingContours(double level) {
		// The i-outer order is what lets contourFromSquare skip left edges.
		for (int i = 0; i < nx - 1; i++) {
			for (int j = 0; j < ny - 1; j++) {
				contourFromSquare(i, j, level);
			}
		}
	}

}
