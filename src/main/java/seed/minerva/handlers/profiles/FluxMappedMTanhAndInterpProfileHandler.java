package seed.minerva.handlers.profiles;

import oneLiners.BinaryMatrixWriter;
import oneLiners.OneLiners;

import seed.minerva.GraphicalModel;
import seed.minerva.Node;
import seed.minerva.magnetics.jet.FluxContouringOps;
import seed.minerva.physics.FluxCoordinateTransform;
import seed.minerva.toBeGeneral.FluxMappedFunction;

/**
 * Flux-maps the output of ModifiedTanhAndInterpProfileHandler's switchNode onto the flux contours.
 * Optionally samples it along R at the magnetic axis height.
 */
public class FluxMappedMTanhAndInterpProfileHandler extends ModifiedTanhAndInterpProfileHandler {

    /** The function outputs 1-d profile constrained onto conotours defined by flux coords. */
    public FluxMappedFunction funcND;

    private BinaryMatrixWriter rMagSamplesWriter;
    private double[] RMag = null;
    private FluxContouringOps psiNOps;

    public FluxMappedMTanhAndInterpProfileHandler() {
        super();
    }

    public void build(GraphicalModel parent, String basename, FluxCoordinateTransform psiN, boolean diag) {
        build(parent, basename, psiN, diag, 1.0);
    }

    public void build(GraphicalModel parent, String basename, FluxCoordinateTransform psiN, boolean diag, double unit) {
        // linearEdge defaults to false.
        build(parent, basename, psiN, diag, unit, false);
    }

    public void build(GraphicalModel parent, String basename, FluxCoordinateTransform psiN, boolean diag, double unit, boolean linearEdge) {

        super.build(parent, basename, diag, unit, linearEdge);

        // ND function, which combines flux coordinates and profile to produce a profile mapping onto a contour
        funcND = new FluxMappedFunction(basename + "_func", 1, Double.POSITIVE_INFINITY);
        g.add(funcND);
        // Maps whatever switchNode passes on, not a fixed one of its inputs.
        funcND.setConnection("function1D", switchNode);
        funcND.setConnection("flux", (Node) psiN);
    }


    public void initSampling(String outputDirectory) {
        super.initSampling(outputDirectory);

        // No grid header row is written, so the file holds only tagged sample rows. RMag has to be
        // kept alongside it to read them.
        if (psiNOps != null && RMag != null)
            rMagSamplesWriter = new BinaryMatrixWriter(outputDirectory + "/" + basename + "-rmag.bin", RMag.length + 1);
    }

    /** Sets the flux contouring ops and the major radius grid on which the profile
     * is sampled at the magnetic axis height.
     * @param psiNOps FluxContouringOps
     * @param RMag double[]
     */
    public void setupRMagSamplingInfo(FluxContouringOps psiNOps, double[] RMag) {
        this.psiNOps = psiNOps;
        this.RMag = RMag;
    }

    public void writeSample(int sampleID) {
        super.writeSample(sampleID);

        // The input has two rows only, R and axis Z, unlike the three rows
        // FluxMapped1DProfileHandler passes.
        if (rMagSamplesWriter != null)
            rMagSamplesWriter.writeRow(sampleID, funcND.eval(new double[][]{RMag,
                            OneLiners.fillArray(psiNOps.getAccurateMagneticAxisZ(), RMag.length)
                    })
            );
    }
}
