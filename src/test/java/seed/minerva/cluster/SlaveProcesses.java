package seed.minerva.cluster;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oneLiners.OneLiners;

/**
 * Cluster slaves (MinervaClusterServer) run as child JVMs for the tests, on loopback. Each one
 * writes its output to a log file; start() waits (bounded) for the start-up line to learn the port
 * it listens on. stop() ends every process started here, by its handle, with any children, and
 * deletes the directory of logs and files.
 */
public class SlaveProcesses {
	public static final Pattern STARTUP = Pattern.compile("MinervaClusterServer starting up on host: \\S+:(\\d+)");

	public final File dir;
	public final List<Process> procs = new ArrayList<Process>();
	public final List<Integer> ports = new ArrayList<Integer>();
	public final List<File> logs = new ArrayList<File>();

	public SlaveProcesses() throws IOException {
		dir = Files.createTempDirectory("cluster-test").toFile();
	}

	/** java -cp (this classpath) [jvmArgs] MinervaClusterServer [args] */
	public static List<String> command(List<String> jvmArgs, String... args) {
		List<String> cmd = new ArrayList<String>();
		cmd.add(System.getProperty("java.home") + "/bin/java");
		cmd.add("-Xmx256m");
		cmd.add("-cp");
		cmd.add(System.getProperty("java.class.path"));
		cmd.addAll(jvmArgs);
		cmd.add("seed.minerva.cluster.common.MinervaClusterServer");
		cmd.addAll(Arrays.asList(args));
		return cmd;
	}

	/** A port that was free on loopback a moment ago. */
	public static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return s.getLocalPort();
		}
	}

	/** Starts slave id with -t timeoutSecs and the given JVM arguments (e.g. -Dsetting=value); returns its port. */
	public int start(int id, int timeoutSecs, String... jvmArgs) throws Exception {
		File log = new File(dir, "slave" + id + ".log");
		ProcessBuilder pb = new ProcessBuilder(command(Arrays.asList(jvmArgs), "-i", "" + id, "-p", "" + freePort(), "-t", "" + timeoutSecs));
		Process p = pb.redirectErrorStream(true).redirectOutput(log).start();
		procs.add(p);
		logs.add(log);
		int port = waitForPort(log, p, 30000);
		ports.add(port);
		return port;
	}

	/** The port from the start-up line in the log, waiting up to ms for it. */
	public static int waitForPort(File log, Process p, long ms) throws Exception {
		long t0 = System.currentTimeMillis();
		while (System.currentTimeMillis() - t0 < ms) {
			Matcher m = STARTUP.matcher(log.exists() ? OneLiners.fileToText(log.getPath()) : "");
			if (m.find())
				return Integer.parseInt(m.group(1));
			if (!p.isAlive())
				break;
			Thread.sleep(100);
		}
		throw new IllegalStateException("No start-up line from slave, log " + log);
	}

	/** Writes a hosts file listing the started slaves as 127.0.0.1:port; returns its path. */
	public String hostsFile() {
		StringBuilder sb = new StringBuilder();
		for (int port : ports)
			sb.append("127.0.0.1:").append(port).append('\n');
		String file = new File(dir, "hosts.txt").getPath();
		OneLiners.TextToFile(file, sb.toString());
		return file;
	}

	public String log(int i) {
		return OneLiners.fileToText(logs.get(i).getPath());
	}

	/** Waits up to ms for text to appear in the log of slave i. */
	public boolean waitForLog(int i, String text, long ms) throws InterruptedException {
		return await(() -> log(i).contains(text), ms);
	}

	/** Waits up to ms for cond to hold; returns whether it did. */
	public static boolean await(BooleanSupplier cond, long ms) throws InterruptedException {
		long t0 = System.currentTimeMillis();
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() - t0 > ms)
				return false;
			Thread.sleep(100);
		}
		return true;
	}

	public void stop() throws InterruptedException {
		for (Process p : procs) {
			p.descendants().forEach(ProcessHandle::destroyForcibly);
			p.destroyForcibly();
			p.waitFor(10, TimeUnit.SECONDS);
		}
		procs.clear();
		OneLiners.recursiveDelete(dir.getPath());
	}
}
