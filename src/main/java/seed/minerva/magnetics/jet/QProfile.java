/*
 * Computes a q profile against normalised flux. Closed contours are fetched at evenly spaced psi
 * levels between the magnetic axis and the last closed surface, and a line integral is taken
 * around each. q is the finite-difference derivative of that integral with respect to psi.
 * updateState reruns the whole calculation on each update and wraps the result in a cubic
 * interpolator used by eval.
 */
package seed.minerva.magnetics.jet;

import garlenex.CubicInterpolation1D;

import oneLiners.OneLiners;

import seed.minerva.ConnectionPoint;
import seed.minerva.MinervaRuntimeException;
import seed.minerva.StateFullNodeImpl;
import seed.minerva.nodetypes.DoubleMatrix;
import seed.minerva.nodetypes.DoubleValue;
import seed.minerva.nodetypes.ScalarFunction1D;
import seed.minerva.toBeGeneral.ClosedContours;

public class QProfile extends StateFullNodeImpl implements DoubleMatrix,ScalarFunction1D {
	ClosedContours contourer;
	ScalarFunction1D RBphi;
	DoubleValue vacuumField;
	DoubleValue psiMagAxis;
	DoubleValue psiLCFS;

	private double minPsiN=0.01;
	private double maxPsiN=1;
	private int nQPoints=50;

	double[] psiN;
	double[] q;
	
	CubicInterpolation1D qInterp;

	public QProfile(){
		this("QProfile");
	}
	
	public QProfile(String name) {
		super(name);
		addConnectionPoint(new ConnectionPoint("contourer", ClosedContours.class, false, this.getField("contourer")));
		addConnectionPoint(new ConnectionPoint("RBphi", ScalarFunction1D.class, true, this.getField("RBphi")));
		addConnectionPoint(new ConnectionPoint("vacuumField", DoubleValue.class, true, this.getField("vacuumField")));
		addConnectionPoint(new ConnectionPoint("psiMagAxis", DoubleValue.class, false, this.getField("psiMagAxis")));
		addConnectionPoint(new ConnectionPoint("psiLCFS", DoubleValue.class, false, this.getField("psiLCFS")));
	}

	private void calcQProfile() {
		if(minPsiN<0||maxPsiN>1){
			throw new MinervaRuntimeException("Normalised psi outside range.");
		}
		double[][] ret=new double[2][nQPoints];
		double psiMag=psiMagAxis.getDouble();
		double psiL=psiLCFS.getDouble();
		double[] psin=OneLiners.linSpace(minPsiN, maxPsiN, nQPoints);
		// psiN maps linearly to psi = psiN·(psiLCFS − psiMagAxis) + psiMagAxis, so psiN=0 is the
		// axis and 1 the boundary; with the defaults, 50 levels run from 0.01 to 1 of that span.
		double[] psi=OneLiners.linSpace(minPsiN*(psiL-psiMag)+psiMag, maxPsiN*(psiL-psiMag)+psiMag, nQPoints);
		double[][][] contours=contourer.getClosedContours(psi);
		double[] phi=new double[nQPoints];
		// Either input may be absent and then contributes zero; updateState requires at least one.
		double RBphiVac=vacuumField!=null?vacuumField.getDouble():0;
		double[] RBPhiSurface=RBphi!=null?RBphi.eval(psin):new double[nQPoints];
		for(int i=0;i<nQPoints;i++){
			// A level with no closed contour gets NaN, which spreads to both q values that use it.
			if(contours[i]==null||contours[i][0]==null){
				phi[i]=Double.NaN;
			}else{
				int numPoints=contours[i][0].length;
				double sum=0;
				// Sums (RBphiVac + surface value)·ln(midpoint R)·ΔZ over contour segments, with
				// contour rows 0 and 1 being R and Z; the absolute value removes dependence on the
				// contour's direction.
				for(int j=0;j<numPoints-1;j++){
					double R=(contours[i][0][j+1]+contours[i][0][j])/2;
					double dZ=contours[i][1][j+1]-contours[i][1][j];
					sum+=(RBphiVac+RBPhiSurface[i])*Math.log(R)*dZ;
				}
				phi[i]=Math.abs(sum);
			}
		}
		q=new double[nQPoints-1];
		psiN=new double[nQPoints-1];
		// q is the slope of phi between neighbouring levels, placed at the psiN midpoint, so
		// nQPoints levels give nQPoints−1 values: 50 levels give 49.
		for(int i=0;i<nQPoints-1;i++){
			psiN[i]=(psin[i]+psin[i+1])/2;
			q[i]=(phi[i+1]-phi[i])/Math.abs(psi[i+1]-psi[i]);
		}
	}

	@Override
	public double[][] getDoubleMatrix() {
		update();
		return new double[][]{psiN,q};
	}

	@Override
	public double[] eval(double[] x) {
		update();
		return qInterp==null?null:qInterp.eval(x);
	}
	
	public int getNQPoints(){
		return nQPoints;
	}
	
	/**
	 * q is built from differences of neighbouring levels, so at least two points are needed for
	 * any value.
	 */
	public void setNQPoints(int points){
		this.nQPoints=points;
		this.setChanged("nQPoints");
	}

	@Override
	public void updateState() {
		if(RBphi==null&&vacuumField==null){
			throw new IllegalArgumentException("QProfile node must have RBphi and/or vacuumField connected.");
		}
		calcQProfile();
		qInterp=new CubicInterpolation1D(psiN, q);
	}

}
