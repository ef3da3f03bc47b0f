/*
 * Gives toroidal current density at points from a normalised flux map and two connected profiles,
 * A and B. setBaseFunc must run first to build the 2D interpolant. toroidalCurrentDensity then
 * looks up the normalised flux at each (R, Z) and combines A and B of it.
 */
package seed.minerva.physics.equilibrium;

import garlenex.CubicInterpolation2D;

import seed.minerva.ConnectionPoint;
import seed.minerva.NodeImpl;
import seed.minerva.nodetypes.ScalarFunction1D;
import seed.minerva.physics.ToroidalCurrent;

public class PoloidalFunctionParameterisedCurrent extends NodeImpl implements ToroidalCurrent{

	public static final String defaultName = "PoloidalFunctionParameterisedCurrent";

	ScalarFunction1D A;
	ScalarFunction1D B;

	double scaleA = 1, scaleB = 1;

	CubicInterpolation2D baseFunc;


	public PoloidalFunctionParameterisedCurrent(){
		this(defaultName);
	}


	public PoloidalFunctionParameterisedCurrent(String name){
        super(name);
        addConnectionPoint(new ConnectionPoint("A", ScalarFunction1D.class, false, getField("A")));
        addConnectionPoint(new ConnectionPoint("B", ScalarFunction1D.class, false, getField("B")));
    }

	@Override
	public double[] toroidalCurrentDensity(double[][] pos){

		int n = pos[0].length;

		double[] R = pos[0];
		// Positions are read as R from row 0 and Z from row 2; row 1 is not used.
		double[] Z = pos[2];

		double[] f = baseFunc.eval(R, Z);

		double[] j = new double[n];

		double[] a = A.eval(f);
		double[] b = B.eval(f);

		for(int i=0;i<pos[0].length;i++){
			// R must be nonzero, since the B term is divided by R.
			j[i] = scaleA*R[i]*a[i]+scaleB*b[i]/R[i];
		}

		return j;

	}

	public void setBaseFunc(double[] R, double[] Z, double[][] f, double f0, double f1, double[] xPointPos){
		double[][] f2 = new double[f.length][f[0].length];

		for(int i=0;i<f.length;i++){
			for(int j=0;j<f[0].length;j++){
				// Maps f0 to 0 and f1 to 1, so with f0 = -1 and f1 = 1 a value of 0 becomes 0.5.
				// Below the Z of xPointPos, values under 1 are raised to 1, and f is indexed as
				// f[R index][Z index].
				f2[i][j] = (f[i][j]-f0)/(f1-f0);
				if(xPointPos != null){
					if(Z[j]<xPointPos[1] && f2[i][j]<1)
						f2[i][j] = 1;
				}
			}
		}

		setBaseFunc(R, Z, f2);
	}

	public void setBaseFunc(double[] R, double[] Z, double[][] f){
		baseFunc = new CubicInterpolation2D(R, Z, f);
	}

	public void setScales(double scaleA, double scaleB){
		this.scaleA=scaleA;
		this.scaleB=scaleB;
	}

}
