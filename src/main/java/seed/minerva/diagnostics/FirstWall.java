/*
 * Describes a closed wall outline in R/Z, an arc-length s coordinate around it, conversion of a
 * point to s, and a point-inside test.
 */
package seed.minerva.diagnostics;

public interface FirstWall
{
  public double[] getR();

  public double[] getZ();

  public double[] getS();

  public double[] getSR();

  public double[] getSZ();

  public double[][] getRZ();

  public double toS(double R, double Z);

  public boolean isInside(double R, double Z);
}
