package garlenex.contouring;

import oneLinersForAlgoTests.algoAsciiMatrixFile;
import oneLinersForAlgoTests.algoOneLiners;

/** Contouring algorithm: Interpolates by drawing contours of joined triangles
 * instead of in quads AKA "Scilab contouring"
 */
public class ContouringTriangularScilab 
{
	// Parameters of the last contourFromSquare() call, written out by epicFail()
	int dbgI0;
	int dbgJ0;
	int dbgIB;
	int dbgJB;
	boolean dbgMBC;
	double dbgCVAL;
	
	protected int nx;
	protected int ny;
	private int done[];
	protected double f[];
	protected double x[];
	protected double y[];
	
	private ContourCallback callbacks;
	
	private static final int SEGMENT_BELOW = 1;
	private static final int SEGMENT_LEFT = 2;
	private static final int SEGMENT_ABOVE = 3;
	private static final int SEGMENT_RIGHT = 4;
	
	public static final int RETURN_PATHOLOGICAL_CASE = -3;
	public static final int RETURN_HIT_GRID_BOUNDARY = -2;
	public static final int RETURN_ABORTED = -1;
	public static final int RETURN_CLOSED = 0;
	
	
	/** SPECIAL DEBUGGING FEATURE:
	 * This will dump all the incoming matrix data, the done flags and the
	 * parameters of the current trace to the temp folder.
	 * 
	 * @param trap is the dump reason. It will be in info.txt in the dump folder.
	 */
	public void epicFail(String trap)
	{
		String outPath=System.getProperty("java.io.tmpdir")+"/contourFail";
		System.err.println("**** CONTOURING FAILURE *****");
		System.err.println("Please send the directory '"+outPath+"' to jdoe");
		System.err.println("If you want to continue anyway, comment out ONLY THE CALL TO " +
				"epicFail() WHICH FIRED THIS TRAP.");
		
		algoAsciiMatrixFile.mustWrite(outPath+"/f.txt", new double[][]{ f }, false);
		algoAsciiMatrixFile.mustWrite(outPath+"/x.txt", new double[][]{ x }, false);
		algoAsciiMatrixFile.mustWrite(outPath+"/y.txt", new double[][]{ y }, false);
		algoAsciiMatrixFile.mustWrite(outPath+"/done.txt", algoOneLiners.intToDouble(new int[][]{done}), false);
		algoOneLiners.TextToFile(outPath+"/info.txt", 
				"trap="   + trap +    "\n"
				+ "nx="   + nx +      "\n"
				+ "ny="   + ny +      "\n"
				+ "i0="   + dbgI0 +   "\n"
				+ "j0="   + dbgJ0 +   "\n"
				+ "ib="   + dbgIB +   "\n"
				+ "jb="   + dbgJB +   "\n"
				+ "MBC="  + dbgMBC +  "\n"
				+ "CVAL=" + dbgCVAL + "\n");
	}
	
	/**
	 * Each node owns two flag bits: HORZ_DONE for its edge to (x+1,y) and VERT_DONE for its edge
	 * to (x,y+1).
	 */
	private final int HORZ_DONE = 1;
	private final int VERT_DONE = 2;
		
	private final int DONE_FLAG(int x, int y)
	{	return done[y*nx+x];
	}
	private final boolean IS_VERT_DONE(int x, int y)
	{
		if((done[y*nx+x] & VERT_DONE) != 0)
			return true;
		else
			return false;
	}
	
	private final boolean IS_HORZ_DONE(int x, int y)
	{
		if((done[y*nx+x] & HORZ_DONE) != 0)
			return true;
		else
			return false;
	}
	
	private final void SET_VERT_DONE(int x, int y)
	{
		done[y*nx+x] |= VERT_DONE;
	}
	
	private final void SET_HORZ_DONE(int x, int y)
	{
		done[y*nx+x] |= HORZ_DONE;
	}
	
	/** Returns the value of f in the (x,y) index
	 * 
	 * f is stored row by row in y, so x is the fast index.
	 */
	private final double FVAL(int x, int y)
	{	return f[y * nx + x];
	}
	
	/** Linear interpolation of the position where f crosses zCont between two points */
	private final double F_INTERCEPT(double zCont, double fi, double xi, double fj, double xj)
	{	return xi + (zCont - fi) * (xj - xi) / (fj - fi);
	}
	
	private final boolean IS_ON_BOUNDARY(int i, int j)
	{
		if(j==0 || i==0 || j==ny-1 || i==nx-1)
			return true;
		else
			return false;
	}
	
	/**
	 * Zero counts as non-negative, so 0 and -1 differ while 0 and 2 do not. A NaN on either side
	 * never counts as a crossing, so NaN nodes never seed a trace.
	 */
	protected final boolean NOT_SAME_SIGN(double v1, double v2)
	{	return Double.isNaN(v1) || Double.isNaN(v2) ? false
				: (v1 >= 0.0) ? (v2 <  0.0)
				:  	       		(v2 >= 0.0);
	}
	
	protected final boolean ISODD(int i)
	{
		if(i%2 != 0)
			return true;
		else
			return false;
	}
	
	
	
	/** Traces a contour starting on the grid edge between (i0,j0) and (ib,jb).
	 * 
	 * @param mightBeClosed stop when the trace returns to its starting edge
	 * @param contourValue value to contour at
	 * @return the last segment code or one of the RETURN_... values
	 */
	int contourFromSquare(int i0, int j0, int ib, int jb, boolean mightBeClosed, double contourValue)
	{
		// These are recorded before any early return, so epicFail reports the trace that was
		// running.
		dbgI0 = i0;
		dbgJ0 = j0;
		dbgIB = ib;
		dbgJB = jb;
		dbgMBC = mightBeClosed;
		dbgCVAL = contourValue;
		
		int i = i0;
		int j = j0;
		
		int segment = 0;
		boolean onBoundary[] = new boolean[1];
		int seg0 = -1;
		
		int im, ip, jm, jp;
	
		jp=j+1; ip=i+1; jm=j-1; im=i-1;
		
		// (ib,jb) must be a direct grid neighbour of (i0,j0), and the side it lies on picks the
		// entry edge. Any other pair leaves seg0 at -1 and throws below.
		if(jb == jm) seg0=SEGMENT_BELOW;
		else if(ib == im) seg0=SEGMENT_LEFT;
		else if(jb == jp) seg0=SEGMENT_ABOVE;
		else if(ib == ip) seg0=SEGMENT_RIGHT;
					
		switch(seg0) {
		case SEGMENT_BELOW: /* segment=="below" */
			// Each entry check aborts when the edge is already flagged, so a contour with two seed
			// ends is emitted only once.
			if(IS_VERT_DONE(i, jm)) return RETURN_ABORTED;   
			segment = SEGMENT_BELOW;
			if(!callbacks.contourPoint(contourValue, x[i], F_INTERCEPT(contourValue, FVAL(i,jm), y[jm], FVAL(i,j), y[j])))		
				return RETURN_ABORTED;
			break;
		case SEGMENT_LEFT: /* segment=="left" */
			if(IS_HORZ_DONE(im, j)) return RETURN_ABORTED;
			segment = SEGMENT_LEFT;
			if(!callbacks.contourPoint(contourValue, F_INTERCEPT(contourValue, FVAL(im,j), x[im], FVAL(i,j), x[i]), y[j])) 
				return RETURN_ABORTED;
			break;
		case SEGMENT_ABOVE: /* segment=="above" */
			if(IS_VERT_DONE(i, j)) return RETURN_ABORTED;
			segment = SEGMENT_ABOVE;
			if(!callbacks.contourPoint(contourValue, x[i],F_INTERCEPT(contourValue, FVAL(i,j), y[j], FVAL(i,jp), y[jp])))
				return RETURN_ABORTED;
			break;
		case SEGMENT_RIGHT: /* segment=="right" */
			if(IS_HORZ_DONE(i, j)) return RETURN_ABORTED;
			segment = SEGMENT_RIGHT;
			if(!callbacks.contourPoint(contourValue, F_INTERCEPT(contourValue, FVAL(i,j), x[i],	FVAL(ip,j), x[ip]), y[j])) 
				return RETURN_ABORTED;
			break;
		default:
				throw new RuntimeException("Unrecognised initial segment type '" + seg0 + "'.");
		}
										 
		boolean wflag = true;	
		do {		/* Start of DO-LOOP */
											
			jp=j+1; ip=i+1; jm=j-1; im=i-1;
			 					
			switch(segment) {
			case SEGMENT_BELOW: /* segment BELOW */
				/* Forward search */
				SET_VERT_DONE(i, jm);
				segment = findExitSegment( i, ip, ip, i, j, j, jm, jm, segment, contourValue, onBoundary);
				switch(segment) {
					case SEGMENT_BELOW:/* next segment below */
						i = ip;
						break;
					case SEGMENT_LEFT: /* next segment left  */
						i = ip; j = jm;
						break;
				}
				break;
			case SEGMENT_LEFT: /* segment LEFT */
				/* Forward search */
				SET_HORZ_DONE(im, j);
				segment = findExitSegment( i, i, im, im, j, jm, jm, j, segment, contourValue, onBoundary);
				switch(segment) {
					case SEGMENT_LEFT: /* next segment left  */
						j = jm;
						break;
					case SEGMENT_ABOVE: /* next segment above */
						i = im; j = jm;
						break;
				}
				break;
			case SEGMENT_ABOVE: /* segment ABOVE */
				/* Forward search */
				SET_VERT_DONE(i, j);
				segment = findExitSegment( i, im, im, i, j, j, jp, jp, segment, contourValue, onBoundary);
				switch(segment) {
					case SEGMENT_ABOVE: /* next segment above */
						i = im;
						break;
					case SEGMENT_RIGHT: /* next segment right */
						i = im; j = jp;
						break;
				}
				break;
			case SEGMENT_RIGHT: /* segment RIGHT */
				/* Forward search */
				SET_HORZ_DONE(i, j);
				segment = findExitSegment( i, i, ip, ip, j, jp, jp, j, segment, contourValue, onBoundary);
				switch(segment) {
					case SEGMENT_BELOW: /* next segment below */
						i = ip;	j = jp;
						break;
					case SEGMENT_RIGHT: /* next segment right */
						j = jp;
						break;
				}
				break;
			default:
				throw new RuntimeException("Unrecognised segment type '" + segment + "'.");
				
			}//switch(segment)

			
			// Flag the exit edge as done, so that when the boundary scan reaches this crossing
			// from the other side it aborts at once instead of tracing the same contour backwards.
			// Clearing wflag ends the loop after this square.
			if(onBoundary[0])
			{
				switch(segment) {
					case SEGMENT_BELOW: /* segment below */
						SET_VERT_DONE(i, j-1);
						break;
					case SEGMENT_LEFT: /* segment left  */
						SET_HORZ_DONE(i-1, j);
						break;
					case SEGMENT_ABOVE: /* segment above */
						SET_VERT_DONE(i, j);
						break;
					case SEGMENT_RIGHT: /* segment right */
						SET_HORZ_DONE(i, j);
						break;
				}
				wflag=false;
			}
			
			/*  Test for a closed contour  */
			if(mightBeClosed && (i == i0) && (j == j0) && (segment == seg0)) 
				segment =0;
						
		} while((segment > 0) && wflag); /* End of DO-LOOP */
								
		/*  Last point of contour  */
		if(segment != RETURN_ABORTED &&  segment != RETURN_PATHOLOGICAL_CASE && onBoundary[0])
			segment = RETURN_HIT_GRID_BOUNDARY;
		
		// By here segment is RETURN_CLOSED, RETURN_ABORTED, RETURN_PATHOLOGICAL_CASE or
		// RETURN_HIT_GRID_BOUNDARY, because the loop only ends on a non-positive code or on the
		// boundary.
		if(!callbacks.contourEnd(contourValue, segment))
			return RETURN_ABORTED;
		
		return segment;
	}
		
	private final int findExitSegment(
			int i1, int i2, int i3, int i4,
		    int j1, int j2, int j3, int j4,
		    int segment, double Cont, boolean[] onBoundary)
	{
		double phi1=FVAL(i1,j1)-Cont;
		double phi2=FVAL(i2,j2)-Cont;
		double phi3=FVAL(i3,j3)-Cont;
		double phi4=FVAL(i4,j4)-Cont;
		
		int squareFlipped = 0;

		// This is reset on every call, so a true left over from the previous square cannot end the
		// trace.
		onBoundary[0]=false;
		
		/* If anything is exactly zero, the contour probably hits a corner,
		 * which is treated as a pathological case.
		 */
		
		if(phi1==0.0 || phi2==0.0 || phi3==0.0 || phi4== 0.0)
			return RETURN_PATHOLOGICAL_CASE;
		
		/*  Centre of the square  */
		double xav = (x[i1]+x[i3])/2.0;
		double yav = (y[j1]+y[j3])/2.0;

		double phiav=(phi1+phi2+phi3+phi4)/4.0;
		
		if(!NOT_SAME_SIGN(phi1,phi4))
		{
			System.err.println("Not entering left edge trapped on square:\n" +
					"f(" + i1 + "," + j1 + ") = " + phi1 + "\n" +
					"f(" + i2 + "," + j2 + ") = " + phi2 + "\n" +
					"f(" + i3 + "," + j3 + ") = " + phi3 + "\n" +
					"f(" + i4 + "," + j4 + ") = " + phi4 + "\n" +
					"phiav = " + phiav);
			if(phi1!=0.0 && phi4!=0.0)
				epicFail("Not entering first edge");
			else
				System.err.println("Contouring detected pathological case phi1 = " 
						+ phi1 + ", phi4 = " + phi4 + ". Continuing with hope...");
			return RETURN_PATHOLOGICAL_CASE; //We don't want to flip a pathological case
		}
		
		// -1 equals RETURN_ABORTED; the caller's loop only continues on positive codes.
		if(Double.isNaN(phiav)) return -1;
		
		/*  If the centre value differs in sign from corner 4, swap the
		 *  corners so that corner 1 and the centre are of different signs.  */

		if(NOT_SAME_SIGN(phiav, phi4))  
		{
			// Mirror the square so that corners 1 and 4 swap and corners 2 and 3 swap. The entry
			// edge stays 1-4, but corner 1 is now the corner whose sign differs from the centre.
			// Without this, the first centre-line crossing would not lie between corner 1 and the
			// centre.
			squareFlipped = 1;
			int iTmp = i4; i4 = i1; i1 = iTmp;
			int jTmp = j4; j4 = j1; j1 = jTmp;
			iTmp = i3; i3 = i2; i2 = iTmp;
			jTmp = j3; j3 = j2; j2 = jTmp;
			double phiTmp = phi1; phi1 = phi4; phi4 = phiTmp;
			phiTmp = phi3; phi3 = phi2; phi2 = phiTmp;
		}
		
		// The first point lies on the line from corner 1 to the square centre. There phiav, the
		// average of the four corners, acts as a fifth node, so the square is treated as four
		// triangles meeting at the centre.
		if(!callbacks.contourPoint(Cont, 
				F_INTERCEPT(0.0, phi1, x[i1], phiav, xav), 
				F_INTERCEPT(0.0, phi1,y[j1], phiav, yav)))
			return -1;		

		/*  Rotate the corners until f(i1,j1) and f(i2,j2) are of different
		 *  signs, emitting the crossings on the lines to the centre on the way.
		 */
		int i = 0;
		// While corner 2 shares corner 1's sign, it also differs from the centre, so its
		// centre-line crossing lies between the two and is emitted before rotating on.
		while( ! NOT_SAME_SIGN(phi1, phi2) )
		{
			if(phiav != 0.0) 
			if(!callbacks.contourPoint(Cont, 
					F_INTERCEPT(0.0, phi2, x[i2], phiav, xav), 
					F_INTERCEPT(0.0, phi2, y[j2], phiav, yav)))
				return RETURN_ABORTED;
			
			// Three rotations without a sign change mean all four corners share one sign, which
			// cannot agree with the entry-edge sign change checked above.
			if(i>=3)
			{
				System.err.println("I>=3 trapped on square:\n" +
						"f(" + i1 + "," + j1 + ") = " + phi1 + "\n" +
						"f(" + i2 + "," + j2 + ") = " + phi2 + "\n" +
						"f(" + i3 + "," + j3 + ") = " + phi3 + "\n" +
						"f(" + i4 + "," + j4 + ") = " + phi4 + "\n" +
						"phiav = " + phiav);

				epicFail("I>=3 trap");
				
				return RETURN_PATHOLOGICAL_CASE;
			}
			
			int iTmp = i1; i1 = i2; i2 = i3; i3 = i4; i4 = iTmp;
			int jTmp = j1; j1 = j2; j2 = j3; j3 = j4; j4 = jTmp;
			double phiTmp = phi1; phi1 = phi2; phi2 = phi3; phi3 = phi4; phi4 = phiTmp;
			i++;
		}
		
		if(!callbacks.contourPoint(Cont, 
				F_INTERCEPT(0.0, phi1, x[i1], phi2, x[i2]), 
				F_INTERCEPT(0.0, phi1, y[j1], phi2, y[j2])))
			return -1;
		
		/*  Next, check if we've hit the domain boundary (if any)  */
		if( IS_ON_BOUNDARY(i1,j1) && IS_ON_BOUNDARY(i2,j2) )
			onBoundary[0]=true;
		
		/* Compensate for the initial flip */
		if(squareFlipped==1)
		{	
			// The exit code is 1+(i+segment+2)%4, where i counts the rotations. Entering BELOW
			// (1), i=0 exits across corners 1-2 and gives 4 (RIGHT), i=1 gives 1 (BELOW) and i=2
			// gives 2 (LEFT). After the mirror swap, flipped edge 1-2 is the original edge 3-4 and
			// the reverse also holds. So an even count shifts by 2, while an odd count (edge 2-3,
			// which maps onto itself) stays as it is.
			if(!ISODD(i)) 	i+=2;
		}

		/*  Exit segment relative to the entry segment  */	
		return 1+(i + segment +2) %4;
	}
	
	/** Finds the grid square containing (x0,y0) and starts a contour there
	 * 
	 * @param Cont value to contour at
	 * @param x0 Starting point
	 * @param y0 Starting point
	 */
	public int contourFromPoint(double x0, double y0, double Cont)
	{
		int i0=0, j0=0;
		// Here i indexes y and j indexes x. The comparisons are strict, so a point exactly on a
		// grid line, or outside the grid, leaves the index at 0.
		for(int i=0; i < ny-1; i++)
		{
			if(y[i] < y0 && y[i+1] > y0)
			{
				i0=i; break;
			}
		}
		for(int j=0; j < nx-1; j++)
		{
			if(x[j] < x0 && x[j+1] > x0)
			{
				j0=j; break;
			}
		}
		return contourFromPoint(i0, j0, x0, y0, Cont);		
	}
	
	/** Starts a contour at (x0,y0) in the given grid square.
	 * Currently emits the starting point and then throws, as the tracing
	 * is not implemented.
	 * 
	 * @param Cont value to contour at
	 * @param i0 y grid index of the square containing y0
	 * @param j0 x grid index of the square containing x0
	 * @param x0 Starting point
	 * @param y0 Starting point
	 */
	public int contourFromPoint(int i0, int j0, double x0, double y0, double Cont)
	{
		callbacks.contourPoint(Cont, x0, y0);
		
		double fx = (x0 - x[j0]) / (x[j0+1] - x[j0]);
		double fy = (y0 - y[i0]) / (y[i0+1] - y[i0]);
		
		throw new RuntimeException("Not yet implemented");
	}
		
	
	
	/**
	 * Clears the 'done' flags.
	 * You should probably call this before every run of functions that begin 
	 * 'contourFrom...'
	 */
	protected final void clearFlags()
	{	done = new int[ny*nx];
	}
	
	private static final double[] linearSpace(double x0, double x1, int nx)
	{
		double x[] = new double[nx];
		// nx must be at least 2, since with 1 the divisor is zero. For example, x0=0, x1=1, nx=5
		// gives dx=0.25 and the points 0, 0.25, 0.5, 0.75, 1.
		double dx  = (x1 - x0) / (nx - 1.0);
		for(int i=0; i < nx; i++)
			x[i] = x0 + i*dx;
		return x;
	}
	
	/** If you want them all linearly spaced */
	public ContouringTriangularScilab(ContourCallback callbacks, 
			double x0, double x1, int nx, double y0, double y1, int ny, double f[])
	{	
		this.callbacks = callbacks;
		this.x=linearSpace(x0, x1, nx);
		this.y=linearSpace(y0, y1, ny);
		this.nx = nx;
		this.ny = ny;
		this.f = f;
		// f may be null here and be set later with setF. The flat array is kept by reference.
		if(f != null && f.length != nx*ny)
			throw new IllegalArgumentException("f[] should to be (x.length * y.length) long.");
		
		clearFlags();	
	}
	
	/** If you want them all linearly spaced */
	public ContouringTriangularScilab(ContourCallback callbacks, 
			double x0, double x1, int nx, double y0, double y1, int ny, double f[][])
	{	
		this.callbacks = callbacks;
		this.x=linearSpace(x0, x1, nx);
		this.y=linearSpace(y0, y1, ny);
		this.nx = nx;
		this.ny = ny;
		setF(f);
		clearFlags();	
	}
	
	/** If you want to give them individually*/
	public ContouringTriangularScilab(ContourCallback callbacks, double[] x, double[] y, double f[])
	{	
		this.callbacks = callbacks;
		this.x=x;
		this.y=y;
		nx = x.length;
		ny = y.length;
		this.f = f;
		if(f != null && f.length != nx*ny)
			throw new IllegalArgumentException("f[] should to be (x.length * y.length) long.");
		clearFlags();	
	}
	
	/** If you want to give them individually*/
	public ContouringTriangularScilab(ContourCallback callbacks, double[] x, double[] y, double f[][])
	{	
		this.callbacks = callbacks;
		this.x=x;
		this.y=y;
		nx = x.length;
		ny = y.length;
		setF(f);
		clearFlags();	
	}
	
	public final void setF(double f[])
	{	this.f = f;
	}
	
	public final void setF(double f[][])
	{
		// Rows are indexed by y, and the data is copied into a new flat array. Only the first
		// row's length is checked, so a shorter later row makes arraycopy throw.
		if(f.length != ny || f[0].length != nx)
			throw new IllegalArgumentException("f[][] should to be (y.length) x (x.length)");
		
		this.f = new double[ny * nx];
		for(int i=0; i < ny; i++)
			System.arraycopy(f[i], 0, this.f, i*nx, nx);		
	}
	
	public void setCallbacks(ContourCallback callbacks)
	{	this.callbacks = callbacks;
	}
	
	public final void getAllContours(double f[])
	{
		for(int i=0; i < f.length; i++)
		{
			// Flags hold per value; without clearing, edges done for an earlier value would block
			// the crossings of this one.
			clearFlags();
			getBoundaryContours(f[i]);
			getRemainingContours(f[i]);
		}		
	}
	
	/** Gets boundary contours (any crossing of f with the boundary) of the given value.
	 * 
	 * @param Cont value to contour at
	 */
	public void getBoundaryContours(double Cont)
	{
		int boundary[][] = calcBoundary();
		for(int k=1; k < boundary[0].length; k++)
		{
			int i  = boundary[0][k];
			int j  = boundary[1][k];
			int ib = boundary[0][k-1];
			int jb = boundary[1][k-1];
			
			// Each pair of consecutive perimeter nodes with a sign change seeds a trace. These
			// traces are not treated as closed, since such a contour ends on the boundary.
			if(NOT_SAME_SIGN(FVAL(i,j) - Cont, FVAL(ib, jb) - Cont))
				contourFromSquare(i, j, ib, jb, false, Cont);
		}
	}
	
	/** Check all inner squares for crossings of F_i{i,j} and F_j{i,j}, 
	 * not found when considering the grid boundary. 
	 * @param Cont value to contour at
	 */
	public void getRemainingContours(double Cont)
	{
		for(int i=1; i < nx-1; i++)
		{
			for(int j=1; j < ny-1; j++)
			{
				// Seed from every interior vertical edge with a sign change, allowing closed
				// loops. Edges already flagged by boundary traces or earlier loops abort
				// immediately.
				if(NOT_SAME_SIGN(FVAL(i,j) - Cont, FVAL(i, j-1) - Cont))
					contourFromSquare(i,j,i,j-1,true,Cont);
			}
		}
	}
	
	/** Clockwise starting from corner origin, return list of 
	 * {x,y} verticies around edge of x,y */
	private final int[][] calcBoundary()
	{
		// The perimeter has 2*nx+2*ny-4 nodes, plus one entry that repeats the origin so the last
		// pair closes the loop. For nx=3, ny=2 the 7 entries are
		// (0,0),(0,1),(1,1),(2,1),(2,0),(1,0),(0,0).
		int nBound = 2*nx + 2*ny - 3;
		int xBound[] = new int[nBound];
		int yBound[] = new int[nBound];
		
		for(int i=0; i < ny; i++)
		{
			xBound[i] = 0;
			yBound[i] = i;
		}

		for(int i=1; i < nx; i++)
		{
			xBound[(ny-1)+i] = i;
			yBound[(ny-1)+i] = ny-1;
		}
	
		for(int i=ny-2; i >= 0; i--)
		{
			xBound[2*ny + nx - 3 - i] = nx-1;
			yBound[2*ny + nx - 3 - i] = i;
		}

		for(int i=nx-2; i >= 0; i--)
		{
			xBound[2*ny + 2*nx - 4 - i] = i;
			yBound[2*ny + 2*nx - 4 - i] = 0;
		}	
		
		return new int[][]{xBound, yBound};
	}
	
	/** Interpolation coefficients treating the grid square as triangles
	 * instead of a quadrilateral.
	 * 
	 * fx and fy are in units of dx and dy
	 * 
	 * @param fx
	 * @param fy
	 * @return the 4 normalised coefficients in the order: 
	 * at {ox,oy}, {ox+dx,oy}, {ox,oy+dy}, {ox+dx,oy+dy}
	 */
	public static double[] getInterpolationCoefficients(double fx, double fy)
	{
		if(fx < 0.0 || fx > 1.0 || fy < 0.0 || fy > 1.0)
			throw new RuntimeException("Sanity check: getInterpolationCoefficients(" + 
										fx + "," + fy + ") called outside (0,0)-(1,1)");
		
		// This uses the same triangles as whichTriangle. The centre (0.5,0.5) falls in the last
		// branch and gives 0.25 for every corner, which is the corner average.
		if(fx > fy)
		{
		    if(fx > 1.0-fy)
		    {
		        return new double[]{ (1 - fx)/2, 0.5 + fx/2 - fy, (1-fx)/2, fy + fx/2 - 0.5 };
		    }
		    else 
		    {
		        return new double[]{ 1 - fx - fy/2, fx - fy/2, fy/2, fy/2 };
		    }
		}
		else
		{
		    if(fx > 1-fy)
		    {
		        return new double[]{ (1-fy)/2, (1-fy)/2, 0.5 + fy/2 - fx, fx + fy/2 - 0.5 };
		    }
		    else 
		    {
		        return new double[]{ 1 - fy - fx/2, fx/2, fy - fx/2, fx/2 };
		    }
		}
	}
	
	/**
	 * Find which triangle the coordinate (fx,fy) is on.
	 * @param fx, fy local grid coordinates (scaled so grid square sides are 1x1)
	 * @return 
	 * if fx > fy and fx > 1-fy: 2
	 * else if fx > fy and fx <= 1-fy: 0
	 * else if fx <= fy and fx > 1-fy: 3
	 * else (fx <= fy and fx <= 1-fy): 1
	 */ 
	public static final int whichTriangle(double fx, double fy)
	{
		// Points on a diagonal fall to the branch tested second, so the centre gives 1. The
		// triangles are 0 on the bottom edge, 1 left, 2 right and 3 top.
		if(fx > fy) {
			if(fx > 1.0-fy)
				return 2;
			else
				return 0;
		} else { 
			if(fx > 1.0-fy)
				return 3;
			else
				return 1;
		}
	}
	
	/**
	 * For the given coordinates, finds the vertices of the triangle that
	 * contains fx,fy
	 *        
	 * @param fx, fy lie between 0,0 and 1,1 as local grid coordinates
	 * @return out[0] = x of the vertices, out[1] = y of the vertices,
	 * with the first vertex repeated at the end
	 */
	public static final double[][] getTriangleVerticies(double fx, double fy)
	{
		// This is the same split as whichTriangle, and the fourth vertex repeats the first to
		// close the outline.
		if(fx > fy) {
			if(fx > 1.0-fy)
			{
				return new double[][]{ { 1.0, 1.0, 0.5, 1.0 }, 
									   { 0.0, 1.0, 0.5, 0.0 } };
			} else {
				return new double[][]{ { 0.0, 1.0, 0.5, 0.0 }, 
									   { 0.0, 0.0, 0.5, 0.0 } };				
			}
		} else { 
			if(fx > 1.0-fy)
			{
				return new double[][]{ { 0.5, 1.0, 0.0, 0.5 }, 
									   { 0.5, 1.0, 1.0, 0.5 } };
			} else {
				return new double[][]{ { 0.0, 0.5, 0.0, 0.0 }, 
									   { 0.0, 0.5, 1.0, 0.0 } };				
			}
			
		}
		
	}
}
