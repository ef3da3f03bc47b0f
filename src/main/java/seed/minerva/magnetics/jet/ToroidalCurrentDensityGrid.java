package seed.minerva.magnetics.jet;

import garlenex.LinearInterpolation2D;

import seed.minerva.ConnectionPoint;
import seed.minerva.StateFullNodeImpl;
import seed.minerva.nodetypes.DoubleArray;
import seed.minerva.physics.ToroidalCurrent;

/**
 * Places scattered (r, z, value) triples onto the rgrid by zgrid mesh and interpolates linearly
 * between mesh points.
 */
public class ToroidalCurrentDensityGrid extends StateFullNodeImpl implements ToroidalCurrent {
	public static final String defaultName="Toroidal current density";
	
	DoubleArray rgrid;
	DoubleArray zgrid;
	DoubleArray r;
	DoubleArray z;
	DoubleArray functionValues;
	
	// set default values for epsilon: the tolerance for matching points on the grid.
	//replacementvalue is the value used when the grid points are not present in the list
	double epsilon = 0.000000000001;
	double replacementValue = 0.0;
	
	LinearInterpolation2D f;
	double[] allGridR;
	double[] allGridZ;

	public ToroidalCurrentDensityGrid(){
		this(defaultName);
	}

	public ToroidalCurrentDensityGrid(String name) {
		this.setName(name);

		addConnectionPoint(new ConnectionPoint("rgrid", DoubleArray.class, false, getField("rgrid")));
		addConnectionPoint(new ConnectionPoint("zgrid", DoubleArray.class, false, getField("zgrid")));
		addConnectionPoint(new ConnectionPoint("r", DoubleArray.class, false, getField("r")));
		addConnectionPoint(new ConnectionPoint("z", DoubleArray.class, false, getField("z")));
		addConnectionPoint(new ConnectionPoint("functionValues", DoubleArray.class, false, getField("functionValues")));
	}

	@Override
	public double[] toroidalCurrentDensity(double[][] pos) {
		update();
		return f.eval(pos[0],pos[2]);
	}

	/**
	 * Returns the internal array, one entry per mesh point in R-major order.
	 */
	public double[] getAllGridR(){
		update();
		return allGridR;
	}
	
	public double[] getAllGridZ(){
		update();
		return allGridZ;
	}
	
	public double[] getR() {
		update();
		return r.getDoubleArray();
	}

	public double[] getZ() {
		update();
		return z.getDoubleArray();
	}


	/**
	 * Rebuilds the whole mesh on every update. The search costs mesh size times list length.
	 */
	@Override
	public void updateState() {
		double[] rgridv = rgrid.getDoubleArray();
		double[] zgridv = zgrid.getDoubleArray();

		double[] rv = r.getDoubleArray();
		double[] zv = z.getDoubleArray();
		double[] fv = functionValues.getDoubleArray();

		// rgrid.length and zgrid.length and functionValues might not be the same size so we fill the grid with
		// values or zeros for a linear interpolation.
		double[][] fmatrix = new double[rgridv.length][zgridv.length];
		allGridR = new double[rgridv.length*zgridv.length];
		allGridZ = new double[rgridv.length*zgridv.length];
		
		// for each grid point, we look to see if this point was
		// specified in r and z; if so fmatrix[i][j] takes its value from fv,
		// otherwise replacementValue is used.
		for(int i=0;i<rgridv.length;++i){
			for(int j=0;j<zgridv.length;++j){
				// Same R-major layout as fmatrix: with four Z values, (i=2,j=1) is index 9.
				int index=i*zgridv.length+j;
				allGridR[index]=rgridv[i];
				allGridZ[index]=zgridv[j];
				boolean foundGridPoint = false;
				for(int k=0;k<rv.length;++k){
					// The tolerance is absolute, so list coordinates must match grid values almost
					// exactly. With duplicate points, only the first matching entry is used.
					if(Math.abs(rv[k]-rgridv[i])<epsilon && Math.abs(zv[k]-zgridv[j])<epsilon){
						fmatrix[i][j] = fv[k];
						foundGridPoint = true;
						break;
					}
				}
				if(!foundGridPoint){
					fmatrix[i][j] = replacementValue;
				}
			}
		}

		this.f=new LinearInterpolation2D(rgridv, zgridv, fmatrix, 0);
	}

}
