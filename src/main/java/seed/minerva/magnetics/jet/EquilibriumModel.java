/*
 * Represents the plasma equilibrium through two profiles, p' and FF', each held as a cubic
 * interpolant over normalised flux built from a parameter array. Every public method first calls
 * update, and updateState rebuilds only the profile whose parameters changed. toroidalCurrent maps
 * (R, Z) to normalised flux through the connected transform, evaluates the Grad-Shafranov
 * right-hand side and zeroes points outside the boundary.
 */
package seed.minerva.magnetics.jet;

import garlenex.CubicInterpolation1D;

import seed.minerva.ConnectionPoint;
import seed.minerva.StateFullNodeImpl;
import seed.minerva.nodetypes.DoubleArray;
import seed.minerva.physics.FluxCoordinateTransform;

public class EquilibriumModel extends StateFullNodeImpl{
	
	FluxCoordinateTransform flux;
	DoubleArray par_pprime;
	DoubleArray par_ffprime;
	CubicInterpolation1D pprime;
	CubicInterpolation1D ffprime;
	
	public EquilibriumModel(){
		this("Equilibrium model");
	}
	
	public EquilibriumModel(String name) {
		super(name);
		addConnectionPoint(new ConnectionPoint("flux", FluxCoordinateTransform.class, false, getField("flux")));
		addConnectionPoint(new ConnectionPoint("par_pprime", DoubleArray.class, false, getField("par_pprime")));
		addConnectionPoint(new ConnectionPoint("par_ffprime", DoubleArray.class, false, getField("par_ffprime")));
	}
	
	public double[] gradShafranovRHS(double[] psin, double[] R)
	{
		update();
		double[] pprimev = pprime.eval(psin);
		double[] ffprimev = ffprime.eval(psin);
		
		double[] ret = new double[psin.length];
		double mu0 = 4*Math.PI*1.0e-7;
		for(int i=0; i<ret.length; i++){
			// This is the right-hand side R p' + (mu0/R) FF'. R must be nonzero at every point and
			// at least as long as psin.
			ret[i] = R[i]*pprimev[i] + (mu0/R[i])*ffprimev[i]; 
		}
		
		return ret;
	}
	
	public double[] toroidalCurrent(double[] R, double[] Z){
		update();
		// The transform takes x, y, z, so a zero y array is passed and only the first row of its
		// result is used.
		double[] psin = flux.toFluxCoord(R, new double[R.length], Z)[0];		
		double[] current = gradShafranovRHS(psin, R);
		// The flux transform must actually be a FluxCalculation here, or the cast throws
		// ClassCastException.
		boolean[] insideLCFS = ((FluxCalculation)flux).insideLCFS(R, Z);
		for(int i=0; i<psin.length; i++)
			if(!insideLCFS[i]) current[i] = 0.0;			
		return current;
	}
	

	public double[] pprime(double[] psin) {
		update();
		return pprime.eval(psin);
	}

	public double[] ffprime(double[] psin) {
		update();
		return ffprime.eval(psin);
	}
	
	
	private void update_pprime(){
		double [] pvalues = par_pprime.getDoubleArray();
		int num = pvalues.length;
		double[] npsi = new double[num];
		for(int i=0; i<num; i++)
			npsi[i] = i*1.0/(num - 1);
		pprime = new CubicInterpolation1D(npsi, pvalues);
	}
	

	private void update_ffprime(){
		double [] fvalues = par_ffprime.getDoubleArray();
		int num = fvalues.length;
		double[] npsi = new double[num];
		for(int i=0; i<num; i++)
			npsi[i] = i*1.0/(num - 1);
		ffprime = new CubicInterpolation1D(npsi, fvalues);
	}


	@Override
	public void updateState() {
		if(isAncestorChanged("par_pprime"))
			update_pprime();
		if(isAncestorChanged("par_ffprime"))
			update_ffprime();
		
	}
}
