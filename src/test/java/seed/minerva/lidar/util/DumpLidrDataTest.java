package seed.minerva.lidar.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import descriptors.JET.JPFDesc;
import descriptors.JET.PPFDesc;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import mds.JetMDSFetcher;

import oneLiners.BinaryMatrixFile;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import seed.minerva.lidar.dataProvision.KE3DataProvider;
import seed.minerva.lidar.dataProvision.KE9DDataProvider;
import signals.JET.JPF;
import signals.JET.PPF;
import tests.StandInFixtures;
import seed.minerva.lidar.dataProvision.LidarDataProvider;

/**
 * dumpLidrData writes the raw KE3 and KE9 lidar data of a pulse, here synthetic raw JPFs
 * served by the MDS stand-in, to misc.txt, one data-f#.bin per frame and the calibration files.
 */
public class DumpLidrDataTest {
	private static final int PULSE = 70545, KE3_FRAMES = 3, KE3_CELLS = 64, KE9_FRAMES = 6, KE9_CELLS = 256;
	private static String dir;
	private static StandInFixtures standIns;

	@BeforeClass
	public static void startServer() throws Exception {
		standIns = new StandInFixtures();
		dir = standIns.dir;
		String data = standIns.data;
		raw(data, "ke3-cma1/000", ke3Record(0x3f));
		linear(data, "e3-stw>sta", new double[] { 0 }, new double[] { 40 });
		// a second pulse whose digitiser has channel 2 disabled
		new JPF(new JPFDesc(PULSE + 1, "dc", "ke3-cma1/000", false, true), ke3Record(0x3b)).writeToCache(data);
		new JPF(new JPFDesc(PULSE + 1, "dc", "e3-stw>sta", false, false), new double[] { 0 }, new double[] { 40 }).writeToCache(data);
		raw(data, "ti-shift", words(5, -5, 0, 10, 0, 0));
		for (int ch = 1; ch <= 6; ch++) {
			short[] gains = new short[48];
			gains[0] = 25; // mantissa, then power of ten, then the table in 50 V steps down from 3200 V
			gains[1] = -1;
			for (int i = 2; i < gains.length; i++) gains[i] = (short) (1000 + 100 * i);
			raw(data, "ke3-spho" + ch, words(gains));
			linear(data, "ke3-hv" + ch, new double[] { -3000 }, new double[] { 0 });
			raw(data, "ke3-wave<ch:00" + ch, words(650, 700, 750, 800, 0));
			raw(data, "ke3-amp<ch:00" + ch, words(12, -1, 30, 60, 0));
		}
		raw(data, "ke3-ref", words(1500, 50));
		raw(data, "ke3-fstop", words(0, 0, 100, 90, 80));
		double[] mon = new double[300], monT = new double[300];
		for (int i = 0; i < mon.length; i++) {
			monT[i] = 40 + 0.01 * i;
			mon[i] = i % 25 == 0 ? 3 : 0; // pulses of the laser energy monitor
		}
		linear(data, "e3-la-eng<mon:004", mon, monT);

		raw(data, "e9-spec:001", ke9Record());
		for (int ch = 1; ch <= 4; ch++)
			linear(data, "ke9-hv" + ch, new double[] { 2500 }, new double[] { 0 });
		float[] t = new float[KE9_FRAMES];
		for (int f = 0; f < KE9_FRAMES; f++) t[f] = 41 + 0.25f * f;
		new PPF(new PPFDesc(PULSE, "ke9d", "elas"), new float[] { 1, 1.1f, 0.9f, 1, 1.2f, 1 }, t).writeToCache(data);

		standIns.start(false);
	}

	@AfterClass
	public static void stopServer() throws Exception {
		standIns.stop();
	}

	@Test
	public void ke3() throws Exception {
		double[][] frame0 = dump("ke3", KE3_FRAMES, 6, 2e-10, 512 / 1024.0);
		// Odd cells are interpolated and dropped; the rest are inverted against the 1024 ADC units.
		for (int ch = 0; ch < 6; ch++) {
			double[] expected = new double[KE3_CELLS / 2];
			for (int j = 0; j < expected.length; j++) expected[j] = 1024 - ke3Sample(1, ch, 2 * j);
			assertArrayEquals("channel " + ch, expected, frame0[ch], 0);
		}
	}

	@Test
	public void ke9() throws Exception {
		double[][] frame0 = dump("ke9", KE9_FRAMES, 4, 2.5e-10, 1.5e-5 * 1000);
		for (int ch = 0; ch < 4; ch++) {
			double[] expected = new double[KE9_CELLS];
			for (int i = 0; i < expected.length; i++) expected[i] = 32768 - 256 * ke9Sample(1, ch, i);
			assertArrayEquals("channel " + ch, expected, frame0[ch], 0);
		}
	}

	@Test
	public void providersReadFromAStartFrame() throws Exception {
		JetMDSFetcher jmds = new JetMDSFetcher("127.0.0.1", standIns.mds.getPort(), dir + "/cache");
		KE3DataProvider ke3All = new KE3DataProvider(jmds, PULSE, LidarDataProvider.LD_SIGNAL, 0, -1, -1), ke3 = new KE3DataProvider(jmds, PULSE, LidarDataProvider.LD_SIGNAL, 1, -1, -1);
		assertEquals(KE3_FRAMES - 1, ke3.nFrames());
		assertArrayEquals(Arrays.copyOfRange(ke3All.frameTimes(), 1, KE3_FRAMES), ke3.frameTimes(), 0);
		assertArrayEquals(ke3All.signalFrame(1)[0], ke3.signalFrame(0)[0], 0);
		KE9DDataProvider ke9All = new KE9DDataProvider(jmds, PULSE), ke9 = new KE9DDataProvider(jmds, PULSE, -1, 2, -1, -1);
		assertEquals(KE9_FRAMES - 2, ke9.nFrames());
		assertArrayEquals(Arrays.copyOfRange(ke9All.frameTimes(), 2, KE9_FRAMES), ke9.frameTimes(), 0);
		for (int f = 0; f < KE9_FRAMES - 2; f++)
			assertArrayEquals(ke9All.signalFrame(f + 2)[1], ke9.signalFrame(f)[1], 0);
	}

	@Test
	public void ke3FramesFollowOnlyTheEnabledChannels() throws Exception {
		JetMDSFetcher jmds = new JetMDSFetcher("127.0.0.1", standIns.mds.getPort(), dir + "/cache");
		KE3DataProvider ke3 = new KE3DataProvider(jmds, PULSE + 1, LidarDataProvider.LD_SIGNAL, 0, -1, -1);
		assertEquals(KE3_FRAMES, ke3.nFrames());
		for (int f = 0; f < KE3_FRAMES; f++)
			for (int ch : new int[] { 0, 1, 3, 4, 5 }) {
				double[] expected = new double[KE3_CELLS / 2];
				for (int j = 0; j < expected.length; j++) expected[j] = 1024 - ke3Sample(f + 1, ch, 2 * j);
				assertArrayEquals("frame " + f + ", channel " + ch, expected, ke3.signalFrame(f)[ch], 0);
			}
	}

	@Test
	public void wrongSystemPrintsUsage() throws Exception {
		String out = StandInFixtures.stdout(() -> dumpLidrData.main(new String[] { "ke5", "" + PULSE, dir + "/none", dir + "/cache", "127.0.0.1", "" + standIns.mds.getPort() }));
		assertTrue(out, out.startsWith("args: ke3/ke9 "));
	}

	/** Runs dumpLidrData for the system, checks misc.txt and returns frame 0 as [channel][cell]. */
	private static double[][] dump(String system, int nFrames, int nChans, double dt, double adcUnit) throws Exception {
		String out = dir + "/out-" + system;
		dumpLidrData.main(new String[] { system, "" + PULSE, out, dir + "/cache", "127.0.0.1", "" + standIns.mds.getPort() });
		String[] misc = new String(Files.readAllBytes(Paths.get(out + "/" + PULSE + "/misc.txt"))).split("\n");
		String[] names = { "nChans", "nFrames", "signalDt", "ADCUnit" };
		double[] values = { nChans, nFrames, dt, adcUnit };
		assertEquals(4, misc.length);
		for (int i = 0; i < 4; i++) {
			String[] line = misc[i].split("\t");
			assertEquals(names[i], line[0]);
			assertEquals(names[i], values[i], Double.parseDouble(line[1]), 1e-12 * values[i]);
		}
		double[][] frame0 = BinaryMatrixFile.load(out + "/" + PULSE + "/data-f0.bin", true);
		assertEquals(nChans, frame0.length);
		return frame0;
	}

	/**
	 * The KE3 record: a 19-word header, 200 frame times and 200 time shifts (a -1 first marks the
	 * baseline frame), 7 two-word pointers (the 7th to the TVS block of 402 words), then baseline
	 * and frames of the channels enabled in chanMask x 64 cells.
	 */
	private static byte[] ke3Record(int chanMask) {
		int nEnabled = Integer.bitCount(chanMask);
		int times = 19, shifts = times + 200, pointers = shifts + 200, tvs = pointers + 14, samples = tvs + 402;
		short[] w = new short[samples + (KE3_FRAMES + 1) * nEnabled * KE3_CELLS];
		w[0] = 19; // header words
		w[1] = 7; // digitisers
		w[2] = 0x40; // TVS
		w[3] = 200; // frame time slots
		w[4] = KE3_FRAMES + 1;
		w[11] = 512; // mV full scale
		w[times] = -1;
		for (int f = 0; f < KE3_FRAMES; f++) {
			w[times + 1 + f] = (short) (1000 + 250 * f); // ms after the stopwatch start
			w[shifts + 1 + f] = (short) (10 * f); // us
		}
		w[pointers + 13] = (short) tvs; // high word first
		w[tvs] = KE3_FRAMES + 1;
		w[tvs + 1] = 402;
		w[tvs + 2] = (short) chanMask;
		for (int f = 0; f <= KE3_FRAMES; f++)
			for (int ch = 0, k = 0; ch < 6; ch++)
				if ((chanMask & (1 << ch)) != 0) {
					for (int j = 0; j < KE3_CELLS; j++)
						w[samples + (f * nEnabled + k) * KE3_CELLS + j] = (short) ke3Sample(f, ch, j);
					k++;
				}
		return words(w);
	}

	/** Even cells carry the signal; each odd cell is the mean of its neighbours, as the digitiser interpolates. */
	private static int ke3Sample(int f, int ch, int j) {
		if (j % 2 == 1)
			return j + 1 < KE3_CELLS ? (ke3Sample(f, ch, j - 1) + ke3Sample(f, ch, j + 1)) / 2 : ke3Sample(f, ch, j - 1);
		int k = j / 2;
		return 2 * ((k * k + 7 * ch + 13 * f) % 300) + 100;
	}

	/**
	 * The KE9 record: a text header up to "EndOfHeader" and two more bytes, then the baseline and
	 * 6 frames of 4 channels x 256 big-endian samples, all stored with the bytes of each pair swapped.
	 */
	private static byte[] ke9Record() {
		StringBuilder h = new StringBuilder("Analysis of a synthetic pulse\nR1 = 2.9\nR2 = 3.9\nZ1 = 0.1\nZ2 = 0.2\n"
				+ ":timebase:range = 5e-8\n:acquire:points = " + KE9_CELLS + "\nXinc = 2.5e-10\nTShift = 1.5\n"
				+ "PEHV = 2000\nRVig1 = 2.8\ndRVig = 0.05\nNVig = 3\n1.0\n0.9\n0.8\nLaserTriggers = " + KE9_FRAMES + "\n");
		for (int c = 1; c <= 4; c++)
			h.append("Ch" + c + "Eta = 1.0\nCh" + c + "PE = 2.0\nHVBiasCh" + c + " = 1000\nYinc" + c + " = 1.5e-5\n"
					+ "NCh" + c + "SlitFn = 3\n6500, 0.1\n7000, 1.0\n7500, 0.2\n");
		for (int f = 1; f <= KE9_FRAMES; f++)
			h.append("t_Trigger = " + f + " " + (41000000 + 250000 * (f - 1)) + "\n"); // us
		h.append("EndOfHeader\r\n");
		byte[] text = h.toString().getBytes(StandardCharsets.US_ASCII);
		byte[] b = new byte[text.length + (KE9_FRAMES + 1) * 4 * KE9_CELLS * 2];
		System.arraycopy(text, 0, b, 0, text.length);
		for (int f = 0; f <= KE9_FRAMES; f++)
			for (int ch = 0; ch < 4; ch++)
				for (int i = 0; i < KE9_CELLS; i++)
					b[text.length + ((f * 4 + ch) * KE9_CELLS + i) * 2] = (byte) ke9Sample(f, ch, i);
		for (int i = 0; i + 1 < b.length; i += 2) {
			byte tmp = b[i];
			b[i] = b[i + 1];
			b[i + 1] = tmp;
		}
		return b;
	}

	/** High byte of a KE9 sample (the low byte is 0). */
	private static int ke9Sample(int f, int ch, int i) {
		return (i * 7 + ch * 3 + f) % 100 + 10;
	}

	private static byte[] words(int... w) {
		short[] s = new short[w.length];
		for (int i = 0; i < w.length; i++) s[i] = (short) w[i];
		return words(s);
	}

	/** 16-bit words, little-endian. */
	private static byte[] words(short[] w) {
		ByteBuffer b = ByteBuffer.allocate(2 * w.length).order(ByteOrder.LITTLE_ENDIAN);
		for (short s : w) b.putShort(s);
		return b.array();
	}

	/** A raw JPF of subsystem dc, or dd for the KE9 record. */
	private static void raw(String data, String signal, byte[] bytes) throws Exception {
		new JPF(new JPFDesc(PULSE, signal.startsWith("e9") ? "dd" : "dc", signal, false, true), bytes).writeToCache(data);
	}

	private static void linear(String data, String signal, double[] values, double[] t) throws Exception {
		new JPF(new JPFDesc(PULSE, "dc", signal, false, false), values, t).writeToCache(data);
	}
}
