package seed.minerva.physics;

/**
 * Maps Cartesian points to flux coordinates, with one entry per point in each input and output
 * array.
 */
public interface FluxCoordinateTransform {

    /** Flux surface coordinate transform
     *
     * @param x Position
     * @param y
     * @param z
     * @return [0] psiN , [1] theta, [2] phi
     */
    double[][] toFluxCoord(double[] x, double[] y, double[] z);

}
