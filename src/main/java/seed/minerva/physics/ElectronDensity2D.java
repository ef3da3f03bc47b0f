/*
 * Gives electron density at Cartesian points by 2D linear interpolation over a grid, taking pos[0]
 * as R and pos[2] as Z, so pos[1] is ignored. updateState builds the interpolator on first use or
 * when either grid axis changes. If only nodesNe changed, it swaps in the new values while keeping
 * the grid.
 */
package seed.minerva.physics;

import garlenex.LinearInterpolation2D;

import seed.minerva.ConnectionPoint;
import seed.minerva.StateFullNodeImpl;
import seed.minerva.nodetypes.DoubleArray;
import seed.minerva.nodetypes.DoubleMatrix;

public class ElectronDensity2D extends StateFullNodeImpl implements ElectronDensity {
  
  DoubleArray nodesR;
  DoubleArray nodesZ;
  DoubleMatrix nodesNe;
  LinearInterpolation2D ne;
  
  public ElectronDensity2D() {
    this("ElectronDensity2D");
  }
  public ElectronDensity2D(String name) {
    super(name); 
    addConnectionPoint(new ConnectionPoint("nodesR",DoubleArray.class,false,getField("nodesR")));
    addConnectionPoint(new ConnectionPoint("nodesZ",DoubleArray.class,false,getField("nodesZ")));
    addConnectionPoint(new ConnectionPoint("nodesNe",DoubleMatrix.class,false,getField("nodesNe")));
  }
  
  @Override
  public double[] electronDensity(double[][] pos) {
    update();
    return ne.eval(pos[0],pos[2]);
  }
  
  @Override
  public void updateState() {
    if (ne==null || isAncestorChanged("nodesR") || isAncestorChanged("nodesZ")) {
      // The axis arrays are cloned, so later changes to the source arrays do not alter the stored
      // grid.
      ne = new LinearInterpolation2D(nodesR.getDoubleArray().clone(),nodesZ.getDoubleArray().clone(),nodesNe.getDoubleMatrix(),0d);
    } else if (isAncestorChanged("nodesNe")) {
      ne.setF(nodesNe.getDoubleMatrix());
    }
  }
  
  
}
