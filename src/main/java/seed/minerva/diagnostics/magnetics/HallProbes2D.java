/*
 * Builds a pickup-coil diagnostic graph in which a prediction node turns a connected magnetic
 * field into expected hall-probe readings and a multivariate normal observation node, marked
 * observed, takes that prediction array as its mean. The prediction node reads probe positions R
 * and Z and angles theta as arrays, evaluates the field once per probe at the point (R, 0, Z),
 * projects the R and Z field components onto theta and adds a per-probe bias. R, Z, theta and the
 * field must all be connected before a prediction exists.
 */
package seed.minerva.diagnostics.magnetics;

import seed.minerva.ConnectionPoint;
import seed.minerva.MinervaSettings;
import seed.minerva.MultivariateNormal;
import seed.minerva.NodeImpl;
import seed.minerva.diagnostics.Diagnostic;
import seed.minerva.nodetypes.DoubleArray;
import seed.minerva.physics.MagneticField;

public class HallProbes2D extends Diagnostic {
   
   public HallProbes2D() {
      this("Hallprobes");
   }
   public HallProbes2D(String name) {
      super(name);

      HallProbesPredictionNode prediction = new HallProbesPredictionNode("Hallprobe predictions");
      MultivariateNormal data = new MultivariateNormal("Hallprobe observations");
      
      addNode(prediction, data);

      // Wiring the observation mean to the prediction node is what makes the likelihood compare
      // measured probe values with the field model.
      connect(data, "mean", prediction);
      data.setObserved(true);
   }
   
   
   public static class HallProbesPredictionNode extends NodeImpl implements DoubleArray {
      
      DoubleArray R, Z, theta;
      
      MagneticField B;
      
      DoubleArray bias;
      
      public HallProbesPredictionNode() {
         this("pred");
      }
      public HallProbesPredictionNode(String name) {
         super(name);
         addConnectionPoint(new ConnectionPoint("R", DoubleArray.class, false, getField("R")));
         addConnectionPoint(new ConnectionPoint("Z", DoubleArray.class, false, getField("Z")));
         addConnectionPoint(new ConnectionPoint("theta", DoubleArray.class, false, getField("theta")));
         addConnectionPoint(new ConnectionPoint("Bfield", MagneticField.class, false, getField("B")));

         // Unlike the other inputs this point is created with the flag set to true, and
         // getDoubleArray treats a missing bias as all zeros.
         addConnectionPoint(new ConnectionPoint("bias", DoubleArray.class, true, getField("bias")));
      }
      
      public double[] getDoubleArray() {
         // With any required input unconnected the method returns null instead of throwing, so
         // callers must handle a null prediction.
         if (R == null || Z == null || theta == null || B == null) return null;
         double[] r = R.getDoubleArray();
         double[] z = Z.getDoubleArray();
         double[][] b = new double[3][r.length];
         long t0 = System.currentTimeMillis();
         long userAttentionSpan = MinervaSettings.getUserAttentionSpan();
         for (int i = 0; i < r.length; i++) {
            // The field is asked for one point at a time, passed as a single column {r, 0, z};
            // only column 0 of the result is read.
            double[][] res = B.magneticField(new double[][] {{r[i]}, {0.}, {z[i]}});
            b[0][i] = res[0][0];
            b[1][i] = res[1][0];
            b[2][i] = res[2][0];
            // After the elapsed time passes the user attention span, every further probe prints a
            // progress line so slow field evaluations stay visible.
            if (System.currentTimeMillis() - t0 > userAttentionSpan) {
               System.out.println("Completed request for B field for hall probe " + i + " of " + r.length + ".");
            }
         }
         
         double[] thetav = theta.getDoubleArray();
         double[] ret = new double[r.length];
         // The arrays thetav and biasvals are indexed with the length of r, so they must be at
         // least as long as the R array.
         double[] biasvals = bias == null? new double[r.length] : bias.getDoubleArray();
         for (int i = 0; i < r.length; i++) {
            // Theta is in radians: theta = 0 gives bias + B_R, theta = pi/2 gives bias + B_Z.
            ret[i] = biasvals[i] + b[0][i] * Math.cos(thetav[i]) + b[2][i] * Math.sin(thetav[i]);
         }
         return ret;
      }
   }
}
