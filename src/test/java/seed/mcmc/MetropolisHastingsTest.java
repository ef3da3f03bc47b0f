/*
 * Checks Metropolis-Hastings samplers on a 2-D Gaussian with unit variances and correlation RHO.
 * Each test accumulates weighted sums of the visited points and compares the means, variances and
 * covariance with the exact values. Three setups are tested: a single chain with a random-walk
 * proposal tuned by an acceptance-rate adapter; a three-thread SMP sampler, where each point is
 * weighted by the attempts it took to leave; and an independence proposal centred away from the
 * mode, run through both samplers. The single-chain runs seed RandomManager first.
 */
package seed.mcmc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import seed.digeom.Function;
import seed.digeom.FunctionND;
import seed.digeom.InfiniteDomain;

/** Metropolis-Hastings samples a 2-D Gaussian with unit variances and correlation 0.8. */
public class MetropolisHastingsTest {

	static final double RHO = 0.8;

	static Function logPdf() {
		return new FunctionND() {
			{ setDomain(new InfiniteDomain(2)); }
			@Override public double eval(double[] x) {
				// The log density is unnormalised. Metropolis-Hastings uses only ratios of
				// densities, so the constant does not matter.
				return -0.5 * (x[0] * x[0] - 2 * RHO * x[0] * x[1] + x[1] * x[1]) / (1 - RHO * RHO);
			}
		};
	}

	/** Weighted sums: {w, w*x0, w*x1, w*x0*x0, w*x0*x1, w*x1*x1}. */
	static void add(double[] s, double[] x, double w) {
		// From these sums, mean = s1/s0 and E[x0 x1] = s4/s0. assertMoments subtracts the product
		// of the means to get the covariance.
		s[0] += w; s[1] += w * x[0]; s[2] += w * x[1];
		s[3] += w * x[0] * x[0]; s[4] += w * x[0] * x[1]; s[5] += w * x[1] * x[1];
	}

	static void assertMoments(double[] s, double tol) {
		double m0 = s[1] / s[0], m1 = s[2] / s[0];
		assertEquals("mean 0", 0, m0, tol);
		assertEquals("mean 1", 0, m1, tol);
		assertEquals("var 0", 1, s[3] / s[0] - m0 * m0, tol);
		assertEquals("cov", RHO, s[4] / s[0] - m0 * m1, tol);
		assertEquals("var 1", 1, s[5] / s[0] - m1 * m1, tol);
	}

	@Test
	public void randomWalkWithAcceptanceRateAdapter() {
		RandomManager.instance().setSeed(1234);
		// The chain starts at (3,-3), far out along the anticorrelated direction. The first 20000
		// iterations adapt and burn in. Adapting then stops, so the measured run uses a fixed
		// proposal and the rate can be checked against the 0.234 target within 0.03.
		GaussianAcceptanceRateAdapter adapter = new GaussianAcceptanceRateAdapter(0.234, 200);
		MetropolisHastingsSampler sampler = new MetropolisHastingsSampler(logPdf(), new GaussianProposalRMW(2), new double[] { 3, -3 }, adapter);
		sampler.iterate(20000);
		adapter.stopAdapting();
		double[] s = new double[6];
		int n = 50000, accepted = 0;
		for (int i = 0; i < n; i++) {
			sampler.iterate();
			if (sampler.isAccepted())
				accepted++;
			// Every iteration is counted, rejected ones included. A rejection repeats the current
			// point, and leaving repeats out would bias the moments.
			add(s, sampler.getPos(), 1);
		}
		assertEquals("acceptance rate", 0.234, accepted / (double) n, 0.03);
		assertMoments(s, 0.08);
	}

	@Test
	public void smpThreadsRaceForTheNextJump() throws InterruptedException {
		Function[] logPdfs = { logPdf(), logPdf(), logPdf() };
		// The array holds three separate function objects. The proposal covariance is fixed at 2.5
		// I, and null passes no adapter.
		MetropolisHastingsSamplerSMP sampler = new MetropolisHastingsSamplerSMP(logPdfs,
				new GaussianProposalRMW(new double[][] { { 2.5, 0 }, { 0, 2.5 } }), new double[] { 0, 0 }, null, false);
		double[] s = new double[6];
		int n = 20000;
		long attempts = 0;
		for (int i = 0; i < n; i++) {
			// The point is cloned before the call, so the recorded state is the one held before
			// the jump, whatever iterate does to the array getPos returned.
			double[] before = sampler.getPos().clone();
			int[] nAttempts = sampler.iterate(10000L);
			// every attempt that did not move the chain is one more visit of the current state
			add(s, before, nAttempts[0]);
			attempts += nAttempts[0];
		}
		// There is one jump per loop step, so n divided by the total attempts estimates the
		// acceptance per attempt, expected near 0.25 within 0.05.
		assertEquals("acceptance per attempt", 0.25, n / (double) attempts, 0.05);
		assertMoments(s, 0.1);

		// the runners are daemons, and shutdown ends them
		sampler.shutdown();
		// The threads are expected to end within 5 s of shutdown. If one is still alive or not a
		// daemon, the assertion fails.
		for (Thread thread : sampler.threads) {
			thread.join(5000);
			assertTrue(thread.isDaemon() && !thread.isAlive());
		}
	}

	/** Independence proposal: N((1,1), 2^2 I) whatever the current point, so q(to|from) = q(to). */
	static GaussianProposalIC shiftedIndependenceProposal() {
		return new GaussianProposalIC(new double[][] { { 4, 0 }, { 0, 4 } }, new double[] { 1, 1 });
	}

	@Test
	public void asymmetricProposalTargetsTheDensity() {
		RandomManager.instance().setSeed(4321);
		// The proposals centre on (1,1), not on the mode at 0. The moments come out right only if
		// acceptance includes the proposal density ratio as well as the target ratio.
		MetropolisHastingsSampler sampler = new MetropolisHastingsSampler(logPdf(), shiftedIndependenceProposal(), new double[] { 0, 0 }, null);
		double[] s = new double[6];
		for (int i = 0; i < 50000; i++) {
			sampler.iterate();
			add(s, sampler.getPos(), 1);
		}
		assertMoments(s, 0.08);

		Function[] logPdfs = { logPdf(), logPdf(), logPdf() };
		MetropolisHastingsSamplerSMP smp = new MetropolisHastingsSamplerSMP(logPdfs, shiftedIndependenceProposal(), new double[] { 0, 0 }, null, false);
		s = new double[6];
		for (int i = 0; i < 20000; i++) {
			double[] before = smp.getPos().clone();
			// As in the SMP test above, the pre-jump state is weighted by the attempt count in
			// element 0.
			add(s, before, smp.iterate(10000L)[0]);
		}
		assertMoments(s, 0.1);
	}
}
