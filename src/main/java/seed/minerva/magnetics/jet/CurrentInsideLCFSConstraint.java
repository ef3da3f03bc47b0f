/*
 * Scores a set of current beams against the plasma boundary from a flux calculator. Beams whose
 * (R, Z) position falls outside the last closed flux surface are penalised by a normal density on
 * their current, and a missing boundary makes the state impossible. Positions, currents and
 * boundary are read fresh on each logpdf call.
 */
package seed.minerva.magnetics.jet;

import garlenex.Algorithms;

import seed.minerva.ConnectionPoint;
import seed.minerva.Normal;
import seed.minerva.nodetypes.DoubleArray;

public class CurrentInsideLCFSConstraint extends Normal{

	
	DoubleArray beamCurrentsR;
	DoubleArray beamCurrentsZ;
	DoubleArray beamCurrents;
	FluxCalculation3 fluxProvider;
	
	
	public CurrentInsideLCFSConstraint(String name) {
		super(name);

		addConnectionPoint(new ConnectionPoint("beamCurrentsR", DoubleArray.class, false, getField("beamCurrentsR")));
		addConnectionPoint(new ConnectionPoint("beamCurrentsZ", DoubleArray.class, false, getField("beamCurrentsZ")));
		addConnectionPoint(new ConnectionPoint("beamCurrents", DoubleArray.class, false, getField("beamCurrents")));
		addConnectionPoint(new ConnectionPoint("fluxProvider", FluxCalculation3.class, false, getField("fluxProvider")));
	
		setObserved(true);

	}

	
	
	@Override
	public double logpdf(){
		//get LCFS of flux calculator
		//without an LCFS the state is impossible
		double[][] lcfs = fluxProvider.getLCFS();
		if(lcfs==null) return Double.NEGATIVE_INFINITY;
		
		double [] r = beamCurrentsR.getDoubleArray();
		double [] z = beamCurrentsZ.getDoubleArray();
		double [] current = beamCurrents.getDoubleArray();
		// mean and sigma come from the Normal parent, and sigma must be nonzero.
		double m = mean.getDouble();
		double s = sigma.getDouble();

		//penalise current in beams outside the LCFS
		double cost = 0;
		// Index i pairs r, z and current, so all three arrays need at least r.length entries.
		for(int i=0; i<r.length; i++){
			if(!garlenex.Algorithms.isWithinPolygon(r[i], z[i], lcfs[0], lcfs[1]))
				cost = cost + Math.pow((current[i] - m )/s,2);				
		}
			
		// The normalising term counts every beam, inside or outside. For example, mean 0, sigma 1
		// and one outside beam carrying 2 give cost 4, so that beam subtracts 2 from the result.
		return -r.length*Math.log(Math.sqrt(2*Math.PI)*s) - 0.5*cost;
	}

}
