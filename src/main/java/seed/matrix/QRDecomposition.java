package seed.matrix;

import otherSupport.NotImplementedException;

/**
 * Not implemented yet: every method throws a NotImplementedException.
 * 
 * <br>
 * <br> For an m-by-n matrix A with m >= n, the QR decomposition is an m-by-n
 * orthogonal matrix Q and an n-by-n upper triangular matrix R so that A = Q*R.
 * The primary use of the QR decomposition is in the least squares solution of
 * nonsquare systems of simultaneous linear equations.
 * 
 */
public class QRDecomposition
{
	/**
	 * The constructor always throws NotImplementedException, so callers cannot obtain an instance,
	 * and no method below can return a result.
	 */
	public QRDecomposition(Matrix a)
	{
		throw new NotImplementedException();

	}

	public boolean isFullRank()
	{
		throw new NotImplementedException();
	}

	public Matrix getH()
	{
		throw new NotImplementedException();
	}

	public Matrix getR()
	{
		throw new NotImplementedException();
	}

	public Matrix getQ()
	{
		throw new NotImplementedException();
	}

	/**
	 * Solves for A * x = B (in the least squares sense: the L2 norm of
	 * (B - A x) is minimized)
	 * 
	 * @param B
	 *            is a matrix with as many rows as A with any number of columns
	 * @return X so that L2(A x - B) is minimized
	 */
	public Matrix solve(Matrix B)
	{
		throw new NotImplementedException();
	}

}
