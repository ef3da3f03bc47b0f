package seed.minerva.physics;

import seed.minerva.ConnectionPoint;
import seed.minerva.StateFullNodeImpl;
import seed.minerva.nodetypes.DoubleMatrix;

/**Takes another {@link FluxCoordinateTransform}, and sets points outside the last closed
 * flux surface but within the private region to be on a psi surface outside
 * the last closed surface, ie, sets them to have psi = 1+(1-psiPrivateRegion)
 * 
 * Thus, assuming that the reference flux map is monotonicly decreasing or increasing inside the LCFS and 
 * flat outside the lcfs, but has a unique maximum inside that region
 * it should always return a number between [0,1+(1-psiToMax)] 
 * */
public class FluxMapWithPrivateRegion extends StateFullNodeImpl implements FluxCoordinateTransform  {

    /**
     * Name used by the no-argument constructor.
     */
    public static final String defaultName = "FluxMapWithPrivateRegion";
    
    FluxCoordinateTransform normalisedFlux;
    DoubleMatrix xPoints;
    private double xPointUpperLowerBoundaryZ = 0;
    
    double maxLowerZ=Double.NaN; //highest z for a point below xPointUpperLowerBoundaryZ
    double minUpperZ=Double.NaN; //lowest z for a point higher than xPointUpperLowerBoundaryZ

    public FluxMapWithPrivateRegion() {
        this(defaultName);
    }

    public FluxMapWithPrivateRegion(String name) {
        super(name);
        addConnectionPoint(new ConnectionPoint("normalisedFlux", FluxCoordinateTransform.class, false, getField("normalisedFlux")));
        addConnectionPoint(new ConnectionPoint("xPoints", DoubleMatrix.class, false, getField("xPoints")));
    }

   
    @Override
    public double[][] toFluxCoord(double[] x, double[] y, double[] z) {
        update();
        // Only psiN is kept, so the result has a single row and no theta or phi.
        double[] psiN = normalisedFlux.toFluxCoord(x,y,z)[0];
        for (int i=0;i<z.length;i++) {
            // A point with psiN below 1 that lies beyond the nearest X point in z is outside the
            // closed surfaces. It is moved outside by reflecting psiN about 1; for example, 0.8
            // becomes 1.2.
            if (psiN[i]<1 && (z[i]<this.maxLowerZ || z[i]>this.minUpperZ)) {//point is in private region but outside last closed surface
                psiN[i]=2-psiN[i]; //reflect in 1
            }
        }
        return new double[][]{psiN};
    }

    /*
    * Finds the z of the lowest upper X point and of the highest lower X point,
    * using xPointUpperLowerBoundaryZ to tell upper from lower*/
    @Override
    public void updateState() {
        // NaN marks values never computed. With no upper X points minUpperZ stays +infinity, and
        // with no lower ones maxLowerZ stays -infinity, so nothing is reflected on that side.
        if (Double.isNaN(minUpperZ) || isAncestorChanged("xPoints")) {//only need to recalculate if the xPoints node changed
            double[][] xpts = xPoints.getDoubleMatrix();
            maxLowerZ = Double.NEGATIVE_INFINITY;
            minUpperZ = Double.POSITIVE_INFINITY;
            for (int i=0;i<xpts.length;i++) {
                // A point exactly at the boundary z counts as upper. Only the second column (z) of
                // each X point is read.
                if (xpts[i][1]>=xPointUpperLowerBoundaryZ) {//upper
                    if (xpts[i][1]<minUpperZ) minUpperZ = xpts[i][1];
                }
                if (xpts[i][1]<xPointUpperLowerBoundaryZ) {//lower
                    if (xpts[i][1]>maxLowerZ) maxLowerZ = xpts[i][1];
                }
            }
        }
    }

    public double getXPointUpperLowerBoundaryZ() {
        return xPointUpperLowerBoundaryZ;
    }

    /**The Z coordinate used to distinguish upper and lower X points*/
    public void setXPointUpperLowerBoundaryZ(double xPointUpperLowerBoundaryZ) {
        // Takes effect only when updateState next recalculates, which happens on first use or when
        // xPoints changes.
        this.xPointUpperLowerBoundaryZ = xPointUpperLowerBoundaryZ;
    }

}
