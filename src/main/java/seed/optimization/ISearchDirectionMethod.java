package seed.optimization;

public interface ISearchDirectionMethod {
	public void setOptimizer(IOptimizer optimizer);
	public IOptimizer getOptimizer();
	public double[] getNextDirection(); // normalised
	/**
	 * Coordinate sweeps report false, since a unit axis may point uphill.
	 */
	public boolean guaranteeDescentDirection();
	/**
	 * should reset to default no matter what optimizer
	 */
	public void reset();
	
	public boolean hasRecommendedIntialStep();
	public double recommendedIntialStep();
}
