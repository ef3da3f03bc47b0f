/*
 * Predicts a whole array of flux-loop signals at once. One prediction node computes a value per
 * loop from arrays of R and Z positions, a connected vector potential and an optional bias array.
 * Those values become the mean of an observed multivariate normal. The constructor connects only
 * the prediction to the data mean, so R, Z, Afield and bias must be wired by the caller.
 */
package seed.minerva.diagnostics.magnetics;

import seed.minerva.ConnectionPoint;
import seed.minerva.MinervaSettings;
import seed.minerva.MultivariateNormal;
import seed.minerva.NodeImpl;
import seed.minerva.diagnostics.Diagnostic;
import seed.minerva.nodetypes.DoubleArray;
import seed.minerva.physics.VectorPotential;

// ==========================================================
// An arrangement of uncalibrated flux loops, defined by arrays
// ==========================================================

public class FluxLoops extends Diagnostic
{
  public FluxLoops()
  {
    this("FluxLoops");
  }

  public FluxLoops(String name)
  {
    super(name);

    FluxLoopsPredictionNode prediction = new FluxLoopsPredictionNode("Fluxloop predictions");

    MultivariateNormal data = new MultivariateNormal("Fluxloop observations");

    addNode(prediction, data);

    connect(data, "mean", prediction);

    data.setObserved(true);
  }

  public static class FluxLoopsPredictionNode extends NodeImpl implements DoubleArray
  {
	  DoubleArray R, Z, bias;
      VectorPotential A;
	  
      public FluxLoopsPredictionNode()
      {
        this("pred");
      }
      
      public FluxLoopsPredictionNode(String name)
      {
        super(name);
        
    	addConnectionPoint(new ConnectionPoint("R", DoubleArray.class, false, this.getField("R")));
    	addConnectionPoint(new ConnectionPoint("Z", DoubleArray.class, false, this.getField("Z")));
    	addConnectionPoint(new ConnectionPoint("Afield", VectorPotential.class, false, this.getField("A")));
    	addConnectionPoint(new ConnectionPoint("bias", DoubleArray.class, true, this.getField("bias")));
      }

	@Override
	public double[] getDoubleArray() {
		// Until R, Z and the field are connected there is nothing to predict, so null is returned
		// instead of failing.
		if(R == null || Z == null || A == null) return null;
		
		double[] r = R.getDoubleArray();
		double[] z = Z.getDoubleArray();
		double[][] a = new double[3][r.length];
		long t0 = System.currentTimeMillis();
		long userAttentionSpan = MinervaSettings.getUserAttentionSpan();
		for(int i = 0; i < r.length; i++) {
			double[][] res = A.vectorPotential(new double[][] {{r[i]}, {0}, {z[i]}});
			a[0][i] = res[0][0];
			a[1][i] = res[1][0];
			a[2][i] = res[2][0];
			// Once the loop has run longer than the user attention span, a progress line is
			// printed for every remaining loop, not just once.
			if(System.currentTimeMillis() - t0 > userAttentionSpan) {
				System.out.println("Completed request for A field for flux loop " + i + " of " + r.length + ".");
			}
		}
		double[] psiPred = new double[a[0].length];
		// Without a bias connection, a zero array of the loops' length is used, so each prediction
		// is just 2πR times the second field component. With a bias, its entries are added index
		// by index.
		double[] biasvals = bias == null ? new double[r.length] : bias.getDoubleArray();
		for(int i = 0; i < psiPred.length; i++) {
			psiPred[i] = biasvals[i] + a[1][i] * 2. * Math.PI * r[i];
		}
		return psiPred;
	}

  }

}
