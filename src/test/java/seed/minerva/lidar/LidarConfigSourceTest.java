package seed.minerva.lidar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import oneLiners.OneLiners;

import seed.minerva.GraphicalModel;
import seed.minerva.handlers.diagSystems.lidar.JetLidarTSHandler;
import tests.lidar.LidarStandIns;
import seed.minerva.lidar.dataProvision.MinervaLidarDataSource;

/**
 * The LidarConfigSource script order: the base script, then pulse-range, single-pulse and
 * pulse/frame scripts of the diagnostic, later ones overriding earlier ones; scripts for other
 * pulses or frames are not run.
 */
public class LidarConfigSourceTest {
	private LidarStandIns standIns;

	@Before
	public void start() throws Exception {
		standIns = new LidarStandIns().start(false);
		standIns.writeKE3(11);
	}

	@After
	public void stop() throws Exception {
		System.clearProperty("minerva.lidar.configPath");
		standIns.stop();
	}

	@Test(timeout = 120000)
	public void pulseAndFrameScriptsOverrideTheBaseScriptInOrder() throws Exception {
		String dir = standIns.dir + "/config";
		Files.createDirectories(Paths.get(dir));
		Files.copy(Paths.get("src/main/resources/lidar/config/config-ke3.txt"), Paths.get(dir + "/config-ke3.txt"));
		// Each overlay sets ElecSigma to a different value: 3 for the pulse range, 4 for the pulse
		// and 5 for frame 1. The asserted 5 therefore shows that the frame script was applied
		// last. VignetPivotR (range script) and UberConstValue (pulse script) keep their values
		// because no later script sets them.
		OneLiners.TextToFile(dir + "/config-ke3-p75000_76000.txt", "ElecSigma 3\nVignetPivotR 2.5\n");
		OneLiners.TextToFile(dir + "/config-ke3-p75656.txt", "ElecSigma 4\nUberConstValue 3e-24\n");
		OneLiners.TextToFile(dir + "/config-ke3-p75656-f1.txt", "ElecSigma 5\n");
		// These three scripts hold only an Error line, so building would fail if any of them were
		// run for pulse 75656, frame 1 of KE3.
		OneLiners.TextToFile(dir + "/config-ke3-p75656-f0.txt", "Error \"frame 0 script run for frame 1\"\n");
		OneLiners.TextToFile(dir + "/config-ke3-p75657.txt", "Error \"pulse 75657 script run for 75656\"\n");
		OneLiners.TextToFile(dir + "/config-ke9-p75656.txt", "Error \"KE9 script run for KE3\"\n");
		System.setProperty("minerva.lidar.configPath", dir);

		// The second KE3 frame time is the one the f1 script must match and the f0 script must
		// not.
		JetLidarTSHandler ke3 = LidarStandIns.build(new GraphicalModel("cfg"), MinervaLidarDataSource.DIAG_KE3_CORE_LIDAR, LidarStandIns.KE3_TIMES[1], LidarStandIns.KNOT_R,
				LidarStandIns.TRUE_NE, LidarStandIns.TRUE_TE);
		assertEquals(5.0, ke3.cfgSource.getElecSigma(), 0);
		assertEquals(3e-24, ke3.cfgSource.getUberConstValue(), 0);
		assertEquals(2.5, ke3.cfgSource.getVignetPivotR(), 0);
		// No overlay sets UberConstMean, so this value can only come from the copied base script.
		assertEquals(2e-24, ke3.cfgSource.getUberConstMean(), 0);
	}

	@Test(timeout = 120000)
	public void aBaseScriptWithoutTheTimingAdjustLimitsIsIncomplete() throws Exception {
		String dir = standIns.dir + "/config";
		Files.createDirectories(Paths.get(dir));
		String base = new String(Files.readAllBytes(Paths.get("src/main/resources/lidar/config/config-ke3.txt")));
		// With (?m), ^ and $ match at each line, so every TimingAdjustMin or TimingAdjustMax line
		// becomes an empty line and the rest of the base script is kept.
		OneLiners.TextToFile(dir + "/config-ke3.txt", base.replaceAll("(?m)^TimingAdjustM(in|ax) .*$", ""));
		System.setProperty("minerva.lidar.configPath", dir);

		try {
			// A value is read after building, so the test fails if the incomplete configuration is
			// accepted both while building and on first access.
			LidarStandIns.build(new GraphicalModel("cfg"), MinervaLidarDataSource.DIAG_KE3_CORE_LIDAR, LidarStandIns.KE3_TIMES[1], LidarStandIns.KNOT_R, LidarStandIns.TRUE_NE,
					LidarStandIns.TRUE_TE).cfgSource.getElecSigma();
			fail("configuration without TimingAdjustMin/Max accepted");
		} catch (RuntimeException e) {
			// The expected message may be wrapped in other exceptions, so the whole cause chain is
			// searched; any other failure is rethrown.
			for (Throwable t = e; t != null; t = t.getCause())
				if ("Config is incomplete!.".equals(t.getMessage()))
					return;
			throw e;
		}
	}
}
