/*
 * Integrates a connected ScalarND field along each line of sight with Algorithms.trapz, returning
 * one integral per line. There is no cached state: updateState is empty, and each getDoubleArray
 * call reads the points, distances and field values anew.
 */
package seed.minerva.physics;

import garlenex.Algorithms;

import seed.minerva.ConnectionPoint;
import seed.minerva.GraphicalModel;
import seed.minerva.Node;
import seed.minerva.StateFullNodeImpl;
import seed.minerva.diagnostics.LineOfSightSystem;
import seed.minerva.nodetypes.DoubleArray;
import seed.minerva.nodetypes.ScalarND;

public class LineOfSightIntegration extends StateFullNodeImpl implements DoubleArray {
  
  LineOfSightSystem los;
  ScalarND field;
  
  /**
   * Null graph or node arguments simply leave that registration or connection undone.
   */
  public LineOfSightIntegration(GraphicalModel g,String name, LineOfSightSystem los, ScalarND field) {
    super(name);
    addConnectionPoint(new ConnectionPoint("los",LineOfSightSystem.class,false,getField("los")));
    addConnectionPoint(new ConnectionPoint("field",ScalarND.class,false,getField("field")));
    if (g!=null) g.add(this);
    if (los!=null) setConnection("los",los);
    if (field!=null) setConnection("field",(Node)field);
  }
  
  public LineOfSightIntegration(String name) {
    this(null,name,null,null);
  }

  @Override
  public double[] getDoubleArray() {
    int numLos = los.getNumLOS();
    double[] ret=new double[numLos];
    double[][][] pos = los.getPoints();
    double[][] dist = los.getDistances();

    for (int i=0;i<numLos;i++) {
        // pos[i] holds one line's sample coordinates and is passed whole to the field, which
        // returns one value per sample.
        double[] fieldValues = field.eval(pos[i]);
        // The spacing comes from the first two distances only, so samples are taken as evenly
        // spaced, and each line needs at least two.
        double dx = dist[i][1]-dist[i][0];//todo - check me!
        double lineIntegral = Algorithms.trapz(fieldValues, dx);
        ret[i] = lineIntegral;
    }
    return ret;
  }

  @Override
  public void updateState() {}
  
}
