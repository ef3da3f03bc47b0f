package seed.minerva.diagnostics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

import seed.minerva.IntegerImpl;
import seed.minerva.MinervaRuntimeException;
import seed.minerva.NodeImpl;
import tests.StandInFixtures;

/**
 * With minerva.xbase.useCache=offline ServiceManager's XBaseServiceCache records reads from the
 * XBase stand-in in xbaseCache.bin; with "always" and the stand-in stopped the same reads are
 * served from that file.
 */
public class ServiceManagerTest {
	private StandInFixtures standIns;

	@After
	public void stop() throws Exception {
		standIns.stop();
	}

	@Test(timeout = 120000)
	public void readsAreRecordedThenReplayedWithTheServerStopped() throws Exception {
		standIns = new StandInFixtures();
		File cache = new File(standIns.dir);
		standIns.set("minerva.xbase.cache", cache.getPath());
		standIns.set("minerva.xbase.useCache", "offline");
		standIns.start(true);
		double[][] jet = wall(new FirstWallJET()), mast = wall(new FirstWallMast());
		standIns.ws.stop();
		assertEquals(2.295, jet[0][16], 0);
		assertEquals(-1.334, jet[1][16], 0);
		assertEquals(0.28, mast[0][8], 0);
		assertTrue(new File(cache, "xbaseCache.bin").isFile());

		standIns.set("minerva.xbase.useCache", "always");
		ServiceManager.reload();
		double[][] replayed = wall(new FirstWallJET());
		assertArrayEquals(jet[0], replayed[0], 0);
		assertArrayEquals(jet[1], replayed[1], 0);
	}

	/**
	 * Without a cache (useCache=never) a refused token is an error, and after a reload tokens are
	 * requested again; the wall extents load the wall on their own.
	 */
	@Test(timeout = 120000)
	public void tokenIsRequestedAgainAfterReloadAndExtentsLoadTheWall() throws Exception {
		standIns = new StandInFixtures();
		standIns.start(true);
		try {
			ServiceManager.getInstance().getXBaseToken("nobody", "wrong", null, null);
			fail("token for an unknown user");
		} catch (MinervaRuntimeException expected) {
		}
		ServiceManager.reload();
		assertNotNull(ServiceManager.getInstance().getXBaseToken(null, null, null, null));

		FirstWallJET jet = new FirstWallJET();
		jet.setConnection("pulse", new IntegerImpl("pulse", 76988));
		double maxR = jet.getMaxR();
		assertEquals(Arrays.stream(jet.getR()).max().getAsDouble(), maxR, 0);
	}

	private static <W extends NodeImpl & FirstWall> double[][] wall(W wall) {
		wall.setConnection("pulse", new IntegerImpl("pulse", 76988));
		return wall.getRZ();
	}
}
