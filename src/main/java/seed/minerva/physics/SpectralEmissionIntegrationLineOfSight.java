/*
 * Integrates a connected spectral emission model along one line of sight, giving one value per
 * requested wavelength. The constructor registers both connection points before wiring any
 * supplied nodes. eval samples emission at the line's points and applies the trapezoid rule.
 */
package seed.minerva.physics;

import garlenex.Algorithms;

import seed.matrix.Mat;
import seed.minerva.ConnectionPoint;
import seed.minerva.GraphicalModel;
import seed.minerva.Node;
import seed.minerva.StateFullNodeImpl;
import seed.minerva.diagnostics.LineOfSight;
import seed.minerva.nodetypes.DoubleArray;
import seed.minerva.nodetypes.ScalarFunction1D;

public class SpectralEmissionIntegrationLineOfSight extends StateFullNodeImpl implements ScalarFunction1D {
	LineOfSight los;
	SpectralEmission emissionModel;

	public SpectralEmissionIntegrationLineOfSight(GraphicalModel g, String name, 
			LineOfSight los, SpectralEmission emissionModel, DoubleArray wavelengths) {
		super(name);
		addConnectionPoint(new ConnectionPoint("los", LineOfSight.class, false, getField("los")));
		addConnectionPoint(new ConnectionPoint("emissionModel", SpectralEmission.class, false, getField("emissionModel")));
		if(g != null) {
			g.add(this);
		}
		
		if(los != null) {
			this.setConnection("los", los);
		}
		
		if(emissionModel!=null) {
			this.setConnection("emissionModel", (Node) emissionModel);
		}
	}
	
	public SpectralEmissionIntegrationLineOfSight(String name) {
		this(null, name, null, null, null);
	}

	@Override
	public double[] eval(double[] lambda) {
		double[] ret = new double[lambda.length];
		double[][] pos = los.getPoints();
		double[] dist = los.getDistances();
		// Transposed so that row j holds wavelength j's emission at every point along the line,
		// which trapz then consumes row by row.
		double[][] emission = Mat.transpose(emissionModel.emission(pos, lambda));
		// One step, taken from the first two distances, is used for the whole line, so at least
		// two points are needed; e.g. distances 0, 0.01, 0.02 give dx = 0.01.
		double dx = dist[1]-dist[0];
		for(int j=0; j<lambda.length; j++){
				double lineIntegral;
				lineIntegral = Algorithms.trapz(emission[j], dx);
				ret[j] = lineIntegral;
		}	
		return ret;
	}

	@Override
	public void updateState() {}
}
