/*
 * Base for probability nodes that keeps observed and active flags and works out a per-dimension
 * typical range of low and high values. The constructor registers two bound connection points,
 * each fed by either an array parent or a single-value parent. getTypicalRange uses an explicit
 * override first, then the connected bounds, where a scalar bound that is not NaN replaces the
 * array one. For any side still missing it falls back to mean plus or minus numSigmaTypicalRange
 * sigma. Both setters mark the node changed so that dependents see the new flag.
 */
package seed.minerva;

import java.lang.reflect.Field;

import oneLiners.OneLiners;

import seed.minerva.nodetypes.DoubleArray;
import seed.minerva.nodetypes.DoubleValue;

public abstract class ProbabilityNodeImpl extends StateFullNodeImpl implements ProbabilityNode {

	public static final String TYPMIN = "typicalMinimum";
	public static final String TYPMAX = "typicalMaximum";
	
	DoubleArray typicalMinimum;
	DoubleArray typicalMaximum;
	
	DoubleValue typicalMinimum1D;
	DoubleValue typicalMaximum1D;
	
	boolean observed = false;
	boolean active = true;

	double numSigmaTypicalRange = 3;
	

	public ProbabilityNodeImpl(String name) {
		super(name);
		
		// Each point is tied to two fields by name: typicalMinimum takes a DoubleArray parent and
		// typicalMinimum1D takes a DoubleValue parent.
		addConnectionPoint(new ConnectionPoint(TYPMIN, new Class[] { DoubleArray.class , DoubleValue.class},true,new Field[] {this.getField(TYPMIN),this.getField(TYPMIN+"1D")} ));
		addConnectionPoint(new ConnectionPoint(TYPMAX, new Class[] { DoubleArray.class , DoubleValue.class},true,new Field[] {this.getField(TYPMAX),this.getField(TYPMAX+"1D")} ));
		
	}


	
	public boolean isObserved() {
		return observed;
	}

	public void setObserved(boolean observed) {
		this.observed = observed;
		setChanged();
	}

	

	public boolean isActive() {
		return active;
	}



	public void setActive(boolean active) {
		this.active = active;
		setChanged();
	}

	double[][] typicalRangeOverride;
	
	/**
	 * For most use the typical range comes from typicalMinimum/Maximum (1D min/max set to NaN are ignored).
	 * This function allows it to be overridden, eg with sampled values from another simulation.
	 */
	public void setTypicalRangeOverride(double[][] ranges) {
		// Only the first row is checked for exactly two entries; the rows are indexed as
		// [param][0=low,1=high].
		if(ranges[0].length!=2) {
			throw new IllegalArgumentException("setTypicalRange() takes double[paramIndex][0=low,1=high]");
		}
		typicalRangeOverride=ranges;
		
	}
	
	/**
	 * Fallback assumes typical range mean +/- 3.0 sigma.
	 */
	@Override
	public double[][] getTypicalRange() {
		// The override array is returned as given, without regard to dim().
		if(typicalRangeOverride!=null) {
			return typicalRangeOverride;
		}
		
		double[] typMin=null;
		double[] typMax=null;
		
		double[][] ret=new double[dim()][2];

		if(typicalMinimum!=null)
			typMin=typicalMinimum.getDoubleArray();
		if(typicalMaximum!=null)
			typMax=typicalMaximum.getDoubleArray();

		//1D override possible
		if(this.typicalMinimum1D!=null) {
			double v=typicalMinimum1D.getDouble();
			if(!Double.isNaN(v)) {
				// A scalar bound is spread over every dimension, e.g. v=0 with dim()=3 gives
				// {0,0,0}.
				typMin=OneLiners.fillArray(v, dim());
			}
		}

		if(this.typicalMaximum1D!=null) {
			double v=typicalMaximum1D.getDouble();
			if(!Double.isNaN(v)) {
				typMax=OneLiners.fillArray(v, dim());
			}
		}
		
		// if we are missing either of these fall back to moments
		if(typMin==null || typMax==null) {
			double[] m=mean();
			double[] s=sigma();
			for(int i=0;i<ret.length;i++) {
				ret[i][0]=m[i]-numSigmaTypicalRange*s[i];
				ret[i][1]=m[i]+numSigmaTypicalRange*s[i];
			}
		}
		if(typMin!=null) {
			for(int i=0;i<ret.length;i++) {
				ret[i][0]=typMin[i];
			}
		}
		if(typMax!=null) {
			for(int i=0;i<ret.length;i++) {
				ret[i][1]=typMax[i];
			}
		}
		
		return ret;
	}
	
}
