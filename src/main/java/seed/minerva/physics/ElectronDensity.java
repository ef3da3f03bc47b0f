package seed.minerva.physics;

/**
 * Electron density at a set of points, given as [x,y,z] coordinate arrays with one entry per
 * point.
 */
public  interface ElectronDensity {

    /**
     *
     * @param pos Positions in Cartesian coordinates, [x,y,z]
     */
    double[] electronDensity(double[][] pos);

}
