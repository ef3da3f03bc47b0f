package seed.minerva;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Site settings: a Java properties file named by the system property "minerva.settings", else
 * the file "minerva.properties" on the classpath. A system property of the same key overrides
 * the file.
 */
public class MinervaSettings {

	private static final String SETTINGS_FILE_PROPERTY = "minerva.settings";
	private static final String DEFAULT_SETTINGS_RESOURCE = "/minerva.properties";

	private static MinervaSettings instance;

	private Properties properties;
	private String settingsFile;

	private MinervaSettings() {
		reload();
	}

	public static synchronized MinervaSettings instance() {
		if (instance == null)
			instance = new MinervaSettings();
		return instance;
	}

	/** Reads the settings file again (it may be another file if "minerva.settings" changed). */
	public synchronized void reload() {
		Properties p = new Properties();
		String file = System.getProperty(SETTINGS_FILE_PROPERTY);
		try {
			if (file != null && new File(file).isFile()) {
				try (InputStream in = new FileInputStream(file)) {
					p.load(in);
				}
			} else {
				if (file != null)
					System.err.println("MinervaSettings: no file '" + file + "', using the default settings.");
				URL url = MinervaSettings.class.getResource(DEFAULT_SETTINGS_RESOURCE);
				file = url == null ? null : url.toString();
				if (url != null)
					try (InputStream in = url.openStream()) {
						p.load(in);
					}
			}
		} catch (IOException e) {
			throw new MinervaRuntimeException("Could not read settings " + file, e);
		}
		properties = p;
		settingsFile = file;
	}

	/** Where the settings were read from: a file name or a classpath URL. */
	public String getSettingsFile() {
		return settingsFile;
	}

	public String getProperty(String key) {
		return getProperty(key, null);
	}

	public String getProperty(String key, String defaultValue) {
		return System.getProperty(key, properties.getProperty(key, defaultValue));
	}

	/** getProperty with a leading "~" and "${systemProperty}" references expanded. */
	public String getPathProperty(String key, String defaultValue) {
		String v = getProperty(key, defaultValue);
		if (v == null)
			return null;
		if (v.startsWith("~"))
			v = System.getProperty("user.home") + v.substring(1);
		Matcher m = Pattern.compile("\\$\\{([^}]*)\\}").matcher(v);
		StringBuffer sb = new StringBuffer();
		while (m.find())
			m.appendReplacement(sb, Matcher.quoteReplacement(System.getProperty(m.group(1), "")));
		m.appendTail(sb);
		return sb.toString();
	}

	/** Verbosity of diagnostic output, "minerva.debugLevel" (default 0). */
	public static int getDbgLevel() {
		return Integer.parseInt(instance().getProperty("minerva.debugLevel", "0"));
	}

	/** Milliseconds after which long loops print progress, "minerva.userAttentionSpan" (default 5000). */
	public static long getUserAttentionSpan() {
		return Long.parseLong(instance().getProperty("minerva.userAttentionSpan", "5000"));
	}

	/** Output directory of tests, "minerva.testsOutputPath"; created if missing. */
	public static String getTestsOutputPath() {
		return outputPath("minerva.testsOutputPath", "minerva-tests");
	}

	/** Output directory of applications, "minerva.appsOutputPath"; created if missing. */
	public static String getAppsOutputPath() {
		return outputPath("minerva.appsOutputPath", "minerva-apps");
	}

	private static String outputPath(String key, String tmpSubdir) {
		String path = instance().getPathProperty(key, System.getProperty("java.io.tmpdir") + "/" + tmpSubdir);
		new File(path).mkdirs();
		return path;
	}

	/** The MDSplus server as "host:port", "minerva.mds.server" (null if not set). */
	public static String getMDSServer() {
		return instance().getProperty("minerva.mds.server");
	}
}
