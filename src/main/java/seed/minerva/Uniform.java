package seed.minerva;

import seed.minerva.nodetypes.DoubleValue;

/**
 * A Uniform probability distribution, specified in terms of lower and upper bounds. 
 * Parameters for the Uniform are connection points to nodes that can be constant, or updatable, giving the maximum flexibility.
 * This is an univariate probability node. The sample creates a new uniform random number.
 *
 */
public class Uniform extends Univariate implements TruncatedDistribution {
	
	public static final String defaultName = "uniform";
	
	protected DoubleValue low;
	protected DoubleValue high;
	
	public static final String FROM = "low";
	public static final String TO = "high";
	
	
	/**
	 * A uniform on [a,b] has sigma (b-a)/sqrt(12). For [0,6] that is 6/3.464, about 1.732.
	 */
	public static final double SQRT12 = Math.sqrt(12);
		
	/**
	 * Default constructor called when deserializing. It simply calls the 6 parameter
	 * constructor passing the defaults. This is used in order to fit in the JavaBean design pattern.
	 * 
	 * @see #defaultName Default name of this node.
	 */
	public Uniform() {
		// clampStatus 2 has no effect here because only 1 marks the node observed, so a default
		// node starts unobserved with value 0.
		this(null, defaultName, (DoubleValue ) null, (DoubleValue ) null, 0,2);
	}
	
	/**
	 * Creates a new Uniform node with no parents.
	 * Parameters still need to be connected properly. This constructor just fixes the name for this node.
	 */
	public Uniform(String name) {
		this(null, name, (DoubleValue ) null, (DoubleValue ) null, 0,2);
	}
	
	/**
	 * Simply passes g and name on to the 6 argument constructor. 
	 */
	public Uniform(Graph g, String name) {
		this(g, name, (DoubleValue ) null, (DoubleValue ) null, 0,2);
	}
	
	/**
	 * Creates a Uniform probability node with a name and 2 parent DoubleValue nodes. 
	 * clampStatus specifies how this node is set up with regard to clamping:
	 * a status of 1 marks the node as observed.
	 * @param g A Graph to which this node should be added, or null.
	 * @param name Name of this Uniform.
	 * @param from Source of value for lower bound.
	 * @param to Source of value for upper bound.
	 * @param value Initial value for value.
	 * @param clampStatus The extra status during graph construction; 1 marks the node as observed.
	 */
	public Uniform(Graph g, String name, DoubleValue from, DoubleValue to, double value, int clampStatus) {
		super(name);
		
		// The connection names "low" and "high" double as the field names passed to getField, so
		// FROM/TO and the fields low/high must stay identical.
		addConnectionPoint(new ConnectionPoint(FROM, DoubleValue.class,false,this.getField(FROM)));
		addConnectionPoint(new ConnectionPoint(TO, DoubleValue.class,false,this.getField(TO)));
		
		
		// The node joins the graph before its parents are connected.
		if (g != null)
			g.addNode(this);
		
		if (from != null)
			this.setConnection(FROM, (Node) from);
		
		if (to != null)
			this.setConnection(TO, (Node) to);
		
		if(clampStatus==1) {
			setObserved(true);
		}
		
		// setDouble fires a change only when the value differs. Value starts at 0, so an initial
		// value of 0 fires nothing here.
		setDouble(value);
	}
	
	public double getLower() {
		return low.getDouble();
	}
	
	public double getUpper() {
		return high.getDouble();
	}

	/**
	 * Mean is computed directly from referenced nodes low and high and NOT from value or the
	 * averages returned from the generator.
	 */
	@Override
	public double[] mean() {
		// With low 2 and high 6 the mean is 4 and sigma is 4/sqrt(12), about 1.155.
		return new double[] {(low.getDouble()+high.getDouble())/2.0};		
	}

	/**
	 * Standard deviation is computed directly from referenced nodes low and high and NOT 
	 * form the values returned by the generator.
	 */
	@Override
	public double[] sigma() {
		return new double[] {(high.getDouble()-low.getDouble())/SQRT12};
	}
	
	public double mean1D() {
		return (low.getDouble()+high.getDouble())/2.0;
	}
	
	public double sigma1D() {
		return (high.getDouble()-low.getDouble())/SQRT12;
	}

	@Override
	public double logPdf(double x) {
		double f=low.getDouble();
		double t=high.getDouble();
		// Both bounds are inclusive. If high is below low, every x falls outside and the result is
		// minus infinity.
		if(x<f || x>t) {
			return Double.NEGATIVE_INFINITY;
		}
				
		// The density is 1/(t-f), so [0,4] gives -log 4, about -1.386. Equal bounds give
		// +infinity.
		return -Math.log(t-f);
	}
	

	@Override
	public double[][] getHardLimits() {
		return new double[][] {{low.getDouble(),high.getDouble()}};
	}
	
	/**
	 * Computes the log pdf for the current value. Dynamically updates when called.
	 * If the current value lies outside the lower and upper bounds, the method will return minus infinity.
	 * 
	 * @return Log pdf of current value's position in uniform prob density.
	 */
	@Override
	public double logpdf() {
		// update() runs first so that value and the bounds reflect any changed parents.
		update();
		double f=low.getDouble();
		double t=high.getDouble();
		if(value<f || value>t) {
			return Double.NEGATIVE_INFINITY;
		}
				
		return -Math.log(t-f);
	}

	/**
	 * Returns a new value sampled from a uniform pdf, given the bounds as in previous methods.
	 * @return A new value sampled from prob density function.
	 */
	@Override
	public double sample() {
		return RandomManager.instance().nextUniform(low.getDouble(), high.getDouble());
	}
	
	@Override
	public double[] samples(int num) {
		double[] ret=new double[num];
		// The bounds are read once, so every sample in this batch uses the same interval.
		RandomManager rm=RandomManager.instance;
		double f=low.getDouble();
		double t=high.getDouble();
		for(int i=0;i<num;i++) {
			ret[i]=rm.nextUniform(f, t);
		}
		return ret;
	}

	@Override
	public boolean isNormalised() {
		return true;
	}

	@Override
	public void updateState() {
		super.updateState();
	}






}
