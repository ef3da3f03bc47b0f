package seed.minerva.efitFlush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import mds.JetMDSFetcher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import seed.minerva.DoubleImpl;
import seed.minerva.GraphicalModel;
import seed.minerva.IntegerImpl;
import seed.minerva.diagnostics.ServiceManager;
import standin.flush.AnalyticEquilibrium;
import standin.mds.MdsStandInServer;
import tests.StandInFixtures;

/**
 * An EfitFlushBJPsi node in a graph gives psiN and B of the EFIT slice through either
 * equilibrium route (flushReq stand-in, or FLUSH on the MDS stand-in), and a second run is served
 * from its equilibrium cache alone.
 */
public class EfitFlushBJPsiTest {
	private static final double[] R = { 2.0, 2.96, 3.5 }, Z = { 0.0, 0.24, 0.5 };
	private static final String[] KEYS = { "data-signals.server", "DataSignals.CachePath", "minerva.flush.uselocal",
			"minerva.flush.command" };
	private StandInFixtures standIns;
	private String dir;
	private MdsStandInServer server;

	@Before
	public void startServer() throws Exception {
		standIns = new StandInFixtures();
		dir = standIns.dir;
		server = new MdsStandInServer(0, StandInFixtures.EXAMPLE_DATA);
		server.start();
	}

	@After
	public void stopServer() throws Exception {
		server.stop();
		standIns.stop();
	}

	@Test
	public void flushReqRouteThenCache() throws Exception {
		analyticEquilibriumThenFromCache("true");
	}

	@Test
	public void mdsPlusRouteThenCache() throws Exception {
		analyticEquilibriumThenFromCache("false");
	}

	/** Index constructors, and index init after a time init, must initialise FLUSH at the time of their own slice. */
	@Test
	public void mdsPlusRouteByEfitIndex() throws Exception {
		JetMDSFetcher jmds = new JetMDSFetcher("127.0.0.1", server.getPort(), dir);
		AnalyticEquilibrium slice2 = AnalyticEquilibrium.atIndex(StandInFixtures.EXAMPLE_DATA + "/", 70545, "efit", "", 0, 2);
		JavaFlushByMDSPlus reinit = new JavaFlushByMDSPlus(jmds, 70545, 60.0);
		reinit.init(70545, 2);
		JavaFlushExternal external = new JavaFlushExternal(jmds, 70545, 60.0);
		external.init(70545, 2);
		assertEquals(slice2.time, external.getTime(), 1e-9);
		for (JavaFlushByMDSPlus equ : new JavaFlushByMDSPlus[] { new JavaFlushByMDSPlus(jmds, 70545, 2), reinit }) {
			double[] axis = equ.magAxis();
			assertEquals(slice2.time, equ.getTime(), 1e-9);
			assertEquals(slice2.rAxis, axis[0], 1e-9);
			assertEquals(slice2.zAxis, axis[1], 1e-9);
		}
	}

	private void analyticEquilibriumThenFromCache(String useLocal) throws Exception {
		String host = "127.0.0.1:" + server.getPort();
		configure(useLocal, host, StandInFixtures.flushCommand());
		checkGraph();
		assertTrue(new File(dir + "/jet/70545/equCache/60.000.bin").isFile());

		// No server and no flushReq: the equilibrium cache must answer alone.
		server.stop();
		configure(useLocal, host, dir + "/no-flushReq");
		checkGraph();
	}

	private void configure(String useLocal, String host, String flushCommand) {
		String[] values = { host, dir, useLocal, flushCommand };
		for (int i = 0; i < KEYS.length; i++)
			standIns.set(KEYS[i], values[i]);
		ServiceManager.reload();
	}

	/** Pulse 70545 at 60 s is EFIT slice 1. */
	private void checkGraph() throws Exception {
		GraphicalModel g = new GraphicalModel("efit");
		EfitFlushBJPsi efit = new EfitFlushBJPsi();
		g.add(efit);
		efit.setConnection("pulse", new IntegerImpl(g, "pulse", 70545));
		efit.setConnection("time", new DoubleImpl(g, "time", 60.0));
		double[] Y = new double[R.length];
		double[] psi = efit.toFluxCoord(R, Y, Z)[0];
		double[][] B = efit.magneticField(new double[][] { R, Y, Z });
		double[][] A = efit.vectorPotential(new double[][] { R, Y, Z });
		efit.tidyUpState();

		AnalyticEquilibrium equ = AnalyticEquilibrium.atIndex(StandInFixtures.EXAMPLE_DATA + "/", 70545, "efit", "", 0, 1);
		for (int i = 0; i < R.length; i++) {
			double[] v = equ.at(R[i], Z[i]);
			assertEquals("psiN " + i, v[0], psi[i], 1e-9);
			for (int k = 0; k < 3; k++)
				assertEquals("B" + k + " " + i, v[k + 1], B[k][i], 1e-9);
			// |Az| = |R Bphi| ln R, R Bphi being the same at every point
			assertEquals("Az " + i, Math.abs(R[i] * B[1][i]) * Math.log(R[i]), Math.abs(A[2][i]), 1e-9);
		}
	}
}
