package seed.minerva.handlers.profiles;

import oneLiners.BinaryMatrixWriter;
import oneLiners.OneLiners;

import seed.minerva.GraphicalModel;
import seed.minerva.Node;
import seed.minerva.magnetics.jet.FluxContouringOps;
import seed.minerva.physics.FluxCoordinateTransform;
import seed.minerva.toBeGeneral.FluxMappedFunction;

/**
 * Flux-maps the tanh node of ModifiedTanhAndLineProfileHandler onto the flux contours. Optionally
 * samples it along R at the magnetic axis height.
 */
public class FluxMappedMTanhAndLineProfileHandler extends ModifiedTanhAndLineProfileHandler {

    /** The function maps the tanh into a 1D contour mapping. */
    public FluxMappedFunction funcND;

    private BinaryMatrixWriter rMagSamplesWriter;
    private double[] RMag = null;
    private FluxContouringOps psiNOps;

    public FluxMappedMTanhAndLineProfileHandler() {
        super();
    }

    public void build(GraphicalModel parent, String basename, FluxCoordinateTransform psiN, boolean normal, boolean diag) {
        // unit defaults to 1.0.
        build(parent, basename, psiN, normal, diag, 1.0);
    }

    public void build(GraphicalModel parent, String basename, FluxCoordinateTransform psiN, boolean normal, boolean diag, double unit) {
        super.build(parent, basename, normal, diag, unit);

        // ND function, which combines flux coordinates and profile to produce a profile mapping onto a contour
        funcND = new FluxMappedFunction(basename + "_func", 1, Double.POSITIVE_INFINITY);
        g.add(funcND);
        // Only tanh is mapped, so funcND follows that node's output.
        funcND.setConnection("function1D", tanh);
        funcND.setConnection("flux", (Node) psiN);
    }


    public void initSampling(String outputDirectory) {
        super.initSampling(outputDirectory);

        // No grid header row is written, so RMag must be kept to interpret the samples.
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

        // The input has two rows, R and the current magnetic axis Z repeated per point.
        if (rMagSamplesWriter != null)
            rMagSamplesWriter.writeRow(sampleID, funcND.eval(new double[][]{RMag,
                            OneLiners.fillArray(psiNOps.getAccurateMagneticAxisZ(), RMag.length)
                    })
            );
    }
}
