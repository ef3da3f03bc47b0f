package seed.minerva.physics;

/**
 * Magnetic field at a set of points, given as [x,y,z] coordinate arrays.
 */
public  interface MagneticField {

    /**
     *
     * @param pos Positions in Cartesian coordinates, [x,y,z]
     */
    double[][] magneticField(double[][] pos);

}
