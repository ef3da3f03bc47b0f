/*
 * Checks the Mag3D service of a WsStandInServer that is started once for the class and stopped
 * after it. The first test sends a single full circular loop and three points on its axis. It
 * compares the z field with the analytic on-axis loop formula to a relative 1e-12. The second asks
 * for response factors of a stored circuit set at one point.
 */
package seed.ws.mag3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import seed.ws.mag3d.server.Vectors;
import seed.ws.magnetics.types.CircuitElementHolder;
import seed.ws.magnetics.types.SerialCircuit;
import seed.ws.magnetics.types.SerialCircuitHolder;
import seed.ws.magnetics.types.SerialCircuitSet;
import seed.ws.magnetics.types.SolidCircularArc;
import seed.ws.math.types.Vector;
import standin.ws.WsStandInServer;

/** Mag3D response factors from the stand-in, against the circular-loop field. */
public class Mag3DServiceTest {
	/**
	 * Vacuum permeability, 4 pi x 1e-7 in SI units.
	 */
	private static final double MU0 = 4e-7 * Math.PI;
	private static WsStandInServer server;

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 lets the server take a free port; url() then gives each service's address on it.
		server = new WsStandInServer(0, "stubs/data/xbase");
	}

	@AfterClass
	public static void stop() {
		server.stop();
	}

	@Test(timeout = 60000)
	public void onAxisFieldOfOneLoop() throws Exception {
		double a = 1.2, z0 = 0.3, current = 1000;
		// The loop is centred at (0, 0, z0) with its axis along z, starts at (a, 0, z0) so its
		// radius is a, and spans a full turn of 2 pi.
		SolidCircularArc loop = new SolidCircularArc(null, new Vector(0, 0, z0), new Vector(0, 0, 1), new Vector(a, 0, z0), 2 * Math.PI, 0, 0);
		SerialCircuitSet set = new SerialCircuitSet(null, new SerialCircuitHolder[] {
				new SerialCircuit(null, 0, new CircuitElementHolder[] { loop }) });
		double[] z = { -1.0, 0.3, 2.0 };
		// All points have x = y = 0, so they lie on the loop's axis.
		Vectors[] b = Mag3D.getService(server.url("mag3d")).bfieldResponseFactors(set, new Vectors(new double[3], new double[3], z), current);
		assertEquals(1, b.length);
		for (int i = 0; i < z.length; i++) {
			double dz = z[i] - z0, expected = MU0 * current * a * a / (2 * Math.pow(a * a + dz * dz, 1.5));
			assertEquals(expected, b[0].getZ()[i], 1e-12 * expected);
			// On the axis the x component must be exactly zero.
			assertEquals(0, b[0].getX()[i], 0);
		}
	}

	/** Stored set: one factor per circuit in file order; RADIAL's coils carry opposite currents. */
	@Test(timeout = 60000)
	public void storedCircuitSetGivesOneFactorPerCircuit() throws Exception {
		Vectors[] b = Mag3D.getService(server.url("mag3d")).bfieldDBResponseFactors("jet.circuits.pf",
				new Vectors(new double[] { 2.5 }, new double[1], new double[1]), 1000, null, null);
		// The set yields ten factors; the fourth has zero z field at this point yet a clearly
		// nonzero x field.
		assertEquals(10, b.length);
		assertEquals(0, b[3].getZ()[0], 1e-18);
		assertTrue(Math.abs(b[3].getX()[0]) > 1e-7);
	}
}
