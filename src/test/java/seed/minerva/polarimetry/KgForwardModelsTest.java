package seed.minerva.polarimetry;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import descriptors.JET.PPFDesc;
import seed.minerva.DoubleImpl;
import seed.minerva.GraphicalModel;
import seed.minerva.IntegerImpl;
import seed.minerva.NodeImpl;
import seed.minerva.handlers.diagSystems.JetInterferometryHandler;
import seed.minerva.handlers.diagSystems.JetPolarimetryHandler;
import seed.minerva.nodetypes.ScalarND;
import seed.minerva.physics.MagneticField;
import tests.StandInFixtures;

/**
 * The KG1 and KG4 handlers on the XBase lines of sight and MDS signals of the stand-ins, with a
 * constant density and a uniform field: KG1 predicts density x length, KG4 the Faraday integral.
 */
public class KgForwardModelsTest {
	private static final int PULSE = 76988;
	/** The stand-in KG1 lines of sight LOS1..8 (x1,z1,x2,z2; y = 0), as in stubs/data/xbase. */
	private static final double[][] LOS = { { 1.88, -2.5, 1.88, 2.5 }, { 2.70, -2.5, 2.70, 2.5 },
			{ 3.03, -2.5, 3.03, 2.5 }, { 3.75, -2.5, 3.75, 2.5 }, { 4.60, 0.9, 1.50, 0.6 }, { 4.60, 0.6, 1.50, 0.1 },
			{ 4.60, 0.3, 1.50, -0.4 }, { 4.60, 0.0, 1.50, -0.9 } };
	private static final double NE = 1e19;
	private StandInFixtures standIns;

	/** Constant density (in the 1e19 m^-3 unit of the models) and uniform field b (T). */
	static class Uniform extends NodeImpl implements ScalarND, MagneticField {
		double ne = 1;
		double[] b = new double[3];

		public double[] eval(double[][] pos) {
			double[] v = new double[pos[0].length];
			Arrays.fill(v, ne);
			return v;
		}

		public double[][] magneticField(double[][] pos) {
			double[][] v = new double[3][pos[0].length];
			for (int k = 0; k < 3; k++)
				Arrays.fill(v[k], b[k]);
			return v;
		}
	}

	@Before
	public void start() throws Exception {
		standIns = new StandInFixtures();
		double[] lid = new double[LOS.length];
		for (int i = 0; i < lid.length; i++)
			lid[i] = NE * length(i);
		KgSignals.write(standIns.data, PULSE, lid, new double[LOS.length], new double[LOS.length]);
		standIns.start(true);
	}

	@After
	public void stop() throws Exception {
		standIns.stop();
	}

	private static double length(int i) {
		return Math.hypot(LOS[i][2] - LOS[i][0], LOS[i][3] - LOS[i][1]);
	}

	@Test
	public void kg1LineIntegralsAndKg4FaradayRotation() throws Exception {
		GraphicalModel g = new GraphicalModel("kg");
		IntegerImpl pulse = new IntegerImpl(g, "pulse", PULSE);
		DoubleImpl time = new DoubleImpl(g, "time", 60.0);
		Uniform plasma = new Uniform();
		g.add(plasma);
		JetInterferometryHandler kg1 = new JetInterferometryHandler();
		kg1.build(g, pulse, time, plasma);
		JetPolarimetryHandler kg4 = new JetPolarimetryHandler();
		kg4.build(g, pulse, time, plasma, plasma, true);

		// KG1: 1 (x 1e19 m^-3) along LOS1 of 5 m gives 5 (x 1e19 m^-2), as do the data NE * L.
		double[] pred = kg1.pred.getDoubleArray(), obs = kg1.dataSrc.getData();
		assertEquals(LOS.length, pred.length);
		assertEquals(5.0, pred[0], 1e-12);
		for (int i = 0; i < pred.length; i++) {
			assertEquals("pred " + i, length(i), pred[i], 1e-12);
			assertEquals("obs " + i, pred[i], obs[i], 1e-6 * pred[i]);
		}

		// KG4: dPsi = e^3 lambda^2 / (8 pi^2 eps0 me^2 c^3) ne B L for a field along the line;
		// the cold-plasma model adds a factor 1/(1 - Y^2), Y = wce/w (3e-4 at 1 T), hence 1e-3.
		double e = 1.60217646e-19, me = 9.10938188e-31, eps0 = 8.85418782e-12, c = 2.99792458e8, lambda = 195e-6;
		double k = e * e * e * lambda * lambda / (8 * Math.PI * Math.PI * eps0 * me * me * c * c * c);
		// vertical field along the vertical channels LOS1..4
		plasma.b = new double[] { 0, 0, 1.0 };
		plasma.setChanged();
		double[] dPsi = kg4.pred.getDPsi();
		for (int i = 0; i < 4; i++)
			assertEquals("dPsi " + i, k * NE * 1.0 * length(i), dPsi[i], 1e-3 * Math.abs(dPsi[i]));
		// field along LOS5, which is a return-pass channel: twice the path
		double[] u = { LOS[4][2] - LOS[4][0], 0, LOS[4][3] - LOS[4][1] };
		plasma.b = new double[] { u[0] / length(4), 0, u[2] / length(4) };
		plasma.setChanged();
		assertEquals(2 * k * NE * length(4), kg4.pred.getDPsi()[4], 1e-3 * 2 * k * NE * length(4));
	}

	/**
	 * A second pulse without KG1 LID4 and with KG4 FAR = 0.1: KG1 channels forced on leave the one
	 * without a signal out, and KG4 serves the data of the new pulse.
	 */
	@Test
	public void dataSourcesFollowAPulseChange() throws Exception {
		GraphicalModel g = new GraphicalModel("kg");
		IntegerImpl pulse = new IntegerImpl(g, "pulse", PULSE);
		DoubleImpl time = new DoubleImpl(g, "time", 60.0);
		Uniform plasma = new Uniform();
		g.add(plasma);
		JetInterferometryHandler kg1 = new JetInterferometryHandler();
		kg1.build(g, pulse, time, plasma);
		JetPolarimetryHandler kg4 = new JetPolarimetryHandler();
		kg4.build(g, pulse, time, plasma, plasma, true);
		assertEquals(0.0, kg4.dataSrc.getDPsi()[0], 0);

		double[] lid = new double[LOS.length], far = new double[LOS.length];
		Arrays.fill(lid, NE);
		Arrays.fill(far, 0.1);
		KgSignals.write(standIns.data, PULSE + 1, lid, far, new double[LOS.length]);
		assertTrue(new File(standIns.data, new PPFDesc(PULSE + 1, "KG1V", "LID4").path() + ".hdf").delete());
		pulse.setInteger(PULSE + 1);

		kg1.dataSrc.setChannelEnable(1);
		assertEquals(LOS.length - 1, kg1.dataSrc.getData().length);
		assertEquals(0.1, kg4.dataSrc.getDPsi()[0], 1e-6);
	}

	/**
	 * The warm model (Te from the same uniform plasma, 1 keV) after more channels are enabled and
	 * after a field change equals a fresh calculation.
	 */
	@Test
	public void warmPredictionFollowsEnableAndFieldChanges() throws Exception {
		GraphicalModel g = new GraphicalModel("kg");
		IntegerImpl pulse = new IntegerImpl(g, "pulse", PULSE);
		DoubleImpl time = new DoubleImpl(g, "time", 60.0);
		Uniform plasma = new Uniform();
		plasma.b = new double[] { 0, 0, 1.0 };
		g.add(plasma);
		JetPolarimetryHandler kg4 = new JetPolarimetryHandler();
		kg4.build(g, pulse, time, plasma, plasma, true);
		kg4.pred.setPredictionEnableRequest(new int[] { 1, 0, 0, 0, 0, 0, 0, 0 });
		kg4.pred.setConnection("electronTemperature", plasma);
		kg4.pred.setPlasmaModel(PolarimeterPredictionNode.PLASMA_MODEL_WARM_MIRNOV);
		kg4.pred.getDPsi();
		kg4.pred.setPredictionEnableRequest(1);
		double[] dPsi = kg4.pred.getDPsi().clone();

		plasma.b = new double[] { 0, 0, 2.0 };
		plasma.setChanged();
		double[] changed = kg4.pred.getDPsi().clone();
		// a model change recalculates every factor
		kg4.pred.setPlasmaModel(PolarimeterPredictionNode.PLASMA_MODEL_WARM_MIRNOV);
		double[] fresh = kg4.pred.getDPsi();
		for (int i = 0; i < 4; i++) {
			assertEquals("dPsi " + i, 2 * dPsi[i], fresh[i], 0.01 * Math.abs(fresh[i]));
			assertEquals("dPsi " + i, fresh[i], changed[i], 1e-9 * Math.abs(fresh[i]));
		}
	}
}
