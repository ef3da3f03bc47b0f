package tests.lidar;

import junit.extensions.TestSetup;
import junit.framework.Test;
import junit.framework.TestSuite;

/**
 * Runs the first-commit BaiscTests unchanged against the stand-ins: the MDS stand-in serving a
 * synthetic KE3 pulse (LidarStandIns.writeKE3) and the XBase stand-in for the first wall.
 */
public class BaiscTestsOnStandInsTest {
	public static Test suite() {
		return new TestSetup(new TestSuite(BaiscTests.class)) {
			private LidarStandIns standIns;

			@Override
			protected void setUp() throws Exception {
				standIns = new LidarStandIns().start(true);
				standIns.writeKE3(1);
			}

			@Override
			protected void tearDown() throws Exception {
				standIns.stop();
			}
		};
	}
}
