/*
 * Builds a saddle-coil diagnostic graph in which a prediction node computes the flux through the
 * coil from a vector potential sampled at an inner and an outer (R, Z) corner. An observed Normal
 * node takes that prediction as its mean and a separate sigma node as its spread. The constructor
 * adds and wires the nodes before setting their values. SaddleCoilSet groups several coils as
 * subgraphs.
 */
package seed.minerva.diagnostics.magnetics;

import seed.minerva.ConnectionPoint;
import seed.minerva.DoubleImpl;
import seed.minerva.NodeImpl;
import seed.minerva.Normal;
import seed.minerva.Univariate;
import seed.minerva.diagnostics.Diagnostic;
import seed.minerva.nodetypes.DoubleValue;
import seed.minerva.nodetypes.DoubleValueWriteable;
import seed.minerva.physics.VectorPotential;

/**
 * Saddle coil diagnostic: the observed flux is normally distributed around the
 * flux predicted from the vector potential.
 */
public class SaddleCoil extends Diagnostic  {


	/**
	 * Defaults put both corners at the origin with zero data and sigma 1.
	 */
	public SaddleCoil() {
		this("SaddleCoil",0.,0.,0.,0.,0.,1.);
	}

	public SaddleCoil(String name) {
		this(name,0.,0.,0.,0.,0.,1.);
	}
	
	public SaddleCoil(String name, double _Rinner, double _Zinner, double _Router,
			double _Zouter, double _data, double _sigma) {
		super(name);

		SaddleCoilPredictionNode pred = new SaddleCoilPredictionNode("pred");
		DoubleImpl Rinner = new DoubleImpl("Rinner");
		DoubleImpl Zinner = new DoubleImpl("Zinner");
		DoubleImpl Router = new DoubleImpl("Router");
		DoubleImpl Zouter = new DoubleImpl("Zouter");
		Normal data = new Normal("data");
		DoubleImpl sigma = new DoubleImpl("sigma");
		addNode(pred, Rinner, Zinner, Router, Zouter, data, sigma);
		connect(pred, "Rinner", Rinner);
		connect(pred, "Zinner", Zinner);
		connect(pred, "Router", Router);
		connect(pred, "Zouter", Zouter);
		// The prediction feeds the Normal's mean, so changing the field or corners moves the
		// expected measurement.
		connect(data, "mean", pred);
		connect(data, "sigma", sigma);
		// Marked observed so its value acts as the measurement rather than a free quantity.
		data.setObserved(true);
		Rinner.setDouble(_Rinner);
		Zinner.setDouble(_Zinner);
		Router.setDouble(_Router);
		Zouter.setDouble(_Zouter);
		data.setDouble(_data);
		sigma.setDouble(_sigma);	
	}


	public SaddleCoilPredictionNode getPredictionNode() {
		return (SaddleCoilPredictionNode) getNode("pred");
	}

	public Univariate getDataNode() {
		return (Univariate) getNode("data");
	}

	public DoubleValueWriteable getSigmaNode() {
		return (DoubleValueWriteable) getNode("sigma");
	}
	

	public static class SaddleCoilPredictionNode extends NodeImpl implements DoubleValue {
		
	    DoubleValue Rinner, Zinner, Router, Zouter, torAngle;
		VectorPotential A;
		
		/**
		 * Spans pi/4 radians, one eighth of a full turn, so toroidalFraction below is 1/8.
		 */
		double toroidalExtent =   Math.PI/4;
		
		
	    public SaddleCoilPredictionNode() {
	        this("pred");
	    }

	    public SaddleCoilPredictionNode(String name) {
	        super(name);
	        addConnectionPoint(new ConnectionPoint("Rinner", DoubleValue.class, false, getField("Rinner")));
	        addConnectionPoint(new ConnectionPoint("Zinner", DoubleValue.class, false, getField("Zinner")));
	        addConnectionPoint(new ConnectionPoint("Router", DoubleValue.class, false, getField("Router")));
	        addConnectionPoint(new ConnectionPoint("Zouter", DoubleValue.class, false, getField("Zouter")));
	        addConnectionPoint(new ConnectionPoint("Afield", VectorPotential.class, false, getField("A")));
	        setVisibleInterfaces(new Class[]{DoubleValue.class});
	    }

	    @Override
	    public double getDouble() {
	    	// flux from the toroidal component of the vector potential at the inner and outer corners
	    	double[][] a =A.vectorPotential(new double[][]{{Rinner.getDouble(),Router.getDouble()},{0,0},{Zinner.getDouble(),Zouter.getDouble()}});
	    	double toroidalFraction = toroidalExtent/(2*Math.PI);
	    	// 2*pi*toroidalFraction reduces to toroidalExtent. With Router*A = 1.0 and Rinner*A = 0.6, the
	    	// flux is 0.4*pi/4 ≈ 0.314.
	    	double psiPred = 2*Math.PI*(Router.getDouble()*a[1][1] - Rinner.getDouble()*a[1][0])*toroidalFraction;
	    	return psiPred;
	    }

	
	}

	public static class SaddleCoilSet extends Diagnostic {
		
		public SaddleCoilSet(String name) {
			super(name);
		}
		
		/**
		 * Each coil is added as a whole subgraph, keeping its own pred, data and sigma nodes.
		 */
		public void addSaddleCoil(SaddleCoil saddleCoil) {
			addGraph(saddleCoil);
			
		}
	}
}
