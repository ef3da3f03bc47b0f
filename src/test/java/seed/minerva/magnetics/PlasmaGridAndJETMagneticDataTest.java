/*
 * Exercises beam-grid generation, the fetch-and-interpolate path of JETMagneticData and
 * single-sensor predictions in three independent tests. The grid test checks all four corners of
 * every beam against the boundary polygon. The data test fills the fixtures with PPF rows and PF
 * signals, starts them, then calls fetchData and update before reading the sensor nodes. The
 * sensor test wires an analytic Field into each prediction node by connection name.
 */
package seed.minerva.magnetics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import seed.minerva.NodeImpl;
import seed.minerva.diagnostics.magnetics.FluxLoop;
import seed.minerva.diagnostics.magnetics.PickupCoil2D;
import seed.minerva.diagnostics.magnetics.SaddleCoil;
import seed.minerva.magnetics.jet.JETMagneticData;
import seed.minerva.magnetics.jet.PlasmaModelGenerator;
import seed.minerva.magnetics.jet.PlasmaModelGenerator.BeamDef;
import seed.minerva.physics.MagneticField;
import seed.minerva.physics.VectorPotential;
import tests.StandInFixtures;

/**
 * Beam grids lie inside the boundary they are generated for, and JETMagneticData fetches
 * geometry from the XBase stand-in and MAGN PPFs and PF currents from the MDS stand-in, and serves
 * them at a time.
 */
public class PlasmaGridAndJETMagneticDataTest {
	StandInFixtures standIns;

	@After
	public void stop() throws Exception {
		if (standIns != null)
			standIns.stop();
	}

	@Test
	public void gridsLieInsideTheBoundaryAndOnlyEdgeCellsAreSubdivided() {
		// The polygon is closed by repeating the first vertex at the end; row 0 holds R and row 1
		// holds Z.
		double[][] square = { { 1, 3, 3, 1, 1 }, { -1, -1, 1, 1, -1 } };
		// cells of 0.25 m from (0.55, -1.45): columns and rows 2..8 lie inside the square
		assertEquals(49, PlasmaModelGenerator.generateGridInsideBoundary(square, 0.55, 3.55, 12, -1.45, 1.55, 12).r.length);

		// Dividing by n - 1 makes point 72 repeat point 0 at angle 0, which closes the unit circle
		// centred at R = 3.
		int n = 73;
		double[][] circle = new double[2][n];
		for (int i = 0; i < n; i++) {
			circle[0][i] = 3 + Math.cos(2 * Math.PI * i / (n - 1));
			circle[1][i] = Math.sin(2 * Math.PI * i / (n - 1));
		}
		// Both grids use 0.2 m cells over R 1.9..4.1 and Z -1.1..1.1; the subdivided grid splits
		// cells by 2 into 0.1 m beams.
		BeamDef coarse = PlasmaModelGenerator.generateGridInsideBoundary(circle, 1.9, 4.1, 11, -1.1, 1.1, 11);
		BeamDef fine = PlasmaModelGenerator.generateGridInsideBoundarySubdivide(circle, 1.9, 4.1, 11, -1.1, 1.1, 11, 2);
		assertInside(coarse, circle);
		assertInside(fine, circle);
		int whole = 0;
		for (int i = 0; i < fine.r.length; i++) {
			// A width above 0.19 marks an undivided 0.2 m cell, since refined beams are 0.1 m
			// wide.
			if (fine.dr[i] > 0.19) {
				whole++;
				continue;
			}
			// a refined beam lies in a 0.2 m cell that is not wholly inside
			double r0 = 1.9 + 0.2 * Math.floor((fine.r[i] - 1.9) / 0.2), z0 = -1.1 + 0.2 * Math.floor((fine.z[i] + 1.1) / 0.2);
			// For example, a refined beam at R = 2.05 gives r0 = 1.9 + 0.2·floor(0.75) = 1.9, so
			// its parent cell is centred at 2.0.
			assertFalse(inside(r0 + 0.1, z0 + 0.1, 0.2, 0.2, circle));
		}
		// The undivided beams match the coarse grid in number, so subdivision keeps the wholly
		// inside cells as they are and refines only the edge cells.
		assertEquals(coarse.r.length, whole);
		assertTrue(fine.r.length > whole);
	}

	@Test(timeout = 120000)
	public void jetMagneticDataServesTheFetchedSensorData() throws Exception {
		standIns = new StandInFixtures();
		int pulse = 76000;
		double[] t = { 40, 50, 60 };
		// With a scale of 0.01, pickup 2 reads 0.03, 0.031 and 0.032 at the three times.
		standIns.ppf(pulse, "magn", "bpme", rows(7, 0.01), t);
		standIns.ppf(pulse, "magn", "slme", rows(3, 0.2), t);
		standIns.ppf(pulse, "magn", "flme", rows(3, 1.0), t);
		String[] pf = { "PF/SC-IP1<MS", "PF/SC-IFX<MS", "PF/SC-ISH<MS", "PF/VS-IFRFA<S", "PF/SC-I2VFA<MS", "PF/SC-I1VFA<MS",
				"PF/SC-ID1<MS", "PF/SC-ID2<MS", "PF/SC-ID3<MS", "PF/SC-ID4<MS" };
		for (int i = 0; i < pf.length; i++)
			standIns.jpf(pulse, pf[i], t, new double[] { 0, 1000 * (i + 1), 0 });
		standIns.start(true);

		JETMagneticData m = new JETMagneticData(pulse);
		m.fetchData();
		// Time 45 lies halfway between the first two samples, so pickup 2 reads (0.03 + 0.031)/2 =
		// 0.0305 and saddle 1 reads 0.2·(2 + 0.05) = 0.41.
		m.update(45);
		assertEquals(7, m.getPickupCoils().length);
		assertEquals(0.0305, m.getPickupCoils()[2].getDataNode().getDouble(), 1e-9);
		// The sigma node holds 2% of the data value.
		assertEquals(0.02 * 0.0305, m.getPickupCoils()[2].getSigmaNode().getDouble(), 1e-9);
		assertArrayEquals(new double[] { 1.1, 2.1, 3.1 }, m.getFluxLoopData(50), 1e-6);
		assertEquals(0.41, m.getSaddleCoils()[1].getDataNode().getDouble(), 1e-6);
		assertFalse(m.getFluxLoops()[1].getDataNode().isActive());
		// The third and fourth PF channels come back with the opposite sign to the written
		// signals.
		assertArrayEquals(new double[] { 1000, 2000, -3000, -4000, 5000, 6000, 7000, 8000, 9000, 10000 }, m.getPfCurrents(50), 1e-9);

		// Rows 0 and 2 of the wall serve as the R and Z polygon in the check below.
		double[][] wall = m.getFirstWall();
		assertEquals(3, wall.length);
		assertEquals(3.9, wall[0][0], 1e-9);
		// This asks for 0.2 m cells over R 1.8..4.0 and Z -2..2, which must come back lying inside
		// the fetched wall.
		m.setPlasmaBeamGridInsideFirstWall(1.8, 4.0, 11, -2.0, 2.0, 20);
		BeamDef beams = new BeamDef(m.getBeamR(), m.getBeamZ(), m.getBeamWidth(), m.getBeamHeight(), null);
		assertTrue(beams.r.length > 50);
		assertInside(beams, new double[][] { wall[0], wall[2] });
	}

	/** B = (R, 7, 10 Z) and A = (0, R + Z, 0), one column {R, phi, Z} per point. */
	static class Field extends NodeImpl implements MagneticField, VectorPotential {
		/**
		 * The rows of pos are R, phi and Z with one column per point, and the result has the same
		 * layout.
		 */
		public double[][] magneticField(double[][] pos) {
			double[][] b = new double[3][pos[0].length];
			for (int i = 0; i < b[0].length; i++) {
				b[0][i] = pos[0][i];
				b[1][i] = 7;
				b[2][i] = 10 * pos[2][i];
			}
			return b;
		}

		/**
		 * Only the phi component is non-zero, so A_phi is 2.5 at (2, 0.5) and 4 at (3, 1).
		 */
		public double[][] vectorPotential(double[][] pos) {
			double[][] a = new double[3][pos[0].length];
			for (int i = 0; i < a[0].length; i++)
				a[1][i] = pos[0][i] + pos[2][i];
			return a;
		}
	}

	@Test
	public void singleSensorPredictionsUseTheFieldAtTheSensor() {
		Field field = new Field();
		PickupCoil2D pickup = new PickupCoil2D("p", 2, 0.5, Math.PI / 3, 0, 1);
		pickup.getPredictionNode().setConnection("Bfield", field);
		// BR cos(theta) + BZ sin(theta) at (2, 0.5)
		assertEquals(2 * 0.5 + 5 * Math.sqrt(3) / 2, pickup.getPredictionNode().getDouble(), 1e-12);
		FluxLoop loop = new FluxLoop("f", 2, 0.5, 0, 1);
		loop.getPredictionNode().setConnection("Afield", field);
		// Flux = 2π R A_phi = 2π·2·2.5 at the loop position.
		assertEquals(2 * Math.PI * 2 * 2.5, loop.getPredictionNode().getDouble(), 1e-12);
		// The saddle spans (2, 0.5) to (3, 1), where A_phi is 2.5 and 4.
		SaddleCoil saddle = new SaddleCoil("s", 2, 0.5, 3, 1, 0, 1);
		saddle.getPredictionNode().setConnection("Afield", field);
		// pi/4 (Router A(outer) - Rinner A(inner))
		assertEquals(Math.PI / 4 * (3 * 4 - 2 * 2.5), saddle.getPredictionNode().getDouble(), 1e-12);
	}

	/** Channel c at time index k: base (c + 1) + 0.1 k, scaled. */
	static double[][] rows(int n, double scale) {
		// Each channel gets three time samples, matching the three-element time arrays the tests
		// pass.
		double[][] d = new double[n][3];
		for (int c = 0; c < n; c++)
			for (int k = 0; k < 3; k++)
				d[c][k] = scale * (c + 1 + 0.1 * k);
		return d;
	}

	static void assertInside(BeamDef b, double[][] boundary) {
		for (int i = 0; i < b.r.length; i++)
			assertTrue(inside(b.r[i], b.z[i], b.dr[i], b.dz[i], boundary));
	}

	/**
	 * Only the four corners are tested: c % 2 picks the R side and c / 2 the Z side. For the
	 * convex square and circle used here, that places the whole cell inside.
	 */
	static boolean inside(double r, double z, double dr, double dz, double[][] boundary) {
		for (int c = 0; c < 4; c++)
			if (!PlasmaModelGenerator.isWithinPolygon(r + (c % 2 - 0.5) * dr, z + (c / 2 - 0.5) * dz, boundary[0], boundary[1]))
				return false;
		return true;
	}
}
