package seed.optimization;

/**
 * Cycles through the coordinate axes in turn, returning the unit
 * vector of the next axis each time
 *
 */
public class CoordinateDescentDirection extends SearchDirectionMethod {
	int nextDim=0;
	/**
	 * With three axes it returns axes 0,1,2,0,1,...
	 */
	@Override
	public double[] getNextDirection() {
		int dim = optimizer.dim();
		double[] ret = new double[dim];
		ret[nextDim]=1;
		if (nextDim == dim-1) {
			nextDim=0;
		} else {
			nextDim++;
		}
		return ret;
	}

	@Override
	public void reset() {
		nextDim=0;
	}
	
	public int getNextDimension() {
		return nextDim;
	}
	/**
	 * A value outside 0..dim-1 makes the next call throw.
	 */
	public void setNextDimension(int nextDim) {
		this.nextDim = nextDim;
	}
	
	@Override
	public boolean guaranteeDescentDirection() {
		return false;
	}
}
