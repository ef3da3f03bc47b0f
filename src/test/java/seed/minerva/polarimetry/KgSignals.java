package seed.minerva.polarimetry;

import java.util.Arrays;

import descriptors.JET.JPFDesc;
import descriptors.JET.PPFDesc;

import signals.JET.JPF;
import signals.JET.PPF;

/**
 * Test support: synthetic KG1 and KG4 signals of a pulse, written into an MDS stand-in data folder
 * as constants over {@link #T}: a plasma-free baseline in [30, 40), then the pulse.
 */
public class KgSignals {
	public static final double[] T = { 30, 32, 34, 36, 38, 40, 50, 60, 70, 80 };

	/**
	 * KG1V/LID1..n = lid (m^-2, status 1); KG4 FAR1..n = far and ELL1..n = ell as stored (FAR before
	 * polarity and return-pass doubling, ELL = tan chi), THP0 = THS0 = 0; raw JPFs DF/G4-RMS, RMP = 1
	 * and PSD, PSP, HWP = 0.
	 */
	public static void write(String data, int pulse, double[] lid, double[] far, double[] ell) throws Exception {
		String[] raw = { "G4-RMS", "G4-RMP", "G4-PSD", "G4-PSP", "G4-HWP" };
		int n = lid.length;
		double[] ch = new double[n];
		for (int i = 0; i < n; i++) {
			ch[i] = i + 1;
			ppf(data, pulse, "KG1V", "LID" + (i + 1), constant(lid[i]), T);
			ppf(data, pulse, "KG4", "FAR" + (i + 1), constant(far[i]), T);
			ppf(data, pulse, "KG4", "ELL" + (i + 1), constant(ell[i]), T);
			for (int j = 0; j < raw.length; j++)
				new JPF(new JPFDesc(pulse, "DF", raw[j] + (i + 1) + (j == 4 ? "<POS" : ""), false, false),
						constant(j < 2 ? 1 : 0), T).writeToCache(data);
		}
		ppf(data, pulse, "KG4", "THP0", new double[n], ch);
		ppf(data, pulse, "KG4", "THS0", new double[n], ch);
	}

	private static void ppf(String data, int pulse, String dda, String dtype, double[] d, double[] t) throws Exception {
		PPF ppf = new PPF(new PPFDesc(pulse, dda, dtype), d, t);
		ppf.setSystemStatusFlag(1);
		ppf.writeToCache(data);
	}

	private static double[] constant(double v) {
		double[] d = new double[T.length];
		Arrays.fill(d, v);
		return d;
	}
}
