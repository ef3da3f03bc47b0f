/*
 * Estimates the toroidal current carried by each of a set of rectangular beams, each given by
 * centre R, Z, width and height. Each rectangle is sampled on an nSubSampleR × nSubSampleZ grid
 * and a current density is evaluated there. The mean density times the rectangle area becomes that
 * beam's entry in getDoubleArray. updateState caches in two stages: sample positions are rebuilt
 * only when beam geometry or sampling changes, and clearing J then forces the current to be
 * re-evaluated, which also happens alone when the density input changes.
 */
package seed.minerva.magnetics.jet;

import java.lang.reflect.Field;

import seed.minerva.ConnectionPoint;
import seed.minerva.StateFullNodeImpl;
import seed.minerva.nodetypes.DoubleArray;
import seed.minerva.nodetypes.ScalarFunction2D;
import seed.minerva.physics.ToroidalCurrent;

public class SimulatedBeamSet extends StateFullNodeImpl implements DoubleArray {
	public static final String defaultName= "SimulatedBeamSet";
	ToroidalCurrent toroidalCurrent;
	ScalarFunction2D toroidalCurrentScalar2D;
	DoubleArray plasmaBeamR;
	DoubleArray plasmaBeamZ;
	DoubleArray plasmaBeamWidth;
	DoubleArray plasmaBeamHeight;

	private int nSubSampleR;
	private int nSubSampleZ;
	
	private double[] evalR;
	private double[] evalZ;

	private double[] R;
	private double[] Z;
	private double[] W;
	private double[] H;
	private double[] J;
	
	public SimulatedBeamSet(int nSubSampleR, int nSubSampleZ) {
		this(defaultName, nSubSampleR, nSubSampleZ);
	}
	
	public SimulatedBeamSet(String name, int nSubSampleR, int nSubSampleZ) {
		super(name);
		this.nSubSampleR=nSubSampleR;
		this.nSubSampleZ=nSubSampleZ;
		addConnectionPoint(new ConnectionPoint("plasmaBeamR", DoubleArray.class, false, this.getField("plasmaBeamR")));
		addConnectionPoint(new ConnectionPoint("plasmaBeamZ", DoubleArray.class, false, this.getField("plasmaBeamZ")));
		addConnectionPoint(new ConnectionPoint("plasmaBeamWidth", DoubleArray.class, false, this.getField("plasmaBeamWidth")));
		addConnectionPoint(new ConnectionPoint("plasmaBeamHeight", DoubleArray.class, false, this.getField("plasmaBeamHeight")));
		// One connection fills either field depending on the connected type; updateState uses
		// toroidalCurrent when present and otherwise the ScalarFunction2D.
		addConnectionPoint(new ConnectionPoint("toroidalCurrent", new Class[]{ToroidalCurrent.class,ScalarFunction2D.class}, false, new Field[]{this.getField("toroidalCurrent"),this.getField("toroidalCurrentScalar2D")}));
	}

	@Override
	public double[] getDoubleArray() {
		update();
		return J;
	}
	
	/**
	 * Each count must be at least 2, because the step is the width or height divided by count
	 * minus one.
	 */
	public void setSubSample(int nSubSampleR, int nSubSampleZ) {
		this.nSubSampleR=nSubSampleR;
		this.nSubSampleZ=nSubSampleZ;
		this.setChanged("subSample");
	}

	@Override
	public void updateState() {
		if(R==null || evalR==null || this.isPropertyChanged("subSample") || this.isAncestorChanged("plasmaBeamR") || this.isAncestorChanged("plasmaBeamZ") || this.isAncestorChanged("plasmaBeamWidth") || this.isAncestorChanged("plasmaBeamHeight")){
			R=plasmaBeamR.getDoubleArray();
			Z=plasmaBeamZ.getDoubleArray();
			W=plasmaBeamWidth.getDoubleArray();
			H=plasmaBeamHeight.getDoubleArray();
			int nBeams=R.length;
			int nSubSample = nSubSampleR * nSubSampleZ;
			evalR=new double[nBeams*nSubSample];
			evalZ=new double[nBeams*nSubSample];
			for(int i=0;i<nBeams;i++){
				// Samples include both edges: W=0.2 with nSubSampleR=3 gives dR=0.1 and points
				// R−0.1, R and R+0.1.
				double dR=W[i]/(nSubSampleR-1);
				double dZ=H[i]/(nSubSampleZ-1);
				for(int j=0;j<nSubSampleR;j++){
					for(int k=0;k<nSubSampleZ;k++){
						// The flat layout is beam, then R sample, then Z sample: index
						// i·nSubSample + j·nSubSampleZ + k.
						evalR[i*nSubSample+j*nSubSampleZ+k]=R[i]-W[i]/2+j*dR;
						evalZ[i*nSubSample+j*nSubSampleZ+k]=Z[i]-H[i]/2+k*dZ;
					}
				}
			}
			// Clearing J makes the next block recompute currents for the new positions.
			J=null;
		}
		if(J==null || this.isAncestorChanged("toroidalCurrent")){
			int nBeams=R.length;
			int nSubSample=nSubSampleR*nSubSampleZ;
			J=new double[nBeams];
			double[] evalJ;
			if(this.toroidalCurrent!=null){
				// The middle row is null, so only R and Z positions are passed.
				evalJ=toroidalCurrent.toroidalCurrentDensity(new double[][]{evalR,null,evalZ});
			}else{
				evalJ=toroidalCurrentScalar2D.eval(evalR,evalZ);
			}
			for(int i=0;i<nBeams;i++){
				for(int j=0;j<nSubSample;j++){
					J[i]+=evalJ[i*nSubSample+j];
				}
				// The sum times W·H/count is mean density times area; a uniform density of 5 over
				// a 0.2 × 0.1 beam gives 0.1.
				J[i]*=(W[i]*H[i])/nSubSample;
			}
		}		
	}

	@Override
	public void tidyUpState() {
		// Dropping the cached arrays makes R==null at the next update, so both stages rerun.
		super.tidyUpState();
		R=null;
		Z=null;
		W=null;
		H=null;
		evalR=null;
		evalZ=null;
		J=null;
	}

}
