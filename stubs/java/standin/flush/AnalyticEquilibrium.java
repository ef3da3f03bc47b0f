/*
 * Stand-in: replaces the EFIT/FLUSH flux-map library behind the data server's flushinit/flupn4/
 * get_flchar_* functions and behind the external flushReq program. Used by
 * standin.mds.MdsStandInServer and standin.flush.FlushReq.
 */
package standin.flush;

import descriptors.JET.PPFDesc;

import java.io.IOException;

import signals.JET.PPF;

/**
 * An analytic Solov'ev equilibrium (p' constant, FF' = 0) fitted to one EFIT time slice:
 * psiN(R,Z) = (R^2-R0^2)^2/(4 R0^2 a^2) + R^2 (Z-Z0)^2/(kappa^2 R0^2 a^2),
 * with the axis (R0,Z0) from rmag/zmag, the flux drop from faxs/fbnd and F = 2.96 m * bvac.
 * Fields follow the FLUSH convention the clients expect: psi falls outwards and Bphi is positive;
 * the clients flip the signs themselves from faxs, fbnd and bvac.
 */
public class AnalyticEquilibrium {
	/** Minor radius [m] and elongation of the model plasma (not among the EFIT signals read). */
	public static final double A = 1.0, KAPPA = 1.6;
	/** Major radius [m] at which EFIT's bvac is given. */
	public static final double R_BVAC = 2.96;
	public static final double MU0 = 4e-7 * Math.PI;

	public final int index;
	public final double time, rAxis, zAxis, psiAxis, psiLCFS, bvac;

	/** Slice index into the EFIT PPFs <root>/jet/<pulse>/ppf[-uid]/<dda>/{rmag,zmag,faxs,fbnd,bvac}. */
	public static AnalyticEquilibrium atIndex(String root, int pulse, String dda, String uid, int seq, int index) throws IOException {
		return new AnalyticEquilibrium(root, pulse, dda, uid, seq, index, Double.NaN);
	}

	/** The slice whose fbnd time is nearest to time. */
	public static AnalyticEquilibrium atTime(String root, int pulse, String dda, String uid, int seq, double time) throws IOException {
		return new AnalyticEquilibrium(root, pulse, dda, uid, seq, -1, time);
	}

	private AnalyticEquilibrium(String root, int pulse, String dda, String uid, int seq, int index, double time) throws IOException {
		PPF fbnd = new PPF(root, new PPFDesc(pulse, dda, "fbnd", uid, seq));
		double[] t = (double[]) fbnd.getTVectorAsType(double.class);
		if (index < 0) {
			index = 0;
			for (int i = 1; i < t.length; i++)
				if (Math.abs(t[i] - time) < Math.abs(t[index] - time)) index = i;
		}
		this.index = index;
		this.time = t[index];
		psiLCFS = ((double[]) fbnd.getDataAsType(double.class))[index];
		psiAxis = read(root, pulse, dda, "faxs", uid, seq);
		bvac = read(root, pulse, dda, "bvac", uid, seq);
		rAxis = read(root, pulse, dda, "rmag", uid, seq);
		zAxis = read(root, pulse, dda, "zmag", uid, seq);
	}

	private double read(String root, int pulse, String dda, String dtype, String uid, int seq) throws IOException {
		return ((double[]) new PPF(root, new PPFDesc(pulse, dda, dtype, uid, seq)).getDataAsType(double.class))[index];
	}

	/** The flux-map grid box {Rmin, Zmin, Rmax, Zmax} in m: 2a either side of the axis, 2 kappa a above and below. */
	public double[] box() {
		return new double[] { rAxis - 2 * A, zAxis - 2 * KAPPA * A, rAxis + 2 * A, zAxis + 2 * KAPPA * A };
	}

	public boolean inBox(double R, double Z) {
		double[] b = box();
		return R >= b[0] && R <= b[2] && Z >= b[1] && Z <= b[3];
	}

	/** @return {psiN, BR, Bphi, BZ [T], JR, Jphi, JZ [A/m^2]} at (R, Z) in m. */
	public double[] at(double R, double Z) {
		double c = 1 / (rAxis * rAxis * A * A), dZ = Z - zAxis, k2 = KAPPA * KAPPA;
		double d = Math.abs(psiLCFS - psiAxis);
		double psiN = c * ((R * R - rAxis * rAxis) * (R * R - rAxis * rAxis) / 4 + R * R * dZ * dZ / k2);
		double dudR = c * (R * (R * R - rAxis * rAxis) + 2 * R * dZ * dZ / k2);
		double dudZ = c * 2 * R * R * dZ / k2;
		double gradShafranov = c * 2 * R * R * (1 + 1 / k2);
		return new double[] { psiN, d * dudZ / R, R_BVAC * Math.abs(bvac) / R, -d * dudR / R,
				0, d * gradShafranov / (MU0 * R), 0 };
	}
}
