package seed.minerva.lidar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import oneLiners.BinaryMatrixFile;
import oneLiners.OneLiners;

import seed.minerva.lidar.auxiliary.TimingFromStraylight;
import tests.StandInFixtures;
import tests.lidar.LidarStandIns;

/**
 * TimingFromStraylight on a synthetic KE9 pulse served by the MDS stand-in, with the pulse
 * list and output folder given as arguments and an alternate KE9 calibration file in the cache.
 */
public class TimingFromStraylightTest {
	private LidarStandIns standIns;

	@Before
	public void start() throws Exception {
		standIns = new LidarStandIns().start(false);
		standIns.writeKE9();
	}

	@After
	public void stop() throws Exception {
		standIns.stop();
	}

	@Test(timeout = 120000)
	public void countsTheStrayLightBeforeSaturationOfTheFirstFrame() throws Exception {
		String list = standIns.dir + "/plist.txt", out = standIns.dir + "/timing";
		// The list holds one pulse per line; here it holds only LidarStandIns.PULSE.
		OneLiners.TextToFile(list, LidarStandIns.PULSE + "\n");
		// the alternate calibration doubles the header's photo-electron values (0.03)
		OneLiners.TextToFile(standIns.cache + "/common/ke9/e9calib",
				"PULSENO: 70000 80000\nDATE: synthetic\nPE: 0.06 0.06 0.06 0.06\n");

		String printed = StandInFixtures.stdout(() -> TimingFromStraylight.main(new String[] { list, out }));

		// The saturation file holds nothing but the index, so after trimming it must equal
		// KE9_SAT.
		assertEquals(Integer.toString(LidarStandIns.KE9_SAT), OneLiners.fileToText(out + "/satIdx-p0-f0.txt").trim());
		// Group 1 captures the count of the only channel that should see stray light in the
		// region: channel 0 for region 0 and channel 1 for region 1. The other channels must print
		// 0.
		assertRegion(printed, "Region 0 \\(-320 - -260\\) has 1 channels out: (\\d+), 0, 0, 0, ", 0);
		assertRegion(printed, "Region 1 \\(-200 - -40\\) has 1 channels out: 0, (\\d+), 0, 0, ", 1);
		// photo-electrons: (signal - baseline) / (850 * gain / 0.018507), gain = 0.06 ((2800 - 300) / 3000)^6
		double[][] sig = BinaryMatrixFile.mustLoad(out + "/signal-p0-f0.bin", true);
		// The gain is 0.06 × (2500/3000)^6 ≈ 0.020094, so g0 ≈ 850 × 0.020094 / 0.018507 ≈ 923
		// counts per photo-electron.
		double g0 = 850 * 0.06 * Math.pow(2500 / 3000.0, 6) / 0.018507;
		// A KE9_STRAY entry is read as {channel, sample, amplitude}, as the entry built at 143
		// also shows. The peak must come out as amplitude / g0, within one count.
		int[] peak = LidarStandIns.KE9_STRAY[0];
		assertEquals(peak[2] / g0, sig[0][peak[1]], 1.0 / g0);
		// With the default peaks, channel 3 has no stray light, so it must be zero at the same
		// sample.
		assertEquals(0, sig[3][peak[1]], 1.0 / g0);
	}

	@Test(timeout = 120000)
	public void countsTheFourthChannelToo() throws Exception {
		// Adds a third peak on channel 3, 120 samples before saturation with amplitude 20000,
		// which gives region 1 a second channel.
		standIns.writeKE9(new int[][] { LidarStandIns.KE9_STRAY[0], LidarStandIns.KE9_STRAY[1], { 3, LidarStandIns.KE9_SAT - 120, 20000 } });
		String list = standIns.dir + "/plist.txt", out = standIns.dir + "/timing";
		OneLiners.TextToFile(list, LidarStandIns.PULSE + "\n");

		String printed = StandInFixtures.stdout(() -> TimingFromStraylight.main(new String[] { list, out }));

		// Channel 1 may print any count here; the capture group checks channel 3.
		assertRegion(printed, "Region 1 \\(-200 - -40\\) has 2 channels out: 0, \\d+, 0, (\\d+), ", 1);
	}

	/**
	 * Only the first match counts. The whole printed output is the failure message when no line
	 * matches, and the captured count must be at least 5.
	 */
	private static void assertRegion(String printed, String line, int region) {
		Matcher m = Pattern.compile(line).matcher(printed);
		assertTrue(printed, m.find());
		assertTrue("region " + region + " count " + m.group(1), Integer.parseInt(m.group(1)) >= 5);
	}
}
