/*
 * Produces axis-aligned unit search directions that sweep the coordinates up to the last axis and
 * back down again, so coordinate descent can run without gradients; nextDim and forward carry the
 * sweep position between calls.
 */
package seed.optimization;

/**
 * Sweeps out a search as follows:
 * 1, 2, 3, 4, 3, 2, 1
 * and carries on back and fro
 *
 */
public class CoordinateDescentBackAndForthDirection extends SearchDirectionMethod {
	int nextDim=0;
	boolean forward = true;
	@Override
	public double[] getNextDirection() {
		int dim = optimizer.dim();
		double[] ret = new double[dim];
		ret[nextDim]=1;
		// The end axes are not repeated: with dim 4 the axes come out as 0,1,2,3,2,1,0,1,…, and
		// with dim 1 axis 0 is returned each time.
		if (forward) {
			if (nextDim == dim-1) {
				nextDim=dim>1?dim-2:0;
				forward=false;
			} else {
				nextDim++;
			}
		} else {
			if (nextDim == 0) {
				nextDim=dim>1?1:0;
				forward=true;
			} else {
				nextDim--;
			}
		}
		
		return ret;
	}

	@Override
	public void reset() {
		nextDim=0;
		forward=true;
	}
	
	public int getNextDimension() {
		return nextDim;
	}
	public void setNextDimension(int nextDim) {
		this.nextDim = nextDim;
	}
	
	/**
	 * An axis direction may point uphill.
	 */
	@Override
	public boolean guaranteeDescentDirection() {
		return false;
	}
}
