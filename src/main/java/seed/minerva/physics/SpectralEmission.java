package seed.minerva.physics;

/**
 * Emission model used by EmissionLineOfSightIntegration, which asks for one wavelength at a time.
 */
public interface SpectralEmission {
  
  /**Spectral emission. 
   * The outputs from this function have photons/s/str/m^2 (photons per second per steradian per square meter)
   * 
   * @param positions [3][npos] positions (3D/cartesian)
   * @param lambda [npoints] wavelengths
   */
  double[][] emission(double[][] positions, double[] lambda);
  
}
