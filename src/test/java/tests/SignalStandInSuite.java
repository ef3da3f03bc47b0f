package tests;

import descriptors.JET.JPFDesc;
import descriptors.JET.PPFDesc;

import mds.JetMDSFetcher;

import oneLiners.OneLiners;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.junit.runners.Suite;
import org.junit.runners.Suite.SuiteClasses;

import signals.JET.JPF;
import signals.JET.PPF;
import utils.MdsFetch;

/**
 * Runs the first commit's signal tests against the stand-ins: the MDS stand-in serves the example
 * data plus the signals JetPFTests asks for, flushReq is the stand-in program, and XBase is the
 * SOAP stand-in (StandInFixtures, which restores the settings afterwards).
 */
@RunWith(Suite.class)
@SuiteClasses({ JetPFTests.class, TestMASTData.class, EfitFlushTests.class })
public class SignalStandInSuite {
	private static StandInFixtures standIns;

	@BeforeClass
	public static void startStandIns() throws Exception {
		standIns = new StandInFixtures();
		writeJetPFSignals(StandInFixtures.copyExampleData(standIns.data));
		standIns.start(true);
		String port = Integer.toString(standIns.mds.getPort());

		String tmp = System.getProperty("java.io.tmpdir");
		// TestMASTData's fetcher has a fixed outside host, so its cache is filled from the stand-in first.
		OneLiners.recursiveDelete(tmp + "/mastSignalCache");
		MdsFetch.main(new String[] { "mast", "13500", "idam/ip", tmp + "/mastSignalCache", "127.0.0.1", port });
		// JetPFTests.testReloadFromCache uses a fake host, so its signals are cached whatever the test order.
		OneLiners.recursiveDelete(tmp + "/jetSignalCache");
		JetMDSFetcher jmds = new JetMDSFetcher("127.0.0.1", standIns.mds.getPort(), tmp + "/jetSignalCache");
		for (String s : new String[] { "/jet/70545/ppf/efit/bvac", "/jet/68547/ppf/ke9d/ne", "/jet/68547/ppf/kg1v/lid3" })
			jmds.getSig(s);
	}

	@AfterClass
	public static void stopStandIns() throws Exception {
		standIns.stop();
	}

	/** The signals of JetPFTests.testSignalFetch that are not in the example data. */
	private static void writeJetPFSignals(String data) throws Exception {
		float[] t = series(100, 40, 0.1f);
		sca(data, 67730, "dg", "s5-spec:001", series(100, 1, 0.5f), t);
		sca(data, 79698, "di", "g10-q:2", series(100, 3, -0.01f), t);
		float[][] ne = new float[5][30];
		for (int x = 0; x < 5; x++) ne[x] = series(30, 5e19f - 8e18f * x, 1e17f);
		new PPF(new PPFDesc(70545, "lidr", "ne"), ne, series(5, 2.9f, 0.2f), series(30, 40, 1)).writeToCache(data);
		new PPF(new PPFDesc(65977, "magn", "ipla"), series(100, 1e6f, 2e4f), t).writeToCache(data);
		new PPF(new PPFDesc(70545, "eftf", "bvac", "mbrix"), series(3, 2.4f, 0), series(3, 50, 10)).writeToCache(data);
		PPF ke9ne = new PPF(new PPFDesc(68547, "ke9d", "ne"), series(6, 4e19f, 1e18f), series(6, 41, 0.25f));
		ke9ne.setComment("synthetic KE9 density");
		ke9ne.writeToCache(data);
		PPF lid3 = new PPF(new PPFDesc(68547, "kg1v", "lid3"), series(100, 2e19f, 1e17f), t);
		lid3.setSystemStatusFlag(1);
		lid3.writeToCache(data);
		int[] position = new int[100];
		for (int i = 0; i < position.length; i++) position[i] = i % 16;
		new JPF(new JPFDesc(70545, "df", "g4-hwp1<pos", false, false), position, t).writeToCache(data);
		new JPF(new JPFDesc(70545, "dc", "ke3-spho3", false, true), new byte[] { 25, 0, -1, -1, 16, 39 }).writeToCache(data);
	}

	private static void sca(String data, int pulse, String subsystem, String signal, float[] values, float[] t) throws Exception {
		JPFDesc desc = new JPFDesc(pulse, subsystem, signal, false, false);
		desc.setUseGETSCA(true);
		new JPF(desc, values, t).writeToCache(data);
	}

	private static float[] series(int n, float first, float step) {
		float[] v = new float[n];
		for (int i = 0; i < n; i++) v[i] = first + step * i;
		return v;
	}
}
