/*
 * Samples a connected vector potential on a regular R-Z grid and turns it into poloidal flux, psi
 * = 2πR times the second component. It wraps that grid in a 2D cubic interpolator, which serves
 * flux values, flux derivatives and a magnetic field. The evaluators and getters call update()
 * first. updateState rebuilds in a cascade: new grid bounds clear interpR, which forces new sample
 * coordinates, which clears psiInterp, which forces a new psi grid and clears the cached
 * field-zero points. Those points are found lazily from the grid values on the first request after
 * each psi rebuild.
 */
package seed.minerva.magnetics.jet;

import garlenex.CubicInterpolation2D;

import java.util.ArrayList;

import oneLiners.OneLiners;

import seed.minerva.ConnectionPoint;
import seed.minerva.StateFullNodeImpl;
import seed.minerva.nodetypes.DoubleValue;
import seed.minerva.nodetypes.IntegerValue;
import seed.minerva.nodetypes.ScalarFunction2D;
import seed.minerva.nodetypes.ScalarFunction2DDifferential;
import seed.minerva.physics.MagneticField;
import seed.minerva.physics.VectorPotential;

public class PoloidalFluxGrid extends StateFullNodeImpl implements ScalarFunction2D,ScalarFunction2DDifferential,MagneticField {
	VectorPotential vectorPotential;
	DoubleValue grid_minr;
	DoubleValue grid_maxr;
	DoubleValue grid_minz;
	DoubleValue grid_maxz;
	IntegerValue grid_numr;
	IntegerValue grid_numz;

	double R0, Z0, R1, Z1;
	private int interpNR, interpNZ;
	/**
	 * interpR and interpZ are the 1D axes; interpRR and interpZZ hold the same grid flattened with
	 * index i*interpNZ+j, so R changes slowest.
	 */
	private double[] interpR, interpZ, interpRR, interpZZ;
	private CubicInterpolation2D psiInterp;
	private boolean negativePsiHack=false;

	public static final int FIELD_ZERO_MAXIMUM_PSI = 0;
	public static final int FIELD_ZERO_MINIMUM_PSI = 1;
	public static final int FIELD_ZERO_SADDLE_PSI = 2;

	/**
	 * Each entry is {R index, Z index, type}, with type one of the FIELD_ZERO constants; null
	 * means not yet computed for the current psi grid.
	 */
	private ArrayList<int[]> fieldZeroPoints=null;

	
	/**
	 * Set in fillPsiGrid as an average over grid points; magneticField divides it by R to give the
	 * middle field component.
	 */
	public double toroidalVacuumField;
	public PoloidalFluxGrid(){
		this("PoloidalFluxGrid");
	}
	public PoloidalFluxGrid(String name) {
		super(name);
		addConnectionPoint(new ConnectionPoint("vectorPotential", VectorPotential.class, false, this.getField("vectorPotential")));
		addConnectionPoint(new ConnectionPoint("grid_minr", DoubleValue.class, false, this.getField("grid_minr")));
		addConnectionPoint(new ConnectionPoint("grid_maxr", DoubleValue.class, false, this.getField("grid_maxr")));
		addConnectionPoint(new ConnectionPoint("grid_numr", IntegerValue.class, false, this.getField("grid_numr")));
		addConnectionPoint(new ConnectionPoint("grid_minz", DoubleValue.class, false, this.getField("grid_minz")));
		addConnectionPoint(new ConnectionPoint("grid_maxz", DoubleValue.class, false, this.getField("grid_maxz")));
		addConnectionPoint(new ConnectionPoint("grid_numz", IntegerValue.class, false, this.getField("grid_numz")));

	}
	
	/**
	 * y is ignored and the flux is read at (x, z); each row of the three-column result is filled
	 * by the interpolator for one point.
	 */
	public double[][]  poloidalFluxDifferntial(final double[] x, final double[] y, final double[] z){
		update();
		double[][] ret= new double[x.length][3];
		psiInterp.eval(x, z,ret);//evaluates derivatives at the same time
		return ret;
	}
	
	@Override
	public double[][] magneticField(double[][] pos){
		update();
		int n=pos[0].length;
		double[][] dPsi=new  double[n][2];
		psiInterp.eval(pos[0],pos[2],dPsi);
		double[][] B=new double[3][n];
		for(int i=0;i<n;i++){
			B[0][i]=dPsi[i][1]/(2*Math.PI)/pos[0][i];
			B[1][i]=toroidalVacuumField/pos[0][i];
			B[2][i]=dPsi[i][0]/(2*Math.PI)/pos[0][i];
		}
		return B;
	}
	
	/**
	 * y is ignored; only (x, z) are passed to the interpolator.
	 */
	public double[] poloidalFlux(double[] x, double[] y, double[] z){
		update();
		return psiInterp.eval(x, z);
	}

	@Override
	public double[] eval(double[] R, double[] Z) {
		return poloidalFlux(R, null, Z);
	}

	@Override
	public double[][] evalDiffs(double[] R, double[] Z) {
		return poloidalFluxDifferntial(R, null, Z);
	}
	
	public double[][] getGridFunc(){
		update();
		return psiInterp.getfp();
	}
	
	public double[] getRGrid(){
		update();
		return psiInterp.getxp();
	}

	public double[] getZGrid(){
		update();
		return psiInterp.getyp();
	}

	/**
	 * Returns the corners {R0,Z0} and {R1,Z1} of the sampled rectangle as last read from the grid
	 * inputs.
	 */
	public double[][] getGridRect(){
		update();
		return new double[][]{{R0,Z0},{R1,Z1}};
	}

	
	/**
	 * Example: interpNR=3 and interpNZ=2 give six flat points, and flat index 3 maps to i=1, j=1,
	 * so interpRR[3]=interpR[1] and interpZZ[3]=interpZ[1]. This must run before fillPsiGrid,
	 * which reads these arrays.
	 */
	private void fillInterpCoords() {
		interpR = OneLiners.linSpace(R0, R1, interpNR);
		interpZ = OneLiners.linSpace(Z0, Z1, interpNZ);
		interpRR = new double[interpNR*interpNZ];
		interpZZ = new double[interpNR*interpNZ];
		for(int i=0;i<interpNR;i++){
			for(int j=0;j<interpNZ;j++){
				interpZZ[i*interpNZ+j]=interpZ[j];
				interpRR[i*interpNZ+j]=interpR[i];
			}
		}
	}

	/**
	 * The vector potential is requested at every flat grid point with a zero middle coordinate;
	 * component 1 times 2πR gives psi, and the sign is flipped once enableNegativePsiHack has been
	 * called.
	 */
	private void fillPsiGrid() {
		double[][] afield=vectorPotential.vectorPotential(new double[][]{interpRR,new double[interpRR.length],interpZZ});
		double[][] psi=new double[interpNR][interpNZ];
		toroidalVacuumField=0;
		int nBTVac=0;
		for(int i=0;i<interpNR;i++){
			for(int j=0;j<interpNZ;j++){
				psi[i][j]=(2*Math.PI*interpRR[i*interpNZ+j]*afield[1][i*interpNZ+j])*(negativePsiHack?-1:1);
				// Only non-NaN third components enter the average; if all are NaN, nBTVac stays 0
				// and the division below yields NaN.
				if(!Double.isNaN(afield[2][i*interpNZ+j])){
					toroidalVacuumField+=afield[2][i*interpNZ+j]/Math.log(interpR[i]);
					nBTVac++;
				}
			}
		}
		psiInterp= new CubicInterpolation2D(interpR, interpZ, psi);
		toroidalVacuumField/=(double)nBTVac;
	}

	public double getVacuumFieldAt1m() {
		update();
		return toroidalVacuumField;
	}

	/**
	 * Reads the grid held by psiInterp, so update() must have built it first, as
	 * getFieldZeroGridCoords does. Border points are skipped because each interior point is
	 * compared with its eight neighbours.
	 */
	public void calcFieldZeroPoints(){
		fieldZeroPoints=new ArrayList<>();
		// Index 8 repeats index 0 so that the pairs k, k+1 close the loop around the centre.
		int[] scanDi=new int[]{-1,-1,-1,0,1,1,1,0,-1};//clockwise: goes Z+, R+, Z-, R-
		int[] scanDj=new int[]{-1,0,1,1,1,0,-1,-1,-1};
		double[][] psi=psiInterp.getfp();
		for(int i=1;i<interpNR-1;i++){
			for(int j=1;j<interpNZ-1;j++){
				double crossCount=0;
				boolean peri1IsHigher=false;
				boolean peri2IsHigher=false;
				for(int k=0;k<8;k++){// Messy but sort of works...
					double peri1DPsi=psi[i+scanDi[k]][j+scanDj[k]]-psi[i][j];
					double peri2DPsi=psi[i+scanDi[k+1]][j+scanDj[k+1]]-psi[i][j];
					// A neighbour exactly equal to the centre counts as higher or lower by its
					// position, so a flat patch still gets a definite side. The two ranges are
					// offset by one because peri2 uses index k+1, so each neighbour gets the same
					// answer in both roles.
					peri1IsHigher=peri1DPsi>0||(peri1DPsi==0&&k>=3&&k<=6);
					peri2IsHigher=peri2DPsi>0||(peri2DPsi==0&&k>=2&&k<=5);
					// Each switch between a higher and a lower neighbour is one crossing of the
					// centre's psi level.
					if(peri1IsHigher^peri2IsHigher){
						crossCount++;
					}
				}
				// Zero crossings means all eight neighbours lie on one side, and peri1IsHigher
				// (neighbour 7) then speaks for all: all higher is a minimum, all lower a maximum.
				// Exactly two crossings is a plain slope and is not recorded; four alternating
				// sectors give four crossings.
				if(crossCount==0){
					fieldZeroPoints.add(new int[]{i,j,peri1IsHigher?FIELD_ZERO_MINIMUM_PSI:FIELD_ZERO_MAXIMUM_PSI});
				}else if(crossCount>2){//more than two sign changes around the point: saddle
					fieldZeroPoints.add(new int[]{i,j,FIELD_ZERO_SADDLE_PSI});
				}
			}
		}
	}
	
	/**
	 * Each row is {R, Z, type constant, psi} at one recorded grid point.
	 */
	public double[][] getFieldZeroGridCoords(){
		update();
		if(fieldZeroPoints==null){
			calcFieldZeroPoints();
		}
		double[][] ret=new double[fieldZeroPoints.size()][4];
		for(int i=0;i<fieldZeroPoints.size();i++){
			int[] point=fieldZeroPoints.get(i);
			ret[i][0]=interpR[point[0]];
			ret[i][1]=interpZ[point[1]];
			ret[i][2]=point[2];
			ret[i][3]=psiInterp.getfp()[point[0]][point[1]];
		}
		return ret;
	}
	
	

	@Override
	public void updateState() {
		double t0 = System.nanoTime();
		// Changed bounds set interpR to null, so the next step rebuilds the coordinates even when
		// the counts are unchanged.
		if(this.isAncestorChanged("grid_minr")
		 ||this.isAncestorChanged("grid_maxr")
		 ||this.isAncestorChanged("grid_minz")
		 ||this.isAncestorChanged("grid_maxz")){
			R0=grid_minr.getDouble();
			R1=grid_maxr.getDouble();
			Z0=grid_minz.getDouble();
			Z1=grid_maxz.getDouble();
			interpR=null;
		}
		if(interpR==null||this.isAncestorChanged("grid_numr")||this.isAncestorChanged("grid_numz")){
			interpNR=grid_numr.getInteger();
			interpNZ=grid_numz.getInteger();
			fillInterpCoords();
			psiInterp=null;
		}
		// Rebuilding psi invalidates the field-zero points, which are then recomputed lazily.
		if(psiInterp==null||this.isAncestorChanged("vectorPotential")||this.isPropertyChanged("negativePsiHack")){
			fillPsiGrid();
			fieldZeroPoints=null;
		}
	}
	
	@Override
	public void tidyUpState() {
		super.tidyUpState();
		interpR=null;
		interpZ=null;
		interpRR=null;
		interpZZ=null;
		psiInterp=null;
		fieldZeroPoints=null;
	}

	/**
	 * The changed property makes the next update rebuild psi with its sign flipped; nothing here
	 * resets the flag.
	 */
	public void enableNegativePsiHack() {
		this.setChanged("negativePsiHack");
		negativePsiHack=true;
		
	}

}
