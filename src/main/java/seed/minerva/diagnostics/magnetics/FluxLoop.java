/*
 * Models one flux loop as a small graph. A prediction node reads the loop's R and Z position and a
 * connected vector potential, and its output becomes the mean of an observed normal node whose
 * width comes from a sigma node. The constructor builds and wires these nodes by name, and the
 * setters and getters later look them up by the same names ("pred", "R", "Z", "data", "sigma"), so
 * renaming a node in one place breaks the other. FluxLoopSet groups several such loop graphs into
 * one diagnostic.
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

// ==========================================================
// Single uncalibrated flux loop
// ==========================================================

public class FluxLoop extends Diagnostic
{
  public FluxLoop()
  {
    this("FluxLoop", 0.0, 0.0, 0, 1.0);
  }

  public FluxLoop(String name)
  {
    this(name, 0.0, 0.0, 0, 1.0);
  }

  public FluxLoop(String name, double _R, double _Z, double _data, double _sigma)
  {
    super(name);

    //build a flux loop

    FluxLoopPredictionNode prediction = new FluxLoopPredictionNode("pred");

    DoubleImpl R = new DoubleImpl("R");
    DoubleImpl Z = new DoubleImpl("Z");
    Normal data = new Normal("data");
    DoubleImpl sigma = new DoubleImpl("sigma");

    addNode(prediction, R, Z, data, sigma);

    connect(prediction, "R", R);
    connect(prediction, "Z", Z);
    connect(data, "mean", prediction);
    connect(data, "sigma", sigma);

    data.setObserved(true);

    R.setDouble(_R);
    Z.setDouble(_Z);
    data.setDouble(_data);
    sigma.setDouble(_sigma);
  }

  public void setR(double r)
  {
    ((DoubleImpl)getNode("R")).setDouble(r);
  }

  public void setZ(double z)
  {
    ((DoubleImpl)getNode("Z")).setDouble(z);
  }

  public void setData(double d)
  {
    ((DoubleImpl)getNode("data")).setDouble(d);
  }
  
  public void setSigma(double s)
  {
    ((DoubleImpl)getNode("sigma")).setDouble(s);
  }
  
  public FluxLoopPredictionNode getPredictionNode()
  {
	  return (FluxLoopPredictionNode) this.getNode("pred");
  }
  
  public Univariate getDataNode()
  {
	  return (Univariate) this.getNode("data");
  }
  
  public DoubleValueWriteable getSigmaNode()
  {
	  return (DoubleValueWriteable) this.getNode("sigma");
  }
  
  // =================
  // Flux loop predictions node
  // =================
  
  public static class FluxLoopPredictionNode extends NodeImpl implements DoubleValue
  {
	  DoubleValue R, Z;
      VectorPotential A;
      
      public FluxLoopPredictionNode()
      {
        this("pred");
      }
      
      public FluxLoopPredictionNode(String name)
      {
        super(name);
        // The last argument binds each connection point to the field of that name, so connecting
        // "Afield" fills A. getDouble uses R, Z and A without null checks, so all three must be
        // connected before a prediction is asked for.
        addConnectionPoint(new ConnectionPoint("R", DoubleValue.class, false, this.getField("R")));
        addConnectionPoint(new ConnectionPoint("Z", DoubleValue.class, false, this.getField("Z")));
        addConnectionPoint(new ConnectionPoint("Afield", VectorPotential.class, false, this.getField("A")));
        this.setVisibleInterfaces(new Class[] {DoubleValue.class});
      }

	@Override
	public double getDouble() {
		// The vector potential is asked at one point given as a column {R, 0, Z}; a[1][0] is its
		// second component at that point.
		double[][] a = A.vectorPotential(new double[][] {{R.getDouble()}, {0}, {Z.getDouble()}});
		// Scales that component by the loop circumference 2πR. For example, R = 2 and a[1][0] =
		// 0.1 give 0.1 × 2π × 2 ≈ 1.257.
		double psiPred = a[1][0] * 2. * Math.PI * R.getDouble();
		return psiPred;
	}
	
  }
  public static class FluxLoopSet extends Diagnostic
  {
	  public FluxLoopSet(String name)
	  {
		  super(name);
	  }
	  
	  public void addFluxLoop(FluxLoop fluxLoop)
	  {
		  // Adds the loop's whole graph to this set.
		  addGraph(fluxLoop);
	  }
  }
}
