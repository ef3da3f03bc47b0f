package seed.minerva.magnetics.jet;

import garlenex.Algorithms;
import garlenex.CubicInterpolation1D;
import garlenex.CubicInterpolation2D;
import garlenex.contouring.BoundedContouring;
import garlenex.contouring.ContourCollector;
import garlenex.contouring.Contouring;

import java.util.ArrayList;

import oneLiners.OneLiners;

import seed.digeom.FunctionND;
import seed.digeom.InfiniteDomain;
import seed.minerva.ConnectionPoint;
import seed.minerva.MinervaRuntimeException;
import seed.minerva.MinervaSettings;
import seed.minerva.StateFullNodeImpl;
import seed.minerva.diagnostics.FirstWall;
import seed.minerva.nodetypes.DoubleValue;
import seed.minerva.nodetypes.IntegerValue;
import seed.minerva.physics.FluxCoordinateTransform;
import seed.minerva.physics.VectorPotential;
import seed.optimization.ConjugateGradientDirectionFR;
import seed.optimization.ISearchDirectionMethod;
import seed.optimization.IStoppingCondition;
import seed.optimization.LineSearchOptimizer;
import seed.optimization.MaxIterCondition;
import seed.optimization.NewtonsMethod1D;
import seed.optimization.Optimizer;
import seed.optimization.StoppingOr;
import seed.optimization.WolfeCondition;

public class FluxCalculation3 extends StateFullNodeImpl implements FluxCoordinateTransform {
	// Inputs
	VectorPotential vectorPotential;
	DoubleValue grid_minr;
	DoubleValue grid_maxr;
	DoubleValue grid_minz;
	DoubleValue grid_maxz;
	IntegerValue grid_numr;
	IntegerValue grid_numz;
	FirstWall firstwall;
	
	// Parameters
	/** Number of grid elements used for contouring in R and Z */
	int contourNR = 60;
	int contourNZ = 100;
	/** Number of times that the LCFS is refined, via bisection, for better accuracy. */
	int	lcfsNumBisects = 50;
	/** The target difference in psi between the LCFS and the FOFS. */
	double targetPsiLCFSToFOFS = 1e-4;
	
	// State Data
	/** Psi at Magnetic Axis, the minimum in Psi within the Firstwall. */
	double psiMagneticAxis;
	/** Psi at Last Closed FLux Surface (LCFS), the closed contour with the largest psi. */
	double psiLCFS = Double.NaN;
	/** Psi at First Open Flux Surface (FOFS), the open contour closest to the first wall with the smallest psi. */
	double psiFOFS = Double.NaN;
	/** I, J coord of Magnetic Axis on psi grid. */
	int magneticAxisGridI, magneticAxisGridJ;
	/** Higher accuracy location of mag axis found by optimisation */
	double magneticAxisAccurateR, magneticAxisAccurateZ;
	/** Start and End of Psi on the open contours at the target value (normally lowest). ends[0] is the R coords, ends[1] is the Z. */
	double[][] FOFSEnds;
	/** Min and Max locations of Psi in R */
	double R0, Z0, R1, Z1;
	
	// Calculation Intermediates
	private int interpNR, interpNZ;
	private double[] interpR, interpZ, interpRR, interpZZ;
	/** Interpolated poloidal flux on the rectangular grid */
	private CubicInterpolation2D psiInterp, ArInterp, AzInterp;
	private double[] contourR, contourZ;
	/** Poloidal flux cached on the rectangular contouring grid */
	private Contouring.GridFunction psiContour;
	private BoundedContouring bCntr;
	
	public static final int FIELD_ZERO_MAXIMUM_PSI = 0;
	public static final int FIELD_ZERO_MINIMUM_PSI = 1;
	public static final int FIELD_ZERO_SADDLE_PSI = 2;
	private ArrayList<int[]> fieldZeroPoints = new ArrayList<int[]>();
	
	double[][] lcfsContour;
	
	public FluxCalculation3() {
		this("Flux calculations");
	}
	
	public FluxCalculation3(String name) {
		super(name);
		
		// Inputs
		addConnectionPoint(new ConnectionPoint("Afield", VectorPotential.class, false, getField("vectorPotential")));
		addConnectionPoint(new ConnectionPoint("grid_minr", DoubleValue.class, false, getField("grid_minr")));
		addConnectionPoint(new ConnectionPoint("grid_maxr", DoubleValue.class, false, getField("grid_maxr")));
		addConnectionPoint(new ConnectionPoint("grid_numr", IntegerValue.class, false, getField("grid_numr")));
		addConnectionPoint(new ConnectionPoint("grid_minz", DoubleValue.class, false, getField("grid_minz")));
		addConnectionPoint(new ConnectionPoint("grid_maxz", DoubleValue.class, false, getField("grid_maxz")));
		addConnectionPoint(new ConnectionPoint("grid_numz", IntegerValue.class, false, getField("grid_numz")));
		addConnectionPoint(new ConnectionPoint("firstwall", FirstWall.class, false, getField("firstwall")));
	}
	
	/** Finds the grid coordinates and type of the maxima, minima and saddle points in psi,
	 * by counting sign changes of psi around each grid point's eight neighbours.
	 */
	public void calcFieldZeroPoints() {
		fieldZeroPoints.clear();
		
		// The ninth entry repeats the first so that step k+1 closes the ring of eight neighbours
		// back onto the start when k is 7.
		int[] scanDi = new int[] { -1, -1, -1,  0,  1,  1,  1,  0, -1};
		int[] scanDj = new int[] { -1,  0,  1,  1,  1,  0, -1, -1, -1};
		
		double[][] psi = psiInterp.getfp();
		
		for (int i = 1; i < interpNR - 1; i++) {
			for (int j = 1; j < interpNZ - 1; j++) {
				double crossCount = 0;
				boolean peri1IsHigher = false, peri2IsHigher = false;
				for (int k = 0; k < 8; k++) {
					double peri1DPsi = psi[i + scanDi[k]  ][j + scanDj[k]  ] - psi[i][j];
					double peri2DPsi = psi[i + scanDi[k+1]][j + scanDj[k+1]] - psi[i][j];
					// A neighbour equal to the centre counts as higher only on part of the ring,
					// so flat ties still give a definite side instead of being dropped; the two k
					// ranges are offset by one because they index the first and second neighbour
					// of the same step.
					peri1IsHigher =    peri1DPsi > 0 ||  (peri1DPsi == 0 && (k >= 3 && k <= 6));
					peri2IsHigher =    peri2DPsi > 0 ||  (peri2DPsi == 0 && (k >= 2 && k <= 5));
					if (peri1IsHigher ^ peri2IsHigher)
						crossCount++;
				}
				// No sign changes around the point: a local minimum or maximum
				if (crossCount == 0) 
					fieldZeroPoints.add(new int[] { i, j, peri1IsHigher ? FIELD_ZERO_MINIMUM_PSI : FIELD_ZERO_MAXIMUM_PSI });
				// Point is a Saddle Point
				else if (crossCount > 2)
					fieldZeroPoints.add(new int[] { i, j, FIELD_ZERO_SADDLE_PSI });
			}
		}
	}
	
	/** Gets the R, Z locations and type of marked field zero locations. Only performs calculation if input params have been changed. */
	public double[][] getFieldZeroGridCoords() {
		this.update();
		double[][] ret = new double[fieldZeroPoints.size()][3];
		for (int i = 0; i < fieldZeroPoints.size(); i++) {
			int[] point = fieldZeroPoints.get(i);
			ret[i][0] = interpR[point[0]];
			ret[i][1] = interpZ[point[1]];
			ret[i][2] = point[2];
		}
		return ret;
	}
	
	/** Maps an R,Phi,Z coordinate to the flux surface coordinate system: {Psi}; Where Psi is normalised so that 0 is on the axis, 1 is on the LCFS. */
	@Override
	public double[][] toFluxCoord(double[] x, double[] y, double[] z) {
		this.update();
		double[] flux = psiInterp.eval(x, z);
		for (int i = 0; i < flux.length; i++)
			flux[i] = (flux[i] - psiMagneticAxis) / (psiLCFS - psiMagneticAxis);
		return new double[][] { flux };
	}
	
	/** Interpolated Poloidal Flux, equivalent to Psi.
	 *  Input coordinated assumed to be R Phi Z, with Z vertical */
	public double[] poloidalFlux(double[] x, double[] y, double[] z) {
		this.update();
		return psiInterp.eval(x, z);
	}
	public double[][] getPoloidalFluxGrid() {
		this.update();
		return psiInterp.getfp();
	}
	public double[] getRGrid() {
		this.update();
		return psiInterp.getxp();
	}
	public double[] getZGrid() {
		this.update();
		return psiInterp.getyp();
	}
	
	/** R, Z coordinates of the LCFS found by bisection. If no closed flux surfaces is found, null is returned. */
	public double[][] getLCFS() {
		this.update();
		if (Double.isNaN(psiLCFS))
			return null;
		return lcfsContour;
	}
	
	/** R, Z coordinates of the FOFS */
	public double[][] getFOFS() {		
		this.update();
		if (Double.isNaN(psiFOFS))
			return null;
		
		ContourCollector contours = new ContourCollector(5, 1000);
		bCntr.setCallbacks(contours);
		bCntr.traceFirstOpenContourComplete();
		
		double[][] cntr1 = contours.getContourPoints(0);
		double[][] cntr2 = contours.getContourPoints(1);
		
		int n1 = cntr1[0].length;
		int n2 = cntr2[0].length;
		
		// The first traced half is reversed and the second appended, so the two halves join into
		// one line; n1 = 3 and n2 = 4 give 7 points.
		double[][] fofs = new double[2][n1 + n2];
		for (int i = 0; i < n1; i++) {
			fofs[0][i] = cntr1[0][n1 - i - 1];
			fofs[1][i] = cntr1[1][n1 - i - 1];
		}
		System.arraycopy(cntr2[0], 0, fofs[0], n1, n2);
		System.arraycopy(cntr2[1], 0, fofs[1], n1, n2);
		
		return fofs;
	}
	
	/** Returns true if a last closed flux surface contour was found. */
	public boolean nestedFluxSurfaces() {
		this.update();
		return lcfsContour != null;
	}
	
	public double getPsiMagneticAxis() {
		this.update();
		return psiMagneticAxis;
	}
	public double getPsiLCFS() {
		this.update();
		return psiLCFS;
	}
	public double getPsiFOFS() {
		this.update();
		return psiFOFS;
	}
	public double[][] getFOFSEnds() {
		this.update();
		return FOFSEnds;
	}
	/** Gets the strike point of the outer-most end of the FOFS. ss on the first wall. */
	public double getOuterStrikePoint() {
		this.update();
		if (FOFSEnds == null)
			return Double.NaN;
		// The outer end is the one with the larger R.
		if (FOFSEnds[0][0] > FOFSEnds[0][1])
			return firstwall.toS(FOFSEnds[0][0], FOFSEnds[1][0]);
		else
			return firstwall.toS(FOFSEnds[0][1], FOFSEnds[1][1]);
	}
	/** Gets the strike point of the inner-most end of the FOFS. ss on the first wall. */
	public double getInnerStrikePoint() {
		this.update();
		if (FOFSEnds == null)
			return Double.NaN;
		if (FOFSEnds[0][0] < FOFSEnds[0][1])
			return firstwall.toS(FOFSEnds[0][0], FOFSEnds[1][0]);
		else
			return firstwall.toS(FOFSEnds[0][1], FOFSEnds[1][1]);
	}
	/** Returns true if the coordinates are inside the LCFS. */
	public boolean[] insideLCFS(double[] r, double[] z) {
		this.update();
		boolean[] ret = new boolean[r.length];
		// With no closed surface every point is reported as outside.
		if (lcfsContour == null)
			return ret;
		for (int i = 0; i < ret.length; i++)
			if (Algorithms.isWithinPolygon(r[i], z[i], lcfsContour[0], lcfsContour[1]))
				ret[i] = true;
			else
				ret[i] = false;
		return ret;
	}
	/** Returns true if the coordinates are inside the firstwall. */
	public boolean[] insideFirstwall(double[] r, double[] z) {
		this.update();
		double[][] fw = firstwall.getRZ();
		boolean[] ret = new boolean[r.length];
		for (int i = 0; i < ret.length; i++)
			if (Algorithms.isWithinPolygon(r[i], z[i], fw[0], fw[1]))
				ret[i] = true;
			else
				ret[i] = false;
		return ret;
	}
	
	/** Gets the higher-accuracy R of the magnetic axis. Calculates it if it's not initialised. */
	public double getMagneticAxisR() {
		this.update();
		if (Double.isNaN(magneticAxisAccurateR))
			findMagAxisAccurate();
		return magneticAxisAccurateR;
	}
	/** Gets the higher-accuracy Z of the magnetic axis. Calculates it if it's not initialised. */
	public double getMagneticAxisZ() {
		this.update();
		if (Double.isNaN(magneticAxisAccurateZ))
			findMagAxisAccurate();
		return magneticAxisAccurateZ;
	}
	
	/** Calculates the R Z coordinates of the points at which we're going to interpolate the field */
	private void fillInterpCoords() {
		interpR = OneLiners.linSpace(R0, R1, interpNR);
		interpZ = OneLiners.linSpace(Z0, Z1, interpNZ);
		interpRR = new double[interpNR * interpNZ];
		interpZZ = new double[interpNR * interpNZ];
		for (int i = 0; i < interpNR; i++) {
			for (int j = 0; j < interpNZ; j++) {
				// Flattened index is i * interpNZ + j, with Z varying fastest; for example, with
				// interpNZ = 100 the point (i = 2, j = 5) is entry 205.
				interpZZ[i*interpNZ + j] = interpZ[j];
				interpRR[i*interpNZ + j] = interpR[i];
			}
		}
	}
	
	/** Calculate psi on the interpolation grid. */
	private void fillPsiGrid() {
		double[][] afield = vectorPotential.vectorPotential(new double[][] { interpRR, new double[interpRR.length], interpZZ });
		double[][] psi = new double[interpNR][interpNZ];
		double[][] Ar = new double[interpNR][interpNZ];
		double[][] Az = new double[interpNR][interpNZ];
		for (int i = 0; i < interpNR; i++)
			for (int j = 0; j < interpNZ; j++) {
				// Psi is 2 pi R times the toroidal component of A; the phi coordinate passed in is
				// an all-zero array.
				psi[i][j] = 2 * Math.PI * interpRR[i*interpNZ + j] * afield[1][i*interpNZ + j];
				Ar[i][j] = afield[0][i*interpNZ + j];
				Az[i][j] = afield[2][i*interpNZ + j];
			}
		psiInterp = new CubicInterpolation2D(interpR, interpZ, psi);
		ArInterp = new CubicInterpolation2D(interpR, interpZ, Ar);
		AzInterp = new CubicInterpolation2D(interpR, interpZ, Az);
	}
	
	/**
	 * Evaluates psi on the contouring grid only when the contouring first asks for a grid point,
	 * using NaN to mean not yet computed. A point whose interpolated value is itself NaN is
	 * re-evaluated on every call.
	 */
	static class CachedContourGridFromCubicInterp implements Contouring.GridFunction {
		public double[] x, y;
		public double[][] data;
		public CubicInterpolation2D func2d;
		
		public CachedContourGridFromCubicInterp(double[] x, double[] y, CubicInterpolation2D func2d) {
			this.x = x;
			this.y = y;
			this.func2d = func2d;
			data = new double[x.length][y.length];
			for (int i = 0; i < x.length; i++)
				for (int j = 0; j < y.length; j++)
					data[i][j] = Double.NaN;
		}
		@Override
		public double eval(int i, int j) {
			if (Double.isNaN(data[i][j]))
				data[i][j] = func2d.eval(x[i], y[j]);
			return data[i][j];
		}
	}
	private void fillContourGrid() {
		psiContour = new CachedContourGridFromCubicInterp(contourR, contourZ, psiInterp);
	}
	
	/** Finds the approximate location of the magnetic axis (to the interpolation grid resolution) and saves the (I, J) coordinate */
	private static int magAxisWarningCount = 0;
	public void findMagAxisApprox() {
		
		// The axis is taken as the psi minimum closest to (rPriors, zPriors); squared distance is
		// enough for the comparison.
		double rPriors = 2.96;		// Distance from 0 in the R semiplane of highest priority for identifying the magetic axis
		double zPriors = 0.0;
	    magneticAxisGridI = -1;
	    magneticAxisGridJ = -1;
	    double proximityToPriors, minProximityToPriors = Double.POSITIVE_INFINITY;
	    double magAxR, magAxZ;
	    
	    // Search marked maxima and minima to find the closes minimum to (rPriors, zPriors)
	    for (int[] fzp : fieldZeroPoints) {
	    	if (fzp[2] == FIELD_ZERO_MINIMUM_PSI) {
	    		proximityToPriors = Math.pow(interpR[fzp[0]] - rPriors, 2) + Math.pow(interpZ[fzp[1]] - zPriors, 2);
	    		if (proximityToPriors < minProximityToPriors) {
	    			minProximityToPriors = proximityToPriors;
	    			magneticAxisGridI= fzp[0];
					magneticAxisGridJ = fzp[1];
					// Also at this point save Psi for future reference
					psiMagneticAxis = psiInterp.getfp()[fzp[0]][fzp[1]];
	    		}
	    	}
	    }
	    if (magneticAxisGridI < 0) {
	    	System.err.println("No minimums in psi found.");
	    	return;
	    }
	    
	    // We also need to check that it's within the firstwall as no plasma outside
	    magAxR = interpR[magneticAxisGridI];
		magAxZ = interpZ[magneticAxisGridJ];
		if (!bCntr.boundary.isInside(magAxR, magAxZ)) {
			// The count is static, so the cap of 1000 warnings is shared by every instance.
			if (magAxisWarningCount < 1000) {
				System.err.println("No magnetic axis. Closest minium psi to vessel centre found at (" + magneticAxisGridI + ", " + magneticAxisGridJ + ") " +
						"( " + magAxR + ", " + magAxZ + ") which isn't inside firstwall. ");
				magAxisWarningCount++;
				if (magAxisWarningCount == 1000)
					System.err.println("Surpressing this warning from now on.");
			}
			magneticAxisGridI = -1;
			magneticAxisGridJ = -1;
			return;
		}
		
		// Invalidate the find accurate values
		magneticAxisAccurateR = Double.NaN;
		magneticAxisAccurateZ = Double.NaN;
	}
		
	/* Calculates the accurate coordinates of the magnetic axis using optimisation. */
	public void findMagAxisAccurate() {
		if (magneticAxisGridI < 0) {
			findMagAxisApprox();
			if (magneticAxisGridI < 0)
				return;
		}
		
		ISearchDirectionMethod directionMethod = new ConjugateGradientDirectionFR();
		IStoppingCondition stoppingConditionInner = new StoppingOr(new IStoppingCondition[] { new WolfeCondition(), new MaxIterCondition (100) });
		Optimizer lineOptimizer = new NewtonsMethod1D(stoppingConditionInner);
		Optimizer optimizer = new LineSearchOptimizer(new FunctionND() { 
				{ setDomain(new InfiniteDomain(2)); }
				@Override public double eval(double[] x) { return psiInterp.eval(x[0], x[1]); } 
			}, directionMethod, lineOptimizer);
		
		// The optimiser starts from the grid minimum and takes a fixed 10 refinement steps.
		optimizer.init(new double[] { interpR[magneticAxisGridI], interpZ[magneticAxisGridJ] });
		for (int i = 0; i < 10; i++)
			optimizer.refine();
		
		magneticAxisAccurateR = optimizer.getCurrentPos()[0];
		magneticAxisAccurateZ = optimizer.getCurrentPos()[1];
		// Psi at the axis now comes from the optimised point rather than the grid point.
		psiMagneticAxis = optimizer.getCurrentValue();
		
		// Check its inside firstwall
		if (!bCntr.boundary.isInside(magneticAxisAccurateR, magneticAxisAccurateZ)) {
			String outFile = MinervaSettings.getTestsOutputPath() + "/psi-mag-axis-find-fail.svg";
			double[] psiRange = OneLiners.getRange(psiInterp.getfp()); 
			ContourCollector c = new ContourCollector();
			bCntr.setCallbacks(c);
			bCntr.getAllGridContours(OneLiners.linSpace(psiRange[0], psiRange[1], 50));
			bCntr.setCallbacks(null);
			c.writeSVGAllContours(outFile, new double[] { R0, Z0, R1, Z1 }, true);
			System.err.println("Magnetic axis found at (" + magneticAxisAccurateR + ", " + magneticAxisAccurateZ + ") " +
					"which isn't inside firstwall. " +
							"Dumping psi contours to '" + outFile + "'\n");
			System.err.println("The approx mag axis was (" + interpR[magneticAxisGridI] + ", " + 
					interpZ[magneticAxisGridJ]);
			System.err.println("Crossings:");
			System.err.println("Optimsied = " + bCntr.boundary.countCrossings(magneticAxisAccurateR, magneticAxisAccurateZ));
			System.err.println("BruteForce = " + bCntr.boundary.countCrossingsBruteForce(magneticAxisAccurateR, magneticAxisAccurateZ));
			// NaN here makes every later getMagneticAxisR or getMagneticAxisZ call repeat the
			// search.
			magneticAxisAccurateR = Double.NaN;
			magneticAxisAccurateZ = Double.NaN;
			psiMagneticAxis = psiInterp.getfp()[magneticAxisGridI][magneticAxisGridJ];
			return;
		}
	}
		
	/* Does a high-accuracy calculation to the LCFS */ 
	private void findLCFS() {
		ContourCollector collector = new ContourCollector();
		bCntr.setCallbacks(collector);
		double[] ret;
		try {
			// The search starts from the grid axis point, so the caller must have found one first.
			ret = bCntr.getLastClosedContour(interpR[magneticAxisGridI], interpZ[magneticAxisGridJ], lcfsNumBisects, targetPsiLCFSToFOFS, false);
		}
		// An arithmetic failure while searching is treated as no closed contour being found
		catch (ArithmeticException err) {
			lcfsContour = null;
			psiLCFS = Double.NaN;
			psiFOFS = Double.NaN;
			return;
		}		 
		// Only the first collected contour is kept as the LCFS outline.
		lcfsContour = collector.getNContoursTotal() >= 1 ? collector.getContourPoints(0) : null;
		psiLCFS = ret[0];
		psiFOFS = ret[1];
	}
	   
	/** Finds the separated, open field lines closest to the first wall that are a long poloidal circumambulation from the magnetic axis. */
	private void findFOFSEnds() {
		try {
			// Without an FOFS value there are no ends, and the strike point getters return NaN.
			if (Double.isNaN(psiFOFS)) {
				FOFSEnds = null;
				return;
			}
			ContourCollector contours = new ContourCollector(5, 1000);
			bCntr.setCallbacks(contours);
			bCntr.traceFirstOpenContourComplete();
			double[][] ends = contours.getContourEnds();
			// Columns 1 and 3 of the collector's ends are used; row 0 holds R and row 1 holds Z.
			FOFSEnds = new double[][] {{ ends[0][1], ends[0][3] }, { ends[1][1], ends[1][3] }};
		} catch (Exception ex) {
			ex.printStackTrace();
			// Any failure while tracing leaves NaN ends instead of null, so strike points come out
			// as NaN rather than being skipped.
			FOFSEnds = new double[][] {{ Double.NaN, Double.NaN }, { Double.NaN, Double.NaN }};
		}
	}
	
	/** Dumps the given contour values to a SVG file. */
	public void dumpContoursToSVG(String fileName, double[] psi) {
		update();
		ContourCollector contours = new ContourCollector(5, 1000);
		bCntr.setCallbacks(contours);
		bCntr.getAllGridContours(psi);
		contours.writeSVGAllContours(fileName, new double[] { R0, Z0, R1, Z1 }, true);
	}
	
	/** Gets a set of flux surfaces given the contour values given. If there is no contour for a value, the assocaited entry in the return is null. */
	public double[][][] getContours(double[] psi) {
		update();
		ContourCollector contours = new ContourCollector(5, 1000);
		bCntr.setCallbacks(contours);
		bCntr.getAllGridContours(psi);
		ArrayList<ContourCollector.Contour> cs = contours.getContours();
		double[][][] ret = new double[psi.length][2][];
		for (ContourCollector.Contour c : cs) {
			// Only closed contours whose middle point lies inside the first wall are returned,
			// which leaves out closed loops outside the vessel.
			if (c.isClosed() && bCntr.boundary.isInside(c.x[c.x.length/2], c.y[c.x.length/2])) {
				for (int i = 0; i < psi.length; i++) {
					// Values are compared exactly, so an entry is filled only when a contour
					// carries exactly the requested value; a later contour with the same value
					// replaces an earlier one.
					if (c.value == psi[i]) {
						ret[i][0] = c.x;
						ret[i][1] = c.y;
						break;
					}
				}
			}
		}
		return ret;
	}
	
	/** Gets a set of flux surfaces given the normalised flux surface values given. If there is no contour for a value, the
	 *  associated entry in the return is null. */
	public double[][][] getContoursNormPsi(double[] psiN) {
		update();
		double[] psi = new double[psiN.length];
		ContourCollector contours = new ContourCollector(5, 1000);

		for (int i = 0; i < psiN.length; i++)
			psi[i] = psiN[i] * (psiLCFS - psiMagneticAxis) + psiMagneticAxis;
		bCntr.setCallbacks(contours);
		bCntr.getAllGridContours(psi);
		ArrayList<ContourCollector.Contour> cs = contours.getContours();
		double[][][] ret = new double[psi.length][2][];
		for (ContourCollector.Contour c : cs) {
			if (c.isClosed() && bCntr.boundary.isInside(c.x[c.x.length/2], c.y[c.x.length/2])) {
				for (int i = 0; i < psi.length; i++) {
					if (c.value == psi[i]) {
						ret[i][0] = c.x;
						ret[i][1] = c.y;
						break;
					}
				}
			}
		}
		return ret;
	}
	
	/**
	 * Calculates the profile of q given the input parameters
	 * @param psinFrom The normalised psi from which the calculation will start
	 * @param psinTo The normalised psi to which the calculation will go
	 * @param numFluxSurfaces The number of flux surface q values to calculate. There is no interaction with the contouring grid settings.
	 */
	public double[][] qProfile(double psinFrom, double psinTo, int numFluxSurfaces) {
		update();
		// Only the range 0 to 1 is accepted, since contours beyond the LCFS are not closed.
		if (psinFrom < 0 || psinTo > 1) throw new MinervaRuntimeException("Normalised psi outside range.");
		double[][] ret = new double[2][numFluxSurfaces];
		
		// q is computed on this fixed internal set of surfaces and then interpolated onto the
		// requested count.
		int numInternalFluxSurfaces = 50;
		
		double[] psin = OneLiners.linSpace(psinFrom, psinTo, numInternalFluxSurfaces);
		double[] psi = OneLiners.linSpace(psinFrom * (psiLCFS - psiMagneticAxis) + psiMagneticAxis, psinTo * (psiLCFS - psiMagneticAxis) + psiMagneticAxis, numInternalFluxSurfaces);
		double[][][] contours = getContours(psi);
		double[] phi = new double[numInternalFluxSurfaces];
		
		for (int i = 0; i < numInternalFluxSurfaces; i++) {
			// A missing surface gives NaN flux, which carries into the q values next to it, except
			// the axis itself, which encloses no flux.
			if (contours[i] == null || contours[i][0] == null) {
				phi[i] = (psin[i] == 0) ? 0.0 : Double.NaN;
				continue;
			}
			int numPoints = contours[i][0].length;
			double[] Ar = this.ArInterp.eval(contours[i][0], contours[i][1]);
			double[] Az = this.AzInterp.eval(contours[i][0], contours[i][1]);
			  
			double sum = 0;
			for (int j = 0; j < numPoints-1; j++) {
				// A_midpoint = (A(r) + A(r+dr)) / 2
				double Arj = (Ar[j] + Ar[j+1]) / 2;
				double Azj = (Az[j] + Az[j+1]) / 2;
				// Midpoint rule for the line integral of the poloidal components of A around the
				// contour, which gives the enclosed toroidal flux.
				sum += Arj * (contours[i][0][j+1] - contours[i][0][j]) + Azj * (contours[i][1][j+1] - contours[i][1][j]); 
			}
			phi[i] = Math.abs(sum);
		}
		
		double[] qval = new double[numInternalFluxSurfaces-1];
		double[] qpsin = new double[numInternalFluxSurfaces-1];
		for (int i = 0; i < numInternalFluxSurfaces - 1; i++) {
			qpsin[i] = (psin[i] + psin[i+1]) / 2;
			// q = dPhi/dpsi by finite difference, placed at the midpoint in psin; for example, phi
			// going from 2.0 to 2.3 across a psi step of 0.1 gives q = 3 between the two surfaces.
			qval[i] = (phi[i+1] - phi[i]) / Math.abs(psi[i+1] - psi[i]);
		}
		
		CubicInterpolation1D q = new CubicInterpolation1D(qpsin, qval);
		ret[0] = OneLiners.linSpace(psinFrom, psinTo, numFluxSurfaces);
		for (int i = 0; i < numFluxSurfaces; i++)
			ret[1][i] = q.eval(ret[0][i]);
		
		return ret;

	}

	@Override
	public void updateState() {
		double t0 = System.nanoTime();
		// Do minr, maxr, minz or maxz needs updating?
		if (isAncestorChanged("grid_minr") || isAncestorChanged("grid_maxr") || isAncestorChanged("grid_minz") || isAncestorChanged("grid_maxz")) {
			R0 = grid_minr.getDouble();
			R1 = grid_maxr.getDouble();
			Z0 = grid_minz.getDouble();
			Z1 = grid_maxz.getDouble();
			// Clearing both grids forces the interpolation grid and the contouring grid to be
			// rebuilt from the new bounds below.
			interpR = null;
			contourR = null;
		}
	
		// Does interp grid sizes need updating?
		if (interpR == null || isAncestorChanged("grid_numr") || isAncestorChanged("grid_numz")) {
			interpNR = grid_numr.getInteger();
			interpNZ = grid_numz.getInteger();
			fillInterpCoords();
			// A rebuilt interpolation grid makes the old psi values invalid, so psi is recomputed
			// in the next step.
			psiInterp = null;
			psiContour = null;
		}
		
		if (bCntr == null || contourR == null || isAncestorChanged("firstwall") || isPropertyChanged("contourNR") || isPropertyChanged("contourNZ")) {
			contourR = OneLiners.linSpace(R0, R1, contourNR);
			contourZ = OneLiners.linSpace(Z0, Z1, contourNZ);
			psiContour = null;
			double[][] fw = firstwall.getRZ();
			// The grid function is still null here; it is attached with setF once psi has been
			// interpolated.
			bCntr = new BoundedContouring(null, R0, R1, contourNR, Z0, Z1, contourNZ, psiContour, fw[0], fw[1]);
		}
		
		if (psiInterp == null || isAncestorChanged("Afield")) {
			fillPsiGrid();
		}
		// Runs on every update, so the field zero list always matches the current psi grid.
		calcFieldZeroPoints();
		
		// If Afield has become invalid, or the contour grid is not calculated
		if (psiContour == null || isAncestorChanged("Afield")) {
			fillContourGrid();
			bCntr.setF(psiContour);
			// Resetting the LCFS and axis state forces the search below to run again for the new
			// field.
			psiLCFS = Double.NaN;
			psiFOFS = Double.NaN;
			FOFSEnds = null;
			magneticAxisGridI = -1;
			magneticAxisAccurateR = Double.NaN;
			lcfsContour = null;
		}
		
		// The LCFS and FOFS ends are only searched for when an approximate axis inside the first
		// wall exists; otherwise psiLCFS stays NaN.
		if (Double.isNaN(psiLCFS) || magneticAxisGridI < 0) {
			findMagAxisApprox();
			if (magneticAxisGridI >= 0) {
				findLCFS();
				findFOFSEnds();
			}
		}
	}
}
