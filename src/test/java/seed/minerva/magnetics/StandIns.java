package seed.minerva.magnetics;

import java.io.File;
import java.io.IOException;

import org.junit.rules.TemporaryFolder;

import descriptors.JET.JPFDesc;
import descriptors.JET.PPFDesc;
import seed.minerva.diagnostics.ServiceManager;
import seed.minerva.magnetics.jet.MagneticsCacheService;
import signals.JET.JPF;
import signals.JET.PPF;
import standin.mds.MdsStandInServer;
import standin.ws.WsStandInServer;

/**
 * Test support: the XBase/Mag3D stand-in (stubs/data/xbase) and an MDS stand-in serving a fresh
 * data folder, on free loopback ports, with the settings pointed at them and empty signal,
 * magnetics-response and equilibrium caches. Signals are written into the data folder with the
 * project's own Signal.writeToCache before or while the stand-ins run.
 */
public class StandIns {
	static final String[] KEYS = { "minerva.mds.server", "data-signals.server", "data-signals.server.mast", "minerva.xbase.url",
			"minerva.mag3d.url", "minerva.xbase.useCache", "minerva.magnetics.cache", "DataSignals.CachePath" };
	public final String data, cache;
	public WsStandInServer ws;
	public MdsStandInServer mds;

	public StandIns(TemporaryFolder tmp) throws IOException {
		data = tmp.newFolder("mds").getPath();
		cache = tmp.newFolder("cache").getPath();
		new File(cache + "/magnetics").mkdirs();
	}

	public StandIns start() throws Exception {
		mds = new MdsStandInServer(0, data);
		mds.start();
		ws = new WsStandInServer(0, "stubs/data/xbase");
		String mdsServer = "127.0.0.1:" + mds.getPort();
		String[] values = { mdsServer, mdsServer, mdsServer, ws.url("XBase"), ws.url("mag3d"), "never", cache + "/magnetics",
				cache };
		for (int i = 0; i < KEYS.length; i++)
			System.setProperty(KEYS[i], values[i]);
		resetServices();
		return this;
	}

	/** Services are reconnected from the settings on their next use. */
	static void resetServices() {
		ServiceManager.reload();
		ServiceManager.getInstance().setXBaseUrl(null);
		ServiceManager.getInstance().setMag3DUrl(null);
		MagneticsCacheService.reload();
	}

	public void stop() throws Exception {
		if (ws != null)
			ws.stop();
		if (mds != null)
			mds.stop();
		for (String key : KEYS)
			System.clearProperty(key);
		resetServices();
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
}
