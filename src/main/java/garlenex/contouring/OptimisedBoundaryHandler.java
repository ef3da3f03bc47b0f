/*
 * Keeps a closed polygon boundary, sorts its edges into a uniform grid of cells, and uses that
 * index to count how many edges a line segment crosses. The constructors load or take the
 * vertices, close the loop if needed, then call initGrid to build the per-cell edge lists.
 * countCrossings maps a segment's bounding rectangle to a block of cells, tests only the edges
 * listed there and counts each edge once. isInside and isCrossing build on that count, and
 * countCrossingsBruteForce gives the same count by testing every edge.
 */
package garlenex.contouring;

import garlenex.Algorithms;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class OptimisedBoundaryHandler {
	
	/**
	 * Vertex coordinates; edge k runs from point k to point k+1, so once the loop is closed there
	 * are nBound-1 edges.
	 */
	double boundX[], boundY[];
	int nBound;
	
	int nx, ny;			// Grid parameters
	double x0,x1;
	double y0,y1;
	double dx, dy;
	
	/**
	 * One entry per grid cell in row-major order (row*nx+column), holding the indices of edges
	 * that touch that cell, or null when none do.
	 */
	int indecies[][];
	int segmentFlags[];		// Grid segment flags for locations between cells which are inside/outside plasma
	private final int FLAG_CONTACT = 0x01;	// Flag to say segment is in contact with the boundary
	private final int FLAG_INSIDE = 0x02;	// Flag to say segment is inside or outside plasma  1=inside, 0=outside
	private final int FLAG_MASK = 0x03;		// Mask for flags
	private final int FLAG_VERT = 0;	// shift for vertical segments
	private final int FLAG_HORZ = 8;	// shift for horizontal segments
	
	/**
	 * Lines matching optional whitespace then "//" are skipped; the first other line gives the
	 * point count, and each later line gives x and y separated by commas or whitespace. An
	 * IOException is rethrown unchecked.
	 */
	private void loadBoundaryTestFile(String fileName) {
		try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(fileName)))) {
	    	String nxtLine;
	    	do nxtLine = in.readLine(); while (nxtLine.matches("\\s*//.*"));
	    	nBound = Integer.parseInt(nxtLine);
	    	boundX = new double[nBound];
	    	boundY = new double[nBound];
	    	String tmpVals[];
	    	for (int i=0; i<nBound; i++) {
	    		do nxtLine = in.readLine(); while (nxtLine.matches("\\s*//.*"));
	        	tmpVals = nxtLine.split("[\\s,]+");
	    		boundX[i] = Double.parseDouble(tmpVals[0]);
	    		boundY[i] = Double.parseDouble(tmpVals[1]);
	    	}
		} catch (IOException error) { throw new RuntimeException("Error interpreting flush style first wall:"+error.getMessage()); }
	}
	
	/**
	 * Appends a copy of the first point when the last differs, so the edge loop closes; a 3-point
	 * triangle becomes 4 points and 3 edges. Needs at least one point.
	 */
	private void assureBoundaryConnects() {
		if (boundX[nBound-1]!=boundX[0] ||  boundY[nBound-1]!=boundY[0]) {
			double tmp[] = new double[nBound + 1];
			System.arraycopy(boundX, 0, tmp, 0, nBound);
			boundX = tmp;
			tmp = new double[nBound + 1];
			System.arraycopy(boundY, 0, tmp, 0, nBound);
			boundY = tmp;
			boundX[nBound] = boundX[0];
			boundY[nBound] = boundY[0];
			nBound++;
		}
	}
	
	public OptimisedBoundaryHandler(String fileName,double x0, double x1, int nx,double y0, double y1, int ny) {
		loadBoundaryTestFile(fileName);
		assureBoundaryConnects();
		initGrid(x0, x1, nx, y0, y1, ny);
	}
	
	/**
	 * The arrays are kept as given unless the loop must be closed, in which case longer copies
	 * replace them and the caller's arrays stay unchanged.
	 */
	public OptimisedBoundaryHandler(double boundX[],double boundY[],double x0, double x1, int nx,double y0, double y1, int ny) {
		this.boundX = boundX;
		this.boundY = boundY;
		nBound = boundX.length;;
		assureBoundaryConnects();
		initGrid(x0, x1, nx, y0, y1, ny);
	}
	
	private void initGrid(double x0, double x1, int nx,double y0, double y1, int ny) {
		int tmp[] = new int[nBound];
		this.x0 = x0;
		this.x1 = x1;
		this.nx = nx;
		this.y0 = y0;
		this.y1 = y1;
		this.ny = ny;
		// Cell spacing uses nx-1 intervals, so the nx cells span x0 to x1+dx; e.g. x0=0, x1=10,
		// nx=11 gives dx=1 and cells covering 0 to 11.
		dx = (x1 - x0)/(double)(nx - 1);
		dy = (y1 - y0)/(double)(ny - 1);
		indecies = new int[nx*ny][];
		segmentFlags = new int[(nx+1)*(ny+1)];
		for (int i=0; i<ny; i++) {
			double gridY0 = y0 + i*dy;
			double gridY1 = gridY0 + dy;
			for (int j=0; j<nx; j++) {
				double gridX0 = x0 + j*dx;
				double gridX1 = gridX0 + dx;
				int nIdx = 0;
				for (int k=0; k<nBound-1; k++) {
					// Work out if intersects the grid box
					boolean hitTop = Algorithms.intersectionTwoLineSegments2D(gridX0, gridY0, gridX1, gridY0, boundX[k], boundY[k], boundX[k+1], boundY[k+1], null);
					boolean hitLeft = Algorithms.intersectionTwoLineSegments2D(gridX0, gridY0, gridX0, gridY1, boundX[k], boundY[k], boundX[k+1], boundY[k+1], null);
					boolean hitRight = Algorithms.intersectionTwoLineSegments2D(gridX1, gridY0, gridX1, gridY1, boundX[k], boundY[k], boundX[k+1], boundY[k+1], null);
					boolean hitBottom = Algorithms.intersectionTwoLineSegments2D(gridX0, gridY1, gridX1, gridY1, boundX[k], boundY[k], boundX[k+1], boundY[k+1], null);
					// An edge is listed for a cell when its start point lies strictly inside the
					// cell or it intersects any of the four cell sides.
					if ((boundX[k]>gridX0 && boundX[k]<gridX1 && boundY[k]>gridY0 && boundY[k]<gridY1) || hitTop || hitLeft || hitRight || hitBottom)
						tmp[nIdx++] = k;
				}
				// tmp is sized nBound, enough for all nBound-1 edges; only the used part is
				// copied, so each cell holds an exact-length array.
				if (nIdx>0) {
					indecies[i*nx+j] = new int[nIdx];
					System.arraycopy(tmp, 0, indecies[i*nx+j], 0, nIdx);
				} else indecies[i*nx+j] = null;
			}
		}
	}
	
	private void findIfSegementsAreEnclosed() {
		double outsideX = x0 - dx;	// must have a point guaranteed to be outside of plasma enclosed by the boundary
		double outsideY = y0 - dy;
		for (int i=0; i<=ny; i++) {
			double gridY0 = y0 + i*dy;
			double gridY1 = gridY0 + dy;
			for (int j=0; j<=nx; j++) {
				double gridX0 = x0 + j*dx;
				double gridX1 = gridX0 + dx;
				int intersectCount = countCrossings(gridX0, gridY0, outsideX, outsideY, null, Integer.MAX_VALUE);
				boolean inside = intersectCount%2>0;
				if (((segmentFlags[i*(nx+1)+j]>>FLAG_VERT)&FLAG_MASK)!=FLAG_CONTACT && inside)  segmentFlags[i*(nx+1)+j] |= FLAG_INSIDE;
				if (((segmentFlags[i*(nx+1)+j]>>FLAG_HORZ)&FLAG_MASK)!=FLAG_CONTACT && inside)  segmentFlags[i*(nx+1)+j] |= FLAG_INSIDE<<8;
			}
		}
	}
	
	private void calcGridBoundaryApprox() {
	}

	/**
	 * Passing maxCount 1 stops at the first crossing found.
	 */
	public final boolean isCrossing(double x0, double y0, double x1, double y1, double coordHelder[]) {
		if (countCrossings(x0,y0,x1,y1,coordHelder, 1)>0) return true;
		return false;
	}
	
	// Least efficient brute force method
	public final int countCrossingsBruteForce(double x, double y) {
		// Reference point five grid widths below and left of x0,y0, the same one isInside and
		// countCrossings(x,y) use, so the two counts can be compared.
		double x2 = x0 - 5.0* (x1 - x0);
		double y2 = y0 - 5.0* (y1 - y0);
		int crossings = 0;
		for (int i = 0; i<nBound-1; i++) {
			boolean crossEdge = Algorithms.intersectionTwoLineSegments2D(x, y,x2,y2, boundX[i], boundY[i], boundX[i+1], boundY[i+1], null);
			if (crossEdge) crossings++;
		}
		return crossings;	
	}
	
	public final int countCrossings(double x, double y) {
		return countCrossings(x0 - 5.0* (x1 - x0), y0 - 5.0* (y1 - y0), x, y, null, Integer.MAX_VALUE);	
	}
	
	
	public final boolean isInside(double x, double y) {
		// An odd number of crossings between the far reference point and (x,y) means the point is
		// enclosed.
		if (countCrossings(x0 - 5.0* (x1 - x0), y0 - 5.0* (y1 - y0), x, y, null, Integer.MAX_VALUE)%2>0) return true;
		return false;
	}
	
	public final int countCrossings(double x0, double y0, double x1,double y1, double coordHelder[], int maxCount) {
		int count = 0;
		int box[] = getBoxEnclosing(x0, y0, x1,y1);
		if (box==null) {
			return 0;
		}
		else {
			// An edge can be listed in several cells, so this marks edges already tested to count
			// each at most once.
			boolean boundaryChecked[] = new boolean[nBound];
			for (int i=box[0]; i<=box[1]; i++)
				for (int j=box[2]; j<=box[3];j++)
					if (indecies[i*nx+j]!=null)
						for (int k=0; k<indecies[i*nx+j].length; k++) {
							int idx = indecies[i*nx+j][k];
							if (!boundaryChecked[idx]) {
								// Allocated when null so every intersection test gets a
								// two-element array.
								if (coordHelder==null) coordHelder = new double[2];
								if (Algorithms.intersectionTwoLineSegments2D(boundX[idx],boundY[idx],boundX[idx+1],boundY[idx+1],x0, y0, x1, y1, coordHelder)) {
									count++;
									// Returns as soon as maxCount crossings are found, so the
									// result is then a lower bound.
									if (count>=maxCount) return count;
								}
								boundaryChecked[idx] = true;
							}
						}
		}
		return count;
	}
	
	/**
	 * Converts both endpoints to cell indices by truncation and returns {minRow, maxRow, minCol,
	 * maxCol}; with y0=0, dy=1 and y values 2.7 and 0.3 the rows are 0 to 2.
	 */
	public final int[] getBoxEnclosing(double x0, double y0, double x1,double y1) {
		// Edge to test then adjust
		int minX, maxX, minY, maxY;
		int i = (int)((y0-this.y0)/dy);
		int k = (int)((y1-this.y0)/dy);
		if (i<k) { minY = i; maxY = k; } 
		else { minY = k; maxY = i; }
		
		int j = (int)((x0-this.x0)/dx);
		k = (int)((x1-this.x0)/dx);
		if (j<k) { minX = j; maxX = k; } 
		else { minX = k; maxX = j; }

		// Null when the rectangle misses the grid entirely; otherwise indices are clamped to valid
		// cells.
		if (minY>=this.ny || maxY<0 || minX>=this.nx || maxX<0) return null;
		if (minY<0) minY=0; if (maxY>=this.ny) maxY=this.ny-1;
		if (minX<0) minX=0; if (maxX>=this.nx) maxX=this.nx-1;
		
		return new int[]{minY,maxY,minX,maxX};
	}
	
	public final double[] getBoundX() { return boundX; }
	
	public final double[] getBoundY() { return boundY; }

}
