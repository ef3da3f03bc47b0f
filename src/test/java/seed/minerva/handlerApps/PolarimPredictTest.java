package seed.minerva.handlerApps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import oneLiners.AsciiMatrixFile;
import seed.minerva.DoubleArrayImpl;
import seed.minerva.GraphicalModel;
import seed.minerva.LinearGaussianInversion;
import seed.minerva.Multivariate;
import seed.minerva.diagnostics.ServiceManager;
import seed.minerva.handlers.JetCommonHandler;
import seed.minerva.handlers.diagSystems.JetInterferometryHandler;
import seed.minerva.handlers.diagSystems.JetMagneticsHandler;
import seed.minerva.handlers.diagSystems.JetPolarimetryHandler;
import seed.minerva.handlers.profiles.FluxMapped1DProfileHandler;
import seed.minerva.polarimetry.KgSignals;
import tests.StandInFixtures;
import seed.minerva.magnetics.jet.MagneticModelAxiSymDataSourceJET;

/**
 * A short PolarimPredict run (t1 = t0, 2 samples) on the stand-ins, for a pulse whose MAGN
 * signals are the CT model's own predictions for a known plasma current and whose KG1/KG4 signals
 * are the forward models on a known density. KG1 is fitted within its error bars, and the KG4
 * predictions are the forward model on that density.
 */
public class PolarimPredictTest {
	static final int PULSE = 76988;
	static final String[] PF = { "PF/SC-IP1<MS", "PF/SC-IFX<MS", "PF/SC-ISH<MS", "PF/VS-IFRFA<S", "PF/SC-I2VFA<MS",
			"PF/SC-I1VFA<MS", "PF/SC-ID1<MS", "PF/SC-ID2<MS", "PF/SC-ID3<MS", "PF/SC-ID4<MS" };

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private StandInFixtures standIns;

	/** The model PolarimPredict builds (CT equilibrium), for making its synthetic data. */
	GraphicalModel g;
	JetMagneticsHandler mag;
	FluxMapped1DProfileHandler ne;
	JetInterferometryHandler kg1;
	JetPolarimetryHandler kg4;

	@After
	public void stop() throws Exception {
		if (standIns != null)
			standIns.stop();
	}

	@Test(timeout = 600000)
	public void shortRunFitsKg1AndPredictsKg4() throws Exception {
		standIns = new StandInFixtures();
		for (String pf : PF)
			standIns.jpf(PULSE, pf, KgSignals.T, constant(0));
		// 2.5 T at 3 m from 32 coils of 24 turns
		standIns.jpf(PULSE, "PF/CP-TFCI1B<NF", KgSignals.T, constant(2.5 * 3 / 2e-7 / 768));
		standIns.jpf(PULSE, "PF/CP-TFCI2B<NF", KgSignals.T, constant(2.5 * 3 / 2e-7 / 768));
		magn(new double[57], new double[6], new double[30]);
		KgSignals.write(standIns.data, PULSE, new double[8], new double[8], new double[8]);
		standIns.start(true);
		String apps = standIns.dir + "/apps";

		// MAGN: a peaked plasma current of -2 MA around (2.95, 0.2) and the iron prior mean
		build();
		double[] r = mag.dataSrc.getPlasmaBeamR(), z = mag.dataSrc.getPlasmaBeamZ(), beams = new double[r.length];
		double sum = 0;
		for (int i = 0; i < r.length; i++)
			sum += beams[i] = Math.exp(-(Math.pow(r[i] - 2.95, 2) + Math.pow(z[i] - 0.2, 2)) / 0.5);
		for (int i = 0; i < r.length; i++)
			beams[i] *= -2e6 / mag.currentUnit / sum;
		((Multivariate) mag.plasmaBeamCurrents).setDoubleArray(beams);
		((Multivariate) mag.ironCurrents).setDoubleArray(mag.dataSrc.getIronCurrentsMean());
		magn(rows(mag.pickupPredictions.getDoubleArray(), mag.pickupsDS1.getOK(), 1),
				rows(mag.fluxloopPredictions.getDoubleArray(), mag.fluxloopsDS1.getOK(), 2 * Math.PI),
				rows(mag.saddlePredictions.getDoubleArray(), mag.saddlesDS1.getOK(), Math.PI / 4));

		// KG: on the CT equilibrium of those signals, the density that KG1 sees of 5 (1 - x^2) + 0.5
		// (1e19 m^-3) in psiN x, i.e. its linear-Gaussian fit to its own KG1 line integrals
		freshSignals();
		build();
		invertMagnetics();
		double[] knots = new double[20];
		for (int i = 0; i < knots.length; i++)
			knots[i] = 0.5 + 5 * Math.max(0, 1 - Math.pow(1.2 * i / 19, 2));
		ne.knotVals.setDoubleArray(knots);
		kg1.obs.setConnection("value", new DoubleArrayImpl(g, "KG1 of the known density", kg1.pred.getDoubleArray().clone()));
		mag.freeParams(false);
		mag.enableObservations(false);
		ne.knotVals.setActive(true);
		kg1.obs.setActive(true);
		new LinearGaussianInversion(g).refine();
		double[] lid = kg1.pred.getDoubleArray().clone(), dPsi = kg4.pred.getDPsi().clone(), chi = kg4.pred.getChi().clone();
		double[] far = new double[8], ell = new double[8];
		int[] polarity = kg4.dataSrc.getChannelPolarity();
		boolean[] returnPass = kg4.dataSrc.getLOS_returnPass();
		for (int i = 0; i < 8; i++) {
			lid[i] *= 1e19;
			far[i] = dPsi[i] * polarity[i] / (returnPass[i] ? 2 : 1);
			ell[i] = Math.tan(chi[i]);
		}
		KgSignals.write(standIns.data, PULSE, lid, far, ell);

		freshSignals();
		String out = StandInFixtures.stdout(() -> {
			PolarimPredict p = new PolarimPredict();
			p.t1 = p.t0;
			p.nSamps = 2;
			p.run();
		});

		String dir = apps + "/polarim/" + PULSE;
		for (String f : new String[] { apps + "/model-polarim-predict.svg", dir + "/lastPred-ct.bin", dir + "/time.txt",
				dir + "/ne-ct.txt", dir + "/dPsi-ct.txt", dir + "/chi-ct.txt", dir + "/maxP-40/kg1/kg1.bin",
				dir + "/maxP-40/kg4/dPsi.bin", dir + "/maxP-40/mag/lcfs.bin" })
			assertTrue(f, new File(f).isFile());
		// KG1 within 3 sigma (1e17 m^-2) of its data; KG4 equal to the forward model (data) at both
		// times, up to the single precision of the stored signals
		List<String> lines = Arrays.asList(out.split("\n"));
		double[] pred = printed(lines, "ne 1 channel, pred, obs", 1), obs = printed(lines, "ne 1 channel, pred, obs", 2);
		for (int i = 0; i < 8; i++) {
			assertEquals("KG1 " + i, obs[i], pred[i], 3 * 0.01);
			assertEquals(lid[i] / 1e19, obs[i], 1e-6 * obs[i]);
		}
		assertClose(dPsi, printed(lines, "DPsi:", 2));
		assertClose(chi, printed(lines, "Chi:", 2));
		assertClose(dPsi, AsciiMatrixFile.mustLoad(dir + "/dPsi-ct.txt", false)[0]);
		assertClose(chi, AsciiMatrixFile.mustLoad(dir + "/chi-ct.txt", false)[0]);
	}

	/** The nodes PolarimPredict.run builds, with its settings. */
	void build() {
		g = new GraphicalModel("polarim data");
		JetCommonHandler common = new JetCommonHandler();
		common.build(g, PULSE, 60);
		mag = new JetMagneticsHandler();
		mag.build(g, common.pulse, common.time, common.firstwall, 20, 20, MagneticModelAxiSymDataSourceJET.CARPRIOR, false);
		ne = new FluxMapped1DProfileHandler();
		ne.build(g, "ne", mag.psiNOps, true);
		ne.cfg.setKnotXsLinear(0.0, 1.2, 20);
		ne.cfg.setPriorNormal(0.0, 40);
		ne.cfg.setKnotTypicalRanges(0.0, 20);
		ne.cfg.setKnotHardLimits(0, 200);
		kg1 = new JetInterferometryHandler();
		kg1.build(g, common.pulse, common.time, ne.funcND);
		kg4 = new JetPolarimetryHandler();
		kg4.build(g, common.pulse, common.time, ne.funcND, mag.magnetics, true);
		mag.pickupsDS1.setToPreEP_Pickups();
		kg4.obsDPsi.setActive(false);
		kg4.obsChi.setActive(false);
	}

	void invertMagnetics() {
		mag.freeParams(true);
		mag.enableObservations(true);
		ne.knotVals.setActive(false);
		kg1.obs.setActive(false);
		new LinearGaussianInversion(g).refine();
	}

	/** A new signal cache, so the fetchers read the signals written since. */
	void freshSignals() throws Exception {
		System.setProperty("DataSignals.CachePath", tmp.newFolder().getPath());
		ServiceManager.reload();
	}

	void magn(double[] bpme, double[] flme, double[] slme) throws Exception {
		standIns.ppf(PULSE, "MAGN", "BPME", constant(bpme), KgSignals.T);
		standIns.ppf(PULSE, "MAGN", "FLME", constant(flme), KgSignals.T);
		standIns.ppf(PULSE, "MAGN", "SLME", constant(slme), KgSignals.T);
	}

	/** Predictions of the enabled sensors back in their signal rows, divided by the loader's scale. */
	static double[] rows(double[] pred, int[] ok, double scale) {
		double[] v = new double[ok.length];
		for (int i = 0, j = 0; i < ok.length; i++)
			if (ok[i] == 1)
				v[i] = pred[j++] / scale;
		return v;
	}

	static double[] constant(double v) {
		double[] d = new double[KgSignals.T.length];
		Arrays.fill(d, v);
		return d;
	}

	static double[][] constant(double[] v) {
		double[][] d = new double[v.length][];
		for (int i = 0; i < v.length; i++)
			d[i] = constant(v[i]);
		return d;
	}

	/** The array printed on the k-th line after the first line equal to header. */
	static double[] printed(List<String> lines, String header, int k) {
		String s = lines.get(lines.indexOf(header) + k).trim();
		return Arrays.stream(s.substring(1, s.length() - 1).split(", ")).mapToDouble(Double::parseDouble).toArray();
	}

	static void assertClose(double[] expected, double[] actual) {
		for (int i = 0; i < expected.length; i++)
			assertEquals("channel " + i, expected[i], actual[i], 1e-3 * Math.abs(expected[i]) + 1e-7);
	}
}
