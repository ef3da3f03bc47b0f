/*
 * Stand-in: the Mag3D service implementation (replaces the real Mag3D field solver) for
 * axisymmetric circuits. The response-factor operations sum, for each serial circuit, the fields
 * of its SolidCircularArcs (full circles about the z axis, each split into SUB x SUB filaments
 * over its width x height) from the exact circular-loop formulas, with K(m) and E(m) from the
 * arithmetic-geometric mean. The DB variants take the circuit set stored under dbID. Every other
 * operation faults as not supported.
 */
package standin.ws;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.axis.AxisFault;

import seed.ws.mag3d.server.Mag3D_PortType;
import seed.ws.mag3d.server.ParticleTraceRes;
import seed.ws.mag3d.server.Vectors;
import seed.ws.magnetics.types.CircuitElementHolder;
import seed.ws.magnetics.types.CircuitElementReference;
import seed.ws.magnetics.types.CurrentCarrier;
import seed.ws.magnetics.types.Filament;
import seed.ws.magnetics.types.FilamentCoil;
import seed.ws.magnetics.types.SerialCircuit;
import seed.ws.magnetics.types.SerialCircuitHolder;
import seed.ws.magnetics.types.SerialCircuitReference;
import seed.ws.magnetics.types.SerialCircuitSet;
import seed.ws.magnetics.types.SolidCircularArc;

public class StandInMag3D implements Mag3D_PortType {
	static final double MU0 = 4e-7 * Math.PI;
	static final int SUB = 4;

	public Vectors[] bfieldResponseFactors(SerialCircuitSet serialCircuitSet, Vectors pos, double currentUnit) throws RemoteException {
		return responses(serialCircuitSet, pos, currentUnit, false);
	}

	public Vectors[] afieldResponseFactors(SerialCircuitSet serialCircuitSet, Vectors pos, double currentUnit) throws RemoteException {
		return responses(serialCircuitSet, pos, currentUnit, true);
	}

	public Vectors[] bfieldDBResponseFactors(Object dbID, Vectors pos, double currentUnit, Calendar begTime, Calendar endTime) throws RemoteException {
		return responses((SerialCircuitSet) WsStandInServer.data.get(dbID), pos, currentUnit, false);
	}

	public Vectors[] afieldDBResponseFactors(Object dbID, Vectors pos, double currentUnit, Calendar begTime, Calendar endTime) throws RemoteException {
		return responses((SerialCircuitSet) WsStandInServer.data.get(dbID), pos, currentUnit, true);
	}

	/**
	 * One Vectors per serial circuit, in order: B (or A if vectorPotential) in Cartesian
	 * components at each position for currentUnit amperes in that circuit.
	 */
	private static Vectors[] responses(SerialCircuitSet set, Vectors pos, double currentUnit, boolean vectorPotential) throws RemoteException {
		SerialCircuitHolder[] holders = set.getSerialCircuit();
		Vectors[] out = new Vectors[holders.length];
		int n = pos.getX().length;
		for (int c = 0; c < holders.length; c++) {
			SerialCircuit circuit = (SerialCircuit) (holders[c] instanceof SerialCircuitReference
					? WsStandInServer.data.get(((SerialCircuitReference) holders[c]).getEntityReference()) : holders[c]);
			List<SolidCircularArc> arcs = new ArrayList<>();
			for (CircuitElementHolder element : circuit.getCircuitElement()) {
				Object e = element instanceof CircuitElementReference
						? WsStandInServer.data.get(((CircuitElementReference) element).getEntityReference()) : element;
				if (e instanceof FilamentCoil)
					for (Filament f : ((FilamentCoil) e).getFilament())
						arcs.add((SolidCircularArc) f);
				else
					arcs.add((SolidCircularArc) e);
			}
			out[c] = new Vectors(new double[n], new double[n], new double[n]);
			for (SolidCircularArc arc : arcs)
				addArc(arc, pos, currentUnit, vectorPotential, out[c]);
		}
		return out;
	}

	private static void addArc(SolidCircularArc arc, Vectors pos, double current, boolean vectorPotential, Vectors out) throws AxisFault {
		if (Math.abs(arc.getArcangle() - 2 * Math.PI) > 1e-9 || arc.getNormal().getX() != 0 || arc.getNormal().getY() != 0)
			throw new AxisFault("The Mag3D stand-in handles only full circles about the z axis");
		double a0 = Math.hypot(arc.getR0().getX(), arc.getR0().getY());
		double i = current * Math.signum(arc.getNormal().getZ()) / (SUB * SUB);
		for (int u = 0; u < SUB; u++)
			for (int v = 0; v < SUB; v++) {
				double a = a0 + ((u + 0.5) / SUB - 0.5) * arc.getWidth();
				double z0 = arc.getR0().getZ() + ((v + 0.5) / SUB - 0.5) * arc.getHeight();
				for (int p = 0; p < out.getX().length; p++) {
					double x = pos.getX()[p], y = pos.getY()[p], r = Math.hypot(x, y);
					double[] f = loop(a, r, pos.getZ()[p] - z0, i);
					if (vectorPotential) {
						out.getX()[p] += r == 0 ? 0 : -f[2] * y / r;
						out.getY()[p] += r == 0 ? 0 : f[2] * x / r;
					} else {
						out.getX()[p] += r == 0 ? 0 : f[0] * x / r;
						out.getY()[p] += r == 0 ? 0 : f[0] * y / r;
						out.getZ()[p] += f[1];
					}
				}
			}
	}

	/**
	 * {B_R, B_z, A_phi} at radius r and height dz above a loop of radius a carrying current i:
	 * with alpha^2 = a^2+r^2+dz^2-2ar, beta^2 = a^2+r^2+dz^2+2ar, m = k^2 = 1-alpha^2/beta^2,
	 * B_z = mu0 i/(2 pi alpha^2 beta) [(a^2-r^2-dz^2) E + alpha^2 K],
	 * B_R = mu0 i dz/(2 pi alpha^2 beta r) [(a^2+r^2+dz^2) E - alpha^2 K],
	 * A_phi = mu0 i/(pi k) sqrt(a/r) [(1-m/2) K - E]; B_R and A_phi are 0 on the axis.
	 */
	static double[] loop(double a, double r, double dz, double i) {
		double s = a * a + r * r + dz * dz, alpha2 = s - 2 * a * r, beta2 = s + 2 * a * r, beta = Math.sqrt(beta2);
		double m = 1 - alpha2 / beta2;
		double[] ke = ellipticKE(m);
		double bz = MU0 * i / (2 * Math.PI * alpha2 * beta) * ((a * a - r * r - dz * dz) * ke[1] + alpha2 * ke[0]);
		if (r == 0)
			return new double[] { 0, bz, 0 };
		double br = MU0 * i * dz / (2 * Math.PI * alpha2 * beta * r) * (s * ke[1] - alpha2 * ke[0]);
		double aphi = MU0 * i / (Math.PI * Math.sqrt(m)) * Math.sqrt(a / r) * ((1 - m / 2) * ke[0] - ke[1]);
		return new double[] { br, bz, aphi };
	}

	/**
	 * Complete elliptic integrals {K(m), E(m)} by the arithmetic-geometric mean:
	 * K = pi/(2 AGM(1, sqrt(1-m))), E = K (1 - sum_n 2^(n-1) c_n^2) with c_0^2 = m.
	 */
	static double[] ellipticKE(double m) {
		double a = 1, b = Math.sqrt(1 - m), weight = 0.5, sum = 0.5 * m;
		while (a - b > 1e-15 * a) {
			double c = (a - b) / 2;
			b = Math.sqrt(a * b);
			a -= c;
			weight *= 2;
			sum += weight * c * c;
		}
		double k = Math.PI / (2 * a);
		return new double[] { k, k * (1 - sum) };
	}

	private static AxisFault notSupported(String operation) {
		return new AxisFault(operation + " is not supported by the Mag3D stand-in");
	}

	public Vectors bfieldDB(Object dbID, String[] circuitNames, double[] currents, Vectors pos, Calendar begTime, Calendar endTime) throws RemoteException {
		throw notSupported("bfieldDB");
	}

	public String[] getCircuitNamesDB(Object dbID, Calendar begTime, Calendar endTime) throws RemoteException {
		throw notSupported("getCircuitNamesDB");
	}

	public Vectors bfield(CurrentCarrier currentCarrier, Vectors pos) throws RemoteException {
		throw notSupported("bfield");
	}

	public Vectors afieldDB(Object dbID, String[] circuitNames, double[] currents, Vectors pos, Calendar begTime, Calendar endTime) throws RemoteException {
		throw notSupported("afieldDB");
	}

	public Vectors afield(CurrentCarrier currentCarrier, Vectors pos) throws RemoteException {
		throw notSupported("afield");
	}

	public ParticleTraceRes[] particleTrace(CurrentCarrier currentCarrier, Vectors initPos, Vectors initVel, double mass, double charge, double step, int numPoints, int saveInterval) throws RemoteException {
		throw notSupported("particleTrace");
	}
}
