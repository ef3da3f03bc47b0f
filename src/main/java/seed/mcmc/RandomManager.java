package seed.mcmc;

import java.util.Random;

/**
 * Source of random numbers for the samplers. instance() is the shared generator; threads that
 * need their own stream create one with new RandomManager(). Each new generator is seeded
 * differently (as java.util.Random is); setSeed makes a generator's stream reproducible.
 */
public class RandomManager
{
	private static final RandomManager instance = new RandomManager();

	private final Random random = new Random();

	public RandomManager()
	{
	}

	/** @return the shared generator */
	public static RandomManager instance()
	{
		return instance;
	}

	public void setSeed(long seed)
	{
		random.setSeed(seed);
	}

	/** @return a uniform deviate in [lo, hi) */
	public double nextUniform(double lo, double hi)
	{
		return lo + (hi - lo) * random.nextDouble();
	}

	/** @return a normal deviate with the given mean and standard deviation */
	public double nextNormal(double mean, double sigma)
	{
		return mean + sigma * random.nextGaussian();
	}
}
