/*
 * Contract for evaluating a vector potential at points given as coordinate arrays.
 */
package seed.minerva.physics;

public interface VectorPotential {

	double[][] vectorPotential(double[][] ryz);

}
