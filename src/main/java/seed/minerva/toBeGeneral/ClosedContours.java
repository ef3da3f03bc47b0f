package seed.minerva.toBeGeneral;

/** A common way to construct a continuous non-parametric distribution
 * (such as a pressure) is to work with closed contours of this distribution.
 * 
 * This interface provides the abstraction to  work with the closed contours
 * of a particular target function. Mainly for example to allow implementing a Prior based
 * on such contours by first getting the contour structure and then computing prior probabilities
 * based on the closed contour geometry.
 */
public interface ClosedContours {
	/** Get the closed contours of the targetted function evaluated at the 1D grid points.
	 * 
	 * @param psiN The points to evaluate the target at
	 * @return An array of array of points like   ...[i][j][2] describing the i 'th contour and the  j-th point in i-th contour [0=x -> radial direction][1=y]
	 */
	public double[][][] getClosedContours(double[] psiN);
}
