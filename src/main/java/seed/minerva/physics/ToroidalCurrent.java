package seed.minerva.physics;

public interface ToroidalCurrent {

	/*
	 * ryz holds the coordinate arrays {R, Y, Z}
	 */
	double[] toroidalCurrentDensity(double[][] ryz);

}
