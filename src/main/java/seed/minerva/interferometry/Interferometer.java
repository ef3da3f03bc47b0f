/*
 * Builds a two-node model in which the observed line-integral node is a multivariate normal whose
 * mean is wired to the prediction node's output.
 */
package seed.minerva.interferometry;

import seed.minerva.GraphicalModel;
import seed.minerva.MultivariateNormal;

public class Interferometer extends GraphicalModel {

	public Interferometer() {
		this("Interferometer");
	}
	
	public Interferometer(String name) {
		super(name);
		
		InterferometerPredictionNode prediction  = new InterferometerPredictionNode("Line integral predictions");
		MultivariateNormal data = new MultivariateNormal("Line integral observations");
		
		addNode(prediction, data);
		connect(data, "mean", prediction);
		
		data.setObserved(true);
	}
			
}
