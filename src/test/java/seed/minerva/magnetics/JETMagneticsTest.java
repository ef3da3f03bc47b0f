package seed.minerva.magnetics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import descriptors.JET.JPFDesc;
import descriptors.JET.PPFDesc;
import seed.minerva.diagnostics.ServiceManager;
import seed.minerva.DoubleImpl;
import seed.minerva.IntegerImpl;
import seed.minerva.NodeImpl;
import seed.minerva.diagnostics.magnetics.FluxLoopsDataSourceJET2;
import seed.minerva.diagnostics.magnetics.HallProbes2DDataSourceJET2;
import seed.minerva.diagnostics.magnetics.JETMagneticDiagnosticsDataSource;
import seed.minerva.diagnostics.magnetics.PickupCoils2DDataSourceJET2;
import seed.minerva.diagnostics.magnetics.SaddleCoilsDataSourceJET2;
import seed.minerva.magnetics.jet.JETMagnetics;
import seed.ws.diagnostics.types.PickupCoil2D;
import signals.JET.JPF;
import signals.JET.PPF;
import standin.ws.WsStandInServer;
import tests.StandInFixtures;

/**
 * JETMagnetics main against the XBase and MDS stand-ins. Of its 20 pulses only 73000 is
 * served: its sensors (raw signals a + b t, TF pick-up coefficients) land TF-compensated and
 * resampled in magd/sign uid pjds of the signal cache; Hall probe H02 has no signal and is
 * NaN-filled; the other 19 pulses are reported and skipped.
 */
public class JETMagneticsTest {
	static final int PULSE = 73000;
	/**
	 * The order matters: index k sets the raw signal and a TFO coefficient of 2e-4 (k + 1). Index
	 * 0 is CX01, 7 is S01, 10 is FL01 and 13 is H01.
	 */
	static final String[] SENSORS = { "C2-CX01", "C2-CX02", "C2-CX03", "C2-CX04", "C2-CX05", "C2-CX06", "C2-CX07",
			"C1-S01", "C1-S02", "C1-S03", "C1-FL01", "C1-FL02", "C1-FL03", "C2-H01" };

	StandInFixtures standIns;

	/** Float JPFs, as JETMagnetics casts them: TF coil currents and, for every sensor, a + b t and TF pick-up coefficients. */
	@Before
	public void startStandIns() throws Exception {
		standIns = new StandInFixtures();
		// 501 samples from 30 s to 80 s in 0.1 s steps; at 30 s, itf = 1600.
		float[] t = new float[501];
		float[] itf = new float[t.length];
		for (int i = 0; i < t.length; i++) {
			t[i] = 30 + 0.1f * i;
			itf[i] = 100 + 50 * t[i];
		}
		// Both coil sets carry the same current, so one itf value serves both coefficients in the
		// expected values.
		write("C2-ITFODD", itf, t);
		write("C2-ITFEVN", itf, t);
		for (int k = 0; k < SENSORS.length; k++) {
			float[] d = new float[t.length];
			for (int i = 0; i < t.length; i++)
				d[i] = raw(k, t[i]);
			write(SENSORS[k], d, t);
			write(SENSORS[k] + "<TFO", new float[] { 2e-4f * (k + 1) }, new float[] { 0 });
			write(SENSORS[k] + "<TFE", new float[] { 1e-4f }, new float[] { 0 });
		}
		standIns.start(true);
	}

	@After
	public void stopStandIns() throws Exception {
		standIns.stop();
	}

	void write(String signal, float[] d, float[] t) throws Exception {
		// Every signal goes to subsystem DA of PULSE. The file deleted at 625 is the one written
		// here for C2-CX02<TFE.
		new JPF(new JPFDesc(PULSE, "DA", signal, false, false), d, t).writeToCache(standIns.data);
	}

	static float raw(int k, double t) {
		// For example, k = 1 at t = 30 gives 0.2 − 0.06 = 0.14. The float cast matches the float
		// JPFs.
		return (float) (0.1 * (k + 1) - 0.002 * k * t);
	}

	@Test(timeout = 300000)
	public void mainWritesServedPulseAndSkipsTheOthers() throws Exception {
		PrintStream err = System.err;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		// System.err is captured to find the skipped pulses. The finally block restores it even if
		// main throws.
		System.setErr(new PrintStream(captured, true));
		try {
			JETMagnetics.main(new String[0]);
		} finally {
			System.setErr(err);
		}
		for (int i = 1; i < 20; i++) {
			// Integer arithmetic gives 73250, 73500 and so on up to 77750. None of these has data,
			// so each must be reported and must leave no cache directory.
			int pulse = 73000 + 5000 * i / 20;
			assertTrue("pulse " + pulse + " reported", captured.toString().contains(String.valueOf(pulse)));
			assertFalse(new File(standIns.cache + "/jet/" + pulse).exists());
		}

		PPF ppf = new PPF(standIns.cache, new PPFDesc(PULSE, "magd", "sign", "pjds"));
		float[][] sign = (float[][]) ppf.getData();
		float[] x = (float[]) ppf.getXVector(), time = (float[]) ppf.getTVector();
		// There is one row per sensor plus one extra row, which has no signal and must be NaN
		// (527). The x vector indexes the rows from 0 to 14.
		assertEquals(SENSORS.length + 1, sign.length);
		assertArrayEquals(new float[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14 }, x, 0);
		assertEquals(100, time.length);
		for (int k = 0; k < SENSORS.length; k++)
			for (int j = 0; j < 100; j += 33) {
				double t = time[j], tf = 100 + 50 * t;
				assertEquals(raw(k, t) - 2e-4 * (k + 1) * tf - 1e-4 * tf, sign[k][j], 2e-4);
			}
		assertTrue(Float.isNaN(sign[SENSORS.length][0]));
	}

	/**
	 * With CX05 to CX07 also sampled by CF, in windows after the C2 samples (30 to 80 s), across
	 * their start and past their end, each comes back as the C2 samples before the CF window, the
	 * CF samples, then the C2 samples after it.
	 */
	@Test(timeout = 120000)
	public void cfSignalsAreMergedWithTheirC2Signal() throws Exception {
		Path xbase = Files.createDirectories(Paths.get(standIns.dir, "xbase"));
		for (File f : new File("stubs/data/xbase").listFiles())
			Files.copy(f.toPath(), xbase.resolve(f.getName()));
		Path lists = xbase.resolve("lists.txt");
		String cf = "jet.diagnostics.magnetics.daq-prefix.CF:", coil = " jet.diagnostics.magnetics.pickupcoils.CX0";
		// The three coil names are inserted right after the CF daq-prefix key, so CX05 to CX07 are
		// also read with the CF prefix.
		Files.write(lists, new String(Files.readAllBytes(lists)).replace(cf, cf + coil + 5 + coil + 6 + coil + 7).getBytes());
		standIns.ws.stop();
		standIns.ws = new WsStandInServer(0, xbase.toString());
		standIns.set("minerva.xbase.url", standIns.ws.url("XBase"));
		ServiceManager.getInstance().setXBaseUrl(null);

		// C2 covers 30 to 80 s. Window {85, 90} lies after it (all C2, then CF), {20, 25} lies
		// before it (CF, then all C2), and {50, 85} crosses its end (C2 below 50, then CF, with
		// nothing after).
		float[][] windows = { { 85, 90 }, { 20, 25 }, { 50, 85 } };
		JETMagnetics m = new JETMagnetics();
		m.setPulse(PULSE);
		// TF compensation is off; no TFO or TFE coefficients are written for the CF signals.
		m.setToroidalFieldCompensation(false);
		for (int c = 0; c < windows.length; c++) {
			float[] t = new float[11];
			for (int i = 0; i < t.length; i++)
				t[i] = windows[c][0] + (windows[c][1] - windows[c][0]) * i / 10;
			// The data equal the times, because only the time vector is compared.
			write("CF-CX0" + (5 + c), t, t);
			float[] expected = new float[0];
			// C2 times strictly inside the CF window's span are dropped.
			for (float t2 : c2Times())
				if (t2 < t[0])
					expected = append(expected, t2);
			for (float t1 : t)
				expected = append(expected, t1);
			for (float t2 : c2Times())
				if (t2 > t[t.length - 1])
					expected = append(expected, t2);
			assertArrayEquals(expected, (float[]) m.getFastestSignal("jet.diagnostics.magnetics.pickupcoils.CX0" + (5 + c)).getTVector(), 0);
		}
	}

	/** The C2 sample times written by startStandIns. */
	static float[] c2Times() {
		// The float arithmetic here repeats startStandIns exactly, which allows the zero tolerance
		// at 566.
		float[] t = new float[501];
		for (int i = 0; i < t.length; i++)
			t[i] = 30 + 0.1f * i;
		return t;
	}

	static float[] append(float[] a, float v) {
		float[] b = java.util.Arrays.copyOf(a, a.length + 1);
		b[a.length] = v;
		return b;
	}

	/**
	 * CX01, S01, FL01 and H01 (channel 0 of each type) without data from 38 to 45 s: the version-2
	 * sources disable them at 40 s and enable them again at 60 s.
	 */
	@Test(timeout = 120000)
	public void version2SourcesEnableChannelsValidAgain() throws Exception {
		// Channel 0 of each sensor type gets NaN from 38 s to 45 s, so at 40 s it has no valid
		// data.
		for (int k : new int[] { 0, 7, 10, 13 }) {
			float[] t = new float[501], d = new float[t.length];
			for (int i = 0; i < t.length; i++) {
				t[i] = 30 + 0.1f * i;
				d[i] = t[i] >= 38 && t[i] <= 45 ? Float.NaN : raw(k, t[i]);
			}
			write(SENSORS[k], d, t);
		}
		JETMagneticDiagnosticsDataSource ds = new JETMagneticDiagnosticsDataSource("ds");
		ds.setConnection("pulse", new IntegerImpl("pulse", PULSE));
		ds.setTimeLimits(40, 60, 3);
		// One time node drives all four sources, so the setDouble at 612 moves them all to 60 s.
		DoubleImpl time = new DoubleImpl("time", 40);
		PickupCoils2DDataSourceJET2 pickups = new PickupCoils2DDataSourceJET2("pickups");
		SaddleCoilsDataSourceJET2 saddles = new SaddleCoilsDataSourceJET2("saddles");
		FluxLoopsDataSourceJET2 fluxloops = new FluxLoopsDataSourceJET2("fluxloops");
		HallProbes2DDataSourceJET2 hallprobes = new HallProbes2DDataSourceJET2("hallprobes");
		for (NodeImpl n : new NodeImpl[] { pickups, saddles, fluxloops, hallprobes }) {
			n.setConnection("magneticDiagnosticsDataSource", ds);
			n.setConnection("time", time);
		}
		assertFalse(pickups.getEnable()[0] || saddles.getEnable()[0] || fluxloops.getEnable()[0] || hallprobes.getEnable()[0]);
		// Hall probes are left out of this check: H02, their channel 1, has no signal.
		assertTrue(pickups.getEnable()[1] && saddles.getEnable()[1] && fluxloops.getEnable()[1]);
		time.setDouble(60);
		assertTrue(pickups.getEnable()[0]);
		assertTrue(saddles.getEnable()[0]);
		assertTrue(fluxloops.getEnable()[0]);
		assertTrue(hallprobes.getEnable()[0]);
		// After the enable requests are reset, the Hall data still has both channels, but H02
		// stays disabled.
		hallprobes.resetEnableReqestToDiagsDS();
		assertEquals(2, hallprobes.getData().length);
		assertFalse(hallprobes.getEnable()[1]);
	}

	/** Without its TFE coefficient CX02 cannot be compensated and is NaN-filled, not served raw. */
	@Test(timeout = 120000)
	public void uncompensatedSignalIsNotServedAsCompensated() throws Exception {
		// delete returns true only if the file existed, which confirms that the path names the TFE
		// signal.
		assertTrue(new File(standIns.data, "jet/" + PULSE + "/jpf/da/c2-cx02_lt_tfe.hdf").delete());
		JETMagneticDiagnosticsDataSource ds = new JETMagneticDiagnosticsDataSource("ds");
		ds.setConnection("pulse", new IntegerImpl("pulse", PULSE));
		float[] cx01 = (float[]) ds.getFastestSignal("jet.diagnostics.magnetics.pickupcoils.CX01").getData();
		float[] cx02 = (float[]) ds.getFastestSignal("jet.diagnostics.magnetics.pickupcoils.CX02").getData();
		// raw(0, 30) = 0.1 and (2e-4 + 1e-4) × 1600 = 0.48, so CX01 must read −0.38.
		assertEquals(raw(0, 30) - 3e-4 * (100 + 50 * 30), cx01[0], 1e-4);
		assertTrue(Float.isNaN(cx02[0]));
	}

	@Test(timeout = 120000)
	public void equivalentSensorsAreGroupedWithinTheTolerances() {
		JETMagnetics m = new JETMagnetics();
		m.setPulse(PULSE);
		PickupCoil2D[][] groups = m.getEquivalentPickups();
		// With the default tolerances, the pickups form 6 groups and the saddles 3, and CX07 is
		// the second member of the first pickup group.
		assertEquals(6, groups.length);
		assertEquals("jet.diagnostics.magnetics.pickupcoils.CX07", groups[0][1].getName());
		assertEquals(3, m.getEquivalentSaddles().length);
		m.setTolDist(0.002);
		// A distance tolerance of 0.002 splits the pickups into 7 groups.
		assertEquals(7, m.getEquivalentPickups().length);
		m.setTolDist(0.005);
		m.setTolAngle(0.01);
		// With distance 0.005 and angle 0.01, the query for CX07 alone yields one group.
		assertEquals(1, m.getEquivalentPickups("jet.diagnostics.magnetics.pickupcoils.CX07").length);
	}
}
