package tests.lidar;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Random;

import descriptors.JET.JPFDesc;
import descriptors.JET.PPFDesc;

import oneLiners.OneLiners;

import seed.minerva.DoubleImpl;
import seed.minerva.GraphicalModel;
import seed.minerva.IntegerImpl;
import seed.minerva.Multivariate;
import seed.minerva.diagnostics.ServiceManager;
import seed.minerva.handlers.diagSystems.lidar.JetLidarTSHandler;
import seed.minerva.nodetypes.ScalarND;

import signals.JET.JPF;
import signals.JET.PPF;
import tests.StandInFixtures;
import seed.minerva.lidar.model.PlasmaSignalOnADCTimebase;
import seed.minerva.lidar.dataProvision.MinervaLidarDataSource;

/**
 * Test support: the stand-ins of {@link StandInFixtures} with synthetic raw KE3/KE9 lidar pulses
 * written into the data folder with the project's own Signal.writeToCache, in the raw JPF layouts
 * KE3DataProvider and KE9DDataProvider parse. The KE3 frames are the lidar model's own prediction
 * at known ne/Te plus noise of the model's variance. cwd = project root.
 */
public class LidarStandIns extends StandInFixtures {
	public static final int PULSE = BaiscTests.pulse;
	/** KE3 frame times (s); the middle one is BaiscTests.time. */
	public static final double[] KE3_TIMES = { 58.876, 59.126, 59.376 };
	public static final int KE3_LEN = 512;
	/** The true profiles: linear between knots at R = KNOT_R, ne in 1e19 m^-3 and Te in keV (the model units). */
	public static final double[] KNOT_R = { 1.8, 2.95, 4.1 }, TRUE_NE = { 2, 4, 3 }, TRUE_TE = { 1.5, 3, 2 };
	/** KE9 saturation sample of channel 2 and the stray light peaks {channel, sample, height (ADCU)}. */
	public static final int KE9_SAT = 1200;
	public static final int[][] KE9_STRAY = { { 0, KE9_SAT - 290, 20000 }, { 1, KE9_SAT - 120, 20000 } };

	public LidarStandIns() throws IOException {
	}

	@Override
	public LidarStandIns start(boolean withXBase) throws Exception {
		super.start(withXBase);
		return this;
	}

	/** Drops the fetched signals (memory and disk cache), keeping other cache files such as the scattering tables. */
	public void dropFetchedSignals() {
		ServiceManager.reload();
		OneLiners.recursiveDelete(cache + "/jet");
	}

	// ---- KE3 ----

	/**
	 * Writes a KE3 pulse: calibration signals, lidr PPFs of the true profiles, and raw frames
	 * predicted by JetLidarTSHandler (EVALMODE 2, plasma on) at the true profiles, with Gaussian
	 * noise of the predicted variance (seeded) and ADC rounding.
	 */
	public void writeKE3(long seed) throws IOException {
		double[][] baseline = new double[6][KE3_LEN];
		for (int ch = 0; ch < 6; ch++)
			for (int i = 0; i < KE3_LEN; i++)
				baseline[ch][i] = Math.rint(100 + 3 * Math.sin(i / 40.0 + ch));
		Random rnd = new Random(seed);
		double[][][] frames = new double[KE3_TIMES.length][6][KE3_LEN];
		// the model needs the pulse's data (sizes, gains, spectra, baseline), so it runs on placeholder
		// frames first: the baseline with noise (flat frames would look interpolated to the provider)
		for (double[][] frame : frames)
			for (int ch = 0; ch < 6; ch++)
				for (int i = 0; i < KE3_LEN; i++)
					frame[ch][i] = baseline[ch][i] + rnd.nextInt(7) - 3;
		double[] r = OneLiners.linSpace(1.5, 4.5, 31);
		double[][] ne = new double[r.length][KE3_TIMES.length], te = new double[r.length][KE3_TIMES.length], z = new double[r.length][KE3_TIMES.length];
		for (int i = 0; i < r.length; i++)
			for (int f = 0; f < KE3_TIMES.length; f++) {
				ne[i][f] = profile(TRUE_NE, r[i]) * 1e19;
				te[i][f] = profile(TRUE_TE, r[i]) * 1e3;
				z[i][f] = 0.1;
			}
		new PPF(new PPFDesc(PULSE, "lidr", "ne"), ne, r, KE3_TIMES).writeToCache(data);
		new PPF(new PPFDesc(PULSE, "lidr", "te"), te, r, KE3_TIMES).writeToCache(data);
		new PPF(new PPFDesc(PULSE, "lidr", "z"), z, r, KE3_TIMES).writeToCache(data);
		writeKE3Calibrations();
		writeKE3Raw(baseline, frames);
		GraphicalModel g = new GraphicalModel("ke3-synth");
		JetLidarTSHandler ke3 = build(g, MinervaLidarDataSource.DIAG_KE3_CORE_LIDAR, KE3_TIMES[1], KNOT_R, TRUE_NE, TRUE_TE);
		double[][] mean = ke3.adcSignal.getADCUPerADCU(), sigma2 = ke3.adcSignal.getADCUPerADCUSigma2();
		for (double[][] frame : frames)
			for (int ch = 0; ch < 6; ch++)
				for (int i = 0; i < KE3_LEN; i++)
					frame[ch][i] = Math.min(1024, Math.rint(mean[ch][i] + rnd.nextGaussian() * Math.sqrt(sigma2[ch][i])));
		writeKE3Raw(baseline, frames);
		dropFetchedSignals();
	}

	/** The true profile p (at KNOT_R, constant outside) at R. */
	static double profile(double[] p, double r) {
		if (r <= KNOT_R[0])
			return p[0];
		for (int k = 1; k < KNOT_R.length; k++)
			if (r <= KNOT_R[k])
				return p[k - 1] + (p[k] - p[k - 1]) * (r - KNOT_R[k - 1]) / (KNOT_R[k] - KNOT_R[k - 1]);
		return p[p.length - 1];
	}

	/**
	 * A lidar model (diag 1 KE3, 2 KE9) in g for PULSE at time t, with ne and Te linear between
	 * knots at knotR (uniform priors, parameter nodes "ne_par"/"Te_par", set to ne and te),
	 * evaluating the plasma signal in EVALMODE 2.
	 */
	public static JetLidarTSHandler build(GraphicalModel g, int diag, double t, double[] knotR, double[] ne, double[] te) {
		IntegerImpl pulse = new IntegerImpl("pulse", PULSE);
		DoubleImpl time = new DoubleImpl("time", t);
		g.add(pulse, time);
		ScalarND neND = BaiscTests.addNeTeRProfiles(g, "ne", knotR[0], knotR[knotR.length - 1], knotR.length, 0, 0, 20);
		ScalarND teND = BaiscTests.addNeTeRProfiles(g, "Te", knotR[0], knotR[knotR.length - 1], knotR.length, 0, 0, 20);
		((Multivariate) g.getNode("ne_par")).setDoubleArray(ne.clone());
		((Multivariate) g.getNode("Te_par")).setDoubleArray(te.clone());
		JetLidarTSHandler lidar = new JetLidarTSHandler();
		lidar.build(g, pulse, time, diag, neND, teND);
		lidar.plasmaSignalOnADCTimebase.setEvalMode(PlasmaSignalOnADCTimebase.EVALMODE_CONVOLUTION_ERROR_COMPENSATED);
		lidar.adcSignal.setEvalPlasma(true);
		return lidar;
	}

	void writeKE3Calibrations() throws IOException {
		String p = "jet/" + PULSE + "/jpf/dc/";
		jpf(p + "e3-stw>sta", new double[] { 0 }, new double[] { 40.0 });
		// energy monitor at 10 ms from 40 s: base 0.1 and a 3 J pulse 20 ms after each frame
		double[] t = new double[2500], e = new double[t.length];
		for (int i = 0; i < t.length; i++) {
			t[i] = 40.0 + i * 0.01;
			e[i] = 0.1;
		}
		for (double tf : KE3_TIMES)
			e[(int) ((tf - 40.0) / 0.01) + 2] += 3.0;
		jpf(p + "e3-la-eng<mon:004", e, t);
		raw(p + "ti-shift#raw", new int[6]);
		// vignetting from R = 1.8 m in 0.1 m steps
		int[] vig = new int[2 + 25];
		for (int i = 0; i < 25; i++)
			vig[i + 2] = (int) Math.rint(100 - 10 * Math.pow((1.8 + 0.1 * i - 3.0) / 1.2, 2));
		raw(p + "ke3-ref#raw", new int[] { 1800, 100 });
		raw(p + "ke3-fstop#raw", vig);
		// filter bands (Angstrom), laser at 6940
		int[][] bands = { { 4000, 4900 }, { 4900, 5600 }, { 5600, 6150 }, { 6150, 6550 }, { 6550, 6850 }, { 7000, 7600 } };
		for (int ch = 0; ch < 6; ch++) {
			jpf(p + "ke3-hv" + (ch + 1), new double[] { -1800 }, new double[] { 40.0 });
			// gain table: mantissa 10, exponent -1, then 48 entries (50 V steps down from 3200 V)
			int[] spho = new int[50];
			spho[0] = 10;
			spho[1] = -1;
			for (int i = 2; i < 50; i++)
				spho[i] = 6000;
			raw(p + "ke3-spho" + (ch + 1) + "#raw", spho);
			// wavelengths (zero terminated) and amplitudes (relative sensitivity 10e-1 first)
			int n = (bands[ch][1] - bands[ch][0]) / 50 + 3;
			int[] wave = new int[n + 1], amp = new int[n + 1];
			amp[0] = 10;
			amp[1] = -1;
			for (int i = 0; i < n; i++) {
				wave[i] = bands[ch][0] - 50 + 50 * i;
				if (i > 0)
					amp[i + 1] = (i == 0 || i == n - 1) ? 0 : 100;
			}
			String c = String.format("%03d", ch + 1);
			raw(p + "ke3-wave<ch:" + c + "#raw", wave);
			raw(p + "ke3-amp<ch:" + c + "#raw", amp);
		}
	}

	/** The raw KE3 digitiser record: JPF header, frame times, channel pointers, TVS block and the frames (baseline first). */
	void writeKE3Raw(double[][] baseline, double[][][] frames) throws IOException {
		int nF = frames.length, tvs = 19 + 200 + 200 + 14, start = tvs + 402;
		int[] w = new int[start + (nF + 1) * 6 * KE3_LEN];
		w[0] = 19;
		w[1] = 7;
		w[2] = 0x40;
		w[3] = 200;
		w[4] = nF + 1;
		w[11] = 512; // mV full scale: 0.5 mV per ADC unit
		w[19] = -1; // baseline frame marker
		for (int f = 0; f < nF; f++)
			w[20 + f] = (int) Math.rint((KE3_TIMES[f] - 40.0) * 1000);
		for (int ch = 0; ch < 7; ch++)
			w[419 + 2 * ch + 1] = tvs; // (high, low) words; only channel 7's is read
		w[tvs] = nF + 1;
		w[tvs + 1] = 402;
		w[tvs + 2] = 0x3f;
		for (int f = 0; f <= nF; f++)
			for (int ch = 0; ch < 6; ch++)
				for (int i = 0; i < KE3_LEN; i++)
					w[start + (f * 6 + ch) * KE3_LEN + i] = (int) (1024 - (f == 0 ? baseline : frames[f - 1])[ch][i]);
		raw("jet/" + PULSE + "/jpf/dc/ke3-cma1/000#raw", w);
	}

	/** The EFIT PPFs of the MDS stand-in's example pulse 70545 (slices at 50, 60 and 70 s) as those of PULSE. */
	public void writeEFIT() throws IOException {
		Path from = Paths.get("stubs/data/mds/jet/70545/ppf/efit"), to = Paths.get(data + "/jet/" + PULSE + "/ppf/efit");
		Files.createDirectories(to);
		try (DirectoryStream<Path> files = Files.newDirectoryStream(from)) {
			for (Path f : files)
				Files.copy(f, to.resolve(f.getFileName()));
		}
	}

	// ---- KE9 ----

	/**
	 * Writes a KE9 pulse: six frames of 4 x 2048 samples after a baseline frame (1000 ADCU), the
	 * header text of calibrations, HV signals and the ke9d/elas laser energies. Channel 2 saturates
	 * at KE9_SAT in every frame, with the KE9_STRAY peaks (FWHM 10 samples) before it.
	 */
	public void writeKE9() throws IOException {
		writeKE9(KE9_STRAY);
	}

	/** As writeKE9(), with the given stray-light peaks ({ channel, sample, height }) instead of KE9_STRAY. */
	public void writeKE9(int[][] stray) throws IOException {
		int n = 2048, nF = 6;
		StringBuilder h = new StringBuilder("Analysis synthetic\nR1 3.6\nR2 3.9\nZ1 0.2\nZ2 0.3\n");
		for (int ch = 1; ch <= 4; ch++)
			h.append("Ch" + ch + "Eta 1.0\nCh" + ch + "PE 0.03\nHVBiasCh" + ch + " 300\nchannel" + ch + ":range = 1.0;\nYinc" + ch
					+ " 1.5e-5\nNCh" + ch + "SlitFn 3\n" + (600 + 20 * ch) + " 0\n" + (610 + 20 * ch) + " 1\n" + (620 + 20 * ch) + " 0\n");
		h.append("timebase:range = 5e-08;\nacquire:points = 2048;\nXinc 5e-11\nTShift 0.5\nRVig1 3.6\ndRVig 0.1\nNVig 4\n1\n1\n1\n1\n");
		h.append("LaserTriggers 6\nt_Trigger");
		for (int f = 0; f < nF; f++)
			h.append(" " + (59.0 + 0.25 * f) * 1e6); // non-integer text selects the one-line form
		h.append("\n");
		if ((h.length() + 13) % 2 != 0)
			h.append(" ");
		h.append("EndOfHeader\r\n");
		byte[] b = new byte[h.length() + (nF + 1) * 4 * n * 2];
		System.arraycopy(h.toString().getBytes("US-ASCII"), 0, b, 0, h.length());
		for (int f = 0; f <= nF; f++)
			for (int ch = 0; ch < 4; ch++)
				for (int i = 0; i < n; i++) {
					double v = 1000;
					if (f > 0) {
						if (ch == 2 && i >= KE9_SAT)
							v = 65500;
						for (int[] s : stray)
							if (s[0] == ch)
								v += s[2] * Math.exp(-0.5 * Math.pow((i - s[1]) / (10 / 2.3548), 2));
					}
					// the provider reads 32768 - hi*256 + lo from a signed high and an unsigned low byte
					int t = 32768 - (int) Math.rint(v), hi = Math.floorDiv(t + 255, 256);
					int j = h.length() + ((f * 4 + ch) * n + i) * 2;
					b[j] = (byte) hi;
					b[j + 1] = (byte) (hi * 256 - t);
				}
		for (int i = 0; i + 1 < b.length; i += 2) { // stored with each byte pair swapped
			byte tmp = b[i];
			b[i] = b[i + 1];
			b[i + 1] = tmp;
		}
		new JPF(new JPFDesc("jet/" + PULSE + "/jpf/dd/e9-spec:001#raw"), b).writeToCache(data);
		for (int ch = 1; ch <= 4; ch++)
			jpf("jet/" + PULSE + "/jpf/dc/ke9-hv" + ch, new double[] { 2800 }, new double[] { 40.0 });
		double[] times = new double[nF], elas = new double[nF];
		for (int f = 0; f < nF; f++) {
			times[f] = 59.0 + 0.25 * f;
			elas[f] = 1.0;
		}
		new PPF(new PPFDesc(PULSE, "ke9d", "elas"), elas, times).writeToCache(data);
	}

	// ---- signal writers ----

	void jpf(String path, double[] d, double[] t) throws IOException {
		new JPF(new JPFDesc(path), d, t).writeToCache(data);
	}

	/** A raw JPF of little-endian 16-bit words. */
	void raw(String path, int[] words) throws IOException {
		ByteBuffer b = ByteBuffer.allocate(2 * words.length).order(ByteOrder.LITTLE_ENDIAN);
		for (int w : words)
			b.putShort((short) w);
		new JPF(new JPFDesc(path), b.array()).writeToCache(data);
	}
}
