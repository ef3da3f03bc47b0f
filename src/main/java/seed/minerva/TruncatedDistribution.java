package seed.minerva;

/** A distribution with hard support limits. */
public interface TruncatedDistribution {

	/** [dim][0=low, 1=high]; unbounded sides are infinite, never NaN. */
	public double[][] getHardLimits();
}
