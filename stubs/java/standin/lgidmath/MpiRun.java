/*
 * Stand-in for `mpirun --app <file>` (setting minerva.cluster.mpirun; launcher
 * stubs/bin/mpirun-standin), for machines without MPI. It runs every rank on this machine.
 */
package standin.lgidmath;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oneLiners.OneLiners;

/**
 * Arguments: --app appFile. Each non-blank line of the app file is "[-np n] [--host h] program
 * args...". Every line's program is started once, on this machine, whatever the host. All run at
 * the same time with this process's output, and with STANDIN_MPI_APPFILE set to the app file. The
 * exit code is 0 when every rank exits with 0, else the first non-zero code.
 */
public class MpiRun {
	public static void main(String[] args) throws Exception {
		if (args.length != 2 || !args[0].equals("--app")) {
			System.err.println("Usage: MpiRun --app appFile");
			System.exit(2);
		}
		List<Process> ranks = new ArrayList<Process>();
		for (String line : OneLiners.linesFromFile(args[1])) {
			List<String> t = new ArrayList<String>(Arrays.asList(line.trim().split("\\s+")));
			while (t.size() > 1 && (t.get(0).equals("-np") || t.get(0).equals("--host")))
				t.subList(0, 2).clear();
			if (t.get(0).isEmpty())
				continue;
			ProcessBuilder pb = new ProcessBuilder(t).inheritIO();
			pb.environment().put("STANDIN_MPI_APPFILE", args[1]);
			ranks.add(pb.start());
		}
		int rc = 0;
		for (Process p : ranks) {
			int c = p.waitFor();
			if (rc == 0)
				rc = c;
		}
		System.exit(rc);
	}
}
