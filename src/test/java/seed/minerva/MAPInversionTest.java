package seed.minerva;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import seed.optimization.HookeAndJeeves;
import seed.optimization.Optimizer;
import seed.optimization.genetic.SuperGeneticMk2;

/** MAP of the toy model of {@link GraphModelTest}: the observation, clipped to the prior's [0, 2]. */
public class MAPInversionTest {

	static double map(Optimizer optimizer, double observed, int nRefine) {
		GraphicalModel g = GraphModelTest.toyModel(1.0, observed);
		MAPInversion inv = new MAPInversion(g, optimizer, true);
		if (optimizer instanceof HookeAndJeeves) // initialised at the model's values
			assertEquals(-GraphModelTest.analyticLogPdf(1.0, observed), inv.getOptimizer().getCurrentValue(), 1e-12);
		for (int i = 0; i < nRefine; i++)
			inv.refine();
		assertEquals(inv.getFree()[0], g.getFreeParameters()[0], 0);
		return g.getFreeParameters()[0];
	}

	@Test
	public void hookeAndJeevesFindsTheMap() {
		assertEquals(1.3, map(new HookeAndJeeves(null), 1.3, 200), 1e-4);
		// beyond the upper limit: the MAP is on the limit
		assertEquals(2.0, map(new HookeAndJeeves(null), 2.6, 200), 1e-4);
	}

	@Test
	public void geneticOptimiserFindsTheMap() {
		assertEquals(1.3, map(new SuperGeneticMk2(20, 5, false), 1.3, 300), 1e-3);
	}
}
