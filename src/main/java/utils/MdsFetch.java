package utils;

import base.SignalFetcher;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

import mds.JetMDSFetcher;
import mds.MastMDSFetcher;

import oneLiners.AsciiMatrixFile;

import signals.Signal;

public class MdsFetch {

	public MdsFetch() {
	}
	
	public static void main(String[] args) {
		String cachePath = null;
		
		int[] pulses = null;
		String[] signals = null;
		
		if (args.length < 4) { 
			System.out.println("Usage: machine pulse/pulseListFile signalPath/signalListFile cacheDir [mdsServer mdsPort]");
			return;
		}
		
		cachePath = args[3];
		
		String machine = args[0];
		
		SignalFetcher mdsf ;
		
		// Any machine name other than jet, in any case, gets the MAST fetcher.
		if (machine.equalsIgnoreCase("jet")) {
			if (args.length >= 6) {
				mdsf = new JetMDSFetcher(args[4], Integer.parseInt(args[5]), cachePath);
			} else {
				mdsf =  new JetMDSFetcher(cachePath);
			}
		} else {
			if (args.length >= 6) {
				mdsf = new MastMDSFetcher(args[4], Integer.parseInt(args[5]), cachePath);
			} else {
				mdsf = new MastMDSFetcher(cachePath);
			}
		}
		
		
		// ok. Try to see if arg1 is a file. 
		try {
			// First try arg1 as a file loaded as a column; its first row gives the pulses,
			// truncated to int. Only an IOException falls back to a literal number.
			double[][] tmp = AsciiMatrixFile.load(args[1], true); // Load as a column
			// Hmm, seems to have worked. Great
			pulses = new int[tmp[0].length];
			for (int i = 0; i < tmp[0].length; i++) {
				pulses[i] = (int)tmp[0][i];
			}
		} catch (IOException err) {
			// Hmm. Well try to read it as a literal number. 
			try {
				pulses = new int[] {Integer.parseInt(args[1])};
			} catch (NumberFormatException err2) {
				// Nope, guess it really isn't any good
				System.err.println("arg0 doesnt seem to be a file or a number");
				return;
			}
		}
		// Same procedure for arg2. 
		try {
			signals = readSignalList(args[2]);
		} catch (IOException err) {
			// Any IOException, including a missing file, means arg2 is taken as a single signal
			// path.
			signals = new String[] {args[2]};
		}

		getSignals(mdsf, machine, pulses, signals);
	}
	
	public static void getSignals(SignalFetcher mdsf, String machine, int[] pulses, String[] signals) {
		for (int p = 0; p < pulses.length; p++) {
			String offlineStr = "";
			for (int i = 0; i < signals.length; i++) {
				String signal = new String(signals[i]);
				// Prefix a slash so the path reads machine/pulse/signal, e.g. jet, 12345, "a/b"
				// gives "jet/12345/a/b".
				if (!signal.startsWith("/")) {
					signal = "/" + signal;
				}
				try {
					Signal s = mdsf.getSig(machine + "/" + pulses[p] + signal);
					System.out.println("Retreived signal: " + s);
					// Free each signal straight after fetching so memory does not build up over
					// long lists.
					mdsf.freeFromMemory(s);
					System.gc();
				} catch (RuntimeException err) {
					System.err.println(err.getMessage());
					err.printStackTrace();
				}
			}
		}

	}
	
	
	public static String[] readSignalList(String fileName) throws IOException {
		Vector<String> sigs = new Vector<String>();
		FileInputStream f = new FileInputStream(fileName);
		
		BufferedReader reader = new BufferedReader(new InputStreamReader(f));
		
		try {
		while (true) {
			String line = reader.readLine();
			
			if (line != null) {
				line = line.trim();
				
				if (line.length() == 0 || (line.charAt(0) == '/' && line.charAt(1) == '/')) {
					continue; // skip blank lines and // comments
				}
			}
			
			if (line == null) {
				// Ready to exit. 
				break;
			}
			
			// This would be a signal
			sigs.add(line);
		}
		} finally {
			reader.close();
		}
		// Ok. If we got here, vectors full of signals..
		String[] signals = new String[sigs.size()];
		for (int i = 0; i < sigs.size(); i++) {
			signals[i] = sigs.elementAt(i);
		}
		return signals;
	}

}
