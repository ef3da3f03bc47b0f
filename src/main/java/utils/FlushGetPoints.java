/*
 * Reads points from an ASCII matrix file. Builds an EFIT equilibrium for one JET pulse, chosen by
 * time or by EFIT index, through a JetMDSFetcher. Wraps that equilibrium in an EquilibriumCache
 * whose folder is keyed by pulse, source and time. Writes each point with its psi and the three
 * components of B. The finally block destroys both equilibrium objects, even when loading or
 * evaluation throws.
 */
package utils;

import java.text.DecimalFormat;

import mds.JetMDSFetcher;

import oneLiners.AsciiMatrixFile;

import seed.minerva.efitFlush.EquilibriumCache;
import seed.minerva.efitFlush.JavaFlushExternal;

public class FlushGetPoints {
	public FlushGetPoints() {
		
	}

	public static void main(String[] args) {
		
		if (args.length < 7) {
			System.out.println("Usage: pulse (time #.#)/(index #) infile.txt outfile.bin mdscache mdsserver mdsport [efitDDA [efitUID] ]");
			return;
		}
		
		int pulse = Integer.parseInt(args[0]);
		double time = Double.NaN;
		
		int efitIndex = -1;
		
		// An argument containing a dot is a time, for example "5.0"; otherwise it is an index, for
		// example "5".
		if (args[1].contains(".")) {
			time = Double.parseDouble(args[1]);
		} else {
			efitIndex = Integer.parseInt(args[1]);
		}
		
		String inFile = args[2];
		String outFile = args[3];
		String mdsCache = args[4];
		String mdsServer = args[5];
		int mdsPort = Integer.parseInt(args[6]);
		String efitDDA = "efit";
		String efitUID = "";
		
		
		if (args.length >= 8) {
			efitDDA = args[7];
		}
		
		if (args.length >= 9) {
			efitUID = args[8];
		}
		
		double[][] x = AsciiMatrixFile.mustLoad(inFile, false);
		
		int nPoints = x.length;
		
		JetMDSFetcher jmds = new JetMDSFetcher(mdsServer, mdsPort, mdsCache);
		JavaFlushExternal equ1 = null;
		EquilibriumCache equ2 = null;
		
		try {
		
			if (!Double.isNaN(time)) {
				equ1 = new JavaFlushExternal(jmds, pulse, time, efitDDA, efitUID, 0);
			} else {
			
				// Only a negative integer such as "-1" reaches this branch.
				if (efitIndex < 0) {
					System.out.println("Time must be integer efit index (no .) or decimal time (with .)");
					return;
				}
				
				equ1 = new JavaFlushExternal(jmds, pulse, efitIndex, efitDDA, efitUID, 0);
				
				// In index mode the time comes from the equilibrium, so the cache folder below
				// still gets a time name.
				time = equ1.getTime();
			}
		
			// At least two integer digits and three decimals, e.g. time 5.5 gives equCache/05.500.
			// A DDA other than efit and a UID other than jetppf get their own folder, as in
			// EfitFlushBJPsi, so different EFIT sources never share cached points.
			String equCache = mdsCache+"/jet/"+pulse+"/equCache"
				+(efitDDA.equalsIgnoreCase("efit") ? "" : "-"+efitDDA)
				+(efitUID.length()<=0 || efitUID.equalsIgnoreCase("jetppf") ? "" : "-"+efitUID)
				+"/"+new DecimalFormat("#00.000").format(time);
			
			equ2 = new EquilibriumCache(equCache, equ1, false);
			
			// Each row holds the two input columns, then psi, then B[0..2].
			double[][] out = new double[nPoints][6];
			
			for (int i = 0; i < nPoints; i++) {
				out[i][0] = x[i][0];
				out[i][1] = x[i][1];
			
				out[i][2] = equ2.singlePsi(x[i][0], x[i][1]);
			
				double[] B = equ2.singleB(x[i][0], x[i][1]);
			
				out[i][3] = B[0];
				out[i][4] = B[1];
				out[i][5] = B[2];
			}
		
			AsciiMatrixFile.mustWrite(outFile, out, false);
		} finally {
			// The cache is destroyed before the equilibrium it was built from.
			if (equ2 != null) {
				equ2.destroy();
			}
			if (equ1 != null) {
				equ1.destroy();
			}
		}
	}

}
