package tests;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

/** Test support for runs against the MDS and flushReq stand-ins (cwd = project root). */
public final class StandInFixtures {

	/** The example signals of the stand-in (JET 70545 EFIT and magn/ipla, MAST 13500 ip). */
	public static final String EXAMPLE_DATA = "stubs/data/mds";

	public interface Body {
		void run() throws Exception;
	}

	private StandInFixtures() {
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

	/** A new empty folder under the JVM temp directory. */
	public static String tempDir(String prefix) throws IOException {
		return Files.createTempDirectory(prefix).toFile().getAbsolutePath();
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

	/** Sets (value != null) or clears a system property and returns its previous value. */
	public static String setProperty(String key, String value) {
		return value == null ? System.clearProperty(key) : System.setProperty(key, value);
	}
}
