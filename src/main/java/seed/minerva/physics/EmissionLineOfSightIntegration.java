/*
 * Gives one value per line of sight. For each sight line, it evaluates the connected emission
 * model at that line's sample points for a single wavelength and integrates along the line with
 * Algorithms.trapz. Nothing is cached: updateState is empty and getDoubleArray reads los,
 * wavelength and the emission model afresh on each call.
 */
package seed.minerva.physics;

import garlenex.Algorithms;

import seed.matrix.Mat;
import seed.minerva.ConnectionPoint;
import seed.minerva.GraphicalModel;
import seed.minerva.Node;
import seed.minerva.StateFullNodeImpl;
import seed.minerva.diagnostics.LineOfSightSystem;
import seed.minerva.nodetypes.DoubleArray;
import seed.minerva.nodetypes.DoubleValue;

public class EmissionLineOfSightIntegration extends StateFullNodeImpl implements DoubleArray {
  
  LineOfSightSystem los;
  SpectralEmission emissionModel;
  DoubleValue wavelength;
  
  /**
   * The graph and every connection are optional. Null arguments leave the node unregistered or the
   * connection unset, which is how the name-only constructor uses this.
   */
  public EmissionLineOfSightIntegration(GraphicalModel g,String name, LineOfSightSystem los, SpectralEmission emissionModel,DoubleValue wavelength) {
    super(name);
    addConnectionPoint(new ConnectionPoint("los",LineOfSightSystem.class,false,getField("los")));
    addConnectionPoint(new ConnectionPoint("emissionModel",SpectralEmission.class,false,getField("emissionModel")));
    addConnectionPoint(new ConnectionPoint("wavelength",DoubleValue.class,false,getField("wavelength")));
    if (g!=null) g.add(this);
    if (los!=null) setConnection("los",los);
    if (emissionModel!=null) setConnection("emissionModel",(Node)emissionModel);
    if (wavelength!=null) setConnection("wavelength",(Node)wavelength);
  }
  
  public EmissionLineOfSightIntegration(String name) {
    this(null,name,null,null,null);
  }

  @Override
  public double[] getDoubleArray() {
    int numLos = los.getNumLOS();
    // The wavelength is wrapped in a one-element array, so the emission model returns a single
    // row.
    double[] lambda = new double[]{wavelength.getDouble()};
    double[] ret=new double[numLos];
    double[][][] pos = los.getPoints();
    double[][] dist = los.getDistances();
    
    
    for (int i=0;i<numLos;i++) {
      double[][] emission = Mat.transpose(emissionModel.emission(pos[i], lambda));//[1][npoints] -> [npoints][1]
      // Only the first two distances of each line set the spacing, so samples are treated as
      // evenly spaced; distances 0.00 and 0.01 give dx=0.01. Each line needs at least two points.
      double dx = dist[i][1]-dist[i][0];//todo - check me!
      double lineIntegral = Algorithms.trapz(emission[0], dx);
      ret[i] = lineIntegral;
    }
    return ret;
  }

  @Override
  public void updateState() {}
  
}
