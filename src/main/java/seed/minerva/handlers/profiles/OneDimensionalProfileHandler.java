package seed.minerva.handlers.profiles;

import seed.minerva.handlers.Handler;
import seed.minerva.nodetypes.ScalarFunction1D;

/**
 * Interface for one-dimensional profile handlers.
 */
public interface OneDimensionalProfileHandler extends Handler {
    /**
     * Get the node providing the profile values
     */
    ScalarFunction1D getProfileNode();

    /** 
     * Initialise the values of the profile nodes based on known data 
    */
    void setFromData(double[] psi, double[] y);

}
