package seed.minerva.magnetics.jet;

import java.util.Arrays;
import java.util.HashMap;

import seed.minerva.ConnectionPoint;
import seed.minerva.StateFullNodeImpl;
import seed.minerva.nodetypes.DoubleArray;
import seed.minerva.physics.ToroidalCurrent;

/**
 * Implements a jet current grid made up of gaussian beams. This version retains the parameters of
 * the gaussian beams so that the current density basis is recalculated whenever the beam
 * parameters change.
 */
public class GaussianBeamParameterisedCurrent extends StateFullNodeImpl implements ToroidalCurrent {
	public static final String defaultName = "GaussianBeamParameterisedCurrent";
	/**
	 * Converts a full width at half maximum to a Gaussian sigma, about 2.3548; a width of 2.3548
	 * gives sigma 1.
	 */
	public static final double sigmaToFWHM = 2 * Math.sqrt(2 * Math.log(2));

	DoubleArray R,Z,WR,WZ,J0;
	double r[],z[],wr[],wz[],j0[];
	public GaussianBeamParameterisedCurrent(){
		this(defaultName);
	}
	
    /**
     * Compared against the squared distance in sigma units, so 16 keeps points within 4 sigma,
     * where the beam value is above exp(-8), about 3.4e-4.
     */
    public double extent2 = 16; // Extent out to 4 'sigma'
    
	public GaussianBeamParameterisedCurrent(String name){
		super(name);
		addConnectionPoint(new ConnectionPoint("R",    DoubleArray.class, false, this.getField("R")));
		addConnectionPoint(new ConnectionPoint("Z",    DoubleArray.class, false, this.getField("Z")));
		addConnectionPoint(new ConnectionPoint("WR",    DoubleArray.class,false, this.getField("WR")));
		addConnectionPoint(new ConnectionPoint("WZ",    DoubleArray.class,false, this.getField("WZ")));
		addConnectionPoint(new ConnectionPoint("J0",   DoubleArray.class,false, this.getField("J0")));
	}

	/**
	 * Keyed by the deep hash of the position array. Entries depend only on R, Z, WR and WZ, so a
	 * change in J0 keeps them valid.
	 */
	HashMap<Double, double[][][]> coeffCache = null;
	/** Copy of the position array that each cache entry was built for, under the same key. */
	HashMap<Double, double[][]> coeffKeys = null;

	private static double[][] copyPositions(double[][] a){
		double[][] c = new double[a.length][];
		for(int i=0;i<a.length;i++)
			c[i] = (a[i] == null) ? null : a[i].clone();
		return c;
	}
	
    /**
    * Calculate the toroidal current density at a number of points on the Poloidal plane
    * @param pos A 3xN array containing the position of each point at which to calculate the
    * current density.
    * @return The toroidal component of the current density at each point
    */
	@Override
	public double[] toroidalCurrentDensity(double[][] pos){
		// Must run first: it creates the cache and loads the arrays used below.
		update();
		double hash = Arrays.deepHashCode(pos);

        double[][][] coeffs = coeffCache.get(hash);
		if(coeffs != null && !Arrays.deepEquals(coeffKeys.get(hash), pos))
			coeffs = null;
		if(coeffs == null){
            // Need to make the beam coefficient cache...
		    coeffs = new double[r.length][2][pos[0].length];
		    // Now build the coefficient cache
            for(int i=0;i<r.length;i++){
                double sigmaR = wr[i] / sigmaToFWHM;
                double sigmaZ = wz[i] / sigmaToFWHM;
            
                int k = 0;
                for(int j=0;j<pos[0].length;j++){
                    // Row 0 of pos is R and row 2 is Z; row 1 is never read. A zero width makes
                    // dist2 infinite or NaN, so that beam adds nothing.
                    double dist2 = Math.pow((pos[0][j]-r[i])/sigmaR , 2) + Math.pow((pos[2][j]-z[i])/sigmaZ,2);
                    if(dist2 < extent2){
                        // The index is stored as a double beside the beam value and cast back when
                        // the grid is summed.
                        coeffs[i][0][k] = j; // pos index
                        coeffs[i][1][k] = Math.exp(-0.5 * dist2); // Beam value at this position
                        k++;
                    }
                }
                // Trim off unused entries
                double[][] shrunk = new double[2][k];
                System.arraycopy(coeffs[i][0],0,shrunk[0],0,k);
                System.arraycopy(coeffs[i][1],0,shrunk[1],0,k);
                coeffs[i] = shrunk;
            }
            coeffCache.put(hash, coeffs);
            coeffKeys.put(hash, copyPositions(pos));
        }

        // Now make the actual current density grid
        double ret[] = new double[pos[0].length];
        // J0 is applied only here, so amplitude changes reuse the cached coefficients.
        for(int i=0;i<r.length;i++){
            for(int k=0;k<coeffs[i][0].length;k++){
                int j = (int)coeffs[i][0][k];
                ret[j] += coeffs[i][1][k]*j0[i];
            }
        }
		return ret;
	}

    /**
    * A change of the beam parameters causes the coefficient cache to be flushed. Note that this means
    * that changing them has a large performance impact
    */
    @Override
	public void updateState(){
        // Recreated lazily because tidyUpState drops it.
        if(coeffCache==null)
            coeffCache = new HashMap<Double,double[][][]>();
        if(coeffKeys==null)
            coeffKeys = new HashMap<Double,double[][]>();
            
		if(r==null || z==null || wr==null || wz==null
		        || isAncestorChanged("R") || isAncestorChanged("Z") || isAncestorChanged("WR") || isAncestorChanged("WZ")){
			r = R.getDoubleArray();
			z = Z.getDoubleArray();
			wr = WR.getDoubleArray();
			wz = WZ.getDoubleArray();
			// The coefficients depend on all four geometry arrays, so any change invalidates every
			// cached grid.
			coeffCache.clear(); // Beam parameters have changed - flush the cache!
			coeffKeys.clear();
		}
		if(j0==null || isAncestorChanged("J0")) j0 = J0.getDoubleArray();
		
	}
	@Override
	public void tidyUpState(){
		// Dropping the arrays and cache forces the next updateState to reload everything and start
		// with an empty cache.
		super.tidyUpState();
		r = null;
		z = null;
		wr = null;
		wz = null;
		j0 = null;
		coeffCache = null;
		coeffKeys = null;
	}
}
