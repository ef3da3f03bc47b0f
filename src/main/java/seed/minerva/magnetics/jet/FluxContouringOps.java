/*
 * Finds key points and surfaces of a 2-D poloidal flux map and expresses flux on a 0-to-1 scale
 * between the magnetic axis and the last closed flux surface. The flux, the first wall, the
 * field-zero table and the bounding box arrive through connection points. updateState rebuilds a
 * shared BoundedContouring over a lazily evaluated grid and clears the "done" flags when its
 * inputs change. Each public getter calls update() and then the private calc methods it needs, and
 * those methods compute each result at most once until the flags are cleared. Each method that
 * traces contours first installs its own collector on the shared contourer.
 */
package seed.minerva.magnetics.jet;

import garlenex.Algorithms;
import garlenex.contouring.BoundedContouring;
import garlenex.contouring.ContourCollector;
import garlenex.contouring.Contouring;

import java.util.ArrayList;

import oneLiners.OneLiners;

import seed.digeom.FunctionND;
import seed.digeom.InfiniteDomain;
import seed.minerva.ConnectionPoint;
import seed.minerva.MinervaSettings;
import seed.minerva.StateFullNodeImpl;
import seed.minerva.diagnostics.FirstWall;
import seed.minerva.nodetypes.DoubleMatrix;
import seed.minerva.nodetypes.ScalarFunction2D;
import seed.minerva.physics.FluxCoordinateTransform;
import seed.minerva.toBeGeneral.ClosedContours;
import seed.minerva.toBeGeneral.NormalisedFluxContours;
import seed.optimization.ConjugateGradientDirectionFR;
import seed.optimization.ISearchDirectionMethod;
import seed.optimization.IStoppingCondition;
import seed.optimization.LineSearchOptimizer;
import seed.optimization.MaxIterCondition;
import seed.optimization.NewtonsMethod1D;
import seed.optimization.Optimizer;
import seed.optimization.StoppingOr;
import seed.optimization.WolfeCondition;

/**
 * CAREFUL! Any values output by this should be treated with caution.
 * Contouring operations on the poloidal flux: magnetic axis, LCFS, FOFS,
 * strike points and normalised flux. Results are cached until the inputs change.
 */
public class FluxContouringOps extends StateFullNodeImpl implements FluxCoordinateTransform, ScalarFunction2D, ClosedContours, NormalisedFluxContours
{


    /**
     * Inputs injected by field name through the connection points the constructor registers; the
     * calc methods read them directly and do no null checks.
     */
    ScalarFunction2D poloidalFlux;
    DoubleMatrix fieldZeros, bounds;
    FirstWall firstwall;



    /**
     * Grid sizes for the contouring mesh over the box in R and Z; updateState rebuilds the
     * contourer when either property changes.
     */
    private int contourNR = 60;
    private int contourNZ = 100;
    private boolean useApproxNormsForNormalisedFlux = false; // but make sure to invalidate if changing
    /**
     * Bisection count and psi gap tolerance, both passed straight to getLastClosedContour when
     * searching for the LCFS.
     */
    private int lcfsNumBisects = 50;
    private double targetPsiLCFSToFOFS = 1e-4;
    /**
     * Stop radius for the axis refinement loop; it is compared squared with the squared step
     * length.
     */
    private double accurateMagAxisPrecision = 5e-3; // in m
    private double psiLCFSApprox = Double.NaN, psiLCFSAccurate = Double.NaN;
    private double psiFOFSAccurate = Double.NaN; // only if LCFS found.
    private double magneticAxisApproxR, magneticAxisApproxZ, magneticAxisApproxPsi;
    private double magneticAxisAccurateR, magneticAxisAccurateZ, magneticAxisAccuratePsi;
    private double[][] FOFSEnds; // see BoundedContouring.traceFirstOpenContourComplete

    /**
     * Corners of the contouring box, read from the rows of the bounds matrix; they stay 0 until
     * the bounds change for the first time.
     */
    private double R0, Z0, R1, Z1;
    /**
     * Cache flags, one per derived result; a getter recomputes only when its flag is false, and
     * updateState and tidyUpState set them all false.
     */
    private boolean lcfsAccurateDone = false, lcfsApproxDone = false, magAxisApproxDone = false, magAxisAccurateDone = false, fofsEndsDone = false;
    private boolean xPointsDone = false; // both approx
    private double[] contourR, contourZ;
    private Contouring.GridFunction psiContour;
    private BoundedContouring bCntr;
    private double[][] lcfsContour;
    private double[][] xPointsInVessel;

    public FluxContouringOps()
    {
        this("FluxContouringOps");
    }

    public FluxContouringOps(String name)
    {
        // Each connection point is bound to the field of the same name, so renaming a field needs
        // the string here changed too.
        super(name);

        addConnectionPoint(new ConnectionPoint("poloidalFlux", ScalarFunction2D.class, false, getField("poloidalFlux")));
        addConnectionPoint(new ConnectionPoint("firstwall", FirstWall.class, false, getField("firstwall")));
        addConnectionPoint(new ConnectionPoint("fieldZeros", DoubleMatrix.class, false, getField("fieldZeros")));
        addConnectionPoint(new ConnectionPoint("bounds", DoubleMatrix.class, false, getField("bounds")));
    }

    /**
     * Maps psi linearly so the axis gives 0 and the LCFS gives 1: with axis psi 0.2 and LCFS psi
     * 1.0, a point at 0.6 gives (0.6-0.2)/0.8 = 0.5. If no axis or LCFS was found, the result is
     * NaN.
     */
    public double[] normalisedFlux(double[] R, double[] Z)
    {
        // update() must come before the calc calls, since it may clear their flags and rebuild the
        // grid they read.
        update();
        double[] flux = poloidalFlux.eval(R,Z);
        // The flag picks which pair of norms is used; both pairs are cached separately, so
        // switching it only changes which pair is computed.
        if (useApproxNormsForNormalisedFlux)
        {
            calcLCFSApproxPsi();
            calcMagAxisApprox();
            for (int i = 0; i < flux.length; i++)
            {
                flux[i] = (flux[i] - magneticAxisApproxPsi) / (psiLCFSApprox - magneticAxisApproxPsi);
            }
        }
        else
        {
            calcLCFSAccurate();
            calcMagAxisAccurate();
            for (int i = 0; i < flux.length; i++)
            {
                flux[i] = (flux[i] - magneticAxisAccuratePsi) / (psiLCFSAccurate - magneticAxisAccuratePsi);
            }
        }
        return flux;
    }

    /**
     * True if using approx norms for normalised flux.
     * @return
     */
    public boolean isUsingApproxNormsForNormalisedFlux()
    {
        return useApproxNormsForNormalisedFlux;
    }

    /**
     * True if you want to use an approx norm - faster, but less accurate.
     * Sets state changed.
     * @param useApproxNormsForNormalisedFlux
     */
    public void setUseApproxNormsForNormalisedFlux(boolean useApproxNormsForNormalisedFlux)
    {
        this.useApproxNormsForNormalisedFlux = useApproxNormsForNormalisedFlux;
        // Marks the node changed so that dependent nodes re-evaluate with the other norms.
        setChanged();
    }

    @Override
    public double[] eval(double[] x, double[] y)
    {
        return normalisedFlux(x, y);
    }

    /**
     * Treats x as R and z as Z and does not use y; the result is one row holding the normalised
     * flux.
     */
    @Override
    public double[][] toFluxCoord(double[] x, double[] y, double[] z)
    {
        return new double[][] {normalisedFlux(x, z)};
    }


    /**
     * null if not closed
     *
     * @return 2xN Native code compatible
     */
    public double[][] getLCFS()
    {
        update();
        calcLCFSAccurate();
        // lcfsContour is tested through psiLCFSAccurate, which is NaN whenever the search failed
        // or no axis exists.
        return (Double.isNaN(psiLCFSAccurate))? null : lcfsContour;
    }

    /**
     * null if none
     *
     * @return 2xN Native code.
     */
    public double[][] getFOFS()
    {
        update();
        calcLCFSAccurate();
        // With no FOFS psi there is nothing to trace, so this returns before touching the
        // contourer.
        if (Double.isNaN(psiFOFSAccurate)) return null;
        ContourCollector contours = new ContourCollector(5,1000); // Optimisation.
        bCntr.setCallbacks(contours);
        bCntr.traceFirstOpenContourComplete();
        double[][] cntr1 = contours.getContourPoints(0);
        double[][] cntr2 = contours.getContourPoints(1);

        // Join the two halves: first one reversed, then the second.
        int n1 = cntr1[0].length;
        // With n1 = 3 and n2 = 2 the result is c1[2], c1[1], c1[0], c2[0], c2[1], so the path runs
        // from the far end of the first half through the start point to the far end of the second.
        int n2 = cntr2[0].length;

        double[][] fofs = new double[2][n1 + n2];

        for (int i = 0; i < n1; i++)
        {
            fofs[0][i] = cntr1[0][n1 - i - 1];
            fofs[1][i] = cntr1[1][n1 - i - 1];
        }

        System.arraycopy(cntr2[0], 0, fofs[0], n1, n2);
        System.arraycopy(cntr2[1], 0, fofs[1], n1, n2);

        return fofs;
    }


    public boolean nestedFluxSurfaces()
    {
        update();
        calcLCFSAccurate();
        // True only when the LCFS search stored a contour; it is reset to null at the start of
        // each search.
        return lcfsContour != null;
    }

    /**
     * Psi of the field zero closest to the vessel centre.
     */
    public double getApproxMagneticAxisPsi()
    {
        update();
        calcMagAxisApprox();
        return magneticAxisApproxPsi;
    }

    public double getApproxPsiLCFS()
    {
        update();
        calcLCFSApproxPsi();
        return psiLCFSApprox;
    }
    /**
     * NaN if no LCFS found
     *
     * Throws nothing. You'll just get a NaN.
     *
     * @return
     */
    public double getAccuratePsiLCFS()
    {
        update();
        calcLCFSAccurate();
        return psiLCFSAccurate;
    }

    /**
     * NaN if no LCFS found.
     *
     * @return
     */
    public double getAccuratePsiFOFS()
    {
        update();
        calcLCFSAccurate();
        return psiFOFSAccurate;
    }


    /**
     * If valid, returns points close to the the strike points
     *
     * [R,Z][end].
     * NaN if not found.
     *
     * @return
     */
    public double[][] getFOFSEnds()
    {
        update();
        calcFOFSEnds();
        return FOFSEnds;
    }

    /**
     *
     * NaN if not known.
     *
     * @return
     */
    public double getOuterStrikePoint()
    {
        update();
        calcFOFSEnds();
        // The end with the larger R is taken as the outer strike point. With end Rs of 2.5 and
        // 2.8, the 2.8 end is converted to a wall coordinate by firstwall.toS.
        if (FOFSEnds == null) return Double.NaN;

        if (FOFSEnds[0][0] > FOFSEnds[0][1])
        {
            return firstwall.toS(FOFSEnds[0][0], FOFSEnds[1][0]);
        }
        else
        {
            return firstwall.toS(FOFSEnds[0][1], FOFSEnds[1][1]);
        }
    }

    /**
     * NaN if not known.
     *
     * @return
     */
    public double getInnerStrikePoint()
    {
        update();
        calcFOFSEnds();
        // Mirror of the outer case: the end with the smaller R is used. If FOFSEnds holds NaN from
        // a failed trace, both comparisons are false and the second end is converted.
        if (FOFSEnds == null) return Double.NaN;

        if (FOFSEnds[0][0] < FOFSEnds[0][1])
        {
            return firstwall.toS(FOFSEnds[0][0], FOFSEnds[1][0]);
        }
        else
        {
            return firstwall.toS(FOFSEnds[0][1], FOFSEnds[1][1]);
        }
    }


    /**
     * Is the point R,Z inside the LCFS?
     *
     * @param r
     * @param z
     * @return false if no LCFS at all
     */
    public boolean[] insideLCFS(double[] r, double[] z)
    {
        update();
        calcLCFSAccurate();
        boolean[] ret = new boolean[r.length];
        // A new boolean array is already all false, so returning it early reports every point as
        // outside.
        if (lcfsContour == null) return ret; // all false.

        for (int i = 0; i < ret.length; i++)
        {
            if (Algorithms.isWithinPolygon(r[i], z[i], lcfsContour[0], lcfsContour[1]))
            {
                ret[i] = true;
            }
            else ret[i] = false;
        }

        return ret;
    }

    public boolean insideFirstwall(double r, double z)
    {
        // Wraps the single point in one-element arrays and reuses the array version.
        return insideFirstwall(new double[] {r}, new double[] {z})[0];
    }

    public boolean[] insideFirstwall(double[] r, double[] z)
    {
        // The wall polygon is fetched on every call rather than cached, so each single-point call
        // from the x-point scans pays for a getRZ call.
        update();

        double[][] fw = firstwall.getRZ();
        boolean[] ret = new boolean[r.length];

        for (int i = 0; i < ret.length; i++)
        {
            if (Algorithms.isWithinPolygon(r[i], z[i], fw[0], fw[1]))
            {
                ret[i] = true;
            }
            else ret[i] = false;
        }

        return ret;
    }

    /**
     * NaN if no approx mag axis.
     *
     * @return
     */
    public double getApproxMagneticAxisR()
    {
        update();
        calcMagAxisApprox();
        return magneticAxisApproxR;
    }

    /**
     * NaN if no approx mag axis.
     *
     * @return
     */
    public double getApproxMagneticAxisZ()
    {
        update();
        calcMagAxisApprox();
        return magneticAxisApproxZ;
    }

    /**
     * NaN if no mag axis found.
     *
     * @return
     */
    public double getAccurateMagneticAxisR()
    {
        update();
        calcMagAxisAccurate();
        return magneticAxisAccurateR;
    }

    public double getAccurateMagneticAxisZ()
    {
        update();
        calcMagAxisAccurate();
        return magneticAxisAccurateZ;
    }

    public double getAccurateMagneticAxisPsi()
    {
        update();
        calcMagAxisAccurate();
        return magneticAxisAccuratePsi;
    }

    // ***************************************************************** cached grid function *****************************

    static class CachedContourGridFromScalar2D implements Contouring.GridFunction
    {

        /**
         * Lazily filled grid of flux samples: data[i][j] belongs to (x[i], y[j]) and is evaluated
         * only when the contourer first asks for it.
         */
        public double[] x;
        public double[] y;
        public double[][] data;
        public ScalarFunction2D func2d;
        public CachedContourGridFromScalar2D(double[] x, double[] y, ScalarFunction2D f)
        {
            this.x = x;
            this.y = y;
            this.func2d = f;
            this.data = new double[x.length][y.length];
            for (int i = 0; i < x.length; i++)
            {
                for (int j = 0; j < y.length; j++)
                {
                    // NaN doubles as the "not evaluated" marker, so a grid point where the flux
                    // itself is NaN is evaluated again on every request.
                    data[i][j] = Double.NaN; // NaN marks not yet evaluated
                }
            }
        }

        @Override
        public double eval(int i, int j)
        {
            if (Double.isNaN(data[i][j]))
            {
                data[i][j] = func2d.eval(new double[] { x[i] }, new double[] { y[j] })[0];
            }
            return data[i][j];
        }

    }

// ***************************************************************** Mostly key property computations *****************************

    private static int magAxisWarningCount = 0;

    /**
     * Picks as the approximate axis the type 0 or type 1 field zero nearest the centre of the box,
     * using squared distances. Its psi comes from column 3 of the table rather than from the flux
     * function.
     */
    private void calcMagAxisApprox()
    {
        if (magAxisApproxDone) return;
        double vesselCentreR = (R0+R1)/2.0;
        double vesselCentreZ = (Z0+Z1)/2.0;

        magneticAxisApproxR = Double.NaN;
        magneticAxisApproxZ = Double.NaN;
        magneticAxisApproxPsi = Double.NaN;
        // Starting at infinity means the first candidate always wins, and later ones replace it
        // only when strictly nearer.
        double minDist2 = Double.POSITIVE_INFINITY;

        double[][] fzps = fieldZeros.getDoubleMatrix();
        for (int i=0; i<fzps.length; i++)
        {
            if (
                    fzps[i][2] == 1 ||
                    fzps[i][2] == 0
            )
            {
                double dist2 = Math.pow(fzps[i][0]-vesselCentreR,2) + Math.pow(fzps[i][1]-vesselCentreZ,2);
                if (dist2 < minDist2)
                {
                    minDist2 = dist2;
                    magneticAxisApproxR = fzps[i][0];
                    magneticAxisApproxZ = fzps[i][1];
                    magneticAxisApproxPsi = fzps[i][3];
                }
            }
        }

        // With no candidate, the accurate axis is also set to NaN so that both levels agree.
        if (Double.isNaN(magneticAxisApproxR))
        {
            System.err.println("No minimums in psi found.");
            magneticAxisAccurateR = Double.NaN;
            magneticAxisAccurateZ = Double.NaN;
            magneticAxisAccuratePsi = Double.NaN;
        }
        else if (!bCntr.boundary.isInside(magneticAxisApproxR, magneticAxisApproxZ))
        {
            if (magAxisWarningCount < 1000) // Limit the number of warnings printed
            {
                System.err.println("No magnetic axis. Closest minium psi to vessel centre found at ( "+magneticAxisApproxR+", "+magneticAxisApproxZ+") which isn't inside firstwall. ");
                magAxisWarningCount++;
                if (magAxisWarningCount == 1000)
                    System.err.println("Surpressing this warning from now on.");
            }
            magneticAxisAccurateR = Double.NaN;
            magneticAxisAccurateZ = Double.NaN;
        }

        magAxisApproxDone = true;
        // Setting this false forces the accurate axis to be recomputed from the new starting
        // point.
        magAxisAccurateDone = false;
    }

    /**
     * Throws nothing. You'll just get a NaN
     */
    public void calcMagAxisAccurate()
    {
        if (magAxisAccurateDone) return;
        calcMagAxisApprox();
        // Without a starting point the optimiser cannot run, so the accurate fields keep the NaN
        // values set by calcMagAxisApprox.
        if (Double.isNaN(magneticAxisApproxR)) // No approx minimum was found, so no accurate.
        {
            magAxisAccurateDone = true;
            return;
        }

        // Optimizer.debug is a static switch shared by every optimiser, so its state is saved here
        // and restored at the end of the method.
        boolean origOptimizerDebugState = Optimizer.debug;
        Optimizer.debug = false;
        ISearchDirectionMethod directionMethod = new ConjugateGradientDirectionFR();
        // Each line search stops when the Wolfe condition holds or after 100 iterations, whichever
        // comes first.
        IStoppingCondition stoppingConditionInner = new StoppingOr(new IStoppingCondition[] { new WolfeCondition(), new MaxIterCondition(100) });
        Optimizer lineOptimizer = new NewtonsMethod1D(stoppingConditionInner);
        // The optimiser minimises, so an approximate axis that is a psi maximum (type 0) is
        // searched on -psi.
        double axisSign = 1.0;
        // The table is searched again for an exact coordinate match to learn whether the chosen
        // zero is type 0. A type 1 zero, or one with no exact match, keeps the sign at +1.
        for (double[] fzp : fieldZeros.getDoubleMatrix())
            if (fzp[0] == magneticAxisApproxR && fzp[1] == magneticAxisApproxZ && fzp[2] == 0)
                axisSign = -1.0;
        final double sign = axisSign;
        Optimizer optimizer = new LineSearchOptimizer(new FunctionND()
        {
            { setDomain(new InfiniteDomain(2)); }
            @Override
            public double eval(double[] x)
            {
                return sign * poloidalFlux.eval(new double[] {x[0]}, new double[] {x[1]})[0];
            }
        }, directionMethod, lineOptimizer);

        // The search starts from the approximate axis, so it is meant to find the nearby extremum
        // rather than a global one.
        optimizer.init(new double[] {magneticAxisApproxR, magneticAxisApproxZ});



        double val = 0;
        double[] pos = null;

        // Optimisation loop, stops once the position moves less than the precision
        double[] oldPos = new double [] { Double.NEGATIVE_INFINITY , Double.POSITIVE_INFINITY };
        // At most 10 refine calls. With a tolerance of 5e-3 m the squared limit is 2.5e-5; a step
        // of 3 mm in both R and Z gives 1.8e-5, so the loop stops there.
        for (int i = 0; i < 10; i++)
        {
            optimizer.refine();

            pos = optimizer.getCurrentPos();
            // Multiplying by the sign again turns the optimiser's value back into real psi.
            val = sign * optimizer.getCurrentValue();

            if ((pos[0]-oldPos[0])*(pos[0]-oldPos[0]) + (pos[1]-oldPos[1])*(pos[1]-oldPos[1]) < accurateMagAxisPrecision*accurateMagAxisPrecision)
                break;
            else
                oldPos = pos.clone();
        }

        magneticAxisAccurateR = pos[0];
        magneticAxisAccurateZ = pos[1];
        magneticAxisAccuratePsi = val;

        // Make sure it's inside the FW
        if (!bCntr.boundary.isInside(magneticAxisAccurateR, magneticAxisAccurateZ))
        {
            String outFile = MinervaSettings.getTestsOutputPath() + "/psi-mag-axis-find-fail.svg";
            ContourCollector c = new ContourCollector();
            bCntr.setCallbacks(c);
            // Draws 50 levels spaced evenly from the approximate axis psi up to 10.
            bCntr.getAllGridContours(OneLiners.linSpace(magneticAxisApproxPsi, 10, 50));
            // The callback is removed so that later contouring does not feed this collector.
            bCntr.setCallbacks(null); // Remove c
            c.writeSVGAllContours(outFile, new double[] { R0, Z0, R1, Z1 , }, true);
            System.err.println("Magnetic axis found at ("+magneticAxisAccurateR+", "+magneticAxisAccurateZ+") which isn't inside firstwall. Dumping psi contours to '"+outFile+"'\n");
            System.err.println("The approx mag axis was ("+magneticAxisApproxR+", "+magneticAxisApproxZ);
            System.err.println("Crossings:");
            System.err.println("Optimsied = "+bCntr.boundary.countCrossings(magneticAxisAccurateR, magneticAxisAccurateZ));
            System.err.println("BruteForce = "+bCntr.boundary.countCrossingsBruteForce(magneticAxisAccurateR, magneticAxisAccurateZ));

            magneticAxisAccurateR = Double.NaN;
            magneticAxisAccurateZ = Double.NaN;
            // R and Z become NaN, but psi falls back to the approximate value, so the
            // normalisation still has an axis psi.
            magneticAxisAccuratePsi = magneticAxisApproxPsi;
        }

        magAxisAccurateDone = true;
        Optimizer.debug = origOptimizerDebugState;
    }

    /**
     * Approximates the LCFS psi as the lowest psi among X-points (type 2) inside the wall that
     * still lies above the wall's minimum psi. With a wall minimum of 0.9 and X-points at 0.8,
     * 0.95 and 1.3, the result is 0.95.
     */
    private void calcLCFSApproxPsi()
    {
        if (lcfsApproxDone) return;

        double[][] fzps = fieldZeros.getDoubleMatrix();
        // The flux is sampled at the wall's own points, so the wall minimum is only as fine as the
        // wall point list.
        double[] fwPsi = poloidalFlux.eval(firstwall.getR(), firstwall.getZ());
        double fwMinPsi = Algorithms.min(fwPsi, null);

        psiLCFSApprox = Double.POSITIVE_INFINITY;
        for (int i=0; i<fzps.length; i++)
        {
            if (
                    fzps[i][2] == 2 && // Is an NX
                    insideFirstwall(fzps[i][0], fzps[i][1]) // And is inside the FW
            )
            {
                // Psi is taken from the flux function at the X-point rather than from column 3 of
                // the table, unlike the axis case.
                double psiNX = poloidalFlux.eval(new double[] { fzps[i][0] }, new double[] { fzps[i][1] })[0]; // evaluate RZ there on ITS OWN (not sampled on grid)
                if (psiNX > fwMinPsi & psiNX < psiLCFSApprox) // And is less than current min.
                {
                    psiLCFSApprox = psiNX;
                }
            }
        }

        if (Double.isInfinite(psiLCFSApprox))
        { // No NX inside the FW, so the LCFS is taken from the FW.
            psiLCFSApprox = fwMinPsi;
        }

        lcfsApproxDone = true;
    }

    /**
     * Bisects for the last closed contour around the approximate axis. The returned array gives
     * the LCFS psi in entry 0 and the first open surface psi in entry 1, and the first collected
     * contour is kept as the LCFS outline.
     */
    private void calcLCFSAccurate()
    {
        if (lcfsAccurateDone) return;
        // Cleared first so that an outline from earlier inputs cannot survive a failed search.
        lcfsContour = null;
        calcMagAxisApprox();
        if (Double.isNaN(magneticAxisApproxR)) // Bail
        {
            psiLCFSAccurate = Double.NaN;
            psiFOFSAccurate = Double.NaN;
            lcfsAccurateDone = true;
            return;
        }

        ContourCollector collector = new ContourCollector();
        bCntr.setCallbacks(collector);
        try
        {
            // The final false argument is passed through as given; its meaning lies in
            // BoundedContouring.
            double[] ret = bCntr.getLastClosedContour(magneticAxisApproxR, magneticAxisApproxZ, lcfsNumBisects, targetPsiLCFSToFOFS, false);
            lcfsContour = collector.getNContoursTotal()>=1?collector.getContourPoints(0):null;
            psiLCFSAccurate = ret[0];
            psiFOFSAccurate = ret[1];
        }
        catch (ArithmeticException err)
        {   // The bisection failed: LCFS is undefined.
            psiLCFSAccurate = Double.NaN;
            psiFOFSAccurate = Double.NaN;
        }
        catch (RuntimeException err)
        {
            System.err.println("Caught non-arithmetic runtime exception in contouring:");
            err.printStackTrace();
            psiLCFSAccurate= Double.NaN;
            psiFOFSAccurate= Double.NaN;
        }

        lcfsAccurateDone = true;
    }

    /**
     * Traces the first open surface through the contourer and keeps one point near each end as
     * [R,Z][end]. Any exception, including an index error when too few ends come back, leaves all
     * four values as NaN and prints the stack trace.
     */
    private void calcFOFSEnds()
    {
        if (fofsEndsDone) return;
        // Runs the LCFS search first, since it prepares the contourer state that the open-contour
        // trace follows.
        calcLCFSAccurate();
        try
        {
            ContourCollector contours = new ContourCollector(5,1000); // Optimisation.
            bCntr.setCallbacks(contours);
            bCntr.traceFirstOpenContourComplete();
            double[][] ends = contours.getContourEnds();
            // Entries 1 and 3 of the R row and of the Z row become the two ends.
            FOFSEnds = new double[][] { { ends[0][1], ends[0][3] } , { ends[1][1], ends[1][3] } }; // Could throw an ArrayOutOfBounds.
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            FOFSEnds = new double[][] { { Double.NaN, Double.NaN } , { Double.NaN, Double.NaN } };
        }
        fofsEndsDone = true;
    }

    /**
     * Collects the in-wall X-points into an oversized array and then trims it. With 5 field zeros
     * of which 2 qualify, the stored array has length 2, and its order follows the table.
     */
    private void calcXPointsInVessel()
    {
        if (xPointsDone) return;

        double[][] fzps = fieldZeros.getDoubleMatrix();
        double[][] xps = new double [fzps.length][];

        int k=0;
        for (int i=0; i<fzps.length; i++)
        {
            if (
                    fzps[i][2] == 2 && // Is an NX
                    insideFirstwall(fzps[i][0], fzps[i][1]) // And is inside FW. For approximate nxs, may give false negs
            )
            {
               xps[k++] = new double[] { fzps[i][0], fzps[i][1] };
            }
        }

        xPointsInVessel = new double[k][];
        // The copy keeps the k filled rows, so callers never see null slots.
        System.arraycopy(xps, 0, xPointsInVessel, 0, k);
        xPointsDone = true;
    }

    /**
     * Writes every grid contour at the given psi levels to an SVG framed by the box; it depends on
     * no cached result besides the grid.
     */
    public void dumpContoursToSVG(String fileName, double[] psi)
    {
        update();

        ContourCollector contours = new ContourCollector(5,1000); // Optimisation.
        bCntr.setCallbacks(contours);
        bCntr.getAllGridContours(psi);
        contours.writeSVGAllContours(fileName, new double[] { R0, Z0, R1, Z1 }, true);
    }


    /**
     * Converts each normalised level to psi with the accurate norms, contours at those values and
     * maps every contour value back. psiN 0.5 with axis 0.2 and LCFS 1.0 gives psi 0.6, and its
     * contours are labelled 0.5 again.
     */
    @Override
    public ArrayList<ContourCollector.Contour> getNormalisedFluxContours(double[] psiN)
    {
        update();
        calcLCFSAccurate();
        calcMagAxisAccurate();

        double[] psi = new double[psiN.length];
        for (int i = 0; i < psiN.length; i++)
            psi[i] = psiN[i]*(psiLCFSAccurate-magneticAxisAccuratePsi)+magneticAxisAccuratePsi;

        ContourCollector collector = new ContourCollector(5,1000);
        bCntr.setCallbacks(collector);
        bCntr.getAllGridContours(psi);

        ArrayList<ContourCollector.Contour> contours = collector.getContours();

        for (ContourCollector.Contour contour: contours)
            contour.value = (contour.value - magneticAxisAccuratePsi) / (psiLCFSAccurate-magneticAxisAccuratePsi);

        return contours;
    }

    @Override
    public double[][][] getClosedContours(double[] psi)
    {
        update();
        ContourCollector contours = new ContourCollector(5,1000); // Optimisation due to low numbers and small sizes usually.
        bCntr.setCallbacks(contours);
        bCntr.getAllGridContours(psi);

        ArrayList<ContourCollector.Contour> cs = contours.getContours();
        double[][][] ret = new double [psi.length][2][];
        for (ContourCollector.Contour c: cs)
        {
            // Check if closed and inside FW
            if (c.isClosed() && bCntr.boundary.isInside(c.x[c.x.length/2],c.y[c.x.length/2]))
                for (int i = 0; i < psi.length; i++)
                {
                    // Levels are matched by exact equality, and only the first matching level
                    // takes the contour. A later closed contour at the same level overwrites the
                    // earlier one.
                    if (c.value == psi[i])
                    {
                        ret[i][0] = c.x;
                        ret[i][1] = c.y;
                        break;
                    }
                }
        }
        return ret;
    }

    /**
     * Same psi conversion as getNormalisedFluxContours, but the result keeps only closed in-wall
     * contours and does not relabel them.
     */
    public double[][][] getClosedContoursNormPsiAccurate(double[] psiN)
    {
        update();
        calcLCFSAccurate();
        calcMagAxisAccurate();

        double[] psi = new double[psiN.length];
        for (int i = 0; i < psiN.length; i++)
            psi[i] = psiN[i]*(psiLCFSAccurate-magneticAxisAccuratePsi)+magneticAxisAccuratePsi;

        return getClosedContours(psi);
    }
    /**
     * Same as the accurate version but with the field-zero based norms, so the LCFS search is not
     * run.
     */
    public double[][][] getClosedContoursNormPsiApprox(double[] psiN)
    {
        update();
        calcLCFSApproxPsi();
        calcMagAxisApprox();

        double[] psi = new double[psiN.length];
        for (int i = 0; i < psiN.length; i++)
            psi[i] = psiN[i]*(psiLCFSApprox-magneticAxisApproxPsi)+magneticAxisApproxPsi;

        return getClosedContours(psi);
    }

    public double[] getFirstXPointApprox()
    {
        update();
        calcXPointsInVessel();
        // The first entry follows the order of the field-zero table, not any ranking by psi or
        // distance.
        return (xPointsInVessel == null || xPointsInVessel.length <= 0)? null : xPointsInVessel[0];
    }

    public double[][] getXPointsInVessel()
    {
        update();
        calcXPointsInVessel();
        return xPointsInVessel;
    }


    /**
     * The steps cascade: new bounds null the contourer, a rebuilt contourer nulls the grid, a new
     * grid clears magAxisApproxDone, and that clears every other flag. Each step relies on the one
     * before, so their order matters.
     */
    @Override
    public void updateState()
    {
// bounds has changed?
        if (isAncestorChanged("bounds"))
        {
            double[][] tmp = bounds.getDoubleMatrix();
            // The contourer is rebuilt only when a corner really moved, not on every change notice
            // from the bounds node.
            if (R0 != tmp[0][0] || Z0 != tmp[0][1] || R1 != tmp[1][0] || Z1 != tmp[1][1])
            {
                R0 = tmp[0][0];
                Z0 = tmp[0][1];
                R1 = tmp[1][0];
                Z1 = tmp[1][1];
                bCntr = null;
                contourR = null;
            }
        }

// numContourPoints changed?
        if (bCntr == null || contourR == null || isAncestorChanged("firstwall") || isPropertyChanged("contourNR") || isPropertyChanged("contourNZ"))
        {
            contourR = OneLiners.linSpace(R0, R1, contourNR);
            contourZ = OneLiners.linSpace(Z0, Z1, contourNZ);
            psiContour = null;
            double[][] fw = firstwall.getRZ();
            // Built with a null grid function; the next block always runs after this, because
            // psiContour was just set to null, and it supplies the grid through setF.
            bCntr = new BoundedContouring(null, R0, R1, contourNR, Z0, Z1, contourNZ, psiContour, fw[0], fw[1]);
        }

        if (psiContour == null || isAncestorChanged("poloidalFlux"))
        {
            // A new flux means all cached grid samples are stale, so a fresh NaN-filled grid
            // replaces the old one.
            psiContour = new CachedContourGridFromScalar2D(contourR, contourZ, poloidalFlux);
            bCntr.setF(psiContour);
            magAxisApproxDone = false;
        }

        // Reached after any grid rebuild or any change to the field-zero table, so every derived
        // result is recomputed on the next request.
        if (!magAxisApproxDone || isAncestorChanged("fieldZeros"))
        {
            magAxisApproxDone = false; // Trigger them all to re-eval with possibly different values.
            lcfsAccurateDone = false;
            lcfsApproxDone = false;
            magAxisAccurateDone = false;
            fofsEndsDone = false;
            xPointsDone = false;
        }
    }

    @Override
    public void tidyUpState()
    {
        // Dropping the contourer and grid makes the next updateState rebuild them from scratch,
        // because bCntr is null.
        super.tidyUpState();

        // The strike-point ends are dropped as well as their flag, so getFOFSEnds cannot return
        // them before recomputing.
        FOFSEnds = null;

        lcfsAccurateDone = false;
        lcfsApproxDone = false;
        magAxisApproxDone = false;
        magAxisAccurateDone = false;
        fofsEndsDone = false;
        xPointsDone = false; // both approx

        contourR = null;
        contourZ = null;
        psiContour = null;
        bCntr = null;
        lcfsContour = null;
        xPointsInVessel = null;
    }
}
