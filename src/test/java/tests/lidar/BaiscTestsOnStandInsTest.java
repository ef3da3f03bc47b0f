package tests.lidar;

import junit.extensions.TestSetup;
import junit.framework.Test;
import junit.framework.TestSuite;

/**
 * Runs the first-commit BaiscTests unchanged against the stand-ins: the MDS stand-in serving a
 * synthetic KE3 pulse (LidarStandIns.writeKE3) and the XBase stand-in for the first wall. The
 * settings are set before the tests are constructed, as BaiscTests reads its output folder then.
 */
public class BaiscTestsOnStandInsTest {
	public static Test suite() throws Exception {
		LidarStandIns standIns = new LidarStandIns();
		return new TestSetup(new TestSuite(BaiscTests.class)) {
			@Override
			protected void setUp() throws Exception {
				standIns.start(true);
				standIns.writeKE3(1);
			}

			@Override
			protected void tearDown() throws Exception {
				standIns.stop();
			}
		};
	}
}
