package seed.minerva.lidar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import Jama.Matrix;

import seed.minerva.GraphicalModel;
import seed.minerva.MAPInversion;
import seed.minerva.Multivariate;
import seed.minerva.NegLogPdfFunction;
import seed.minerva.handlers.diagSystems.lidar.JetLidarTSHandler;
import seed.optimization.ConjugateGradientDirectionFR;
import seed.optimization.GoldenSection;
import seed.optimization.LineSearchOptimizer;
import seed.optimization.MaxIterCondition;
import tests.StandInFixtures;
import tests.lidar.LidarStandIns;
import seed.minerva.lidar.dataProvision.MinervaLidarDataSource;

/**
 * The KE3 Thomson-scattering model (JetLidarTSHandler and its data source, configuration,
 * scattering table, signal components and calibrations) on a synthetic pulse the model made at
 * known ne/Te, served by the MDS stand-in.
 */
public class JetLidarTSHandlerTest {
	private LidarStandIns standIns;

	@Before
	public void start() throws Exception {
		standIns = new LidarStandIns().start(false);
	}

	@After
	public void stop() throws Exception {
		standIns.stop();
	}

	@Test(timeout = 300000)
	public void mapFitRecoversTheProfilesTheDataWereMadeWithAndTheTableIsReused() throws Exception {
		// The first write must build the scattering table from scratch, so its output announces
		// generation of the entries.
		String firstRun = StandInFixtures.stdout(() -> standIns.writeKE3(7));
		assertTrue(firstRun, firstRun.contains("Generating 10000 scattering table entires"));

		// fit from flat profiles, only the ne and Te knots free
		GraphicalModel g = new GraphicalModel("lidar");
		double[] flat = { 1, 1, 1 };
		JetLidarTSHandler ke3 = LidarStandIns.build(g, MinervaLidarDataSource.DIAG_KE3_CORE_LIDAR, LidarStandIns.KE3_TIMES[1], LidarStandIns.KNOT_R, flat, flat);
		// Reading the ADC signal loads the scattering table; the message shows the table written
		// by the first run was reused rather than rebuilt.
		String secondRun = StandInFixtures.stdout(() -> ke3.adcSignal.getADCUPerADCU());
		assertTrue(secondRun, secondRun.contains("Preloaded 10000 scattering table entires") && secondRun.contains("CRCs all matched"));
		assertEquals(LidarStandIns.KE3_TIMES[1], ke3.dataSource.frameTime(), 1e-6);

		ke3.disableAll();
		ke3.obs.setActive(true);
		ke3.adcSignal.setEvalPlasmaRegion(true);
		Multivariate ne = (Multivariate) g.getNode("ne_par"), te = (Multivariate) g.getNode("Te_par");
		ne.setActive(true);
		te.setActive(true);
		LineSearchOptimizer opt = new LineSearchOptimizer(null, new ConjugateGradientDirectionFR(), new GoldenSection(new MaxIterCondition(100)));
		MAPInversion inv = new MAPInversion(g, opt, true);
		// Taken before refining, so the fit must raise the log probability above the flat-profile
		// start.
		double before = g.logPdf();
		for (int i = 0; i < 60; i++)
			inv.refine();
		assertTrue(g.logPdf() > before);

		// error bars from the curvature of -log P at the MAP
		NegLogPdfFunction f = new NegLogPdfFunction(g);
		double[] x = g.getFreeParameters();
		double[] truth = new double[x.length];
		// Free parameters are compared as three ne knots followed by three Te knots.
		System.arraycopy(LidarStandIns.TRUE_NE, 0, truth, 0, 3);
		System.arraycopy(LidarStandIns.TRUE_TE, 0, truth, 3, 3);
		// Inverting the curvature of -log P at the MAP gives the covariance, whose diagonal square
		// roots are the error bars.
		Matrix cov = hessian(f, x).inverse();
		for (int i = 0; i < x.length; i++) {
			double sigma = Math.sqrt(cov.get(i, i));
			assertTrue("parameter " + i + ": " + x[i] + " +- " + sigma + ", true " + truth[i], Math.abs(x[i] - truth[i]) < 3 * sigma);
		}
	}

	@Test(timeout = 120000)
	public void ke9ModelTakesItsLineOfSightFromThePulseHeader() throws Exception {
		standIns.writeKE9();
		GraphicalModel g = new GraphicalModel("KE9");
		JetLidarTSHandler ke9 = LidarStandIns.build(g, MinervaLidarDataSource.DIAG_KE9_EDGE_LIDAR, 59.3, new double[] { 3.5, 4.0 }, new double[] { 2, 1 }, new double[] { 1, 0.5 });
		// A requested time of 59.3 s is served by the frame at 59.25 s.
		assertEquals(59.25, ke9.dataSource.frameTime(), 1e-6);
		double[][] los = ke9.cfgSource.getLineOfSightCoords();
		assertArrayEquals(new double[] { 3.6, 3.9, 3.9 }, los[0], 1e-12);
		assertArrayEquals(new double[] { 0.2, 0.3, 0.3 }, los[1], 1e-12);
		double[][] signal = ke9.adcSignal.getADCUPerADCU();
		assertEquals(4, signal.length);
		assertEquals(2048, signal[0].length);
		// the plasma light arrives just before the backwall, inside the plasma region
		double[][] plasma = ke9.plasmaSignalOnADCTimebase.getPlasmaPhotoElecsPerADCU();
		for (int ch = 0; ch < 4; ch++)
			for (int i = 0; i < 2048; i++)
				assertTrue(plasma[ch][i] == 0 || (i >= 1150 && i <= 1200));
		assertTrue(plasma[0][1180] > 0);
		assertTrue(Double.isFinite(g.logPdf()));
	}

	/**
	 * Central differences with steps of 1e-3 times each parameter, filling both halves of the
	 * symmetric matrix. For x[i] = 1 the step is 0.001.
	 */
	static Matrix hessian(NegLogPdfFunction f, double[] x) {
		int n = x.length;
		Matrix h = new Matrix(n, n);
		for (int i = 0; i < n; i++)
			for (int j = 0; j <= i; j++) {
				double hi = 1e-3 * x[i], hj = 1e-3 * x[j];
				// On the diagonal i equals j, so both shifts land on one index and this becomes a
				// second difference with step 2h.
				double v = (eval(f, x, i, hi, j, hj) - eval(f, x, i, hi, j, -hj) - eval(f, x, i, -hi, j, hj) + eval(f, x, i, -hi, j, -hj)) / (4 * hi * hj);
				h.set(i, j, v);
				h.set(j, i, v);
			}
		return h;
	}

	static double eval(NegLogPdfFunction f, double[] x, int i, double di, int j, double dj) {
		double[] y = x.clone();
		y[i] += di;
		y[j] += dj;
		return f.eval(y);
	}
}
