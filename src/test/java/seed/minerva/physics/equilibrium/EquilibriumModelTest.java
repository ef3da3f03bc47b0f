package seed.minerva.physics.equilibrium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.lang.reflect.Proxy;
import java.util.Arrays;

import org.junit.Test;

import seed.minerva.DoubleArrayImpl;
import seed.minerva.NodeImpl;
import seed.minerva.diagnostics.FirstWall;
import seed.minerva.nodetypes.ScalarFunction1D;
import seed.minerva.nodetypes.ScalarFunction2D;
import seed.minerva.physics.FluxCoordinateTransform;

/**
 * The equilibrium tests on a grid and on beams, with p' = 1, ff' = 0 and no measured current, so
 * the difference at each point is the equilibrium current R p' alone, or 0 where it is zeroed.
 * The points are a private region point (inside psiN 1, below the X point at Z = -0.5), a core
 * point and a SOL point below the X point.
 */
public class EquilibriumModelTest {
	static final double[] R = { 2, 2, 2 }, Z = { -0.8, 0.3, -1.2 };

	/** psiN = (R-2)^2 + Z^2, as an absolute flux normalised by axis 0 and LCFS 1 or as psiN itself. */
	public static class Flux extends NodeImpl implements ScalarFunction2D, FluxCoordinateTransform {
		@Override public double[] eval(double[] r, double[] z) {
			double[] psi = new double[r.length];
			for (int i = 0; i < r.length; i++)
				psi[i] = (r[i] - 2) * (r[i] - 2) + z[i] * z[i];
			return psi;
		}

		@Override public double[][] toFluxCoord(double[] x, double[] y, double[] z) {
			return new double[][] { eval(x, z) };
		}
	}

	public static class Constant extends NodeImpl implements ScalarFunction1D, ScalarFunction2D {
		final double value;
		Constant(double value) { this.value = value; }
		@Override public double[] eval(double[] x) { return eval(x, x); }
		@Override public double[] eval(double[] x, double[] y) {
			double[] v = new double[x.length];
			Arrays.fill(v, value);
			return v;
		}
	}

	@Test
	public void privateRegionCurrentIsZeroedWhenForced() {
		EquilibriumModelOnGrid grid = new EquilibriumModelOnGrid();
		grid.setConnection("pprime", new Constant(1));
		grid.setConnection("ffprime", new Constant(0));
		grid.setConnection("toroidalCurrent", new Constant(0));
		grid.setConnection("absoluteFlux", new Flux());
		grid.setFixedFluxNormalisation(0, 1);
		// isInside, the only wall call the grid makes, is true everywhere
		FirstWall everywhere = (FirstWall) Proxy.newProxyInstance(FirstWall.class.getClassLoader(), new Class[] { FirstWall.class }, (p, m, a) -> true);
		grid.setGridOnBeams(everywhere, R, Z, new double[] { 0.1, 0.1, 0.1 }, new double[] { 0.1, 0.1, 0.1 }, 1, 1);
		grid.setFixedXPoint(2, -0.5);

		EquilibriumModelOnBeamSet beams = new EquilibriumModelOnBeamSet();
		beams.setConnection("pprime", new Constant(1));
		beams.setConnection("ffprime", new Constant(0));
		beams.setConnection("normalisedFlux", new Flux());
		String[] beamNames = { "currentBeamR", "currentBeamZ", "currentBeamW", "currentBeamH", "currentBeamI" };
		double[][] beamValues = { R, Z, { 0.1, 0.1, 0.1 }, { 0.1, 0.1, 0.1 }, { 0, 0, 0 } };
		for (int i = 0; i < beamNames.length; i++)
			beams.setConnection(beamNames[i], new DoubleArrayImpl(null, beamNames[i], beamValues[i]));
		beams.setFixedXPoint(2, -0.5);

		double[] onGrid = grid.getEquiDiffMean().clone(), onBeams = beams.getEquiDiffMean().clone();
		assertNotEquals(0, onGrid[0], 0);
		assertNotEquals(0, onBeams[0], 0);

		grid.setForcePrivateRegionZeroCurrent(true);
		beams.setForcePrivateRegionZeroCurrent(true);
		double[] gridForced = grid.getEquiDiffMean(), beamsForced = beams.getEquiDiffMean();
		assertEquals(0, gridForced[0], 0);
		assertEquals(0, beamsForced[0], 0);
		// the core and the SOL keep their equilibrium current
		assertEquals(onGrid[1], gridForced[1], 0);
		assertEquals(onGrid[2], gridForced[2], 0);
		assertEquals(onBeams[1], beamsForced[1], 0);
		assertEquals(onBeams[2], beamsForced[2], 0);
	}
}
