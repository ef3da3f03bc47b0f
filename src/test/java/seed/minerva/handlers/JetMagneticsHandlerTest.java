package seed.minerva.handlers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import descriptors.JET.PPFDesc;
import garlenex.Algorithms;
import oneLiners.OneLiners;
import seed.minerva.DoubleImpl;
import seed.minerva.GraphicalModel;
import seed.minerva.IntegerImpl;
import seed.minerva.LinearGaussianInversion;
import seed.minerva.diagnostics.ServiceManager;
import seed.minerva.diagnostics.magnetics.FluxLoopsDataSourceJET;
import seed.minerva.diagnostics.magnetics.SaddleCoilsDataSourceJET;
import seed.minerva.handlers.diagSystems.JetMagneticsHandler;
import seed.minerva.handlers.profiles.InterpolationProfileHandler;
import seed.minerva.magnetics.jet.MagneticModelAxiSymDataSourceJET;
import seed.minerva.magnetics.jet.PlasmaModelGenerator;
import seed.minerva.physics.equilibrium.PoloidalFunctionParameterisedCurrent;
import seed.ws.diagnostics.types.FluxLoop;
import seed.ws.diagnostics.types.PickupCoil2D;
import seed.ws.diagnostics.types.SaddleCoil2D;
import seed.ws.mag3d.Mag3DService;
import seed.ws.mag3d.server.Vectors;
import seed.ws.xbase.server.XBase_PortType;
import seed.ws.xbase.types.EntityReference;
import seed.ws.xbase.types.Token;
import signals.JET.PPF;
import tests.StandInFixtures;

/**
 * On the synthetic JET machine of the stand-ins, MAGN signals are computed from a known
 * plasma current (an elliptical, peaked distribution on a grid finer than the model's beams) plus
 * PF and iron currents, with the response factors of the Mag3D stand-in. JetMagneticsHandler then
 * recovers the plasma current by a linear-Gaussian inversion, FluxContouringOps closes a last
 * closed flux surface around it, and EquilibriumHandler adds its constraint with finite q and
 * moments.
 */
public class JetMagneticsHandlerTest {
	static final int PULSE = 76100;
	static final double TIME = 50, R0 = 2.95, Z0 = 0.25, A = 0.7, KAPPA = 1.5;
	static final double[] PF = { 8e3, 0, -25e3, 0, 0, 0, 0, 0, 0, 0 }, IRON = { -5e3, 2e3, 1e3 };

	StandInFixtures standIns;

	@After
	public void stop() throws Exception {
		if (standIns != null)
			standIns.stop();
	}

	@Test(timeout = 600000)
	public void inversionRecoversPlasmaCurrentAndEquilibriumIsFinite() throws Exception {
		standIns = new StandInFixtures();
		double[] t = { 40, 50, 60 };
		String[] pfNodes = { "PF/SC-IP1<MS", "PF/SC-IFX<MS", "PF/SC-ISH<MS", "PF/VS-IFRFA<S", "PF/SC-I2VFA<MS", "PF/SC-I1VFA<MS",
				"PF/SC-ID1<MS", "PF/SC-ID2<MS", "PF/SC-ID3<MS", "PF/SC-ID4<MS" };
		double[] pfSign = { 1, 1, -1, -1, 1, 1, 1, 1, 1, 1 };
		for (int i = 0; i < PF.length; i++)
			standIns.jpf(PULSE, pfNodes[i], t, constant(PF[i] * pfSign[i]));
		// 2.5 T at 3 m from 32 coils of 24 turns
		standIns.jpf(PULSE, "PF/CP-TFCI1B<NF", t, constant(2.5 * 3 / 2e-7 / 768));
		standIns.jpf(PULSE, "PF/CP-TFCI2B<NF", t, constant(2.5 * 3 / 2e-7 / 768));
		StandInFixtures.copyExampleData(standIns.data);
		standIns.start(true);

		double ip = -2e6;
		double[][] plasma = truePlasma(ip);
		writeSyntheticSignals(plasma);

		GraphicalModel g = new GraphicalModel("jetMagnetics");
		JetCommonHandler common = new JetCommonHandler();
		common.build(g, PULSE, TIME);
		JetMagneticsHandler mag = new JetMagneticsHandler();
		// 10 x 12 beams with a CAR prior; the version-1 sources' channel masks fit the real machine
		mag.build(g, common.pulse, common.time, common.firstwall, 10, 12, MagneticModelAxiSymDataSourceJET.CARPRIOR, false);
		mag.pickupsDS1.setOK(new int[] { 1, 1, 1, 1, 1, 1, 1 });
		mag.saddlesDS1.setOK(new int[] { 1, 1, 1 });
		mag.fluxloopsDS1.setOK(new int[] { 1, 1, 1 });
		mag.dataSrc.setPlasmaBeamCARPriorSigma(1e5);
		mag.freeParams(true);
		mag.enableObservations(true);

		new LinearGaussianInversion(g).refine();
		double fitted = 0;
		for (double beam : mag.plasmaBeamCurrents.getDoubleArray())
			fitted += beam * mag.currentUnit;
		assertEquals(ip, fitted, 0.01 * Math.abs(ip));

		double[][] lcfs = mag.psiNOps.getLCFS();
		assertTrue(lcfs != null && lcfs[0].length > 10);
		assertTrue(Algorithms.isWithinPolygon(R0, Z0, lcfs[0], lcfs[1]));
		assertEquals(ip, mag.moments.getTotalCurrent() * mag.currentUnit, 0.01 * Math.abs(ip));

		EquilibriumHandler equi = new EquilibriumHandler();
		equi.build(g, mag, OneLiners.linSpace(0, 1, 5), 0, 1e5, -1e6, 1e6, 0, 1e5, -1e6, 1e6, EquilibriumHandler.EQUI_TEST_ON_GRID);
		equi.equiGrid.setGridInFirstwall(common.firstwall, 12, 16);
		equi.connectQProfileAndMoments(mag.qProfile, mag.moments);
		assertFinite(equi.equiConstraint.mean());
		for (double[] row : mag.qProfile.getDoubleMatrix())
			assertFinite(row);
		assertFinite(mag.moments.getDoubleArray());

		// beams outside a polygon are disabled and stay so
		double[] polyR = { R0 - 0.3, R0 + 0.3, R0 + 0.3, R0 - 0.3 }, polyZ = { Z0 - 0.5, Z0 - 0.5, Z0 + 0.5, Z0 + 0.5 };
		mag.dataSrc.disablePlasmaBeamsOutsidePolygon(polyR, polyZ);
		boolean[] enable = mag.dataSrc.getPlasmaBeamEnable();
		double[] beamR = mag.dataSrc.getPlasmaBeamR(), beamZ = mag.dataSrc.getPlasmaBeamZ();
		int enabled = 0;
		for (int i = 0; i < enable.length; i++) {
			assertEquals(Algorithms.isWithinPolygon(beamR[i], beamZ[i], polyR, polyZ), enable[i]);
			enabled += enable[i] ? 1 : 0;
		}
		assertTrue(enabled > 0 && enabled < enable.length);

		// test cells sub-sampled by a column of three points
		equi.equiGrid.setSubSampling(0.1, 0.1, 1, 3);
		assertFinite(equi.equiConstraint.mean());

		// the contour test: one RMS difference per psiN level
		EquilibriumHandler contours = new EquilibriumHandler();
		contours.build(g, "contourTest", mag, OneLiners.linSpace(0, 1, 5), 0, 1e5, -1e6, 1e6, 0, 1e5, -1e6, 1e6,
				EquilibriumHandler.EQUI_TEST_ON_CONTOURS_BY_PROFILE);
		double[][] rms = contours.equiContourProf.getDebugProfile();
		assertArrayEquals(rms[3], contours.equiConstraint.mean(), 0);

		// EFIT's p, linear in psiN at 60 s of pulse 70545, as p' knots: the p drop over the flux drop
		equi.loadEfitProfilesPF(70545, 60);
		double[] psiNorm = JetMagneticsHandler.getEfitFluxNormalisation(70545, 60);
		PPF p = (PPF) ServiceManager.getInstance().getJETMDSFetcher().getSig(new PPFDesc(70545, "efit", "p", "", 0));
		double pprime = -((double[][]) p.getDataAsType(double.class))[0][1] / (psiNorm[1] - psiNorm[0]);
		for (int i = 1; i < 4; i++)
			assertEquals(pprime, equi.pprime.knotVals.getDoubleArray()[i] * equi.ppUnit, 1e-6 * Math.abs(pprime));

		// an external p' from ne and Te, written out by saveState
		equi.connectExternalElectronPressure(profile(g, "ne", 5, 5).profileNode, profile(g, "Te", 4, 0).profileNode, mag.psiNOps, false);
		equi.saveState(standIns.dir + "/out");
		assertTrue(new File(standIns.dir + "/out/equi/pprime-rmag.bin").isFile());
	}

	/** A and B of the AB current are taken at psiN 1 where psiN < 1 below the X point. */
	@Test
	public void abCurrentTakesBoundaryValuesBelowXPoint() {
		GraphicalModel g = new GraphicalModel("ab");
		PoloidalFunctionParameterisedCurrent j = new PoloidalFunctionParameterisedCurrent();
		g.add(j);
		j.setConnection("A", profile(g, "a", 0, 1).profileNode);
		j.setConnection("B", profile(g, "b", 0, 0).profileNode);
		double[] R = { 2, 2.5, 3, 3.5 }, Z = { -1, 0, 1 };
		double[][] psi = new double[R.length][Z.length];
		for (double[] row : psi)
			java.util.Arrays.fill(row, 0.5);
		j.setBaseFunc(R, Z, psi, 0, 1, new double[] { 3, -0.5 });
		double[] jt = j.toroidalCurrentDensity(new double[][] { { 3, 3, 3 }, null, { -1, 0, 1 } });
		assertArrayEquals(new double[] { 3, 1.5, 1.5 }, jt, 1e-9);
	}

	/** A profile linear in psiN from y0 at 0 to y1 at 1. */
	static InterpolationProfileHandler profile(GraphicalModel g, String name, double y0, double y1) {
		InterpolationProfileHandler h = new InterpolationProfileHandler();
		h.build(g, name, false);
		h.cfg.setKnotXsLinear(0, 1, 2);
		h.knotVals.setDoubleArray(new double[] { y0, y1 });
		return h;
	}

	/** After a channel mask change the version-1 flux loop and saddle sources serve the kept channels. */
	@Test(timeout = 120000)
	public void version1SourcesFollowAChannelMaskChange() throws Exception {
		standIns = new StandInFixtures();
		double[] t = { 40, 50, 60 };
		double[][] rows = { constant(1), constant(2), constant(3) };
		standIns.ppf(PULSE, "magn", "flme", rows, t);
		standIns.ppf(PULSE, "magn", "slme", rows, t);
		standIns.start(true);
		IntegerImpl pulse = new IntegerImpl("pulse", PULSE);
		DoubleImpl time = new DoubleImpl("time", TIME);
		FluxLoopsDataSourceJET fluxloops = new FluxLoopsDataSourceJET();
		SaddleCoilsDataSourceJET saddles = new SaddleCoilsDataSourceJET();
		fluxloops.setConnection("pulse", pulse);
		fluxloops.setConnection("time", time);
		saddles.setConnection("pulse", pulse);
		saddles.setConnection("time", time);
		fluxloops.setOK(new int[] { 1, 1, 1 });
		saddles.setOK(new int[] { 1, 1, 1 });
		assertEquals(3, fluxloops.getData().length);
		assertEquals(3, saddles.getData().length);

		fluxloops.setOK(new int[] { 1, 0, 1 });
		saddles.setOK(new int[] { 1, 0, 1 });
		assertArrayEquals(new double[] { 2 * Math.PI, 6 * Math.PI }, fluxloops.getData(), 1e-9);
		assertEquals(2, fluxloops.getR().length);
		assertArrayEquals(new double[] { Math.PI / 4, 3 * Math.PI / 4 }, saddles.getData(), 1e-9);
		assertEquals(2, saddles.getRinner().length);
	}

	static double[] constant(double v) {
		return new double[] { v, v, v };
	}

	static void assertFinite(double[] v) {
		assertTrue(v.length > 0);
		for (double x : v)
			assertTrue(Double.isFinite(x));
	}

	/** Beams of 5 cm inside the ellipse, current density peaked as (1 - rho^2), total ip: rows r, z, dr, dz, I. */
	static double[][] truePlasma(double ip) {
		List<double[]> beams = new ArrayList<>();
		double sum = 0, d = 0.05;
		for (double r = R0 - A; r <= R0 + A; r += d)
			for (double z = Z0 - KAPPA * A; z <= Z0 + KAPPA * A; z += d) {
				double rho2 = Math.pow((r - R0) / A, 2) + Math.pow((z - Z0) / (KAPPA * A), 2);
				if (rho2 < 1) {
					beams.add(new double[] { r, z, d, d, 1 - rho2 });
					sum += 1 - rho2;
				}
			}
		double[][] out = new double[5][beams.size()];
		for (int i = 0; i < beams.size(); i++)
			for (int k = 0; k < 5; k++)
				out[k][i] = k < 4 ? beams.get(i)[k] : beams.get(i)[4] * ip / sum;
		return out;
	}

	/**
	 * MAGN bpme (B along the coil axis), slme (R A_phi at the outer minus the inner leg) and flme
	 * (R A_phi) from the Mag3D stand-in's response factors for unit currents.
	 */
	void writeSyntheticSignals(double[][] plasma) throws Exception {
		XBase_PortType xbase = ServiceManager.getInstance().getXBase();
		Token token = ServiceManager.getInstance().getXBaseToken(null, null, null, null);
		Mag3DService mag3d = ServiceManager.getInstance().getMag3D();
		List<double[]> pos = new ArrayList<>();
		List<Object> sensors = new ArrayList<>();
		for (String list : new String[] { "pickupcoils.MAGN.BPME", "saddlecoils.MAGN.SLME", "fluxloops.MAGN.FLME" })
			for (EntityReference ref : (EntityReference[]) xbase.getEntity(token, "jet.diagnostics.magnetics." + list, null)) {
				Object s = xbase.resolve(token, ref, null);
				sensors.add(s);
				if (s instanceof PickupCoil2D)
					pos.add(new double[] { ((PickupCoil2D) s).getR(), ((PickupCoil2D) s).getZ() });
				else if (s instanceof SaddleCoil2D) {
					pos.add(new double[] { ((SaddleCoil2D) s).getInnerRadius(), ((SaddleCoil2D) s).getInnerZ() });
					pos.add(new double[] { ((SaddleCoil2D) s).getOuterRadius(), ((SaddleCoil2D) s).getOuterZ() });
				} else
					pos.add(new double[] { ((FluxLoop) s).getRadius(), ((FluxLoop) s).getCentre().getZ() });
			}
		int n = pos.size();
		Vectors at = new Vectors(new double[n], new double[n], new double[n]);
		for (int i = 0; i < n; i++) {
			at.getX()[i] = pos.get(i)[0];
			at.getZ()[i] = pos.get(i)[1];
		}
		double[] br = new double[n], bz = new double[n], aphi = new double[n];
		add(mag3d.bfieldResponseFactors(PlasmaModelGenerator.generateSerialCircuitSet(plasma[0], plasma[1], plasma[2], plasma[3], plasma[4]), at, 1), plasma[4], br, bz, null);
		add(mag3d.afieldResponseFactors(PlasmaModelGenerator.generateSerialCircuitSet(plasma[0], plasma[1], plasma[2], plasma[3], plasma[4]), at, 1), plasma[4], null, null, aphi);
		add(mag3d.bfieldDBResponseFactors("jet.circuits.pf", at, 1, null, null), PF, br, bz, null);
		add(mag3d.afieldDBResponseFactors("jet.circuits.pf", at, 1, null, null), PF, null, null, aphi);
		add(mag3d.bfieldDBResponseFactors("jet.magnetics.ironcore.efit.circuits", at, 1, null, null), IRON, br, bz, null);
		add(mag3d.afieldDBResponseFactors("jet.magnetics.ironcore.efit.circuits", at, 1, null, null), IRON, null, null, aphi);

		List<double[]> bpme = new ArrayList<>(), slme = new ArrayList<>(), flme = new ArrayList<>();
		int p = 0;
		for (Object s : sensors) {
			double rA = at.getX()[p] * aphi[p];
			if (s instanceof PickupCoil2D) {
				double th = ((PickupCoil2D) s).getPoloidalAngle();
				bpme.add(constant(br[p] * Math.cos(th) + bz[p] * Math.sin(th)));
			} else if (s instanceof SaddleCoil2D) {
				p++;
				slme.add(constant(at.getX()[p] * aphi[p] - rA));
			} else
				flme.add(constant(rA));
			p++;
		}
		double[] t = { 40, 50, 60 };
		standIns.ppf(PULSE, "magn", "bpme", bpme.toArray(new double[0][]), t);
		standIns.ppf(PULSE, "magn", "slme", slme.toArray(new double[0][]), t);
		standIns.ppf(PULSE, "magn", "flme", flme.toArray(new double[0][]), t);
	}

	/** Adds currents[c] times the unit responses of circuit c. */
	static void add(Vectors[] unit, double[] currents, double[] br, double[] bz, double[] aphi) {
		for (int c = 0; c < unit.length; c++)
			for (int i = 0; i < unit[c].getX().length; i++) {
				if (br != null) {
					br[i] += currents[c] * unit[c].getX()[i];
					bz[i] += currents[c] * unit[c].getZ()[i];
				} else
					aphi[i] += currents[c] * unit[c].getY()[i];
			}
	}
}
