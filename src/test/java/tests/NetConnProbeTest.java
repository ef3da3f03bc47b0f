package tests;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import standin.mds.MdsStandInServer;

/** NetConnTest, pointed at the stand-in, prints its login reply's length word read big-endian. */
public class NetConnProbeTest {

	@Test
	public void printsFirstReplyWord() throws Exception {
		MdsStandInServer server = new MdsStandInServer(0, StandInFixtures.EXAMPLE_DATA);
		server.start();
		try {
			String out = StandInFixtures.stdout(() -> NetConnTest.main(new String[] { "127.0.0.1", Integer.toString(server.getPort()) }));
			// The 48-byte reply header starts with its length, 48, little-endian: 0x30000000.
			assertEquals("805306368", out.trim());
		} finally {
			server.stop();
		}
	}
}
