package seed.minerva.handlers.profiles;

import seed.minerva.GraphicalModel;
import seed.minerva.Node;
import seed.minerva.physics.FluxCoordinateTransform;
import seed.minerva.toBeGeneral.FluxMappedFunction;

/**
 * Flux-maps the sumNode output of Tanh1DProfileHandler onto the flux contours. It has no R-grid
 * sampling of its own.
 */
public class FluxMappedTanhProfileHandler extends Tanh1DProfileHandler {

    /** The function maps the tanh into a 1D contour mapping. */
    public FluxMappedFunction funcND;

    public FluxMappedTanhProfileHandler() {
        super();
    }

    public void build(GraphicalModel parent, String basename, FluxCoordinateTransform psiN, boolean diag) {
        build(parent, basename, psiN, diag, 1.0);
    }

    public void build(GraphicalModel parent, String basename, FluxCoordinateTransform psiN, boolean diag, double unit) {
        super.build(parent, basename, diag, unit);

        // ND function, which combines flux coordinates and profile to produce a profile mapping onto a contour
        funcND = new FluxMappedFunction(basename + "_func", 1, Double.POSITIVE_INFINITY);
        g.add(funcND);
        // The mapped profile is sumNode, the combined tanh profile.
        funcND.setConnection("function1D", sumNode);
        funcND.setConnection("flux", (Node) psiN);
    }

}
