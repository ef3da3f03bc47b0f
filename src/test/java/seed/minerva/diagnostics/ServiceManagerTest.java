package seed.minerva.diagnostics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import seed.minerva.IntegerImpl;
import seed.minerva.NodeImpl;
import standin.ws.WsStandInServer;

/**
 * J33: with minerva.xbase.useCache=offline ServiceManager's XBaseServiceCache records reads from the
 * XBase stand-in in xbaseCache.bin; with "always" and the stand-in stopped the same reads are
 * served from that file.
 */
public class ServiceManagerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void clearSettings() {
		System.clearProperty("minerva.xbase.useCache");
		System.clearProperty("minerva.xbase.cache");
		ServiceManager.reload();
		ServiceManager.getInstance().setXBaseUrl(null);
	}

	@Test(timeout = 120000)
	public void readsAreRecordedThenReplayedWithTheServerStopped() throws Exception {
		File cache = tmp.newFolder();
		System.setProperty("minerva.xbase.cache", cache.getPath());
		WsStandInServer server = new WsStandInServer(0, "stubs/data/xbase");
		double[][] jet, mast;
		try {
			System.setProperty("minerva.xbase.useCache", "offline");
			ServiceManager.reload();
			ServiceManager.getInstance().setXBaseUrl(server.url("XBase"));
			jet = wall(new FirstWallJET());
			mast = wall(new FirstWallMast());
		} finally {
			server.stop();
		}
		assertEquals(2.295, jet[0][16], 0);
		assertEquals(-1.334, jet[1][16], 0);
		assertEquals(0.28, mast[0][8], 0);
		assertTrue(new File(cache, "xbaseCache.bin").isFile());

		System.setProperty("minerva.xbase.useCache", "always");
		ServiceManager.reload();
		double[][] replayed = wall(new FirstWallJET());
		assertArrayEquals(jet[0], replayed[0], 0);
		assertArrayEquals(jet[1], replayed[1], 0);
	}

	private static <W extends NodeImpl & FirstWall> double[][] wall(W wall) {
		wall.setConnection("pulse", new IntegerImpl("pulse", 76988));
		return wall.getRZ();
	}
}
