/*
 * Checks that MagneticsCacheSync moves a magnetics response cache from one slave JVM to another.
 * The master's own evaluation first computes the field through the Mag3D web service from
 * StandInFixtures. The sync then makes one slave serialise its cache and the other receive it,
 * after which the service is stopped. Both slaves must still pass the master's evaluation check.
 * The sending slave is read from the logs, not fixed, and the receiver's log must show it used the
 * handed-down caches and made no request.
 */
package seed.minerva.cluster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import oneLiners.OneLiners;
import seed.minerva.ConnectionPoint;
import seed.minerva.DoubleArrayImpl;
import seed.minerva.Graph;
import seed.minerva.GraphicalModel;
import seed.minerva.LogPdfFunction;
import seed.minerva.MultivariateNormal;
import seed.minerva.Node;
import seed.minerva.NodeImpl;
import seed.minerva.StateFullNodeImpl;
import seed.minerva.cluster.common.MinervaClusterMaster;
import seed.minerva.cluster.magneticsCache.MagneticsCacheSync;
import seed.minerva.magnetics.jet.MagneticModelAxiSym;
import seed.minerva.nodetypes.DoubleArray;
import seed.minerva.nodetypes.StringValue;
import seed.minerva.physics.MagneticField;
import tests.StandInFixtures;

/**
 * A slave evaluates the graph through the Mag3D stand-in and copies its magnetics response
 * cache to the other slave, which then evaluates the same field from the copy with Mag3D stopped.
 */
public class MagneticsCacheSyncTest {
	private SlaveProcesses slaves;
	private MinervaClusterMaster master;
	/**
	 * Started in setUp before any slave, because the slaves are given its URL. Stopped in tearDown
	 * after the slaves.
	 */
	private StandInFixtures standIns;

	/** Test node: Bz of a magnetic field at fixed (R, Z) points. */
	public static class BzAtPoints extends StateFullNodeImpl implements DoubleArray {
		/**
		 * Not set in the constructor: the connection point is handed getField("field"), and
		 * setConnection fills it through that.
		 */
		MagneticField field;
		double[] r, z, bz;

		public BzAtPoints(Graph g, String name, Node field, double[] r, double[] z) {
			super(name);
			addConnectionPoint(new ConnectionPoint("field", MagneticField.class, false, getField("field")));
			g.addNode(this);
			setConnection("field", field);
			this.r = r;
			this.z = z;
		}

		public void updateState() {
			// The middle row of the points is all zeros; only the third row of the returned field,
			// Bz, is kept.
			bz = field.magneticField(new double[][] {r, new double[r.length], z})[2];
		}

		public double[] getDoubleArray() {
			// Goes through update() so bz reflects the current field before it is returned.
			update();
			return bz;
		}

		public void setDoubleArray(double[] v) {
			throw new UnsupportedOperationException();
		}
	}

	/** Test node: a fixed string. */
	public static class Text extends NodeImpl implements StringValue {
		String s;

		public Text(Graph g, String name, String s) {
			super(name);
			this.s = s;
			g.addNode(this);
		}

		public String getString() {
			return s;
		}
	}

	@Before
	public void setUp() throws Exception {
		slaves = new SlaveProcesses();
		standIns = new StandInFixtures().start(true);
	}

	@After
	public void tearDown() throws Exception {
		if (master != null)
			master.getCommsManager().shutdown(false);
		slaves.stop();
		standIns.stop();
	}

	@Test(timeout = 120000)
	public void cacheCopiedToSecondSlaveWhichEvaluatesOffline() throws Exception {
		// plasma: two current beams, free; PF coils from the stand-in's circuit set
		GraphicalModel g = new GraphicalModel("magCacheTest");
		// Two free beam currents, prior mean 500 and variance 1e4. The pos used below sets both of
		// them.
		MultivariateNormal ip = new MultivariateNormal(g, "beamCurrents", new DoubleArrayImpl(g, "ipMean", new double[] {500, 500}),
				new DoubleArrayImpl(g, "ipVar", new double[] {1e4, 1e4}), new double[] {400, 600}, 2);
		MagneticModelAxiSym mag = new MagneticModelAxiSym("magnetics");
		g.addNode(mag);
		mag.setConnection("plasmaBeamCurrents", ip);
		mag.setConnection("plasmaBeamR", new DoubleArrayImpl(g, "beamR", new double[] {2.9, 3.1}));
		mag.setConnection("plasmaBeamZ", new DoubleArrayImpl(g, "beamZ", new double[] {0.1, -0.1}));
		mag.setConnection("plasmaBeamWidth", new DoubleArrayImpl(g, "beamW", new double[] {0.2, 0.2}));
		mag.setConnection("plasmaBeamHeight", new DoubleArrayImpl(g, "beamH", new double[] {0.2, 0.2}));
		mag.setConnection("pfModelId", new Text(g, "pfModel", "jet.circuits.pf"));
		mag.setConnection("pfCurrents", new DoubleArrayImpl(g, "pfCurrents", OneLiners.linSpace(10.0, 100.0, 10.0)));
		BzAtPoints bz = new BzAtPoints(g, "bz", mag, new double[] {2.0, 3.0, 4.0}, new double[] {0.5, 1.0, -0.5});
		// Variance 1e-8 against zero data makes logP very sensitive to Bz, so a slave computing a
		// slightly different field would fail the evaluation check.
		new MultivariateNormal(g, "bzObs", bz, new DoubleArrayImpl(g, "bzVar", OneLiners.fillArray(1e-8, 3)), new double[3], 1);
		double[] pos = {450, 550};
		double logP = new LogPdfFunction(g).eval(pos); // fills the cache through the Mag3D stand-in

		// Both slaves start with empty cache folders; the one picked to send evaluates through Mag3D.
		for (int i = 1; i <= 2; i++)
			slaves.start(i, 120, "-Dminerva.mag3d.url=" + standIns.ws.url("mag3d"), "-Dminerva.magnetics.cache=" + slaves.dir + "/cache" + i);
		// Interconnects are on, since the cache goes from one slave to the other.
		master = new MinervaClusterMaster(slaves.hostsFile(), true);
		assertTrue(master.waitForInterconnects(20000, 1000));

		new MagneticsCacheSync(master).doSync(g, 3000);
		// If slave 0's log already shows serialising, slave 1 is the receiver. Otherwise slave 0
		// is, and slave 1 must log serialising within 10 s.
		int receiver = slaves.log(0).contains("Serialising last magnetics cache") ? 1 : 0;
		assertTrue(slaves.waitForLog(1 - receiver, "Serialising last magnetics cache", 10000));
		assertTrue(slaves.waitForLog(receiver, "Received mags cache transfer", 10000));
		// With the service stopped, any Mag3D request from a slave cannot succeed, so passing the
		// check depends on the copied cache.
		standIns.ws.stop();
		standIns.ws = null;

		// the receiver evaluates the field from the copied cache only, with Mag3D stopped
		master.getCommsManager().doCycleInThread(false);
		// The expected value is the logP the master computed earlier while the service was
		// running.
		master.setEvalCheckOnGraphComplete(pos, logP, false);
		assertTrue(SlaveProcesses.await(() -> master.getActiveSlaves().stream().allMatch(x -> x.evalCheckedOK), 30000));
		// Both slaves are still connected, so neither was dropped by the check.
		assertEquals(2, master.getActiveSlaves().size());
		assertTrue(slaves.log(receiver).contains("Handing down previously supplied external caches map"));
		// No "Requesting" line shows the receiver asked for no field data.
		assertFalse(slaves.log(receiver).contains("Requesting"));
	}
}
