package seed.minerva;

import seed.minerva.nodetypes.DoubleValue;
import seed.minerva.nodetypes.DoubleValueWriteable;

/**
 * This is superclass of univariate probability functions, each implementation of which has a method {@link #sample()} that returns
 * a random sample from this parameter's prob distribution. In addition, univariates all have a single DoubleValue, implementing {@link DoubleValueWriteable},
 * which is used to set particular values - the common interface hides the details of how this value is derived.
 *
 */
public abstract class Univariate extends ProbabilityNodeImpl implements DoubleValueWriteable {

	protected DoubleValue valueDataSource;
	
	protected double value;
	
	public static final String VALUE = "value";
	
	
	public Univariate(String name) {
		super(name);
		// The connection is bound by the literal field name "valueDataSource", so renaming that
		// field breaks it.
		addConnectionPoint(new ConnectionPoint(Univariate.VALUE, DoubleValue.class, false,getField("valueDataSource")));
	
	}
	
	@Override
	public int dim() {
		return 1;
	}
	
	public void setDouble(double value) {
		// An unchanged value fires no change. Because NaN never equals itself, setting NaN always
		// fires one.
		if(this.value!=value) {
			this.value=value;
			setChanged();
		}
	}
	
	public double getDouble() {
		// update() runs first so a changed valueDataSource is copied into value before it is
		// returned.
		update();
		return value;
	}
	
	/**
	 * Pdf mean.
	 */
	public abstract double mean1D();
	/**
	 * Pdf standard dev.
	 */
	public abstract double sigma1D();
	
	/**
	 * Sample from the distribution defined by this node.
	 */
	public abstract double sample();
	
	public double[] samples(int num) {
		double[] ret=new double[num];
		for(int i=0;i<num;i++) {
			ret[i]=sample();
		}
		return ret;
	}

	/**
	 * Evaluate the log of the prob density function.
	 */
	public abstract double logPdf(double x);
	

	
	/**
	 * Sample the distribution and set the value, doing this correctly, including
	 * firing the change, in the sub classes.
	 * 
	 */
	public void sampleAndSet() {
		// This goes through setDouble, so listeners see a change only if the sample differs from
		// the current value.
		setDouble(sample());
	};
	
	@Override
	public boolean isUnivariate() {
		return true;
	}
	
	@Override
	public void updateState() {
		// The value is copied only when the VALUE parent changed and is connected. Otherwise the
		// value given to setDouble is kept.
		if(isAncestorChanged(Univariate.VALUE) && valueDataSource!=null) {
			value=valueDataSource.getDouble();
		}
	}
	
}
