/*
 * Builds a polarimetry graphical model from one prediction node and two observed multivariate
 * normal nodes. The dPsi and Chi observation nodes take their means from the prediction node's
 * getDPsi and getChi outputs.
 */
package seed.minerva.polarimetry;

import seed.minerva.GraphicalModel;
import seed.minerva.MultivariateNormal;

public class Polarimeter extends GraphicalModel {
    public Polarimeter(){
        this("Polarimeter");
    }

    public Polarimeter(String name){
        super(name);
        
        PolarimeterPredictionNode prediction = new PolarimeterPredictionNode("Polarimeter predictions");
        MultivariateNormal dataDPsi = new MultivariateNormal("Polarimetry DPsi observations");
        MultivariateNormal dataChi = new MultivariateNormal("Polarimetry Chi observations");
        
        addNode(prediction, dataDPsi, dataChi);
        
        // Each mean is fetched by calling the named getter on the prediction node, so both
        // observations share one cached prediction.
        dataDPsi.setConnection("mean", prediction, "getDPsi");
        dataChi.setConnection("mean", prediction, "getChi");
        
        dataDPsi.setObserved(true);
        dataChi.setObserved(true);
    }
}
