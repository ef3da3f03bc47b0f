/*
 * Predicts one line integral of electron density per line of sight. For each line it evaluates the
 * density at the points of the connected LineOfSightSystem and integrates them with the trapezoid
 * rule. getDoubleArray calls update(), so the integrals are recomputed when an input changes.
 */
package seed.minerva.interferometry;

import garlenex.Algorithms;

import seed.minerva.ConnectionPoint;
import seed.minerva.StateFullNodeImpl;
import seed.minerva.diagnostics.LineOfSightSystem;
import seed.minerva.nodetypes.DoubleArray;
import seed.minerva.nodetypes.ScalarND;

public class InterferometerPredictionNode extends StateFullNodeImpl implements DoubleArray {

	ScalarND electronDensity;
	LineOfSightSystem los;
	
	double[] losIntegrals;
	
	int numPoints;
	
	public InterferometerPredictionNode() {
		this("Line integral predictions");
	}
	
	public InterferometerPredictionNode(String name) {
		super(name);
		addConnectionPoint(new ConnectionPoint("electronDensity", ScalarND.class, false, getField("electronDensity")));
		addConnectionPoint(new ConnectionPoint("los", LineOfSightSystem.class, false, getField("los")));
		
	}
	
	@Override
	public double[] getDoubleArray() {
		update();
		return losIntegrals;
	}

	
	@Override
	public void updateState() {
		
		double[][][] pos = los.getPoints();
		double[][] dist = los.getDistances();

		int numLos = pos.length;
		
		losIntegrals = new double[numLos];
		
		double tCollect = 0;
		for(int i=0; i<numLos; i++){
			double t0 = System.nanoTime();
			double[] ne = electronDensity.eval(pos[i]);
			tCollect += System.nanoTime()-t0;
			
			// The step is taken from the first two distances and used for the whole line, so the
			// points must be evenly spaced; distances 0, 0.01, 0.02 give a step of 0.01.
			double dx = dist[i][1]-dist[i][0];			
			double ndl = Algorithms.trapz(ne, dx);
			losIntegrals[i] = ndl;
			
		}

	}
	
	
	
}
