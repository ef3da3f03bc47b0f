package seed.minerva.handlers.profiles;

import garlenex.LinearInterpolation1D;

import java.util.Arrays;
import java.util.Comparator;

import oneLiners.BinaryMatrixFile;
import oneLiners.BinaryMatrixWriter;
import oneLiners.OneLiners;

import seed.minerva.GraphicalModel;
import seed.minerva.TruncatedMultivariateNormal;
import seed.minerva.nodetypes.Interpolation1DNode;
import seed.minerva.nodetypes.ScalarFunction1D;
import seed.minerva.toBeGeneral.FixedKnot1DProfileConfig;

/** 
 * <p>
 * This is a handler for a 1D profile, which uses Interpolation1D to build a piecewise function y=f(psi).
 * The knot X locations are fixed in the configuration object, the knot Y values are
 * drawn from a truncated multivariate normal prior.</p>
 *
 * <p>
 * <b/>Usage notes:</b>
 * <ul>
 * 	<li>
 *  use setIsDiagonal(boolean) to set diagonal or full covariance of the
 *  knot Y values. After changing the cfg, setIsDiagonal(boolean) must be run
 *  again to rebuild the prior.
 * 	</li>
 * </ul>
 * </p>
 */

public class InterpolationProfileHandler implements OneDimensionalProfileHandler {

    /** The graph itself, the component nodes of the handler will be added
     *  to the graph. */    
    public GraphicalModel g;

    /** Prior for profile (Y values of knots, the X values are assumed to be fixed). */
    public TruncatedMultivariateNormal knotVals;
    
    /** Configuration store, contains the X values of the knot locations. */
    public FixedKnot1DProfileConfig cfg;
    
    /** Profile */
    public Interpolation1DNode profileNode;

    /** Basename for nodes in the graph. */
    protected String basename;
    
    /** The x values to sample nodes on, when automatically sampling interpolations
     * together with other nodes. */
    private double[] sampleOutputX;

    /**
     * Stays null unless a sampling grid was set before initSampling.
     */
    private BinaryMatrixWriter sampleWriter;
    
    /**
     * Scale applied when dumping; loadState divides by it to recover the stored knot values.
     */
    protected double unit;

    public InterpolationProfileHandler() {
    }


    /** Add to a GraphicalModel for constructing knots and creating graphical model. */
    public void build(GraphicalModel parent, String basename, boolean diag) {
        build(parent, basename, diag, 1.);
    }

    public void build(GraphicalModel parent, String basename, boolean diag, double unit) {

        this.unit = unit;

        // build the config and profile nodes
        partBuild(parent, basename);

        // connect knot priors and values
        connectPriorNode(diag);
    }


    /** part1: build InterpolationProfileHandler nodes.  */
    protected void partBuild(GraphicalModel parent, String basename) {

        this.basename = basename;

        // Each build adds a fresh sub-graph named basename to parent and replaces g.
        g = new GraphicalModel(basename);
        parent.add(g);

        cfg = new FixedKnot1DProfileConfig(basename + "_cfg");

        profileNode = new Interpolation1DNode(basename + "_prof", 1, 2, 0.0);


        // Setup the nodes

        g.add(cfg, profileNode);

        // Knot X positions are read from cfg, so changing cfg's knots moves the profile.
        profileNode.setConnection("knotXs", cfg, "getKnotX");
    }

    /** This method constructs a knot yCore truncated normal prior, and connects it. 
     * Some defaults are assigned if not yet assigned. */
    private void connectPriorNode(boolean diagonal) {

        // Constructs a knot yCore truncated normal prior
        double[] knotValsArray = (double[]) null;
        // Copies the current knot values so they survive replacing the prior node in
        // setIsDiagonal.
        if (knotVals != null)
            knotValsArray = (double[])knotVals.getDoubleArray().clone();
        knotVals = new TruncatedMultivariateNormal(g, basename+"_par");

        //link cfg to the knot yCore
        knotVals.setConnection("mean", cfg, "getKnotYMean");
        knotVals.setConnection("cov", cfg, "getKnotYCovDiag");
        knotVals.setConnection("invcov", cfg, "getKnotYInvCov");
        // If cfg is not initialised, no default prior or starting values are set.
        if (cfg.isInitialised()) {
            // On the first build every knot starts at zero.
            if (knotValsArray == null)
                knotValsArray = OneLiners.fillArray(0.0, cfg.getNKnots());
            // A default is filled only when the prior of the requested form is missing. Existing
            // cfg priors are kept.
            if (diagonal && cfg.getKnotYCovDiag() == null)
                cfg.setPriorNormal(0.0, 1.0);
            else if (!diagonal && cfg.getKnotYInvCov() == null) {
                // Default full prior: zero mean and identity inverse covariance, e.g. n=3 gives
                // diag(1,1,1).
                int n = cfg.getNKnots();
                double[][] icov = new double[n][n];
                for (int i = 0; i < n; i++) {
                    icov[i][i] = 1;
                }
                cfg.setPriorNormal(OneLiners.fillArray(0.0, n), icov);
            }


            knotVals.setDoubleArray(knotValsArray);
        }
        knotVals.setConnection("low", cfg, "getKnotYMin");
        knotVals.setConnection("high", cfg, "getKnotYMax");
        knotVals.setConnection("typicalMinimum", cfg, "getKnotYTypMin");
        knotVals.setConnection("typicalMaximum", cfg, "getKnotYTypMax");


        // connect the new knot values
        profileNode.setConnection("knotYs", knotVals);

    }


    /** Changes the prior on knots from diagonal to non-diagonal or the other way
     * around. */
    public void setIsDiagonal(boolean diagonal) {
        // redo the prior, since full/diag covariance differ in configuration object
        connectPriorNode(diagonal);
    }

    /** Sets all knots to a fixed value. */
    public void makeFlat(double value) {
        // Edits the node's array in place. setChanged is needed so dependent nodes recompute.
        double[] vals = knotVals.getDoubleArray();
        for (int i=0; i< vals.length; i++)
            vals[i] = value;
        knotVals.setChanged();
    }

    /** Sets all knots inside psi 1 as valueInside and outside 1 as valueOutside. */
    public void makeFlat(double valueInside, double valueOutside) {
        // A knot at psi exactly 1 counts as outside.
        double[] psis = cfg.getKnotX();
        double[] vals = knotVals.getDoubleArray();
        for (int i=0; i< vals.length; i++)
            vals[i] = (psis[i] >= 1.) ? valueOutside : valueInside;
        knotVals.setChanged();
    }

    /**
     * Linear from coreHeight at psi 0 to pedHeight at psi 1, zero beyond 1. E.g. ped 2, core 10,
     * psi 0.5 gives 2+0.5*8=6. Psi exactly 1 gets pedHeight here, unlike makeFlat.
     */
    public void setPedestalAndLinear(double pedHeight, double coreHeight) {

        double[] vals = knotVals.getDoubleArray();
        double[] psi = cfg.getKnotX();
        for (int i=0; i< vals.length; i++)
            vals[i] = psi[i] > 1. ? 0 : pedHeight + (1-psi[i])*(coreHeight - pedHeight);
        knotVals.setChanged();
    }


    /** Dumps the profile to savePath/basename using the handler's unit. */
    @Override
    public void saveState(String savePath) {
        saveState(savePath, unit);
    }

    /** Dumps the profile to savePath/basename using the given unit. */
    public void saveState(String savePath, double unit) {

        // loadState expects this dump to give basename-knots.bin, with knot X in row 0 and scaled
        // knot Y in row 1.
        this.profileNode.dualDump(savePath + "/" + basename, true, unit);
    }

    /** Loads profile knots in a matching place. */
    @Override
    public void loadState(String savePath) {
        loadState(savePath, unit);
    }

    /** Loads profile knots in a matching place with unit. */
    public void loadState(String savePath, double unit) {

        double[][] knotData = BinaryMatrixFile.mustLoad(savePath + "/" + basename + "-knots.bin", true);
        int nKnots = cfg.getNKnots();

        // convert back from the saved unit
        knotData[1] = OneLiners.arrayMultiply(knotData[1], 1./unit);

        // The saved X must match the knot count and every value exactly. Any difference, even
        // rounding, goes through interpolation.
        if ((knotData[0].length == nKnots)
                && Arrays.deepEquals(new double[][]{knotData[0]}, new double[][]{cfg.getKnotX()}))
            knotVals.setDoubleArray(knotData[1]);

            //if not at the same knot locations, interpolate the data onto the knots
        else
            setFromData(knotData[0], knotData[1]);
    }


    
    /**
     * psi and y must be the same length; psi may be unsorted.
     */
    @Override
    public void setFromData(double[] psi, final double[] y) {
        
        // Sorts the (psi, y) pairs by psi so the interpolator gets ascending x and each y stays
        // with its psi.
        double[][] sorted = OneLiners.transpose(new double[][]{psi, y});
        Arrays.sort(sorted, new Comparator<double[]>() {
            public int compare(double[] o1, double[] o2) {
                return Double.compare(o1[0], o2[0]);
            }
        });
        sorted = OneLiners.transpose(sorted);

        LinearInterpolation1D dataInterp = 
        		new LinearInterpolation1D(sorted[0], sorted[1], 2, 0.0);
        double[] knotPsis = cfg.getKnotX();
        // Overwrites every knot value, one per cfg knot.
        knotVals.setDoubleArray(dataInterp.eval(knotPsis));

    }


    /** Initialize a file for samples of the profile drawn during the inference.
     * The sampling will be setup on a grid of nPoints from the first to the last knot.
     * @param nPoints int
     * @param outputDirectory String
     */
    public void initSampling(String outputDirectory, int nPoints) {

        // The grid must exist before initSampling, which only opens a file when sampleOutputX is
        // set.
        setupProfileSampling(nPoints);

        initSampling(outputDirectory);
    }


    /** Initialize a file for samples of the profile drawn during the inference.
     * The first line will be psi values.
     * @param outputDirectory String
     */
    public void initSampling(String outputDirectory) {

        if (sampleOutputX != null) {
            // first row holds the x grid
            sampleWriter = new BinaryMatrixWriter(outputDirectory + "/" + basename + "-samples.bin", sampleOutputX.length + 1);
            // The header row, tagged -1, holds the x grid; sample rows carry their sampleID.
            sampleWriter.writeRow(-1, sampleOutputX);
        }
        else
            sampleWriter = null;
    }

    /** Sets up a grid for sampling later using  nPoints from knots start-knot end.
     * @param nPoints int
     */
    public void setupProfileSampling(int nPoints) {
        // set locations profile samples will be written to

        double[] x = cfg.getKnotX();
        // Spans the first to the last knot X and needs at least one knot.
        sampleOutputX = OneLiners.linSpace(x[0], x[x.length-1], nPoints);
    }

    /** Sets up a grid for sampling later
     * @param sampleOutputX double[]
     */
    public void setupProfileSampling(double[] sampleOutputX) {
        // set locations profile samples will be written to

        this.sampleOutputX = sampleOutputX;
    }

    /** Writes the profile evaluated on the sampling grid, tagged with sampleID.
     * @param sampleID int
     */
    public void writeSample(int sampleID) {

        // Does nothing when initSampling ran without a grid.
        if (sampleWriter != null)
            sampleWriter.writeRow(sampleID, profileNode.eval(sampleOutputX));
    }

    public void endSampling() {

        // Closes only the file this class opened.
        if(sampleWriter != null)
            sampleWriter.close();
    }

    /** Fetch access to the assembled profileNode node produced by the handler.
     * @return ScalarFunction1D
     */
    public ScalarFunction1D getProfileNode() {
        return profileNode;
    }
}
