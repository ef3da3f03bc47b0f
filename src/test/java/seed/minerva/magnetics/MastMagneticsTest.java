package seed.minerva.magnetics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;

import descriptors.mast.IDAMDesc;
import seed.minerva.DoubleArrayImpl;
import seed.minerva.DoubleImpl;
import seed.minerva.GraphicalModel;
import seed.minerva.IntegerImpl;
import seed.minerva.MultivariateNormal;
import seed.minerva.NodeImpl;
import seed.minerva.diagnostics.ChannelDataEnable;
import seed.minerva.diagnostics.ServiceManager;
import seed.minerva.diagnostics.magnetics.FluxLoops;
import seed.minerva.diagnostics.magnetics.PickupCoils2D;
import seed.minerva.magnetics.jet.MagneticModelAxiSym;
import seed.minerva.magnetics.jet.MagneticsCacheService;
import seed.minerva.magnetics.jet.PlasmaModelGenerator;
import seed.minerva.magnetics.jet.PlasmaModelGenerator.BeamDef;
import seed.minerva.magnetics.mast.FluxLoopsDataSourceMast;
import seed.minerva.magnetics.mast.FluxLoopsDataSourceMastV2;
import seed.minerva.magnetics.mast.MagneticsEnableManagerNode;
import seed.minerva.magnetics.mast.PickupCoils2DDataSourceMastV2;
import seed.ws.mag3d.Mag3DService;
import seed.ws.mag3d.server.Vectors;
import signals.mast.IDAM;
import tests.StandInFixtures;

/**
 * The MAST data sources read the stand-in sensors and IDAM signals (computed from a known
 * plasma current with the Mag3D stand-in's response factors). The enable manager, driving a
 * linear-Gaussian current tomography, disables in each pass the observation whose removal changes
 * the information most: FL04 duplicates FL01, so the pair is redundant and goes after the unique
 * loops, the first of the twins at a fraction of the cost of the second. A second manager resumes
 * from the per-pulse cache without any inversion and reports the selection the graph is left with;
 * a run stopped after three passes and run again ends with the same history and selection.
 */
public class MastMagneticsTest {
	static final int PULSE = 24600;
	static final double[] PF = { 1.5, -2.0 };

	StandInFixtures standIns;

	/** The PF circuit set of the MAST-like machine, as a string node. */
	public static class Ids extends NodeImpl {
		public Ids() {
			super("ids");
		}

		public String getPfModelId() {
			return "mast.circuits.pf";
		}
	}

	@After
	public void stop() throws Exception {
		if (standIns != null)
			standIns.stop();
	}

	@Test(timeout = 300000)
	public void dataSourcesReadTheSensorsAndTheEnableManagerResumesFromItsCache() throws Exception {
		standIns = new StandInFixtures().start(true);
		BeamDef beams = PlasmaModelGenerator.generateNormalGrid(0.5, 1.3, 4, -0.8, 0.8, 4);
		double[] current = new double[beams.r.length];
		for (int i = 0; i < current.length; i++)
			current[i] = 40 + 30 * Math.cos(2 * (beams.r[i] - 0.9)) - 20 * Math.abs(beams.z[i]) + 5 * beams.z[i];
		double[] r = { 2.05, 1.6, 1.6, 2.05, 1.95, 1.9, 1.9 }, z = { 0, 1.8, -1.8, 0, 0, 0.8, -0.8 };
		String[] names = { "FL01", "FL02", "FL03", "FL04", "CC01", "CC02", "CC03" };
		double[][] signal = synthetic(beams, current, r, z);
		for (int shot : new int[] { PULSE, PULSE + 1 })
			for (int i = 0; i < names.length; i++)
				new IDAM(new IDAMDesc(shot, names[i]), new double[] { signal[i][0], signal[i][0] }, new double[] { 0.1, 0.3 })
						.writeToCache(standIns.data);

		GraphicalModel g = new GraphicalModel("mast");
		MagneticsEnableManagerNode manager = run(g, PULSE, beams);
		IntegerImpl pulse = (IntegerImpl) g.getNode("pulse");
		DoubleImpl time = (DoubleImpl) g.getNode("time");
		FluxLoopsDataSourceMastV2 loops = (FluxLoopsDataSourceMastV2) g.getNode("MAST fluxloop data");
		PickupCoils2DDataSourceMastV2 pickups = (PickupCoils2DDataSourceMastV2) g.getNode("MAST pickup coils data");
		assertArrayEquals(new double[] { 2.05, 1.6, 1.6, 2.05 }, loops.getR(), 0);
		assertArrayEquals(new double[] { 1.9, 0.8, -0.8 }, new double[] { pickups.getR()[1], pickups.getZ()[1], pickups.getZ()[2] }, 0);
		for (int i = 0; i < 4; i++)
			assertEquals(signal[i][0], loops.getData()[i], 1e-12);
		assertEquals(signal[6][0], pickups.getData()[2], 1e-12);

		FluxLoopsDataSourceMast loopsV1 = new FluxLoopsDataSourceMast();
		g.add(loopsV1);
		loopsV1.setConnection("pulse", pulse);
		loopsV1.setConnection("time", time);
		loopsV1.setOK(new int[] { 1, 0, 1, 1 });
		assertArrayEquals(new double[] { signal[0][0], signal[2][0], signal[3][0] }, loopsV1.getData(), 1e-12);

		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setErr(new PrintStream(log, true));
		try {
			manager.optimiseEnables(g);
		} finally {
			System.setErr(err);
		}
		// one pass per enabled observation but the last: the removals as the node reports them
		List<String> removed = new ArrayList<>();
		List<Double> cost = new ArrayList<>();
		Matcher m = Pattern.compile("Removing (\\w+ #\\d) from future inversions, with information difference of (\\S+)\\.").matcher(log.toString());
		while (m.find()) {
			removed.add(m.group(1));
			cost.add(Double.parseDouble(m.group(2)));
		}
		assertEquals(6, removed.size());
		// the most informative observation goes first: a loop off the midplane, not one of the twins
		assertTrue(removed.get(0).equals("fluxloop #2") || removed.get(0).equals("fluxloop #3"));
		// the twins go in consecutive passes, the first at a fraction of the cost of the second
		int first = Math.min(removed.indexOf("fluxloop #1"), removed.indexOf("fluxloop #4"));
		assertEquals(Math.abs(removed.indexOf("fluxloop #1") - removed.indexOf("fluxloop #4")), 1);
		assertTrue(cost.get(first) < 0.5 * cost.get(first + 1));
		double[] history = manager.getHistory();
		assertEquals(7, history.length);

		// a new manager for the pulse finds the finished optimisation in the cache and needs no model
		MagneticsEnableManagerNode resumed = manager(null, pulse, loops, pickups);
		resumed.optimiseEnables(null);
		assertArrayEquals(history, resumed.getHistory(), 0);
		// the graph is left with the selection that the cache holds
		assertArrayEquals(resumed.getFluxloopOK(), manager.getFluxloopOK());
		assertArrayEquals(resumed.getPickupOK(), manager.getPickupOK());

		// a run on another pulse, stopped in its fourth pass, then run again, ends as the uninterrupted one
		System.setErr(new PrintStream(new ByteArrayOutputStream(), true) {
			int passes;

			@Override
			public void println(String x) {
				if (x.startsWith("Removing")) passes++;
				if (x.startsWith("Current information") && passes == 3)
					throw new IllegalStateException("stopped");
			}
		});
		try {
			GraphicalModel stopped = new GraphicalModel("mast");
			run(stopped, PULSE + 1, beams).optimiseEnables(stopped);
			fail();
		} catch (IllegalStateException expected) {
		} finally {
			System.setErr(err);
		}
		GraphicalModel again = new GraphicalModel("mast");
		MagneticsEnableManagerNode rerun = run(again, PULSE + 1, beams);
		rerun.optimiseEnables(again);
		assertArrayEquals(history, rerun.getHistory(), 1e-9);
		assertArrayEquals(resumed.getFluxloopOK(), rerun.getFluxloopOK());
		assertArrayEquals(resumed.getPickupOK(), rerun.getPickupOK());
	}

	/** A channel switched off, then on again after a time step, reports its signal again; a channel switched off reports 0. */
	@Test(timeout = 120000)
	public void dataSourcesFollowEnableRequests() throws Exception {
		standIns = new StandInFixtures().start(true);
		String[] names = { "FL01", "FL02", "FL03", "FL04", "CC01", "CC02", "CC03" };
		for (int i = 0; i < names.length; i++)
			new IDAM(new IDAMDesc(PULSE, names[i]), new double[] { i + 1, i + 1 }, new double[] { 0.1, 0.3 }).writeToCache(standIns.data);
		GraphicalModel g = new GraphicalModel("mastEnables");
		IntegerImpl pulse = new IntegerImpl(g, "pulse", PULSE);
		DoubleImpl time = new DoubleImpl(g, "time", 0.2);
		FluxLoopsDataSourceMastV2 loops = new FluxLoopsDataSourceMastV2();
		PickupCoils2DDataSourceMastV2 pickups = new PickupCoils2DDataSourceMastV2();
		g.add(loops, pickups);
		for (NodeImpl source : new NodeImpl[] { loops, pickups }) {
			source.setConnection("pulse", pulse);
			source.setConnection("time", time);
		}
		int off = ChannelDataEnable.OFF, auto = ChannelDataEnable.AUTOMATIC;
		loops.setEnableRequest(new int[] { off, auto, auto, auto });
		pickups.setEnableRequest(new int[] { off, auto, auto });
		assertEquals(0, loops.getData()[0], 0);
		assertEquals(0, pickups.getData()[0], 0);
		time.setDouble(0.25);
		loops.setEnableRequest(new int[] { auto, auto, auto, auto });
		pickups.setEnableRequest(new int[] { auto, auto, auto });
		assertEquals(1, loops.getData()[0], 1e-12);
		assertEquals(5, pickups.getData()[0], 1e-12);
	}

	/**
	 * Passive currents given without flags add to the field and potential as the same currents in
	 * the PF circuits would; after the magnetics caches are reloaded, a model on a new beam grid
	 * opens its response caches again.
	 */
	@Test(timeout = 120000)
	public void magneticModelPassivesAndReloadedCaches() throws Exception {
		standIns = new StandInFixtures().start(true);
		BeamDef beams = PlasmaModelGenerator.generateNormalGrid(0.5, 1.3, 2, -0.8, 0.8, 2);
		double[] passives = { 0.5, 1.0 };
		GraphicalModel g = new GraphicalModel("mastModel");
		Ids ids = new Ids();
		g.add(ids);
		MagneticModelAxiSym withPassives = model(g, "withPassives", beams, ids, PF);
		withPassives.setConnection("passiveModelId", ids, "getPfModelId");
		withPassives.setConnection("passiveCurrents1", new DoubleArrayImpl(g, "passives", passives));
		MagneticModelAxiSym summed = model(g, "summed", beams, ids, new double[] { PF[0] + passives[0], PF[1] + passives[1] });
		double[][] at = { { 1.6, 2.05, 1.9 }, new double[3], { 1.8, 0, -0.8 } };
		assertArrayEquals(summed.magneticField(at)[2], withPassives.magneticField(at)[2], 1e-9);
		assertArrayEquals(summed.vectorPotential(at)[1], withPassives.vectorPotential(at)[1], 1e-9);

		MagneticsCacheService.reload();
		BeamDef other = PlasmaModelGenerator.generateNormalGrid(0.6, 1.2, 2, -0.6, 0.6, 2);
		((DoubleArrayImpl) g.getNode("summedR")).setDoubleArray(other.r);
		((DoubleArrayImpl) g.getNode("summedZ")).setDoubleArray(other.z);
		((DoubleArrayImpl) g.getNode("summedW")).setDoubleArray(other.dr);
		((DoubleArrayImpl) g.getNode("summedH")).setDoubleArray(other.dz);
		double[] bz = summed.magneticField(at)[2];
		assertArrayEquals(model(g, "fresh", other, ids, new double[] { PF[0] + passives[0], PF[1] + passives[1] }).magneticField(at)[2], bz, 1e-9);
	}

	/** A MagneticModelAxiSym of the beams (unit beam currents) and the PF circuits, in g. */
	static MagneticModelAxiSym model(GraphicalModel g, String name, BeamDef beams, Ids ids, double[] pf) {
		MagneticModelAxiSym model = new MagneticModelAxiSym(name);
		g.add(model);
		double[] current = new double[beams.r.length];
		java.util.Arrays.fill(current, 1);
		model.setConnection("plasmaBeamR", new DoubleArrayImpl(g, name + "R", beams.r));
		model.setConnection("plasmaBeamZ", new DoubleArrayImpl(g, name + "Z", beams.z));
		model.setConnection("plasmaBeamWidth", new DoubleArrayImpl(g, name + "W", beams.dr));
		model.setConnection("plasmaBeamHeight", new DoubleArrayImpl(g, name + "H", beams.dz));
		model.setConnection("plasmaBeamCurrents", new DoubleArrayImpl(g, name + "I", current));
		model.setConnection("pfModelId", ids, "getPfModelId");
		model.setConnection("pfCurrents", new DoubleArrayImpl(g, name + "PF", pf));
		return model;
	}

	/** The sources, tomography and enable manager of one pulse, in a new graph, as a new run builds them. */
	static MagneticsEnableManagerNode run(GraphicalModel g, int shot, BeamDef beams) {
		IntegerImpl pulse = new IntegerImpl(g, "pulse", shot);
		DoubleImpl time = new DoubleImpl(g, "time", 0.2);
		FluxLoopsDataSourceMastV2 loops = new FluxLoopsDataSourceMastV2();
		PickupCoils2DDataSourceMastV2 pickups = new PickupCoils2DDataSourceMastV2();
		g.add(loops, pickups);
		for (NodeImpl source : new NodeImpl[] { loops, pickups }) {
			source.setConnection("pulse", pulse);
			source.setConnection("time", time);
		}
		MagneticsEnableManagerNode manager = manager(g, pulse, loops, pickups);
		tomography(g, beams, manager, loops, pickups);
		return manager;
	}

	static MagneticsEnableManagerNode manager(GraphicalModel g, IntegerImpl pulse, NodeImpl loops, NodeImpl pickups) {
		MagneticsEnableManagerNode manager = new MagneticsEnableManagerNode(g, "enables");
		manager.setConnection("pulse", pulse);
		manager.setConnection("fluxloopStatus", loops, "getStatus");
		manager.setConnection("pickupStatus", pickups, "getStatus");
		return manager;
	}

	/** Beam currents (kA, Gaussian prior) through MagneticModelAxiSym to the loop and pickup observations. */
	static void tomography(GraphicalModel g, BeamDef beams, MagneticsEnableManagerNode manager, NodeImpl loops, NodeImpl pickups) {
		MagneticModelAxiSym model = new MagneticModelAxiSym("model");
		MultivariateNormal currents = new MultivariateNormal(g, "currents");
		currents.setConnection("mean", new DoubleArrayImpl(g, "mean", new double[beams.r.length]));
		double[] var = new double[beams.r.length];
		java.util.Arrays.fill(var, 50 * 50);
		currents.setConnection("cov", new DoubleArrayImpl(g, "var", var));
		Ids ids = new Ids();
		FluxLoops fl = new FluxLoops("loops");
		PickupCoils2D pc = new PickupCoils2D("pickups");
		g.add(model, ids, fl, pc);
		model.setConnection("plasmaBeamR", new DoubleArrayImpl(g, "beamR", beams.r));
		model.setConnection("plasmaBeamZ", new DoubleArrayImpl(g, "beamZ", beams.z));
		model.setConnection("plasmaBeamWidth", new DoubleArrayImpl(g, "beamW", beams.dr));
		model.setConnection("plasmaBeamHeight", new DoubleArrayImpl(g, "beamH", beams.dz));
		model.setConnection("plasmaBeamCurrents", currents);
		model.setConnection("pfModelId", ids, "getPfModelId");
		model.setConnection("pfCurrents", new DoubleArrayImpl(g, "pf", PF));

		fl.getNode("Fluxloop predictions").setConnection("Afield", model);
		fl.getNode("Fluxloop predictions").setConnection("R", loops, "getR");
		fl.getNode("Fluxloop predictions").setConnection("Z", loops, "getZ");
		fl.getNode("Fluxloop observations").setConnection("value", loops, "getData");
		fl.getNode("Fluxloop observations").setConnection("cov", loops, "getVariance");
		fl.getNode("Fluxloop observations").setConnection("enable", manager, "getTempFluxloopEnable");

		pc.getNode("Pickup predictions").setConnection("Bfield", model);
		pc.getNode("Pickup predictions").setConnection("R", pickups, "getR");
		pc.getNode("Pickup predictions").setConnection("Z", pickups, "getZ");
		pc.getNode("Pickup predictions").setConnection("theta", pickups, "getTheta");
		pc.getNode("Pickup observations").setConnection("value", pickups, "getData");
		pc.getNode("Pickup observations").setConnection("cov", pickups, "getVariance");
		pc.getNode("Pickup observations").setConnection("enable", manager, "getTempPickupEnable");
		currents.setActive(true);
		((MultivariateNormal) fl.getNode("Fluxloop observations")).setActive(true);
		((MultivariateNormal) pc.getNode("Pickup observations")).setActive(true);
	}

	/**
	 * Loop flux 2 pi R A_phi and pickup B_Z (all coils are vertical) of the beams and PF circuits
	 * (currents in kA), from the Mag3D stand-in's response factors.
	 */
	static double[][] synthetic(BeamDef beams, double[] current, double[] r, double[] z) throws Exception {
		Mag3DService mag3d = ServiceManager.getInstance().getMag3D();
		Vectors at = new Vectors(r, new double[r.length], z);
		Vectors[][] unit = { mag3d.afieldResponseFactors(PlasmaModelGenerator.generateSerialCircuitSet(beams.r, beams.z, beams.dr, beams.dz, current), at, 1e3),
				mag3d.afieldDBResponseFactors("mast.circuits.pf", at, 1e3, null, null),
				mag3d.bfieldResponseFactors(PlasmaModelGenerator.generateSerialCircuitSet(beams.r, beams.z, beams.dr, beams.dz, current), at, 1e3),
				mag3d.bfieldDBResponseFactors("mast.circuits.pf", at, 1e3, null, null) };
		double[][] out = new double[r.length][1];
		for (int i = 0; i < r.length; i++)
			for (int k = 0; k < 4; k++)
				for (int c = 0; c < unit[k].length; c++) {
					double I = k % 2 == 0 ? current[c] : PF[c];
					out[i][0] += i < 4 ? (k < 2 ? I * 2 * Math.PI * r[i] * unit[k][c].getY()[i] : 0) : (k >= 2 ? I * unit[k][c].getZ()[i] : 0);
				}
		return out;
	}
}
