/*
 * Contract for nodes that return a two-dimensional irradiance array for given wavelengths.
 */
package seed.minerva.physics;

public interface SpectralIrradiance {

	double[][] irradiance(double[] lambda);

}
