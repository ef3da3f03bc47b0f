package utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import descriptors.JET.PPFDesc;
import descriptors.mast.IDAMDesc;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

import signals.JET.PPF;
import signals.mast.IDAM;
import standin.mds.MdsStandInServer;
import tests.StandInFixtures;

/** MdsFetch fills the HDF5 cache from an mdsip server, then serves again from that cache alone. */
public class MdsFetchTest {
	private StandInFixtures standIns;

	@After
	public void stop() throws Exception {
		standIns.stop();
	}

	@Test
	public void fetchesIntoCacheThenServesFromIt() throws Exception {
		standIns = new StandInFixtures();
		File dir = new File(standIns.dir);
		String data = dir + "/data", cache = dir + "/cache";
		float[] ipla = { 1e6f, 2e6f, 1.5e6f }, t = { 40, 50, 60 };
		PPF ppf = new PPF(new PPFDesc(70545, "magn", "ipla"), ipla, t);
		ppf.setComment("plasma current");
		ppf.setSystemStatusFlag(1);
		ppf.writeToCache(data);
		double[] ip = { 0.1, 0.4, 0.2 }, tm = { 0.01, 0.02, 0.03 };
		new IDAM(new IDAMDesc(13500, "ip"), ip, tm).writeToCache(data);
		String list = dir + "/signals.txt";
		// The list holds a comment line, a blank line, a stored signal and one absent from the
		// data directory; the test expects ipla cached and no file for none.
		Files.write(new File(list).toPath(), "// JET signals\nppf/magn/ipla\n\nppf/magn/none\n".getBytes());

		MdsStandInServer server = new MdsStandInServer(0, data);
		server.start();
		// The server is built with port 0, so the real port is read back here.
		String port = Integer.toString(server.getPort());
		try {
			MdsFetch.main(new String[] { "jet", "70545", list, cache, "127.0.0.1", port });
			// A single signal path can stand in place of a list file.
			MdsFetch.main(new String[] { "mast", "13500", "idam/ip", cache, "127.0.0.1", port });
		} finally {
			// Stopping in finally keeps a failed fetch from leaving the server running.
			server.stop();
		}
		PPF cached = new PPF(cache + "/", new PPFDesc(70545, "magn", "ipla"));
		assertArrayEquals(ipla, (float[]) cached.getData(), 0);
		assertArrayEquals(t, (float[]) cached.getTVector(), 0);
		assertEquals("plasma current", cached.getComment());
		assertEquals(1, cached.getSystemStatusFlag());
		assertFalse("unknown signal is not cached", new File(cache + "/jet/70545/ppf/magn/none.hdf").exists());
		IDAM mast = new IDAM(cache + "/", new IDAMDesc(13500, "ip"));
		assertArrayEquals(ip, (double[]) mast.getData(), 0);
		assertArrayEquals(tm, (double[]) mast.getTVector(), 0);

		// The server is gone: both signals must now come from the cache.
		String out = StandInFixtures.stdout(() -> {
			MdsFetch.main(new String[] { "jet", "70545", "ppf/magn/ipla", cache, "127.0.0.1", port });
			MdsFetch.main(new String[] { "mast", "13500", "idam/ip", cache, "127.0.0.1", port });
		});
		// The messages are matched verbatim, so their wording must not change.
		assertTrue(out, out.contains("Retreived signal: PPF from '/jet/70545/ppf/magn/ipla'"));
		assertTrue(out, out.contains("Retreived signal: IDAM from '/mast/13500/idam/ip'"));
		// No reconnect message means no connection was tried.
		assertFalse(out, out.contains("MDS+: (Re)connecting"));
	}
}
