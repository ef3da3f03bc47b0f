/*
 * Runs the cluster master against real slave JVMs started by SlaveProcesses on loopback. Each test
 * launches its slaves, builds a MinervaClusterMaster from the hosts file listing their ports, then
 * drives one job type: graph push with evaluation check, Hessian, island GA, linear Gaussian
 * inversion, or distributed Metropolis-Hastings. Each result is compared with the same computation
 * done locally on the master or with an analytic value. Slave progress is seen only by polling log
 * files and the master's SlaveInfo flags through SlaveProcesses.await, so every wait is bounded.
 * The temp directory made in setUp holds logs, the hosts file and job output, and tearDown removes
 * it.
 */
package seed.minerva.cluster;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import oneLiners.BinaryMatrixFile;
import oneLiners.OneLiners;
import seed.digeom.operators.function.OpFuncLinearTransform;
import seed.mcmc.GaussianProposalRMW;
import seed.minerva.DoubleArrayImpl;
import seed.minerva.DoubleMatrixImpl;
import seed.minerva.GraphicalModel;
import seed.minerva.LinearGaussianInversion;
import seed.minerva.LogPdfFunction;
import seed.minerva.MultivariateNormal;
import seed.minerva.TruncatedMultivariateNormal;
import seed.minerva.cluster.common.MinervaClusterMaster;
import seed.minerva.cluster.common.SlaveInfo;
import seed.minerva.cluster.functionOps.ClusterFunctionOperations;
import seed.minerva.cluster.genetic.ClusterGeneticAlgorithm;
import seed.minerva.cluster.genetic.GAMasterConfig;
import seed.minerva.cluster.linearGaussian.ClusterLinearGaussianInversion;
import seed.minerva.cluster.mcmc.distributed.ClusterDistributedMetropolisHastingsSampler;
import seed.minerva.cluster.mcmc.distributed.DMHMasterConfig;
import seed.minerva.cluster.mcmc.distributed.DMHSample;
import seed.minerva.cluster.mcmc.distributed.DMHSlaveModule;
import seed.optimization.genetic.SuperGeneticMk2Config;

/**
 * The cluster jobs on loopback: slaves are MinervaClusterServer child processes, the master runs
 * here. Each test starts its own slaves; @After stops the master's comms and the slaves.
 */
public class ClusterJobsTest {
	/**
	 * Recreated in every setUp, so no process, port or file list is carried from one test to the
	 * next.
	 */
	private SlaveProcesses slaves;
	/**
	 * Stays null in the tests that only launch a process by hand, which is why tearDown checks it
	 * before shutting comms down.
	 */
	private MinervaClusterMaster master;

	@Before
	public void setUp() throws Exception {
		slaves = new SlaveProcesses();
		// Set before any master exists, so master-side dumps land inside the per-test directory
		// that slaves.stop() deletes. tearDown clears it so later tests in the same JVM do not
		// inherit it.
		System.setProperty("minerva.cluster.linearGaussian.tmpPath", slaves.dir + "/lgi"); // master's LGI dumps
	}

	@After
	public void tearDown() throws Exception {
		// Order in tearDown: the master's comms first, then the slave processes, then the
		// property.
		if (master != null)
			master.getCommsManager().shutdown(false);
		slaves.stop();
		System.clearProperty("minerva.cluster.linearGaussian.tmpPath");
	}

	/** Starts n slaves and a master dialling them. */
	private void startCluster(int n, boolean interconnects) throws Exception {
		// Ids start at 1, as passed to -i, with 120 as the -t value. Each start blocks until that
		// slave's start-up line gives its port, so the hosts file written next lists all n ports.
		for (int i = 1; i <= n; i++)
			slaves.start(i, 120);
		// Created only after every slave is listening. interconnects is passed through; only tests
		// that check slave-to-slave links turn it on.
		master = new MinervaClusterMaster(slaves.hostsFile(), interconnects);
	}

	/** Free x ~ N(0, priorVar I) observed directly as y with unit variance. */
	private static GraphicalModel gaussianGraph(double priorVar, double[] y) {
		GraphicalModel g = new GraphicalModel("clusterTest");
		int n = y.length;
		// With prior variance v and unit observation variance, each posterior mean is y*v/(v+1).
		// For v = 1e4 and y = 5 that is about 5*(1 - 1e-4), the value checked in
		// checkLinearGaussian.
		DoubleArrayImpl mean = new DoubleArrayImpl(g, "priorMean", new double[n]);
		DoubleArrayImpl var = new DoubleArrayImpl(g, "priorVar", OneLiners.fillArray(priorVar, n));
		MultivariateNormal x = new MultivariateNormal(g, "x", mean, var, new double[n], 2);
		// y takes the node x as its mean and carries the data array as its value, so each y_i
		// observes x_i directly.
		new MultivariateNormal(g, "y", x, new DoubleArrayImpl(g, "obsVar", OneLiners.fillArray(1.0, n)), y, 1);
		return g;
	}

	/** Start-up lines, listening on the port, exit after the idle timeout. */
	@Test(timeout = 60000)
	public void slaveStartsListensAndTimesOut() throws Exception {
		File log = new File(slaves.dir, "j02.log");
		// Launched by hand rather than through start(), so the -t idle timeout can be 2 and the
		// log name chosen. Adding the process to slaves.procs next lets tearDown kill it if an
		// assertion fails first.
		Process p = new ProcessBuilder(SlaveProcesses.command(new ArrayList<String>(), "-i", "1", "-p", "" + SlaveProcesses.freePort(), "-t", "2"))
				.redirectErrorStream(true).redirectOutput(log).start();
		slaves.procs.add(p);
		int port = SlaveProcesses.waitForPort(log, p, 30000);
		// One connect-and-close shows the port accepts connections. No traffic follows, so the
		// short idle timeout should end the process with exit code 0.
		new Socket(InetAddress.getLoopbackAddress(), port).close();
		assertTrue(p.waitFor(30, TimeUnit.SECONDS));
		assertEquals(0, p.exitValue());
		// Read only after the process has exited, so the log holds all of its output.
		String out = OneLiners.fileToText(log.getPath());
		assertTrue(out, out.contains("LocalID = 1, default port = " + port));
		assertTrue(out, out.contains("Terminating server"));
	}

	@Test(timeout = 60000)
	public void slaveBadArgumentsPrintUsage() throws Exception {
		// No output file here: readAllBytes reads the merged stdout and stderr until the child
		// closes them, before waitFor is called.
		Process p = new ProcessBuilder(SlaveProcesses.command(new ArrayList<String>(), "--bogus")).redirectErrorStream(true).start();
		slaves.procs.add(p);
		String out = new String(p.getInputStream().readAllBytes());
		assertTrue(p.waitFor(30, TimeUnit.SECONDS));
		assertEquals(255, p.exitValue());
		assertTrue(out, out.contains("Unrecognised option '--bogus'") && out.contains("Usage:"));
	}

	/** Two meshed slaves get the graph, ack its CRC and pass the evaluation check. */
	@Test(timeout = 90000)
	public void graphPushChecksumsEvalCheckAndInterconnects() throws Exception {
		startCluster(2, true);
		// Both directions are checked below because each SlaveInfo keeps its own list of
		// interconnected slaves.
		assertTrue(master.waitForInterconnects(20000, 1000));
		// Captured by the lambda below, so the same two SlaveInfo objects are polled later.
		List<SlaveInfo> s = master.getActiveSlaves();
		assertEquals(2, s.size());
		assertTrue(s.get(0).interconnectedSlaves.contains(s.get(1)));
		assertTrue(s.get(1).interconnectedSlaves.contains(s.get(0)));

		GraphicalModel g = gaussianGraph(100, new double[] {1, 2, 3});
		master.setGraph(g);
		master.forceGraphDistributionCheck();
		double[] pos = {0.5, 1, 1.5};
		// The expected value is the master's own log-density at pos. Each slave must reproduce it
		// on the graph it deserialised before its evalCheckedOK is set.
		master.setEvalCheckOnGraphComplete(pos, new LogPdfFunction(g).eval(pos), false);
		assertTrue(SlaveProcesses.await(() -> s.get(0).evalCheckedOK && s.get(1).evalCheckedOK, 30000));
		// Equal CRCs show that both slaves deserialised exactly the graph the master now holds.
		long crc = master.getCurrentGraphCRC().getValue();
		assertEquals(crc, s.get(0).lastGraphDeserialsedCRC.getValue());
		assertEquals(crc, s.get(1).lastGraphDeserialsedCRC.getValue());
	}

	/** A slave whose evaluation disagrees with the master's is dropped. */
	@Test(timeout = 90000)
	public void evalCheckMismatchDropsSlave() throws Exception {
		startCluster(1, false);
		// Without interconnects this test starts a comms cycle thread itself and waits for the one
		// slave to register before pushing the graph.
		master.getCommsManager().doCycleInThread(false);
		assertTrue(SlaveProcesses.await(() -> master.getActiveSlaves().size() == 1, 20000));
		GraphicalModel g = gaussianGraph(100, new double[] {1, 2});
		master.setGraph(g);
		master.forceGraphDistributionCheck();
		double[] pos = {0.5, 1};
		// Adding 1 to the expected value makes the slave's result disagree. The master drops it,
		// and the slave's own log records the lost connection.
		master.setEvalCheckOnGraphComplete(pos, new LogPdfFunction(g).eval(pos) + 1, false);
		// Taken while the slave is still active, so its comms can be polled after it has been
		// dropped.
		SlaveInfo s = master.getActiveSlaves().get(0);
		assertTrue(SlaveProcesses.await(() -> !s.comms.isConnected(), 30000));
		assertTrue(!s.evalCheckedOK && slaves.waitForLog(0, "Lost connection to master", 10000));
	}

	/** The Hessian from the slave equals the same finite differences on the master. */
	@Test(timeout = 90000)
	public void hessianEqualsMasterLocal() throws Exception {
		startCluster(1, false);
		GraphicalModel g = new GraphicalModel("hessianTest");
		// Worked value for the final check: det(cov) = 4*1.75 - 1.5*1.5 = 4.75, and the cofactor
		// of [0][0] is 2*1 - 0.25 = 1.75. So (cov^-1)[0][0] = 1.75/4.75, and adding 1/obsVar[0] =
		// 1 gives the diagonal magnitude.
		double[][] cov = {{4, 1.5, 0}, {1.5, 2, -0.5}, {0, -0.5, 1}};
		MultivariateNormal x = new MultivariateNormal(g, "x", new DoubleArrayImpl(g, "m", new double[] {1, -1, 0.5}),
				new DoubleMatrixImpl(g, "cov", cov), new double[] {0.2, -0.3, 0.1}, 2);
		new MultivariateNormal(g, "y", x, new DoubleArrayImpl(g, "obsVar", new double[] {1, 0.5, 2}), new double[] {2, 0, 1}, 1);
		LogPdfFunction f = new LogPdfFunction(g);
		OpFuncLinearTransform tf = f.getTransformedFunction();
		double[] pos = tf.transform(g.getFreeParameters());
		// The loop below expects this 0.01 to act as a fraction of each parameter's typical range,
		// applied around the untransformed start point.
		double[][] h = new ClusterFunctionOperations(master, g, f, tf).getHessian(pos, 0.01);

		double[] p0 = tf.transformBack(pos);
		double[][] r = f.getTypicalRanges();
		for (int i = 0; i < 3; i++)
			for (int j = i; j < 3; j++) {
				// Cross difference: f is evaluated at (+di/2,+dj/2), (+,-), (-,-), (-,+) around
				// p0, moving one coordinate at a time, and (pp - pm - mp + mm) is divided by
				// di*dj. For i == j the same index moves twice, so this becomes (f(p0+di) - 2f(p0)
				// + f(p0-di))/di^2.
				double di = 0.01 * (r[i][1] - r[i][0]), dj = 0.01 * (r[j][1] - r[j][0]);
				double[] p = p0.clone();
				p[i] += di / 2; p[j] += dj / 2;
				double pp = f.eval(p);
				p[j] -= dj;
				double pm = f.eval(p);
				p[i] -= di;
				double mm = f.eval(p);
				p[j] += dj;
				double mp = f.eval(p);
				double local = (pp - pm - mp + mm) / di / dj;
				// The 1e-9 relative tolerance holds only if the slave used the same points and
				// steps. Checking both h[i][j] and h[j][i] also requires a symmetric result.
				assertEquals(local, h[i][j], 1e-9 * Math.abs(local) + 1e-12);
				assertEquals(local, h[j][i], 1e-9 * Math.abs(local) + 1e-12);
			}
		// and it is the Gaussian's: -(cov^-1 + diag(1/obsVar))
		assertEquals(-(1.75 / 4.75 + 1), h[0][0], 1e-4);
	}

	/**
	 * The island GA on two slaves finds the MAP of a bounded Gaussian; a genome merged on the
	 * master reaches both slaves; stopAllGAs stops both.
	 */
	@Test(timeout = 150000)
	public void geneticAlgorithmReachesMAP() throws Exception {
		startCluster(2, false);
		GraphicalModel g = new GraphicalModel("gaTest");
		double[] y = {1, -2, 0.5};
		// Each component has mean 0, variance 100 and bounds [-5, 5], and is observed once with
		// unit variance.
		TruncatedMultivariateNormal x = new TruncatedMultivariateNormal(g, "x", new DoubleArrayImpl(g, "m", new double[3]),
				new DoubleArrayImpl(g, "v", OneLiners.fillArray(100, 3)), new DoubleArrayImpl(g, "low", OneLiners.fillArray(-5, 3)),
				new DoubleArrayImpl(g, "high", OneLiners.fillArray(5, 3)), new double[3], 2);
		new MultivariateNormal(g, "y", x, new DoubleArrayImpl(g, "obsVar", OneLiners.fillArray(1.0, 3)), y, 1);

		GAMasterConfig cfg = new GAMasterConfig();
		cfg.slaveConfig = new SuperGeneticMk2Config();
		cfg.slaveConfig.populationSize = 30;
		cfg.timePerPopDownloadToMaster = 300;
		ClusterGeneticAlgorithm ga = new ClusterGeneticAlgorithm(g, master, cfg);
		OpFuncLinearTransform tf = (OpFuncLinearTransform) ga.getObjectiveFunction();
		// Worked MAP: y*100/101 gives 0.990, -1.980 and 0.495. All lie well inside [-5, 5], so the
		// bounds do not move the mode.
		double[] map = OneLiners.arrayMultiply(y, 100.0 / 101.0);
		double best = tf.eval(tf.transform(map));
		// Starts at 4 in every component, far from the mode.
		ga.init(tf.transform(new double[] {4, 4, 4}));
		long t0 = System.currentTimeMillis();
		// The objective is treated as minimised: refine(500) is repeated while the GA's value is
		// still above best by more than 1e-3, or until 60 s have passed. The assertions after the
		// loop decide which of the two ended it.
		while (ga.getCurrentValue() > best + 1e-3 && System.currentTimeMillis() - t0 < 60000)
			ga.refine(500);
		assertEquals(best, ga.getCurrentValue(), 1e-3);
		assertArrayEquals(map, tf.transformBack(ga.getCurrentPos()), 0.1);

		// A single genome at the MAP is merged. Each slave logs nPop=1 when it merges, showing the
		// master forwarded it to both.
		ga.MergePopulationCrossSection(new double[][] {tf.transform(map)}, new double[] {best});
		for (int i = 0; i < 2; i++)
			assertTrue(slaves.waitForLog(i, "nPop=1, merging... done.", 10000));

		ga.stopAllGAs(5000);
		for (int i = 0; i < 2; i++)
			assertTrue(slaves.waitForLog(i, "Stopping GA on request of server", 10000));
	}

	/** In plain mode, the posterior equals LinearGaussianInversion's on the master. */
	@Test(timeout = 120000)
	public void linearGaussianEqualsLocal() throws Exception {
		startCluster(1, false);
		// linSpace(0, 5, 1) gives six observations, matching the six covariance rows and index 5
		// checked in checkLinearGaussian.
		checkLinearGaussian(new ClusterLinearGaussianInversion(master, gaussianGraph(1e4, OneLiners.linSpace(0.0, 5.0, 1.0))));
	}

	/** In dMath mode, rows stay on two slaves, lgidmath (stand-in, via the mpirun stand-in) solves. */
	@Test(timeout = 120000)
	public void linearGaussianDMathEqualsLocal() throws Exception {
		// A command prefix made of the JVM, this classpath and a package name. Each slave setting
		// below appends a class name to it, so the MPI launcher and solver run as Java programs
		// from the test classpath.
		String java = System.getProperty("java.home") + "/bin/java -cp " + System.getProperty("java.class.path") + " standin.lgidmath.";
		// Each slave gets its own staging directory under slaves.dir, so their files do not
		// collide and stop() removes them.
		for (int i = 1; i <= 2; i++)
			slaves.start(i, 120, "-Dminerva.cluster.mpirun=" + java + "MpiRun", "-Dminerva.cluster.linearGuassian.dMath.lgidmath=" + java + "LgiDMath",
					"-Dminerva.cluster.linearGaussian.dMath.stagingPath=" + slaves.dir + "/staging" + i);
		// Built directly instead of through startCluster because the slaves need extra JVM
		// settings. Interconnects are on.
		master = new MinervaClusterMaster(slaves.hostsFile(), true);
		// The trailing true is the only constructor difference from the plain-mode test.
		ClusterLinearGaussianInversion lgi = new ClusterLinearGaussianInversion(master, gaussianGraph(1e4, OneLiners.linSpace(0.0, 5.0, 1.0)), true);
		// Switched on because checkLinearGaussian compares every row of the posterior covariance.
		lgi.setDMathCollectPosteriorCov(true);
		checkLinearGaussian(lgi);
		assertTrue(slaves.log(0).contains("lgidmath stand-in") || slaves.log(1).contains("lgidmath stand-in"));
		// the posterior mean from dMath is a column, as sample() reads it
		assertEquals(6, lgi.sample().length);
		// the output relays end once the finished program's streams close
		String exiting = "Dmath output(1) transfer thread is exiting.";
		// Either slave may run the program, so the exit line is accepted from either log.
		assertTrue(SlaveProcesses.await(() -> slaves.log(0).contains(exiting) || slaves.log(1).contains(exiting), 15000));
	}

	private void checkLinearGaussian(ClusterLinearGaussianInversion lgi) {
		// refine runs the inversion on the cluster. The reference is a local inversion on a
		// separately built but identical graph.
		lgi.refine();
		LinearGaussianInversion local = new LinearGaussianInversion(gaussianGraph(1e4, OneLiners.linSpace(0.0, 5.0, 1.0)));
		local.refine();
		assertArrayEquals(local.getPosteriorMean(), lgi.getPosteriorMean(), 1e-9);
		for (int i = 0; i < 6; i++)
			assertArrayEquals(local.getPosteriorCov()[i], lgi.getPosteriorCov()[i], 1e-9);
		// The last observation is 5, so the mean is 5*1e4/(1e4+1), about 5*(1 - 1e-4). The 5e-8
		// remainder is within the 1e-6 tolerance.
		assertEquals(5 * (1 - 1e-4), lgi.getPosteriorMean()[5], 1e-6);
	}

	/** Pooled cold-chain samples from a slave have the target's mean and covariance. */
	@Test(timeout = 120000)
	public void distributedMHSamplesGaussian() throws Exception {
		startCluster(1, false);
		GraphicalModel g = new GraphicalModel("dmhTest");
		double[] mu = {1, -1};
		double[][] cov = {{1, 0.6}, {0.6, 2}};
		// The chain starts at the target mean.
		new MultivariateNormal(g, "x", new DoubleArrayImpl(g, "m", mu), new DoubleMatrixImpl(g, "cov", cov), mu.clone(), 2);
		LogPdfFunction f = new LogPdfFunction(g);
		OpFuncLinearTransform tf = f.getTransformedFunction();
		double[] pos = tf.transform(g.getFreeParameters());
		double[] s = tf.transform(new double[] {1, 1});
		double[] s0 = tf.transform(new double[] {0, 0});
		// s - s0 is how far a unit step along each axis moves in transformed space. Each proposal
		// entry is 2*cov[i][j] scaled by the factors of both axes.
		double[][] propCov = new double[2][2];
		for (int i = 0; i < 2; i++)
			for (int j = 0; j < 2; j++)
				propCov[i][j] = 2 * cov[i][j] * (s[i] - s0[i]) * (s[j] - s0[j]);

		DMHMasterConfig cfg = new DMHMasterConfig();
		cfg.transferAcceptMode = DMHSlaveModule.TRANSFER_ACCEPT_NORMAL;
		// All transfer triggers and the cold-download accept and time triggers are zeroed. The one
		// nonzero cold-download setting is the attempt count of 20 set next.
		cfg.acceptsPerTransfer = cfg.attemptsPerTransfer = cfg.timePerTransfer = 0;
		cfg.acceptsPerDownloadToMasterCold = cfg.timePerDownloadToMasterCold = 0;
		cfg.attemptsPerDownloadToMasterCold = 20;
		// Slave-side sample files go in the per-test directory. One sample per write means
		// dmh-samples-1.bin, checked at the end, exists once any sample is written.
		cfg.localSamplesWritePrefix = slaves.dir + "/dmh-";
		cfg.samplesPerLocalWrite = 1;
		ClusterDistributedMetropolisHastingsSampler dmh = new ClusterDistributedMetropolisHastingsSampler(g, f, tf, new GaussianProposalRMW(propCov), pos, master, cfg);

		List<double[]> x = new ArrayList<double[]>();
		long t0 = System.currentTimeMillis();
		// Collects samples until 20000 or 60 s, whichever comes first; the assertion below accepts
		// as few as 5000.
		while (x.size() < 20000 && System.currentTimeMillis() - t0 < 60000)
			for (DMHSample smp : dmh.iterate(1000, 100000))
				x.add(tf.transformBack(smp.pos));
		int n = x.size();
		assertTrue("only " + n + " samples", n >= 5000);
		double[] m = new double[2];
		for (double[] xi : x)
			for (int i = 0; i < 2; i++)
				m[i] += xi[i] / n;
		// Sample covariance with the unbiased n - 1 divisor.
		double[][] c = new double[2][2];
		for (double[] xi : x)
			for (int i = 0; i < 2; i++)
				for (int j = 0; j < 2; j++)
					c[i][j] += (xi[i] - m[i]) * (xi[j] - m[j]) / (n - 1);
		assertArrayEquals(mu, m, 0.1);
		for (int i = 0; i < 2; i++)
			assertArrayEquals(Arrays.toString(c[i]), cov[i], c[i], 0.15 * cov[1][1]);
		File samples = new File(slaves.dir, "dmh-samples-1.bin");
		assertTrue(samples.exists());
		assertTrue(BinaryMatrixFile.load(samples.getPath(), false).length > 0);
	}
}
