/*
 * Lazily builds and hands out one shared set of service clients (mag3d, xbase, the JET and MAST
 * fetchers) plus a unit manager, taking addresses and cache options from MinervaSettings. Each
 * getter creates its client on first use and keeps it in a field of the singleton from
 * getInstance, and clear() or reload() drops them so the next getter call rebuilds from the
 * current settings. The xbase client may be wrapped in an XBaseServiceCache; when the live server
 * fails, the manager drops to cache-only mode, in which getXBaseToken returns null. Tokens are
 * reused while user, password and both dates match the last successful request.
 */
package seed.minerva.diagnostics;

import java.io.File;
import java.util.Calendar;

import mds.JetMDSFetcher;
import mds.MastMDSFetcher;

import seed.minerva.MinervaRuntimeException;
import seed.minerva.MinervaSettings;
import seed.ws.mag3d.Mag3D;
import seed.ws.mag3d.Mag3DService;
import seed.ws.xbase.server.XBase_PortType;
import seed.ws.xbase.types.Token;
import seed.xbase.XBase;
import seed.xbase.XBaseService;

public class ServiceManager {
	/**
	 * Created by the first getInstance call; reload() clears this object in place rather than
	 * replacing it.
	 */
	private static ServiceManager instance = null;
	private transient Mag3DService mag3d = null;
	private String mag3dUrl = null;
	/**
	 * True once xbase has fallen back to its cache; getXBaseToken then returns null instead of
	 * asking the server.
	 */
	private boolean xbaseCacheOnly;
	private transient XBase_PortType xbase = null;
	private String xbaseUrl = null;
	String defaultUserName = "guest";
	String defaultPassword = "guest";
	String cachedUserName;
	String cachedPassword;
	Calendar cachedFactualDate;
	Calendar cachedTransactionDate;
	Token cachedToken;
	/**
	 * When true, the fetcher init methods leave jmds and mmds null instead of building them.
	 */
	boolean useCachedMDSPlusData = false;
	/**
	 * Separate flags are needed because a fetcher may legitimately stay null, so a null check
	 * alone would retry construction on every call.
	 */
	boolean jmdsInitialised = false;
	boolean mmdsInitialised = false;

	JetMDSFetcher jmds;
	MastMDSFetcher mmds;

	UnitManager unitManager;

	static {
		// use a specific native HDF5 library if one is configured
		String libFile = MinervaSettings
				.instance()
				.getProperty("data-signals.jhdf5.libraryFile", "default");
		// The value "default" leaves the JVM property unset so the library picks its own native
		// file.
		if (!libFile.equalsIgnoreCase("default"))
			System.setProperty("ncsa.hdf.hdf5lib.H5.hdf5lib", libFile);
	}

	/**
	 * Forces a reload of the services when they are next needed.
	 */
	public static void reload() {
		// Does nothing if no singleton exists yet, since there is nothing to reset.
		if (instance != null)
			instance.clear();
	}

	public void clear() {
		mag3d = null;
		xbase = null;
		cachedUserName = null;
		cachedPassword = null;
		cachedFactualDate = null;
		cachedTransactionDate = null;
		cachedToken = null;
		useCachedMDSPlusData = false;
		xbaseCacheOnly = false;
		jmdsInitialised = false;
		mmdsInitialised = false;
		// The fetchers' in-memory caches are emptied before the references are dropped.
		if (jmds != null)
			jmds.clearMemoryCache();
		jmds = null;
		if (mmds != null)
			mmds.clearMemoryCache();
		mmds = null;
		unitManager = null;
	}

	protected ServiceManager() {
	}

	public static ServiceManager getInstance() {
		if (instance == null)
			instance = new ServiceManager();
		return instance;
	}

	public Mag3DService getMag3D() {
		if (mag3d == null)
			initMag3D();
		return mag3d;
	}

	public XBase_PortType getXBase() {
		if (xbase == null)
			initXBase();
		return xbase;
	}

	public JetMDSFetcher getJETMDSFetcher() {
		if (!jmdsInitialised)
			initJETMdsFetcher();
		return jmds;
	}

	public MastMDSFetcher getMastMDSFetcher() {
		if (!mmdsInitialised)
			initMastMdsFetcher();
		return mmds;
	}

	public UnitManager getUnitManager() {
		if (unitManager == null)
			unitManager = new JetCrudeUnitManager();
		return unitManager;
	}

	public Token getXBaseToken(String username, String password,
			Calendar transactionDate, Calendar factualDate) {
		// With all arguments null and an existing cache that is readable and fetches tokens on
		// demand, no token is requested at all; on the very first call xbase is still null, so
		// this check fails and the code falls through.
		if (username == null
				&& password == null
				&& transactionDate == null
				&& factualDate == null
				&& xbase instanceof XBaseServiceCache
				&& !((XBaseServiceCache) xbase).isWriteOnly()
				&& ((XBaseServiceCache) xbase).isTokenOnDemandActive())
			return null;
		if (username == null)
			username = defaultUserName;
		if (password == null)
			password = defaultPassword;
		if (xbase == null)
			initXBase();
		if (xbaseCacheOnly)
			return null;
		// Example: a second call with the same user and password and both dates null matches every
		// cached field and returns cachedToken with no server call; on the first call
		// cachedUserName is null, so equals fails and a token is fetched.
		if (!(username.equals(cachedUserName)
				&& password.equals(cachedPassword)
				&& datesEqual(transactionDate, cachedTransactionDate) && datesEqual(
					factualDate, cachedFactualDate))) {
			try {
				cachedToken = xbase.getToken(username, password,
						transactionDate, factualDate);
				// The cached key fields are written only after getToken succeeds, so a failure
				// keeps the earlier token and key.
				cachedUserName = username;
				cachedPassword = password;
				cachedTransactionDate = transactionDate;
				cachedFactualDate = factualDate;
			} catch (Exception ex) {
				// Without a cache there is nothing to fall back to.
				if (!(xbase instanceof XBaseServiceCache)) {
					ex.printStackTrace();
					throw new MinervaRuntimeException(
							"Could not get XBase token and caching is off.");
				}
				System.err
						.println("Could not connect to xbase (" + ex.getMessage()
								+ "). Dropping to cache only.");
				// clear() resets this flag, as does initXBase when it wraps a live service in a
				// cache.
				xbaseCacheOnly = true;
				return null;
			}
		}
		return cachedToken;
	}

	/**
	 * Null-safe Calendar comparison: two nulls match, one null never matches, otherwise
	 * Calendar.equals decides, which also compares calendar settings such as time zone, not just
	 * the instant.
	 */
	private boolean datesEqual(Calendar d1, Calendar d2) {
		if (d1 == null && d2 == null)
			return true;
		if (d1 == null && d2 != null)
			return false;
		if (d1 != null && d2 == null)
			return false;

		if (d1.equals(d2))
			return true;
		return false;
	}

	public void setMag3DUrl(String url) {
		// URLs can only be changed before the client exists; after clear() the client is null
		// again and a new URL is accepted.
		if (mag3d != null)
			throw new MinervaRuntimeException(
					"Internal error: mag3d is already instantiated.");
		this.mag3dUrl = url;
	}

	public void setXBaseUrl(String url) {
		if (xbase != null)
			throw new MinervaRuntimeException(
					"Internal error: xbase is already instantiated.");
		this.xbaseUrl = url;
	}

	private void initMag3D() {
		if (mag3d == null) {
			try {
				if (mag3dUrl == null)
					mag3dUrl = getMag3DURL();
				if (MinervaSettings.getDbgLevel() > 0)
					System.out.print("Connecting to mag3d server '"
							+ mag3dUrl + "'... ");
				// "default" selects the endpoint built into the Mag3D library rather than a
				// configured address.
				if ("default".equalsIgnoreCase(mag3dUrl))
					mag3d = Mag3D.getService();
				else
					mag3d = Mag3D.getService(mag3dUrl);
				if (MinervaSettings.getDbgLevel() > 0)
					System.out.println("OK.");
			} catch (Exception ex) {
				ex.printStackTrace();
				throw new MinervaRuntimeException("Could not connect to MAG3D service");
			}
		}
	}

	private void initXBase() {
		if (xbase == null) {
			// Read before the try so the catch block can decide between failing and falling back;
			// an invalid setting throws here before any connection attempt.
			String useCache = getXBaseUseCache();
			try {
				if (xbaseUrl == null)
					xbaseUrl = getXBaseURL();
				if (MinervaSettings.getDbgLevel() > 0)
					System.out.print("Connecting to xbase server '"
							+ xbaseUrl + "'... ");
				if ("default".equalsIgnoreCase(xbaseUrl))
					xbase = (XBaseService) XBase.getService();
				else
					xbase = (XBaseService) XBase.getService(xbaseUrl);
				boolean tokenOnDemand = getXBaseTokenOnDemand();
				// test the connection
				if (!tokenOnDemand) {
					xbase.getToken(defaultUserName, defaultPassword, null, null);
					if (MinervaSettings.getDbgLevel() > 0)
						System.out.println("OK.");
				} else {
					if (MinervaSettings.getDbgLevel() > 0)
						System.out
						.println("(Not getting token until a non-cached reqeust is made)");
				}
				// Any setting but "never" wraps the live client in the disk cache; "offline" is
				// passed as a flag to the cache, and cache-only mode is cleared because the server
				// just answered.
				if (!useCache.equalsIgnoreCase("never")) {
					xbase = new XBaseServiceCache(xbase, getXBaseCachePath(),
							useCache.equalsIgnoreCase("offline"),
							tokenOnDemand, defaultUserName, defaultPassword,
							null, null);
					xbaseCacheOnly = false;
				}
			} catch (Exception ex) {
				if (useCache.equalsIgnoreCase("never")) {
					ex.printStackTrace();
					throw new MinervaRuntimeException(
							"Could not connect to XBase service and caching is off.");
				} else {
					System.err
							.println("WARNING: Could not connect to XBase service ("
									+ ex.getMessage()
									+ "). Will try to use cache only:");
					// The fallback cache has no live service behind it, so it can only answer from
					// files already on disk.
					xbase = new XBaseServiceCache(null, getXBaseCachePath(),
							false);
					xbaseCacheOnly = true;
				}
			}
		}
	}

	private void initJETMdsFetcher() {
		if (jmdsInitialised)
			return;
		// Marked before construction so repeat calls return whatever was built, including null,
		// without retrying.
		jmdsInitialised = true;
		if (useCachedMDSPlusData)
			jmds = null;
		else
			jmds = new JetMDSFetcher(getDataSignalsCachePath(),
					getJetMDSServer());
	}

	private void initMastMdsFetcher() {
		if (mmdsInitialised)
			return;
		mmdsInitialised = true;
		if (useCachedMDSPlusData)
			mmds = null;
		else
			mmds = new MastMDSFetcher(getDataSignalsCachePath(),
					getMastMDSServer());
	}

	// settings
	public static String getDataSignalsCachePath() {
		return MinervaSettings.instance().getProperty(
				"DataSignals.CachePath",
				System.getProperty("java.io.tmpdir") + "/minerva/DataSignalCache");
	}

	public static String getJetMDSServer() {
		// The fallback server differs by operating system, chosen by whether os.name starts with
		// "Windows".
		return MinervaSettings
				.instance()
				.getProperty(
						"data-signals.server",
						System.getProperty("os.name").startsWith("Windows") ? "winservices.example:8765"
								: "signals-a.example:8000");
	}

	public static String getMastMDSServer() {
		return MinervaSettings
				.instance()
				.getProperty(
						"data-signals.server.mast",
						System.getProperty("os.name").startsWith("Windows") ? "winservices.example:8765"
								: "signals-b.example:8000");
	}

	public static String getXBaseURL() {
		return MinervaSettings.instance().getProperty("minerva.xbase.url",
				"default");
	}

	public static String getXBaseAdminURL() {
		return MinervaSettings.instance().getProperty(
				"minerva.xbase.admin.url", "default");
	}

	public static String getXBaseCachePath() {
		String outPath = MinervaSettings.instance().getProperty(
				"minerva.xbase.cache",
				System.getProperty("java.io.tmpdir") + "/minerva-xbasecache/");
		// Each call creates the cache directory if it is missing, so callers can write to the
		// returned path at once.
		new File(outPath).mkdirs();
		return outPath;
	}

	public static String getXBaseUseCache() {
		String out = MinervaSettings.instance().getProperty(
				"minerva.xbase.useCache", "offline");
		// Matching ignores case, so "Offline" is accepted and passed on unchanged; any other value
		// throws.
		if (!out.equalsIgnoreCase("always") && !out.equalsIgnoreCase("never")
				&& !out.equalsIgnoreCase("offline"))
			throw new IllegalArgumentException(
					"minerva.xbase.useCache in minerva-settings should be 'always','never' or 'offline'.");
		return out;
	}

	public static boolean getXBaseTokenOnDemand() {
		// Boolean.parseBoolean yields true only for "true" in any case; any other configured text
		// turns token-on-demand off.
		return Boolean.parseBoolean(MinervaSettings.instance().getProperty(
				"minerva.xbase.tokenOnDemand", "true"));
	}

	public static String getMag3DURL() {
		return MinervaSettings.instance().getProperty("minerva.mag3d.url",
				"default");
	}

}
