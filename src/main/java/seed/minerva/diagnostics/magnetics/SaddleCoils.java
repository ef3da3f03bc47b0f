/*
 * Predicts magnetic flux for a set of saddle coils and ties those predictions to measured values
 * as a Gaussian observation. The diagnostic holds two nodes: the prediction node is the mean of
 * the observed multivariate normal. The prediction node reads coil geometry and a vector potential
 * from its connected inputs. For each coil it samples the potential at the inner and outer
 * positions and turns the difference into a flux, adding an optional bias.
 */
package seed.minerva.diagnostics.magnetics;

import seed.minerva.ConnectionPoint;
import seed.minerva.MinervaSettings;
import seed.minerva.MultivariateNormal;
import seed.minerva.NodeImpl;
import seed.minerva.diagnostics.Diagnostic;
import seed.minerva.nodetypes.DoubleArray;
import seed.minerva.physics.VectorPotential;

public class SaddleCoils extends Diagnostic {
	public SaddleCoils() {
		this("SaddleCoils");
	}
	
	public SaddleCoils(final String name) {
		super(name);
		
		// The prediction node must be connected as the mean before the data node is marked
		// observed.
		SaddleCoilsPredictionNode prediction = new SaddleCoilsPredictionNode("Saddle predictions");
		MultivariateNormal data = new MultivariateNormal("Saddle observations");
		
		addNode(prediction, data);
		
		connect(data, "mean", prediction);
		data.setObserved(true); // set after the node connections are made
	}
	
	/**
	 * Each output element is one coil; all input arrays are indexed in parallel by coil.
	 */
	public static class SaddleCoilsPredictionNode extends NodeImpl implements DoubleArray {
		DoubleArray Rinner; // inner coil radii [m]
		DoubleArray Zinner; // inner coil verticle positions [m]
		DoubleArray Router; // outer coil radii [m]
		DoubleArray Zouter; // outer coil verticle positions [m]
		/**
		 * Per-coil multiplier applied to the computed flux.
		 */
		DoubleArray geometryFactor; 
		DoubleArray toroidalExtent; // [rad]
		VectorPotential A;
		/**
		 * Optional per-coil offset; when unconnected, the offsets are zero.
		 */
		DoubleArray bias;
		
		public SaddleCoilsPredictionNode() {
			this("pred");
		}
		
		public SaddleCoilsPredictionNode(final String name) {
			super(name);
			
			addConnectionPoint(new ConnectionPoint("Rinner", DoubleArray.class, false, getField("Rinner")));
			addConnectionPoint(new ConnectionPoint("Zinner", DoubleArray.class, false, getField("Zinner")));
			addConnectionPoint(new ConnectionPoint("Router", DoubleArray.class, false, getField("Router")));
			addConnectionPoint(new ConnectionPoint("Zouter", DoubleArray.class, false, getField("Zouter")));			
			addConnectionPoint(new ConnectionPoint("geometryFactor", DoubleArray.class, false, getField("geometryFactor")));
			addConnectionPoint(new ConnectionPoint("toroidalExtent", DoubleArray.class, false, getField("toroidalExtent")));
			addConnectionPoint(new ConnectionPoint("Afield", VectorPotential.class, false, getField("A")));
			addConnectionPoint(new ConnectionPoint("bias", DoubleArray.class, true, getField("bias")));
		}
		
		public double[] getDoubleArray() {
			// Returns null until every required input is connected; only bias may be absent.
			if (Rinner == null || Zinner == null || Router == null || Zouter == null || toroidalExtent == null || geometryFactor == null || A == null)
				return null;
			
			double[] 
		        rinner = Rinner.getDoubleArray(),
			    router = Router.getDoubleArray(),
			    zinner = Zinner.getDoubleArray(),
			    zouter = Zouter.getDoubleArray(),
			    torExtent = toroidalExtent.getDoubleArray(),
			    factor = geometryFactor.getDoubleArray();
				
			// The coil count comes from Rinner; the other arrays must be at least this long.
			int numDiagnostics = rinner.length;
			double[][]
		        ainner = new double[3][numDiagnostics], // vector potential at the positions of inner coils
			    aouter = new double[3][numDiagnostics], // ... at outer positions
			    res;   
			
			long 
			    t0 = System.currentTimeMillis(),
			    userAttentionSpan = MinervaSettings.getUserAttentionSpan();
			for (int i = 0; i < numDiagnostics; i++) {
				// Positions are passed as {R}, {0}, {Z}, each with a single point, so res[c][0] is
				// component c at that point.
				res = A.vectorPotential(new double[][]{{rinner[i]}, new double[1], {zinner[i]}});
				ainner[0][i] = res[0][0];
				ainner[1][i] = res[1][0];
				ainner[2][i] = res[2][0];
				
				res = A.vectorPotential(new double[][]{{router[i]}, new double[1], {zouter[i]}});
				aouter[0][i] = res[0][0];
				aouter[1][i] = res[1][0];
				aouter[2][i] = res[2][0];				
				// Once the elapsed time exceeds the attention span, a progress line is printed on
				// every remaining iteration.
				if (System.currentTimeMillis() - t0 > userAttentionSpan)
					System.out.println(new StringBuilder().append("Completed request for A field for saddle ").append(i).append(" of ").append(numDiagnostics).append("."));
			}
			
			// subtract inner coil contributions from outer coil contributions
			double[] 
			    ret = new double[numDiagnostics],
			    biasvals = bias == null ? new double[numDiagnostics] : bias.getDoubleArray();
			for (int i = 0; i < numDiagnostics; i++) {
				// Flux is 2*pi*(R*A[1]) at the outer position minus the same at the inner
				// position, scaled by extent and factor. Example: router=2, aouter[1]=0.1,
				// rinner=1, ainner[1]=0.1 gives 2*pi*0.1=0.628; times extent 0.125 and factor 1
				// gives 0.0785.
				double flux = 2 * Math.PI * (router[i] * aouter[1][i] - rinner[i] * ainner[1][i]) * torExtent[i] * factor[i];
				
		        ret[i] = biasvals[i] + flux;
			}
			
			return ret;
		}
	}
}
