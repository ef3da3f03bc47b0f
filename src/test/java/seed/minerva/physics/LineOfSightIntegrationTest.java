/*
 * Checks LineOfSightIntegration and SpectralEmissionIntegrationLineOfSight against integrals
 * worked by hand. The system takes each endpoint coordinate as a two-element array, one entry per
 * line. The single line takes scalars from the first entries. getCoordinates maps distances from a
 * line's start point to positions.
 */
package seed.minerva.physics;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

import seed.minerva.DoubleArrayImpl;
import seed.minerva.DoubleImpl;
import seed.minerva.NodeImpl;
import seed.minerva.diagnostics.LineOfSight;
import seed.minerva.diagnostics.LineOfSightSystem;
import seed.minerva.nodetypes.ScalarND;

/**
 * Integrals along lines of sight from (1,0,0) to (3,0,0) and from (0,1,0) to (0,1,2), of the field
 * x + z and of the emission (x + z) * lambda, and the points at given distances along them.
 */
public class LineOfSightIntegrationTest {
	/**
	 * ENDS[i] names the connection that receives LINES[i]; column 0 of every row belongs to the
	 * first line and column 1 to the second.
	 */
	static final String[] ENDS = { "x1", "y1", "z1", "x2", "y2", "z2" };
	static final double[][] LINES = { { 1, 0 }, { 0, 1 }, { 0, 0 }, { 3, 0 }, { 0, 1 }, { 0, 2 } };

	public static class Field extends NodeImpl implements ScalarND, SpectralEmission {
		@Override public double[] eval(double[][] pos) {
			double[] f = new double[pos[0].length];
			for (int j = 0; j < f.length; j++)
				f[j] = pos[0][j] + pos[2][j];
			return f;
		}

		/** [point][wavelength] */
		@Override public double[][] emission(double[][] positions, double[] lambda) {
			double[] f = eval(positions);
			double[][] e = new double[f.length][lambda.length];
			for (int j = 0; j < f.length; j++)
				for (int k = 0; k < lambda.length; k++)
					e[j][k] = f[j] * lambda[k];
			return e;
		}
	}

	@Test
	public void fieldAndEmissionAreIntegratedAlongTheLines() {
		LineOfSightSystem system = new LineOfSightSystem("system");
		for (int i = 0; i < ENDS.length; i++)
			system.setConnection(ENDS[i], new DoubleArrayImpl(null, ENDS[i], LINES[i]));
		assertArrayEquals(new double[] { 4, 2 }, new LineOfSightIntegration(null, "field integral", system, new Field()).getDoubleArray(), 1e-12);
		double[][] point = system.getCoordinates(1, new double[] { 0.5 });
		assertArrayEquals(new double[] { 0, 1, 0.5 }, new double[] { point[0][0], point[1][0], point[2][0] }, 0);

		LineOfSight los = new LineOfSight(null, "first line");
		for (int i = 0; i < ENDS.length; i++)
			los.setConnection(ENDS[i], new DoubleImpl(null, ENDS[i], LINES[i][0]));
		// The emission integral is 4·λ, so λ = 1 and 2 give 4 and 8.
		assertArrayEquals(new double[] { 4, 8 }, new SpectralEmissionIntegrationLineOfSight(null, "spectrum", los, new Field(), null).eval(new double[] { 1, 2 }), 1e-12);
		double[][] points = los.getCoordinates(new double[] { 0, 1.5 });
		// Distances 0 and 1.5 from x = 1 give x = 1 and 2.5.
		assertArrayEquals(new double[] { 1, 2.5 }, points[0], 0);
	}
}
