package seed.minerva.toBeGeneral;

import garlenex.CubicInterpolation2D;
import garlenex.Interpolation2D;
import garlenex.LinearInterpolation2D;

import seed.minerva.ConnectionPoint;
import seed.minerva.StateFullNodeImpl;
import seed.minerva.nodetypes.DoubleArray;
import seed.minerva.nodetypes.IntegerMatrix;
import seed.minerva.nodetypes.ScalarFunction2D;

/** Function object containing a 2D string lattice interpolated in RZ and used to evaluate the 2D function at arbitrary locations. 
 * 
 *  The parameters are only the non-zero values of the grid function (for example, if a profile only contributes to half of the 
 *  cells of the grid, there will only be ~ nR*nZ/2 cells containing actual data).
 *  
 * */
public class Interpolation2DParameterisedFunction extends StateFullNodeImpl implements ScalarFunction2D {
	public static final String defaultName = "Interpolation2DParameterisedFunction";
	/** The independent grid variables along which the string lattice is interpolated. */
	DoubleArray gridX, gridY;
	/** The active set of values that are non-zero in the string lattice, and associated indices 
	 * pointed to the corresponding gridX and gridY grids.
	 * The total dense string lattice is of size [gridX.length, gridY.length]
	 */
	DoubleArray activeF;
	IntegerMatrix indicesOfActives;
	
	private boolean cubic = true;
	
	/** Creates a new building block with a default name */
	public Interpolation2DParameterisedFunction() {
		this(defaultName);
	}
	
	/** Creates a new building block with given name <code>name</code> */
	public Interpolation2DParameterisedFunction(String name) {
		super(name);
		
		super.addConnectionPoint(new ConnectionPoint("gridX", DoubleArray.class, false, super.getField("gridX")));
		super.addConnectionPoint(new ConnectionPoint("gridY", DoubleArray.class, false, super.getField("gridY")));
		super.addConnectionPoint(new ConnectionPoint("indicesOfActives", IntegerMatrix.class, false, super.getField("indicesOfActives")));
		super.addConnectionPoint(new ConnectionPoint("activeF", DoubleArray.class, false, super.getField("activeF")));
		
	}

	
	
	Interpolation2D interp = null;
	/** Evaluates the interpolated function at the given (x, y) points; NaN results are returned as 0 */	
	@Override
	public double[] eval(double[] x, double[] y) {
		super.update();	
		double [] ret;
		// interp exists only after updateState has built it.
		ret = interp.eval(x, y);
		/** Sanitise any NaNs in the output */ 
		for(int i=0;i<ret.length;i++) if(Double.isNaN(ret[i])) ret[i] = 0;
		return ret;
		
	}

	/** Precompute the string lattice in dense form and grid form */
	@Override
	public void updateState() {
		// Rebuilds on first use, after tidyUpState has cleared interp, or when any input or the
		// interpolation mode changes.
		if(interp == null || super.isAncestorChanged("gridX") || super.isAncestorChanged("gridY")
							|| super.isAncestorChanged("activeF") || super.isAncestorChanged("indicesOfActives")
							|| super.isPropertyChanged("cubic")) {
				
			double [] x = gridX.getDoubleArray();
			double [] y = gridY.getDoubleArray();
			int [][] idx = indicesOfActives.getIntegerMatrix();
			double [] Fcompact = activeF.getDoubleArray();
			
			// The dense grid is indexed f[ix][iy]. Cells not listed in the indices stay 0.
			double [][] f = new double[x.length][y.length];
			
			for(int k=0;k<Fcompact.length;k++) {
				// Row 0 of the indices holds the x index of value k and row 1 its y index. A
				// repeated pair keeps the later value, and an index outside the grid throws.
				f[ idx[0][k] ] [ idx[1][k] ] = Fcompact[k];
			}
			
			if(cubic) interp = new CubicInterpolation2D(gridX.getDoubleArray(), gridY.getDoubleArray(), f, null, null, null, Double.NaN);
			else      interp = new LinearInterpolation2D(gridX.getDoubleArray(), gridY.getDoubleArray(), f, Double.NaN);
			
			
		}
	}
	@Override
    public void tidyUpState(){
		super.tidyUpState();
		interp = null;
	}
	
	/** Whether to do a cubic interpolation or a linear interpolation */
	public void setCubicInterpolation(boolean cubic) {
		this.cubic = cubic;
		super.setChanged("cubic");
	}
	
}
