/*
 * Base class for an equilibrium, where subclasses supply point-wise B, normalised psi, J, the axis
 * position and the axis and LCFS flux values. It derives single-point queries by wrapping each
 * coordinate in a one-element array, absolute poloidal flux by rescaling normalised psi, and a
 * vector potential built from that flux.
 */
package seed.minerva.efitFlush;

public abstract class Equilibrium {
  
  private double[] magAxis = null;
  public abstract double[] magAxis();
  public abstract double getTime(); 
  public abstract double[][] multiB(double[] R, double[] Z);
  /* Normalised poloidal flux: 0 on the magnetic axis, 1 on the LCFS */
  public abstract double[] multiPsi(double[] R, double[] Z);
  public abstract double[][] multiJ(double[] R, double[] Z);
  public abstract double getPsiLCFS();
  public abstract double getPsiMagAxis();
  /**
   * Multi-point results have one row per component and one column per point, so a single point
   * reads column 0 of each of the three rows.
   */
  public double[] singleB(double R, double Z) {
    double[][] ret = multiB(new double[] { R },new double[] { Z });
    return new double[] { ret[0][0], ret[1][0], ret[2][0] };
  }
  public double[] singleJ(double R, double Z) {
    double[][] ret = multiJ(new double[] { R },new double[] { Z });
    return new double[] { ret[0][0], ret[1][0], ret[2][0] };
  }
  public double   singlePsi(double R, double Z) {
    return multiPsi(new double[] { R },new double[] { Z })[0];
  } 
  
  public double[] poloidalFlux(double[] R, double[] Z) { 
    double psiMagAxis = getPsiMagAxis();
    double psiLCFS    = getPsiLCFS();
    double[] psi = multiPsi(R, Z);
    // The array from multiPsi is overwritten in place. With an axis value of -2.0, an LCFS value
    // of 0.5 and psin 0.4, the result is -2.0 + 2.5*0.4 = -1.0; psin 0 gives the axis value and
    // psin 1 the LCFS value.
    for(int i=0;i<psi.length;i++) psi[i] = psiMagAxis  + (psiLCFS - psiMagAxis) * psi[i];
    return psi;
  }
  
  public double[][] vectorPotential(double[] R, double[] Z, double dR) { 
    double[] psi = poloidalFlux(R, Z);
    double[][] a = new double[3][R.length];
    double[] tmp = singleB(2.0, 0);// !!!!Does not work if TOK axis is moved to 2.0
    double Bphi0 = tmp[1]*2.0;     // !!!!Does not work if TOK axis is moved to 2.0
    for(int i=0;i<R.length;i++) {
      a[0][i] = 0;
      // R must be nonzero here, and the same holds for the log in the third component.
      a[1][i] = psi[i] / (2.0 * Math.PI * R[i]);
      a[2][i] = Bphi0 * Math.log(R[i]);
    }
    return a;
  }
}
