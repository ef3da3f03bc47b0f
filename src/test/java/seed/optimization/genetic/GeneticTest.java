/*
 * Runs the three genetic optimisers on a 4-D sphere function centred at 2.7 in each coordinate and
 * bounded to [-5,5] per axis. The shared minimise loop calls refine at most 5000 times and stops
 * early once the value falls below 1e-3. It then requires that value, an exact match between the
 * reported value and f at the reported position, and each coordinate within 0.05 of 2.7. Separate
 * tests check that rank puts a NaN score last in each class. They also check that init rejects
 * bounds of zero width.
 */
package seed.optimization.genetic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

import seed.digeom.FunctionND;
import seed.digeom.RectangularDomain;
import seed.optimization.Optimizer;

/** The genetic optimisers bring a bounded sphere function on [-5,5]^4 below 1e-3. */
public class GeneticTest {

	static FunctionND sphere(double lo, double hi) {
		// Each of the four dimensions gets the same [lo, hi] interval, named a to d in the domain.
		double[][] bounds = new double[4][];
		for (int i = 0; i < 4; i++)
			bounds[i] = new double[] { lo, hi };
		final RectangularDomain domain = new RectangularDomain(bounds, new String[] { "a", "b", "c", "d" });
		return new FunctionND() {
			{ setDomain(domain); }
			@Override public double eval(double[] x) {
				double s = 0;
				for (double v : x)
					s += (v - 2.7) * (v - 2.7);
				return s;
			}
		};
	}

	private static void minimise(Optimizer ga) {
		FunctionND f = sphere(-5, 5);
		ga.setObjectiveFunction(f);
		double[] x0 = { 4, -4, 4, -4 };
		ga.init(x0, f.eval(x0));
		// The loop ends on whichever comes first: a value below 1e-3 or the 5000th refine.
		for (int i = 0; i < 5000 && ga.getCurrentValue() >= 1e-3; i++)
			ga.refine();
		assertTrue(ga.getClass().getSimpleName() + " reached " + ga.getCurrentValue(), ga.getCurrentValue() < 1e-3);
		// The reported value must be exactly f at the reported position, not a stale or cached
		// score.
		assertEquals(ga.getCurrentValue(), f.eval(ga.getCurrentPos()), 0);
		for (double v : ga.getCurrentPos())
			assertEquals(2.7, v, 0.05);
	}

	@Test
	public void superGeneticMk2() {
		minimise(new SuperGeneticMk2(50, 10));
	}

	@Test
	public void megaSuperHyperGeneticProblemPacifier() throws Exception {
		// the config goes to cluster slaves serialised
		MSHGPPConfig cfg = new MSHGPPConfig();
		cfg.populationSize = 50;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		new ObjectOutputStream(bos).writeObject(cfg);
		// The optimiser is built from the deserialised copy, so the settings it uses are the ones
		// that survived the round trip.
		cfg = (MSHGPPConfig) new ObjectInputStream(new ByteArrayInputStream(bos.toByteArray())).readObject();
		minimise(new MegaSuperHyperGeneticProblemPacifier(cfg));
	}

	@Test
	public void superGeneticSMP() {
		minimise(new SuperGeneticSMP(50, 10));
	}

	/** Scores NaN, 1, 2 are ranked 1, 2, NaN: a NaN individual is never taken as the best. */
	@Test
	public void aNaNScoreRanksLast() {
		double[] scores = { Double.NaN, 1, 2 };
		SuperGeneticMk2 mk2 = new SuperGeneticMk2(3, 1);
		// Individual is an inner class, so each instance is created through its optimiser.
		SuperGeneticMk2.Individual[] a = { mk2.new Individual(1), mk2.new Individual(1), mk2.new Individual(1) };
		for (int i = 0; i < 3; i++)
			a[i].score = scores[i];
		mk2.rank(a);
		assertEquals(1, a[0].score, 0);
		assertTrue(Double.isNaN(a[2].score));

		SuperGeneticSMP smp = new SuperGeneticSMP(3, 1);
		SuperGeneticSMP.Individual[] b = { smp.new Individual(1), smp.new Individual(1), smp.new Individual(1) };
		for (int i = 0; i < 3; i++)
			b[i].score = scores[i];
		smp.rank(b);
		assertEquals(1, b[0].score, 0);
		assertTrue(Double.isNaN(b[2].score));

		MegaSuperHyperGeneticProblemPacifier mega = new MegaSuperHyperGeneticProblemPacifier(new MSHGPPConfig());
		MegaSuperHyperGeneticProblemPacifier.Individual[] c = { mega.new Individual(1), mega.new Individual(1), mega.new Individual(1) };
		for (int i = 0; i < 3; i++)
			c[i].score = scores[i];
		mega.rank(c);
		assertEquals(1, c[0].score, 0);
		assertTrue(Double.isNaN(c[2].score));
	}

	@Test(expected = IllegalArgumentException.class)
	public void emptyHardLimitsAreRejected() {
		SuperGeneticMk2 ga = new SuperGeneticMk2(10, 2);
		// sphere(1, 1) gives every dimension the interval [1, 1] of zero width, and init must
		// reject it with IllegalArgumentException.
		ga.setObjectiveFunction(sphere(1, 1));
		ga.init(new double[] { 1, 1, 1, 1 }, 0);
	}
}
