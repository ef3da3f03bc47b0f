package seed.minerva.handlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import descriptors.JET.PPFDesc;
import garlenex.Algorithms;
import seed.minerva.GraphicalModel;
import seed.minerva.handlers.diagSystems.JetEFITHandler;
import signals.JET.PPF;
import tests.StandInFixtures;

/**
 * JetEFITHandler.build on an EFIT equilibrium served by the MDS stand-in (the analytic
 * equilibrium of two stored EFIT slices) samples the flux on its grid, finds the magnetic axis of
 * the nearer slice, closes a last closed flux surface around it inside the first wall and gives a
 * finite q profile.
 */
public class JetEFITHandlerTest {
	static final int PULSE = 77100;

	StandInFixtures standIns;

	@After
	public void stop() throws Exception {
		if (standIns != null)
			standIns.stop();
	}

	@Test(timeout = 300000)
	public void buildGivesFluxGridContoursAndQ() throws Exception {
		standIns = new StandInFixtures();
		double[] t = { 49, 51 };
		String[] dtypes = { "rmag", "zmag", "faxs", "fbnd", "bvac" };
		double[][] values = { { 2.9, 3.0 }, { 0.25, 0.2 }, { 0.2, 0.21 }, { -0.3, -0.32 }, { -2.4, -2.4 } };
		for (int i = 0; i < dtypes.length; i++)
			new PPF(new PPFDesc(PULSE, "efit", dtypes[i]), values[i], t).writeToCache(standIns.data);
		standIns.start(true);

		GraphicalModel g = new GraphicalModel("efit");
		JetCommonHandler common = new JetCommonHandler();
		common.build(g, PULSE, 50.2);
		JetEFITHandler efit = new JetEFITHandler();
		efit.build(g, common.pulse, common.time, common.firstwall, "", "efit", 0);
		assertEquals(60, efit.poloidalFlux.getGridFunc().length);
		for (double[] row : efit.poloidalFlux.getGridFunc())
			assertFinite(row);
		assertEquals(3.0, efit.psiNOps.getAccurateMagneticAxisR(), 0.03);
		assertEquals(0.2, efit.psiNOps.getAccurateMagneticAxisZ(), 0.03);
		double[][] lcfs = efit.psiNOps.getLCFS();
		assertTrue(lcfs != null && Algorithms.isWithinPolygon(3.0, 0.2, lcfs[0], lcfs[1]));
		double[][] wall = common.firstwall.getRZ();
		// a limited surface touches the wall: points pulled 1 % towards the axis lie inside it
		for (int i = 0; i < lcfs[0].length; i++)
			assertTrue(Algorithms.isWithinPolygon(3.0 + 0.99 * (lcfs[0][i] - 3.0), 0.2 + 0.99 * (lcfs[1][i] - 0.2), wall[0], wall[1]));
		assertFinite(efit.qProfile.getDoubleMatrix()[1]);
		g.tidyUp();
	}

	static void assertFinite(double[] v) {
		for (double x : v)
			assertTrue(Double.isFinite(x));
	}
}
