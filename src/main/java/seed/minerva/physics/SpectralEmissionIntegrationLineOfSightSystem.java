/*
 * Computes irradiance for a system of lines of sight, giving an array indexed by line and then
 * wavelength. For each line, losEmission evaluates the connected emission model at that line's
 * points and integrates with the trapezoid rule. irradiance just delegates to it, and updateState
 * holds nothing, so every call recomputes from the connected nodes.
 */
package seed.minerva.physics;

import garlenex.Algorithms;

import seed.matrix.Mat;
import seed.minerva.ConnectionPoint;
import seed.minerva.GraphicalModel;
import seed.minerva.Node;
import seed.minerva.StateFullNodeImpl;
import seed.minerva.diagnostics.LineOfSightSystem;

public class SpectralEmissionIntegrationLineOfSightSystem extends StateFullNodeImpl implements SpectralIrradiance {
	LineOfSightSystem los;
	SpectralEmission emissionModel;

	public SpectralEmissionIntegrationLineOfSightSystem(GraphicalModel g, String name, 
			LineOfSightSystem los, SpectralEmission emissionModel) {
		super(name);
		addConnectionPoint(new ConnectionPoint("los", LineOfSightSystem.class, false, getField("los")));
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
	
	public SpectralEmissionIntegrationLineOfSightSystem(String name) {
		this(null, name, null, null);
	}

	private double[][] losEmission(double[] lambda){		
		int numLos = los.getNumLOS();
		double[][] ret = new double[numLos][lambda.length];
		double[][][] pos = los.getPoints();
		double[][] dist = los.getDistances();
		for(int i=0; i< numLos; i++){
			// After the transpose, each row is one wavelength sampled along line i.
			double[][] emission = Mat.transpose(emissionModel.emission(pos[i], lambda));
			// Each line gets its own uniform step from its first two distances, so spacings may
			// differ between lines but every line needs at least two points.
			double dx = dist[i][1]-dist[i][0];
			for(int j=0; j<lambda.length; j++){
					double lineIntegral;
					lineIntegral = Algorithms.trapz(emission[j], dx);
				ret[i][j] = lineIntegral;
			}	
		}	
		
		return ret;
	}	

	@Override
	public double[][] irradiance(double[] lambda) {
		return losEmission(lambda);
	}



	@Override
	public void updateState() {}
}
