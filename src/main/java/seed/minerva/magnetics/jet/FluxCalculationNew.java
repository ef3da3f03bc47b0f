/*
 * Computes poloidal flux psi = 2πR·A_phi on a rectangular R,Z grid from a connected vector
 * potential and builds cubic interpolants of psi, A_R and A_Z. Psi is also sampled onto a coarser
 * contour grid, where the magnetic axis is found as the psi minimum. Bounded contouring from that
 * axis then gives the last closed flux surface (LCFS), the first open flux surface (FOFS) and the
 * FOFS ends on the first wall. The shared fields must be filled in order: interpolation
 * coordinates, psi grid, contour grid, axis, LCFS, then FOFS ends. Every public query calls
 * update() first, and updateState itself always throws.
 */
package seed.minerva.magnetics.jet;

import garlenex.Algorithms;
import garlenex.CubicInterpolation1D;
import garlenex.CubicInterpolation2D;
import garlenex.contouring.BoundedContouringScilab;
import garlenex.contouring.ContourCollector;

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

public class FluxCalculationNew extends StateFullNodeImpl implements FluxCoordinateTransform {
	VectorPotential vectorPotential;
	DoubleValue grid_minr, grid_maxr, grid_minz, grid_maxz;
	IntegerValue grid_numr, grid_numz;
	FirstWall firstwall;

	/**
	 * Resolution of the contour grid that psiContour samples; findMagAxis also uses these counts
	 * to set its search margins.
	 */
	int contourNR=50, contourNZ=50;
	int lcfsNumBisects = 50;
	/**
	 * Tolerance passed to getLastClosedContour together with lcfsNumBisects when bisecting between
	 * the LCFS and FOFS psi values.
	 */
	double targetPsiLCFSToFOFS = 0.0001;
	/**
	 * Fractions of the contour grid left out of the axis search, split between both sides: with 50
	 * columns and 0.1, i0 = (int)(50*0.05) = 2, and with 0.2 in Z, j0 = 5.
	 */
	double maxis_rmargin = 0.1, maxis_zmargin = 0.2;

	double psiMagneticAxis;
	double psiLCFS = Double.NaN; //this is NaN if the flux doesn't start to form nested surfaces inside the first wall i.e. double nulls
	double psiFOFS = Double.NaN; //this is NaN if there isn't one.
	double magneticAxisR, magneticAxisZ;
	/**
	 * Row 0 holds the R values of the two ends and row 1 their Z values, one column per end.
	 */
	double FOFSEnds[][]; //{{R1,R2},{Z1,Z2}}


	double R0, Z0, R1, Z1;

	int interpNR, interpNZ;

	/**
	 * interpR and interpZ are the 1D axes; interpRR and interpZZ are flattened with index
	 * i*interpNZ+j, so Z varies fastest.
	 */
	double interpR[], interpZ[], interpRR[], interpZZ[];
	CubicInterpolation2D psiInterp;
	CubicInterpolation2D ArInterp, AzInterp;

	/**
	 * psiContour is flattened with index j*contourNR+i, so R varies fastest, the opposite order to
	 * interpRR and interpZZ.
	 */
	double contourR[], contourZ[], psiContour[];

	BoundedContouringScilab bCntr;
	double lcfsContour[][];




	public FluxCalculationNew() {
	    this("Flux calculations");
	}

	public FluxCalculationNew(String name) {
	    super(name);
	    // Each connection point binds a named input to the field of the same name through
	    // getField; the input called "Afield" fills vectorPotential.
	    addConnectionPoint(new ConnectionPoint("Afield", VectorPotential.class, false, getField("vectorPotential")));
		addConnectionPoint(new ConnectionPoint("grid_minr", DoubleValue.class,  false, getField("grid_minr")));
		addConnectionPoint(new ConnectionPoint("grid_maxr", DoubleValue.class, false, getField("grid_maxr")));
		addConnectionPoint(new ConnectionPoint("grid_numr", IntegerValue.class, false, getField("grid_numr")));
		addConnectionPoint(new ConnectionPoint("grid_minz", DoubleValue.class, false, getField("grid_minz")));
		addConnectionPoint(new ConnectionPoint("grid_maxz", DoubleValue.class, false, getField("grid_maxz")));
		addConnectionPoint(new ConnectionPoint("grid_numz", IntegerValue.class, false, getField("grid_numz")));
		addConnectionPoint(new ConnectionPoint("firstwall", FirstWall.class, false, getField("firstwall")));
	  }

	@Override
	public double[][] toFluxCoord(double[] x, double[] y, double[] z) {
		// @description_start Should give psi_n as a function of x,y,z position.
		update();
		// Maps psi linearly so the axis gives 0 and the LCFS gives 1. With an axis psi of -2 and
		// an LCFS psi of 1, a point at -0.5 gives 1.5/3 = 0.5. A NaN psiLCFS makes every result
		// NaN; y is ignored and x is used as R.
		double flux[] = psiInterp.eval(x, z);
		for(int i=0;i<flux.length;i++) {
			flux[i] = (flux[i]-psiMagneticAxis)/(psiLCFS-psiMagneticAxis);
		}
		return new double[][]{flux};
		// @description_end
	}

	//Gets the unnormalised poloidal flux at the given r,z points.
	public double[] poloidalFlux(double[] x, double[] y, double[] z) {
		update();
		return psiInterp.eval(x, z);
	}

	public double[][] getPoloidalFluxGrid() {
		update();
		return psiInterp.getfp();
	}

	public double[] getRGrid() {
		update();
		return psiInterp.getxp();
	}

	public double[] getZGrid() {
		update();
		return psiInterp.getyp();
	}

	public double[][] getLCFS() {
		update();
		// nestedFluxSurfaces tests lcfsContour instead, which findLCFS keeps even when it sets
		// psiLCFS to NaN.
		if(Double.isNaN(psiLCFS))
			return null;
		else
			return lcfsContour;
	}

	public boolean nestedFluxSurfaces() {
		update();
		return lcfsContour != null;
	}

	public double getPsiMagneticAxis() {
		update();
		return psiMagneticAxis;
	}

	public double getPsiLCFS() {
		update();
		return psiLCFS;
	}

	public double getPsiFOFS() {
		update();
		return psiFOFS;
	}

	public double[][] getFOFSEnds() {
		update();
		return FOFSEnds;
	}

	public double getOuterStrikePoint() {
		update();
		// The outer end is the one with the larger R, converted to a wall coordinate by
		// firstwall.toS; with NaN ends the comparison is false and the second end is used.
		if(FOFSEnds[0][0] > FOFSEnds[0][1])
			return firstwall.toS(FOFSEnds[0][0],FOFSEnds[1][0]);
		else
			return firstwall.toS(FOFSEnds[0][1], FOFSEnds[1][1]);
	}

	public double getInnerStrikePoint() {
		update();
		// Mirror of the outer case: the smaller R is picked, and NaN ends again fall to the second
		// end.
		if(FOFSEnds[0][0] < FOFSEnds[0][1])
			return firstwall.toS(FOFSEnds[0][0],FOFSEnds[1][0]);
		else
			return firstwall.toS(FOFSEnds[0][1], FOFSEnds[1][1]);
	}

	public boolean[] insideLCFS(final double r[], final double z[]) {
		update();
		final boolean ret[] = new boolean[r.length];
		// Without an LCFS contour every entry stays false.
		if(lcfsContour == null)
			return ret;
		for(int i=0;i<ret.length;i++) {
			if(Algorithms.isWithinPolygon(r[i], z[i], lcfsContour[0], lcfsContour[1]))
				ret[i] = true;
			else
				ret[i] = false;
		}
		return ret;
	}

	public boolean[] insideFirstwall(final double r[], final double z[]) {
		update();
		final double fw[][] = firstwall.getRZ();
		final boolean ret[] = new boolean[r.length];
		for(int i=0;i<ret.length;i++) {
			if(Algorithms.isWithinPolygon(r[i], z[i], fw[0], fw[1]))
				ret[i] = true;
			else
				ret[i] = false;
		}
		return ret;
	}

	public double getMagneticAxisR() {
		update();
		return magneticAxisR;
	}

	public double getMagneticAxisZ() {
		update();
		return magneticAxisZ;
	}

	private void fillInterpCoords() {
		// With interpNR=3 and interpNZ=2 this gives RR = R0,R0,Rm,Rm,R1,R1 and ZZ =
		// Z0,Z1,Z0,Z1,Z0,Z1, where Rm is the middle R.
		interpR = OneLiners.linSpace(R0, R1, interpNR);
		interpZ = OneLiners.linSpace(Z0, Z1, interpNZ);
		interpRR = new double[interpNR*interpNZ];
		interpZZ = new double[interpNR*interpNZ];
		for (int i = 0; i < interpNR; i++)
			for (int j = 0; j < interpNZ; j++) {
				interpZZ[i * interpNZ + j] = interpZ[j];
				interpRR[i * interpNZ + j] = interpR[i];
			}
	}

	private void fillPsiGrid() {
		// The middle coordinate row is all zeros, so points lie in the y=0 plane and R acts as x.
		final double afield[][] = vectorPotential.vectorPotential(new double[][]{interpRR, new double[interpRR.length], interpZZ});

		final double psi[][] = new double[interpNR][interpNZ];
		final double Ar[][] = new double[interpNR][interpNZ];
		final double Az[][] = new double[interpNR][interpNZ];

		for(int i=0;i<interpNR;i++) {
			for(int j=0;j<interpNZ;j++) {
				// Row 1 of the result is the y component, which at y=0 is the toroidal component.
				// For example, R=2 and A=0.1 give psi = 2π·0.2 ≈ 1.257.
				psi[i][j] = 2*Math.PI*interpRR[i*interpNZ+j]*afield[1][i*interpNZ+j];
				Ar[i][j] = afield[0][i*interpNZ+j];
				Az[i][j] = afield[2][i*interpNZ+j];
			}
		}

		psiInterp = new CubicInterpolation2D(interpR, interpZ, psi);
		// A_R and A_Z are interpolated for the line integrals in qProfile.
		ArInterp = new CubicInterpolation2D(interpR, interpZ, Ar);
		AzInterp = new CubicInterpolation2D(interpR, interpZ, Az);
	}

	private void fillContourGrid() {
		psiContour = new double[contourNZ*contourNR];
		for(int j=0;j<contourNZ;j++)
			for(int i=0;i<contourNR;i++)
				psiContour[j*contourNR+i] = psiInterp.eval(contourR[i], contourZ[j]);
	}

	public void findMagAxis() {
		final int i0 = (int)(contourNR*(maxis_rmargin/2));
		final int j0 = (int)(contourNZ*(maxis_zmargin/2));
		final int i1 = contourNR-i0;
		final int j1 = contourNZ-j0;

		// Starting at positive infinity makes the first sample the first candidate; the scan keeps
		// the grid point with the lowest psi.
		psiMagneticAxis = Double.POSITIVE_INFINITY;
		for (int i = i0; i <= i1; i++) {
			for (int j = j0; j < j1; j++) {
				if(psiContour[j*contourNR+i]<psiMagneticAxis) {
					magneticAxisR = contourR[i];
					magneticAxisZ = contourZ[j];
					psiMagneticAxis = psiContour[j*contourNR+i];
				}
			}
		}

		// Refines the grid minimum on the continuous interpolant, using conjugate-gradient
		// directions and a Newton line search capped by a Wolfe condition or 100 iterations.
		final ISearchDirectionMethod directionMethod = new ConjugateGradientDirectionFR();
		final IStoppingCondition stoppingConditionInner = new StoppingOr(new IStoppingCondition[] { new WolfeCondition(), new MaxIterCondition(100L) });
		Optimizer lineOptimizer = new NewtonsMethod1D(stoppingConditionInner);
		final Optimizer optimizer = new LineSearchOptimizer(new FunctionND() {
			{setDomain(new InfiniteDomain(2));}
			@Override
			public double eval(double[] x) {
				return psiInterp.eval(x[0], x[1]);
			}
		}, directionMethod, lineOptimizer);
		optimizer.init(new double[] { magneticAxisR, magneticAxisZ});
		// Exactly ten refinement steps run, with no convergence test.
		for (int i = 0; i < 10; i++) {
		    optimizer.refine();
		}
		magneticAxisR = optimizer.getCurrentPos()[0];
		magneticAxisZ = optimizer.getCurrentPos()[1];
		psiMagneticAxis = optimizer.getCurrentValue();

		// An axis outside the boundary triggers an SVG dump of 50 contour levels over psiContour's
		// range and a printout of both crossing counts. The axis coordinates are then set to NaN,
		// while psiMagneticAxis keeps the optimizer value.
		if(!bCntr.boundary.isInside(magneticAxisR, magneticAxisZ)) {
			final String outFile = MinervaSettings.getTestsOutputPath()+"/psi-mag-axis-find-fail.svg";
			final double psiRange[] = OneLiners.getRange(psiContour);
			final ContourCollector c = new ContourCollector();
			bCntr.setCallbacks(c);
			bCntr.getAllGridContours(OneLiners.linSpace(psiRange[0], psiRange[1], 50));
			// Clearing the callbacks keeps later contouring from feeding this collector.
			bCntr.setCallbacks(null);
			c.writeSVGAllContours(outFile, new double[]{R0,Z0,R1,Z1}, true);

			System.err.println("Magnetic axis found at ("+magneticAxisR+", "+magneticAxisZ+") which isn't inside firstwall. Dumping psi contours to '"+outFile+"'\n");

			System.err.println("Crossings:");
			System.err.println("Optimsied = "+bCntr.boundary.countCrossings(magneticAxisR, magneticAxisZ));
			System.err.println("BruteForce = "+bCntr.boundary.countCrossingsBruteForce(magneticAxisR, magneticAxisZ));

			magneticAxisR = Double.NaN;
			magneticAxisZ = Double.NaN;
		}
	}

	private void findLCFS() {
		final ContourCollector collector = new ContourCollector();
		bCntr.setCallbacks(collector);
		// The search starts at the axis; element 0 of the result is the LCFS psi and element 1 the
		// FOFS psi.
		final double ret[] = bCntr.getLastClosedContour(magneticAxisR, magneticAxisZ, lcfsNumBisects, targetPsiLCFSToFOFS, false);
		// The first collected contour is taken as the LCFS polygon.
		lcfsContour = collector.getNContoursTotal()>=1 ? collector.getContourPoints(0) : null;
		psiLCFS = ret[0];
		psiFOFS = ret[1];
		if(Double.isNaN(ret[1]))
			//without a first open flux surface the LCFS is treated as undefined
			psiLCFS = Double.NaN;
	}

	private void findFOFSEnds() {
		try {
			final ContourCollector contours = new ContourCollector(5, 1000);
			bCntr.setCallbacks(contours);
			bCntr.traceFirstOpenContourComplete();
			final double ends[][] = contours.getContourEnds();
			// Columns 1 and 3 of each row of the collector's ends are kept as the two FOFS ends.
			FOFSEnds = new double[][]{{ends[0][1], ends[0][3]},{ends[1][1], ends[1][3]}};
		} catch(Exception ex) {
			ex.printStackTrace();
			// Any failure during tracing leaves all four end coordinates NaN.
			FOFSEnds = new double[][]{{Double.NaN, Double.NaN}, {Double.NaN, Double.NaN}};
		}
	}

	//only closed contours inside the boundary whose value exactly matches a requested psi are returned
	public double[][][] getContours(double[] psi) {
		update();
		final ContourCollector contours = new ContourCollector(5, 1000);
		bCntr.setCallbacks(contours);
		bCntr.getAllGridContours(psi);
		ArrayList<ContourCollector.Contour> cs = contours.getContours();

		// Levels without a match keep null in both slots, which qProfile tests for.
		double ret[][][] = new double[psi.length][2][];
		for(ContourCollector.Contour c : cs) {
			//heuristic way to remove stray contours near x-points.
			if(c.isClosed() && bCntr.boundary.isInside(c.x[c.x.length/2], c.y[c.x.length/2]))
				for(int i=0;i<psi.length;i++)
					if(c.value == psi[i]) {
						ret[i][0] = c.x;
						ret[i][1] = c.y;
						break;
					}
		}

		return ret;
	}

	public double[][] qProfile(double psinFrom, double psinTo, int numFluxSurfaces) {
		update();
		// Requests outside the range 0 to 1 are rejected before any contouring.
		if(psinFrom<0 || psinTo>1)
			throw new MinervaRuntimeException("Normalised psi outside range.");
		final double ret[][] = new double[2][numFluxSurfaces];
		final int numInternalFluxSurfaces = 50;
		double psin[] = OneLiners.linSpace(psinFrom, psinTo, numInternalFluxSurfaces);

		//what if psiContour never gets low enough to include psiMagneticAxis
		double psi[] = OneLiners.linSpace(psinFrom*(psiLCFS-psiMagneticAxis)+psiMagneticAxis, psinTo*(psiLCFS-psiMagneticAxis)+psiMagneticAxis, numInternalFluxSurfaces);
		double contours[][][] = getContours(psi);
		double phi[] = new double[numInternalFluxSurfaces];

		for(int i=0;i<numInternalFluxSurfaces;i++) {
			if(contours[i]==null || contours[i][0]==null) {
				phi[i] = Double.NaN;
			} else {
				// The toroidal flux inside each contour is the loop integral of (A_R, A_Z) along
				// it. Each segment uses the mean of its endpoint values, and the absolute value
				// removes the dependence on contour direction.
				final int numPoints = contours[i][0].length;
				final double Ar[] = ArInterp.eval(contours[i][0], contours[i][1]);
				final double Az[] = AzInterp.eval(contours[i][0], contours[i][1]);
				double sum = 0;
				for(int j=0;j<numPoints-1;j++) {
					final double Arj = (Ar[j]+Ar[j+1])/2, Azj = (Az[j]+Az[j+1])/2;
					sum += Arj*(contours[i][0][j+1]-contours[i][0][j])+Azj*(contours[i][1][j+1]-contours[i][1][j]);
				}
				phi[i] = Math.abs(sum);
			}
		}

		double qval[] = new double[numInternalFluxSurfaces-1], qpsin[] = new double[numInternalFluxSurfaces-1];
		for(int i=0;i<numInternalFluxSurfaces-1;i++) {
			qpsin[i] = (psin[i]+psin[i+1])/2;
			// q = dPhi/dpsi by finite difference, placed at the psi_n midpoints. For example, phi
			// values of 0.10 and 0.13 with a psi step of 0.02 give 1.5. A NaN phi on either side
			// gives NaN.
			qval[i] = (phi[i+1]-phi[i])/(Math.abs(psi[i+1]-psi[i]));
		}
		final CubicInterpolation1D q = new CubicInterpolation1D(qpsin, qval);

		// The 49 midpoint values are interpolated onto numFluxSurfaces evenly spaced psi_n values.
		ret[0] = OneLiners.linSpace(psinFrom, psinTo, numFluxSurfaces);
		for(int i=0;i<numFluxSurfaces;i++)
			ret[1][i] = q.eval(ret[0][i]);

		return ret;
	}

	@Override
	public void updateState() {
		// Always throws, whatever the state.
		throw new RuntimeException("HARD DEPRECIATED. Please use FluxContouringOps etc, or at least FluxCalculation3");
	}
}
