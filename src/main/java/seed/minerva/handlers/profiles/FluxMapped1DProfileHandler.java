package seed.minerva.handlers.profiles;

import oneLiners.BinaryMatrixFile;
import oneLiners.BinaryMatrixWriter;
import oneLiners.OneLiners;

import seed.minerva.GraphicalModel;
import seed.minerva.Node;
import seed.minerva.magnetics.jet.FluxContouringOps;
import seed.minerva.physics.FluxCoordinateTransform;
import seed.minerva.toBeGeneral.FluxMappedFunction;

/** <p>This is a handler for a 1D profile (as a function of flux coordinate)
 * This version is flux mapped. It includes a mapped function node which maps the profile
 * onto the flux contours, and can sample it along a major radius grid at the magnetic axis height.
 */

public class FluxMapped1DProfileHandler extends InterpolationProfileHandler {

    /** The function outputs 1-d profile constrained onto conotours defined by flux coords. */
    public FluxMappedFunction funcND;


    /**
     * Stays null unless both psiNOps and RMag were set before initSampling, which makes
     * writeSample skip the R-grid output.
     */
    private BinaryMatrixWriter rMagSamplesWriter;

    private double[] RMag = null;
    private FluxContouringOps psiNOps;

    public FluxMapped1DProfileHandler() {
        super();
    }

    public void build(GraphicalModel parent, String basename, FluxCoordinateTransform  psiN, boolean diag) {
        build(parent, basename, psiN, diag, 1.0);
    }

    public void build(GraphicalModel parent, String basename, FluxCoordinateTransform  psiN, boolean diag, double unit) {
        super.build(parent, basename, diag, unit);

        this.basename = basename;

        // ND function, which combines flux coordinates and profile to produce a profile mapping onto a contour
        funcND = new FluxMappedFunction(basename + "_func", 1, Double.POSITIVE_INFINITY);
        // g is the sub-graph created by super.build, so super.build must run before funcND is
        // added.
        g.add(funcND);
        funcND.setConnection("function1D", profileNode);
        funcND.setConnection("flux", (Node) psiN);
    }


    public void initSampling(String outputDirectory) {
        super.initSampling(outputDirectory);

        // setupRMagInfo has to be called before initSampling, or no R-grid sample file is opened
        // for this run.
        if (psiNOps != null && RMag != null) {
            // first row holds the R grid
            rMagSamplesWriter = new BinaryMatrixWriter(outputDirectory + "/" + basename + "-rmag-samples.bin", RMag.length + 1);
            // The header row, tagged -1, holds the R grid, so every later sample row lines up with
            // it column by column.
            rMagSamplesWriter.writeRow(-1, RMag);
        }
        else
            rMagSamplesWriter = null;
    }

    /** Sets the flux contouring ops and the major radius grid on which the profile
     * is evaluated at the magnetic axis height when saving and sampling.
     * @param psiNOps FluxContouringOps
     * @param RMag double[]
     */
    public void setupRMagInfo(FluxContouringOps psiNOps, double[] RMag) {
        this.psiNOps = psiNOps;
        this.RMag = RMag;
    }

    /** Generate line of RMag--note the Z of RMag is hardcoded to the MagAxis */
    public void saveState(String savePath) {
        super.saveState(savePath);

        // Writes a two-row matrix: RMag, then the profile at (R, 0, axis Z) for each R. The axis Z
        // is re-queried on every call.
        if (psiNOps != null && RMag != null)
            BinaryMatrixFile.mustWrite(savePath + "/" + basename + "-rmag.bin",
                    new double[][]{RMag,
                            funcND.eval(new double[][]{RMag,
                                    OneLiners.fillArray(0., RMag.length),
                                    OneLiners.fillArray(psiNOps.getAccurateMagneticAxisZ(), RMag.length)
                            })
                    }, true
            );
    }


    public void writeSample(int sampleID) {
        super.writeSample(sampleID);

        // psiNOps and RMag are read fresh here, so calling setupRMagInfo after initSampling
        // changes the grid written without changing the file width.
        if(rMagSamplesWriter!=null)
            rMagSamplesWriter.writeRow(sampleID, funcND.eval(new double[][]{RMag,
                            OneLiners.fillArray(0., RMag.length),
                            OneLiners.fillArray(psiNOps.getAccurateMagneticAxisZ(), RMag.length)
                    })
            );
    }
}
