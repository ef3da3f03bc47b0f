/*
 * Builds 1-D profiles through their handlers and checks the evaluated profiles, the log prior
 * densities, and the files written by saving and by sampling. The interpolation profile is linear
 * between fixed knots, has normal priors and hard limits, and survives a save, flatten and load
 * round trip. The modified-tanh profile must follow its closed formula through a given knot point,
 * save in physical units, and apply truncated-normal and uniform priors. Three tanh handlers write
 * samples as a grid row followed by one row per sample, some with sample ID columns.
 */
package seed.minerva;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import oneLiners.BinaryMatrixFile;
import seed.minerva.handlers.profiles.InterpolationProfileHandler;
import seed.minerva.handlers.profiles.ModifiedTanhAndInterpProfileHandler;
import seed.minerva.handlers.profiles.ModifiedTanhAndLineProfileHandler;
import seed.minerva.handlers.profiles.Tanh1DProfileHandler;
import seed.minerva.nodetypes.ScalarFunction1D;
import seed.minerva.toBeGeneral.FixedKnot1DProfileConfig;

/** Profiles built by their handlers, their priors, and a save/load round trip. */
public class ProfileHandlersTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void interpolationProfileIsLinearInTheKnotsAndRoundTrips() throws Exception {
		GraphicalModel g = new GraphicalModel("root");
		InterpolationProfileHandler h = new InterpolationProfileHandler();
		h.build(g, "ne", true);
		// Five knots at x = 0, 0.25, 0.5, 0.75 and 1.
		h.cfg.setKnotXsLinear(0, 1, 5);
		// This matches the expected logP below: every knot gets a normal prior with mean 1 and
		// sigma 2.
		h.cfg.setPriorNormal(1, 2);
		h.cfg.setKnotHardLimits(0, 10);
		double[] y = {4, 3, 2.5, 1, 0.5};
		h.knotVals.setDoubleArray(y.clone());

		// linear between knots 0.25 apart, the edge value beyond the last knot
		assertArrayEquals(new double[] {4, 3.5, 1.75, 0.5}, h.profileNode.eval(new double[] {0, 0.125, 0.625, 1.5}), 1e-12);
		double logP = 0;
		// Each knot adds an independent normal term: -(v-1)^2 / (2 * 2^2) - log 2 - log sqrt(2
		// pi).
		for (double v : y)
			logP += -0.5 * (v - 1) * (v - 1) / 4 - Math.log(2) - 0.5 * Math.log(2 * Math.PI);
		assertEquals(logP, g.logPdf(), 1e-12);
		// -0.5 is below the hard limit 0, so the prior density is zero.
		h.knotVals.setDoubleArray(new double[] {4, 3, 2.5, 1, -0.5});
		assertEquals(Double.NEGATIVE_INFINITY, g.logPdf(), 0);

		String dir = tmp.getRoot().getPath();
		h.knotVals.setDoubleArray(y.clone());
		// The knots are reset to y before saving, because the line above set a value outside the
		// limits.
		h.saveState(dir);
		h.makeFlat(7);
		assertEquals(7, h.profileNode.eval(new double[] {0.3})[0], 1e-12);
		// Loading restores both the knot values and the profile, so at 0.5 the profile is again
		// the third knot, 2.5.
		h.loadState(dir);
		assertArrayEquals(y, h.knotVals.getDoubleArray(), 1e-12);
		assertEquals(2.5, h.profileNode.eval(new double[] {0.5})[0], 1e-12);

		// a tanh profile reads back the prefix-knots.bin its saveState wrote
		Tanh1DProfileHandler t = new Tanh1DProfileHandler();
		t.build(new GraphicalModel("root"), "Te", true, 2.0);
		t.cfg.setKnotXsLinear(0, 1, 5);
		t.knotVals.setDoubleArray(y.clone());
		t.setTanhParams(0.9, 0.1, 2);
		// saveState and loadState take the same prefix, so the files written are the files read.
		t.saveState(dir + "/Te");
		t.makeFlat(7);
		t.loadState(dir + "/Te");
		assertArrayEquals(y, t.knotVals.getDoubleArray(), 1e-12);
	}

	@Test
	public void differencePriorsCentreEveryKnotOnTheGivenMean() {
		FixedKnot1DProfileConfig cfg = new FixedKnot1DProfileConfig("cfg");
		cfg.setKnotXsLinear(0, 1, 5);
		// Both difference priors, with the same arguments, must centre every knot on 3.
		cfg.setPriorFirstDiffs(0.5, 3, 2);
		assertArrayEquals(new double[] {3, 3, 3, 3, 3}, cfg.getKnotYMean(), 0);
		cfg.setPriorSecondDiffs(0.5, 3, 2);
		assertArrayEquals(new double[] {3, 3, 3, 3, 3}, cfg.getKnotYMean(), 0);
	}

	@Test
	public void modifiedTanhProfileFollowsItsFormulaAndPriors() {
		GraphicalModel g = new GraphicalModel("root");
		ModifiedTanhAndLineProfileHandler h = new ModifiedTanhAndLineProfileHandler();
		h.build(g, "Te", true, false, 1.0);
		double x0 = 0.9, w = 0.1, height = 2, offset = 0.02, xn = 0.3, yn = 3;
		// The knot point (xn, yn) fixes the slope coefficient a of the formula below.
		h.tanhCfg.setKnotX(xn);
		h.setTanhParams(x0, w, height, offset);
		h.tanhKnotYNode.setDouble(yn);

		// y = B + A ((1 + a z) e^z - e^-z) / (e^z + e^-z), z = 2 (x0 - x) / w, through (xn, yn)
		double A = (height - offset) / 2, B = (height + offset) / 2, zn = 2 * (x0 - xn) / w;
		// This solves y(xn) = yn for a. Here zn = 2 * (0.9 - 0.3) / 0.1 = 12, A = 0.99 and B =
		// 1.01.
		double a = ((yn - B) / A * (Math.exp(zn) + Math.exp(-zn)) - Math.exp(zn) + Math.exp(-zn)) / (zn * Math.exp(zn));
		double[] x = {0, xn, 0.85, x0, 0.97, 2};
		double[] prof = h.tanh.eval(x);
		for (int i = 0; i < x.length; i++) {
			double z = 2 * (x0 - x[i]) / w;
			assertEquals(B + A * ((1 + a * z) * Math.exp(z) - Math.exp(-z)) / (Math.exp(z) + Math.exp(-z)), prof[i], 1e-9);
		}
		assertEquals(yn, prof[1], 1e-9);
		// At x = 2, z = 2 * (0.9 - 2) / 0.1 = -22. e^z is negligible there, so y = B - A = offset
		// = 0.02.
		assertEquals(offset, prof[5], 1e-9);

		// the knot file in physical units, like the parameters
		String prefix = tmp.getRoot().getPath() + "/Te";
		// Saving with the scale 1e3 writes both files in physical units, so the knot value 3 is
		// stored as 3000.
		h.saveState(prefix, 1e3);
		assertEquals(yn * 1e3, BinaryMatrixFile.mustLoad(prefix + "-knots.bin", true)[1][0], 1e-9);
		// The tanh file holds the knot value as well, as the fifth entry of its first array.
		assertEquals(yn * 1e3, BinaryMatrixFile.mustLoad(prefix + "-tanh.bin", true)[0][4], 1e-9);

		// truncated normal prior, renormalised to [0.8, 1] = mean -/+ 2 sigma; a uniform one as infinite sigma
		h.tanhCfg.setTanhPsi0PriorTruncatedNormal(0.9, 0.05, 0.8, 1.0);
		h.tanhCfg.setTanhWidthPriorUniform(0.05, 0.2);
		// The uniform width prior on [0.05, 0.2] has density 1/0.15 at the width 0.1.
		assertEquals(-0.5 * 0.0 - Math.log(0.05) - 0.5 * Math.log(2 * Math.PI) - Math.log(0.9544997361036416), h.tanhPsi0Node.logpdf(), 1e-6);
		assertEquals(-Math.log(0.15), h.tanhWidthNode.logpdf(), 1e-12);
		// 1.01 is outside [0.8, 1.0], so the truncated prior gives zero density.
		h.tanhPsi0Node.setDouble(1.01);
		assertEquals(Double.NEGATIVE_INFINITY, h.tanhPsi0Node.logpdf(), 0);
	}

	/** The tanh handlers write samples on a grid of the nPoints asked for: a grid row, then one row per sample. */
	@Test
	public void tanhHandlersSampleOnAGridOfNPoints() {
		String dir = tmp.getRoot().getPath();
		double[] y = {4, 3, 2.5, 1, 0.5};
		Tanh1DProfileHandler t = new Tanh1DProfileHandler();
		t.build(new GraphicalModel("root"), "Te", true, 2.0);
		t.cfg.setKnotXsLinear(0, 1, 5);
		t.knotVals.setDoubleArray(y.clone());
		t.setTanhParams(0.9, 0.1, 2);
		// Tanh1DProfileHandler is given the file path itself. The two modified-tanh handlers below
		// are given the directory and write a file named after the profile they built.
		t.initSampling(dir + "/Te", 50);
		t.writeSample();
		t.endSampling();
		assertSamples(dir + "/Te", 0, t.getProfileNode());

		ModifiedTanhAndInterpProfileHandler mi = new ModifiedTanhAndInterpProfileHandler();
		mi.build(new GraphicalModel("root"), "ne", true, 1.0);
		mi.cfg.setKnotXsLinear(0, 0.8, 5);
		mi.knotVals.setDoubleArray(y.clone());
		mi.setTanhParams(0.9, 0.1, 2, 0.02);
		mi.initSampling(dir, 50);
		mi.writeSample();
		mi.endSampling();
		assertSamples(dir + "/ne", 0, mi.getProfileNode());

		ModifiedTanhAndLineProfileHandler ml = new ModifiedTanhAndLineProfileHandler();
		ml.build(new GraphicalModel("root"), "Ti", true, false, 1.0);
		ml.tanhCfg.setKnotX(0.3);
		ml.setTanhParams(0.9, 0.1, 2, 0.02);
		ml.tanhKnotYNode.setDouble(3);
		ml.initSampling(dir, 50);
		// This handler writes a sample ID column. The grid row gets -1 and this sample gets the 7
		// passed here.
		ml.writeSample(7);
		ml.endSampling();
		assertSamples(dir + "/Ti", 1, ml.getProfileNode());
		// Loaded transposed, the first array is the ID column: -1 for the grid row and 7 for the
		// sample.
		assertArrayEquals(new double[] {-1, 7}, BinaryMatrixFile.mustLoad(dir + "/Ti", true)[0], 0);
	}

	/** Rows of 50 values, after idCols sample ID columns: the grid, then the profile on it. */
	private static void assertSamples(String file, int idCols, ScalarFunction1D profile) {
		// Loaded untransposed, there are exactly two rows: the grid and the single sample written.
		double[][] m = BinaryMatrixFile.mustLoad(file, false);
		assertEquals(2, m.length);
		assertEquals(50 + idCols, m[0].length);
		// The ID columns are dropped, and the profile is evaluated on the stored grid to compare
		// with the stored sample row.
		double[] grid = java.util.Arrays.copyOfRange(m[0], idCols, m[0].length);
		assertArrayEquals(profile.eval(grid), java.util.Arrays.copyOfRange(m[1], idCols, m[1].length), 1e-12);
	}
}
