package seed.minerva.physics;

import garlenex.LinearInterpolation1D;

import seed.minerva.ConnectionPoint;
import seed.minerva.StateFullNodeImpl;
import seed.minerva.nodetypes.DoubleArray;
import seed.minerva.nodetypes.ScalarND;

/**{@link ElectronDensity} and {@link ScalarND} which has a radial
 * profile calculated using LinearInterpolation1D.
 * Gives electron density constant on flux surfaces.*/
public class ElectronDensityLinearProfile extends StateFullNodeImpl
    implements ElectronDensity, ScalarND {

  /**
   * The profile is sampled at nodesX with values nodesY, indexed by the first flux coordinate.
   */
  DoubleArray nodesX;
  DoubleArray nodesY;
  FluxCoordinateTransform flux;
  LinearInterpolation1D prof;

  public ElectronDensityLinearProfile() {
    this("ElectronDensityProfile");
  }

  public ElectronDensityLinearProfile(String name) {
    super(name);
    addConnectionPoint(new ConnectionPoint("nodesX", DoubleArray.class, false, getField("nodesX")));
    addConnectionPoint(new ConnectionPoint("nodesY", DoubleArray.class, false, getField("nodesY")));
    addConnectionPoint(new ConnectionPoint("flux", FluxCoordinateTransform.class, false, getField("flux")));
  }

  /**
   *
   * @param pos Positions in Cartesian coordinates
   */
  @Override
  public double[] electronDensity(double[][] pos) {
    update();
    double[] psiN = new double[pos[0].length];
    // Only the first flux coordinate is used, so the density is the same everywhere on a flux
    // surface.
    double[][] fluxCoords = flux.toFluxCoord(pos[0],pos[1],pos[2]);
    return prof.eval(fluxCoords[0]);
  }

  @Override
  public void updateState() {
    // The interpolator is rebuilt on first use or when the X nodes change. A change to the Y nodes
    // alone replaces only the values.
    if (prof == null || isAncestorChanged("nodesX")) {
      prof = new LinearInterpolation1D(nodesX.getDoubleArray().clone(), nodesY.getDoubleArray().clone(), 0.0);
    } else if (isAncestorChanged("nodesY")) {
      prof.setF(nodesY.getDoubleArray().clone());
    }

  }

  /**Calculate flux coordinates
   *
   * @param pos Positions in Cartesian coordinates ([x][y][z] double arrays)
   * @return psi in [0] ([] possibly normalised flux coordinate, but with possible offset)
   */
  public double[] getPsi(double[][] pos) {
    // Does not call update(); only the flux transform is used.
    return flux.toFluxCoord(pos[0],pos[1],pos[2])[0];
  }

  /**From {@link ScalarND}*/
  @Override
  public double[] eval(double[][] pos) {
    return electronDensity(pos);
  }
}
