/*
 * Checks three deterministic optimisers on the 2-D Rosenbrock function started from (-1.2, 1).
 * These are conjugate gradient with a golden-section line search, BFGS with Armijo backtracking,
 * and Hooke-Jeeves. Each test builds a fresh function with rosenbrock(), then runs init followed
 * by refineUntilConverged. It finally checks the optimiser's current position and value with
 * assertAtMinimum. Two further tests cover bracket finding in BracketingDerivatives and the
 * rejection of a line search that has no stopping condition.
 */
package seed.optimization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import seed.digeom.Function1D;
import seed.digeom.FunctionND;
import seed.digeom.InfiniteDomain;

/** The deterministic optimisers find the minimum (1,1) of the 2-D Rosenbrock function from (-1.2, 1). */
public class OptimizersTest {

	static FunctionND rosenbrock() {
		return new FunctionND() {
			{ setDomain(new InfiniteDomain(2)); }
			@Override public double eval(double[] x) {
				// The function is zero only at (1,1); at START it is 2.2^2 + 100 * (1 - 1.44)^2 =
				// 4.84 + 19.36 = 24.2.
				return (1 - x[0]) * (1 - x[0]) + 100 * (x[1] - x[0] * x[0]) * (x[1] - x[0] * x[0]);
			}
		};
	}

	static final double[] START = { -1.2, 1 };

	private static void assertAtMinimum(IOptimizer opt, double tol) {
		assertEquals(1, opt.getCurrentPos()[0], tol);
		assertEquals(1, opt.getCurrentPos()[1], tol);
		// The value is held to tol * tol, a much tighter bound than the position's tol.
		assertEquals(0, opt.getCurrentValue(), tol * tol);
	}

	@Test
	public void conjugateGradientWithGoldenSection() {
		LineSearchOptimizer opt = new LineSearchOptimizer(rosenbrock(), new ConjugateGradientDirectionFR(),
				new GoldenSection(new MaxIterCondition(60)));
		// The cap is kept in its own variable so its iterationNum can be read after the run to
		// tell which condition ended it.
		MaxIterCondition maxIter = new MaxIterCondition(2000);
		opt.setStoppingCondition(new StoppingOr(new IStoppingCondition[] { maxIter, new CostFunctionDeltaCondition(1e-14) }));
		opt.init(START);
		opt.refineUntilConverged();
		// A count below 2000 means the 1e-14 cost-delta condition, not the cap, stopped the
		// search.
		assertTrue("stopped by the delta condition", maxIter.iterationNum < 2000);
		assertAtMinimum(opt, 1e-3);
	}

	@Test
	public void bfgsWithBacktracking() {
		LineSearchOptimizer opt = new LineSearchOptimizer(rosenbrock(), new BFGSDirection(), new Backtracking(new ArmijoCondition()));
		opt.setStoppingCondition(new StoppingOr(new IStoppingCondition[] { new MaxIterCondition(2000), new VariableDeltaCondition(1e-9) }));
		opt.init(START);
		opt.refineUntilConverged();
		assertAtMinimum(opt, 1e-4);
	}

	@Test
	public void hookeAndJeeves() {
		MaxIterCondition maxIter = new MaxIterCondition(20000);
		HookeAndJeeves opt = new HookeAndJeeves(rosenbrock(), maxIter);
		opt.init(START);
		opt.refineUntilConverged();
		// Only the iteration cap can end this run, so exactly 20000 iterations must have been
		// used.
		assertEquals(20000, maxIter.iterationNum);
		assertAtMinimum(opt, 1e-3);
	}

	/**
	 * The first Newton-like step overshoots the minimum at -/+0.1 (f0 > 0), or goes uphill (f0 < 0),
	 * so the step must be reduced or turned round to find a bracket.
	 */
	@Test
	public void bracketIsFoundAfterAnOvershootInEitherDirection() {
		// Four cases, for example c = 1 and m = 0.1: f(0) = 0.01 + 1 = 1.01, with the minimum 0.1
		// to the right.
		for (final double c : new double[] { 1, -1 })
		for (final double m : new double[] { 0.1, -0.1 }) {
			Function1D f = new Function1D() {
				@Override public double eval(double x) {
					return (x - m) * (x - m) + c;
				}
			};
			double[] xt = new double[3], ft = new double[3];
			assertTrue("minimum at " + m, new BracketingDerivatives().calculateBracket(f, 0, f.eval(0), xt, ft));
			assertTrue(xt[0] < xt[1] && xt[1] < xt[2]);
			// The middle point is below both ends, so [xt[0], xt[2]] encloses a minimum.
			assertTrue(ft[1] < ft[0] && ft[1] < ft[2]);
			// ft must hold f evaluated at the returned point exactly, with no tolerance.
			assertEquals(f.eval(xt[1]), ft[1], 0);
		}
	}

	@Test
	public void lineOptimizerWithoutStoppingConditionIsRejected() {
		try {
			// GoldenSection is built here without a stopping condition, so the constructor must
			// throw a RuntimeException.
			new LineSearchOptimizer(rosenbrock(), new ConjugateGradientDirectionFR(), new GoldenSection());
			fail("expected a RuntimeException");
		} catch (RuntimeException e) {
			assertTrue(e.getMessage().contains("stopping criterion"));
		}
	}
}
