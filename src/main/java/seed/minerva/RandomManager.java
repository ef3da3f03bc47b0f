package seed.minerva;

/**
 * Random numbers for the nodes. Delegates to {@link seed.mcmc.RandomManager#instance()}, so
 * seeding that one (as the cluster server does) also governs node sampling.
 */
public class RandomManager {

	public static final RandomManager instance = new RandomManager();

	private RandomManager() {
	}

	public static RandomManager instance() {
		return instance;
	}

	public double nextUniform(double low, double high) {
		return seed.mcmc.RandomManager.instance().nextUniform(low, high);
	}

	public double nextNormal(double mean, double sigma) {
		return seed.mcmc.RandomManager.instance().nextNormal(mean, sigma);
	}
}
