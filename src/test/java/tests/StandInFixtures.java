package tests;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

import descriptors.JET.JPFDesc;
import descriptors.JET.PPFDesc;
import oneLiners.OneLiners;
import seed.minerva.diagnostics.ServiceManager;
import seed.minerva.magnetics.jet.MagneticsCacheService;
import signals.JET.JPF;
import signals.JET.PPF;
import standin.mds.MdsStandInServer;
import standin.ws.WsStandInServer;

/**
 * Test support for runs against the stand-ins (cwd = project root): a new temp folder holding the
 * MDS stand-in's data folder, the signal and magnetics caches and the test/app outputs, with the
 * settings (system properties) pointed into it; start() runs the MDS stand-in on the data folder
 * and, on request, the XBase/Mag3D stand-in of stubs/data/xbase, on free loopback ports, with the
 * settings pointed at them. stop() ends the servers, restores every setting, resets the services
 * and deletes the temp folder. Signals are written into the data folder with the project's own
 * Signal.writeToCache, before or while the stand-ins run.
 */
public class StandInFixtures {

	/** The example signals of the stand-in (JET 70545 EFIT and magn/ipla, MAST 13500 ip). */
	public static final String EXAMPLE_DATA = "stubs/data/mds";

	public interface Body {
		void run() throws Exception;
	}

	/** The temp folder, and the MDS data folder and signal cache in it. */
	public final String dir, data, cache;
	public MdsStandInServer mds;
	public WsStandInServer ws;
	private final Map<String, String> saved = new LinkedHashMap<String, String>();

	public StandInFixtures() throws IOException {
		dir = Files.createTempDirectory("standins").toFile().getAbsolutePath();
		data = dir + "/mds";
		cache = dir + "/cache";
		set("DataSignals.CachePath", cache);
		for (String c : new String[] { "magnetics", "flenable", "pcenable", "ctenable" })
			set("minerva." + c + ".cache", cache + "/" + c);
		set("minerva.xbase.useCache", "never");
		set("minerva.testsOutputPath", dir + "/tests");
		set("minerva.appsOutputPath", dir + "/apps");
		set("minerva.lidar.smfsInfoFile", dir + "/smfsCurrent.txt");
		set("minerva.flush.command", flushCommand());
		resetServices();
	}

	/** Starts the MDS stand-in on data and, if withWs, the XBase/Mag3D stand-in. */
	public StandInFixtures start(boolean withWs) throws Exception {
		mds = new MdsStandInServer(0, data);
		mds.start();
		for (String key : new String[] { "minerva.mds.server", "data-signals.server", "data-signals.server.mast" })
			set(key, "127.0.0.1:" + mds.getPort());
		if (withWs) {
			ws = new WsStandInServer(0, "stubs/data/xbase");
			set("minerva.xbase.url", ws.url("XBase"));
			set("minerva.mag3d.url", ws.url("mag3d"));
		}
		resetServices();
		return this;
	}

	/** Sets (value != null) or clears a setting; stop() restores the value it had before the first set. */
	public void set(String key, String value) {
		String old = put(key, value);
		if (!saved.containsKey(key))
			saved.put(key, old);
	}

	private static String put(String key, String value) {
		return value == null ? System.clearProperty(key) : System.setProperty(key, value);
	}

	public void stop() throws Exception {
		if (ws != null)
			ws.stop();
		if (mds != null)
			mds.stop();
		saved.forEach(StandInFixtures::put);
		resetServices();
		OneLiners.recursiveDelete(dir);
	}

	/**
	 * Services are reconnected from the settings on their next use. ServiceManager.reload alone
	 * keeps the XBase and Mag3D URLs it first read from the settings.
	 */
	private static void resetServices() {
		ServiceManager.reload();
		ServiceManager.getInstance().setXBaseUrl(null);
		ServiceManager.getInstance().setMag3DUrl(null);
		MagneticsCacheService.reload();
	}

	/** A JPF node "SUBSYS/SIGNAL" of the pulse. */
	public void jpf(int pulse, String node, double[] t, double[] d) throws IOException {
		String[] parts = node.split("/", 2);
		new JPF(new JPFDesc(pulse, parts[0], parts[1], false, false), d, t).writeToCache(data);
	}

	/** A JETPPF dda/dtype of the pulse, data [channel][time]. */
	public void ppf(int pulse, String dda, String dtype, double[][] d, double[] t) throws IOException {
		double[] x = new double[d.length];
		for (int i = 0; i < x.length; i++)
			x[i] = i + 1;
		new PPF(new PPFDesc(pulse, dda, dtype), d, x, t).writeToCache(data);
	}

	/** A copy of the example data in the new folder dir, for tests that add signals of their own. */
	public static String copyExampleData(String dir) throws IOException {
		Path from = Paths.get(EXAMPLE_DATA), to = Paths.get(dir);
		try (Stream<Path> files = Files.walk(from)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				Path q = to.resolve(from.relativize(p).toString());
				if (Files.isDirectory(p)) Files.createDirectories(q);
				else Files.copy(p, q);
			}
		}
		return dir;
	}

	/**
	 * A minerva.flush.command that runs the flushReq stand-in with this JVM's java and class path,
	 * so no launcher or earlier build step is needed.
	 */
	public static String flushCommand() {
		return new File(System.getProperty("java.home"), "bin/java") + " -cp " + System.getProperty("java.class.path")
				+ " standin.flush.FlushReq";
	}

	/** What body prints to stdout. */
	public static String stdout(Body body) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		System.setOut(new PrintStream(captured, true));
		try {
			body.run();
		} finally {
			System.setOut(out);
		}
		return captured.toString();
	}
}
