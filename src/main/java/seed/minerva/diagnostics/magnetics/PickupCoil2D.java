/*
 * Models one pickup coil as a small graph: fixed-value nodes for R, Z, theta and sigma, a scalar
 * prediction node, and a Normal observation node whose mean is the prediction and whose sigma
 * comes from the sigma node. The constructor seeds every value from its arguments, and the setters
 * later overwrite them by looking up the nodes by name. The prediction node also needs a magnetic
 * field on its "Bfield" point, which the constructor leaves unconnected. A nested set class
 * gathers many single-coil graphs into one diagnostic.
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
import seed.minerva.physics.MagneticField;

public class PickupCoil2D extends Diagnostic {
   
   public PickupCoil2D() {
      // Defaults put the coil at R = 0, Z = 0 with theta 0, measured value 0 and sigma 1.
      this("PickupCoil", 0., 0., 0., 0., 1.);
   }
   public PickupCoil2D(String name) {
      this(name, 0., 0., 0., 0., 1.);
   }
   public PickupCoil2D(String name, double _R, double _Z, double _theta, double _data, double _sigma) {
      super(name);
      PickupCoil2DPredictionNode prediction = new PickupCoil2DPredictionNode("pred");
      DoubleImpl R = new DoubleImpl("R");
      DoubleImpl Z = new DoubleImpl("Z");
      DoubleImpl theta = new DoubleImpl("theta");
      Normal data = new Normal("data");
      DoubleImpl sigma = new DoubleImpl("sigma");
      
      // The node names given here ("pred", "R", "Z", "theta", "data", "sigma") are the keys the
      // setters and getters use with getNode, so renaming one breaks the matching accessor.
      addNode(prediction, R, Z, theta, data, sigma);
      
      connect(prediction, "R", R);
      connect(prediction, "Z", Z);
      connect(prediction, "theta", theta);
      
      connect(data, "mean", prediction);
      connect(data, "sigma", sigma);
      // Marking data as observed makes _data the fixed measurement that the prediction is scored
      // against.
      data.setObserved(true);
      
      R.setDouble(_R);
      Z.setDouble(_Z);
      theta.setDouble(_theta);
      data.setDouble(_data);
      sigma.setDouble(_sigma);
   }
   
   /**
    * Each setter fetches its node by name and casts it, so it relies on the node types created in
    * the constructor.
    */
   public void setR(double r) {
      ((DoubleImpl)getNode("R")).setDouble(r);
   }
   public void setZ(double z) {
      ((DoubleImpl)getNode("Z")).setDouble(z);
   }
   public void setTheta(double theta) {
      ((DoubleImpl)getNode("theta")).setDouble(theta);
   }
   public void setData(double d) {
      ((Normal)getNode("data")).setDouble(d);
   }
   public void setSigma(double s) {
      ((DoubleImpl)getNode("sigma")).setDouble(s);
   }
   
   public PickupCoil2DPredictionNode getPredictionNode() {
      return (PickupCoil2DPredictionNode) getNode("pred");
   }
   public Univariate getDataNode() {
      return (Univariate)getNode("data");
   }
   public DoubleValueWriteable getSigmaNode() {
      return (DoubleValueWriteable)getNode("sigma");
   }
   
   public static class PickupCoil2DPredictionNode extends NodeImpl implements DoubleValue {
      
      DoubleValue R,Z;
      
      DoubleValue theta;
      
      DoubleValue torAngle;
      
      MagneticField B;
      
      public PickupCoil2DPredictionNode() {
         this("pred");
      }
      public PickupCoil2DPredictionNode(String name) {
         super(name);
         addConnectionPoint(new ConnectionPoint("R", DoubleValue.class, false, getField("R")));
         addConnectionPoint(new ConnectionPoint("Z", DoubleValue.class, false, getField("Z")));
         addConnectionPoint(new ConnectionPoint("theta", DoubleValue.class, false, getField("theta")));
         addConnectionPoint(new ConnectionPoint("Bfield", MagneticField.class, false, getField("B")));
         setVisibleInterfaces(new Class[] {DoubleValue.class});
      }
      
      public double getDouble() {
         // R, Z, theta and the field must all be connected; the point is passed as one column {R, 0,
         // Z} and the field is read from that column.
         double[][] b = B.magneticField(new double[][] {{R.getDouble()}, {0.}, {Z.getDouble()}});
         double thetav = theta.getDouble();
         double bpred = b[0][0] * Math.cos(thetav) + b[2][0] * Math.sin(thetav);
         return bpred;
      }
   }
   /**
    * Groups many single-coil graphs into one diagnostic, each added as a subgraph with addGraph.
    */
   public static class PickupCoil2DSet extends Diagnostic {
      
      public PickupCoil2DSet(String name) {
         super(name);
      }
      
      public void addPickupCoil(PickupCoil2D pickupCoil) {
         addGraph(pickupCoil);
      }
   }
}
