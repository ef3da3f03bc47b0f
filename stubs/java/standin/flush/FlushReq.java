/*
 * Stand-in for the external flushReq program run by seed.minerva.efitFlush.JavaFlushExternal
 * (setting minerva.flush.command; launcher stubs/bin/flushReq). Answers from AnalyticEquilibrium.
 */
package standin.flush;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import seed.minerva.efitFlush.JavaFlushExternal;

/**
 * Arguments: inputFile cacheRoot pulse efitIndex dda uid seq (inputFile is not used). Reads the
 * EFIT PPFs from the signal cache under cacheRoot and prints READY, or ERROR if it cannot. Then each
 * stdin line "R Z" (m) is answered with "status,R,Z,psiN,BR,Bphi,BZ,JR,Jphi,JZ" (T, A/m^2), status
 * 1 outside the grid box; "-99 -99" is answered for the magnetic axis. "EXIT" (no newline needed)
 * or end of input ends the program.
 */
public class FlushReq {
	public static void main(String[] args) throws IOException {
		AnalyticEquilibrium equ;
		try {
			System.out.println("flushReq stand-in: pulse " + args[2] + " slice " + args[3] + " of " + args[4] + " uid " + args[5] + " seq " + args[6]);
			equ = AnalyticEquilibrium.atIndex(args[1], Integer.parseInt(args[2]), args[4], args[5], Integer.parseInt(args[6]), Integer.parseInt(args[3]));
		} catch (Exception e) {
			System.out.println(e);
			System.out.println("ERROR");
			return;
		}
		System.out.println("READY");
		System.out.flush();
		Reader in = new InputStreamReader(System.in);
		StringBuilder line = new StringBuilder();
		for (int c; (c = in.read()) >= 0;) {
			if (c != '\n') {
				line.append((char) c);
				// The client sends EXIT without a newline and then waits for this process to end.
				if (line.toString().trim().equals("EXIT")) return;
				continue;
			}
			System.out.println(answer(equ, line.toString().trim()));
			System.out.flush();
			line.setLength(0);
		}
	}

	static String answer(AnalyticEquilibrium equ, String request) {
		String[] parts = request.split("\\s+");
		double R, Z;
		try {
			R = Double.parseDouble(parts[0]);
			Z = Double.parseDouble(parts[1]);
		} catch (RuntimeException e) {
			return "2,NaN,NaN,NaN,NaN,NaN,NaN";
		}
		if (R == JavaFlushExternal.REQUEST_PSIN_INFO && Z == JavaFlushExternal.REQUEST_PSIN_INFO) {
			R = equ.rAxis;
			Z = equ.zAxis;
		} else if (!equ.inBox(R, Z))
			return "1," + R + "," + Z + ",NaN,NaN,NaN,NaN";
		StringBuilder reply = new StringBuilder("0," + R + "," + Z);
		for (double v : equ.at(R, Z))
			reply.append(',').append(v);
		return reply.toString();
	}
}
