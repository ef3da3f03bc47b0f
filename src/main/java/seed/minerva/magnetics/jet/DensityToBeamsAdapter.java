/*
 * Turns per-beam toroidal current density into per-beam current by multiplying each value by that
 * beam's width times height. The result is recomputed from the connected inputs on every call.
 */
package seed.minerva.magnetics.jet;

import seed.minerva.ConnectionPoint;
import seed.minerva.NodeImpl;
import seed.minerva.nodetypes.DoubleArray;

public class DensityToBeamsAdapter extends NodeImpl implements DoubleArray {
	
	public static final String defaultName = "DensityToBeamsAdapter";
	
	DoubleArray toroidalCurrent;
	DoubleArray plasmaBeamWidth;
	DoubleArray plasmaBeamHeight;
	
	public DensityToBeamsAdapter() {
		this("DensityToBeamsAdapter");
	}
	
	public DensityToBeamsAdapter(String name) {
		super(name);

		addConnectionPoint(new ConnectionPoint("plasmaBeamWidth", DoubleArray.class, false, getField("plasmaBeamWidth")));
		addConnectionPoint(new ConnectionPoint("plasmaBeamHeight", DoubleArray.class, false, getField("plasmaBeamHeight")));
		
		
		addConnectionPoint(new ConnectionPoint("toroidalCurrent", DoubleArray.class, false, getField("toroidalCurrent")));
	}
	

	
	@Override
	public double[] getDoubleArray() {
		
		double[] W = plasmaBeamWidth.getDoubleArray();
		double[] H = plasmaBeamHeight.getDoubleArray();		
		// The beam count comes from the width array, so the height and current arrays must be at
		// least as long. Extra current entries pass through unscaled.
		int nBeams = W.length;
		
		// The array is cloned so that the scaling does not write into the upstream array.
		double [] J = toroidalCurrent.getDoubleArray().clone();
		
		for(int i=0; i<nBeams; i++) {
			// For example, density 2 with width 0.1 and height 0.2 gives 0.04.
			J[i] = J[i] * (W[i] * H[i]);
		}
		
		return J;
	}

	
	

}
