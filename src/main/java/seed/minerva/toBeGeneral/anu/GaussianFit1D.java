package seed.minerva.toBeGeneral.anu;

import seed.minerva.nodetypes.ScalarFunction1D;

/**
 *  Applies a 1 dimensional Gaussian fit to retrieve the earliest avg and std deviation
 *  such that this class can be converted if necessary to be 1 sigma below avg to 1 sigma
 *  above avg.
 *  The Levenberg-Marquardt algorithm was implemented to perform the fit.
 */
public class GaussianFit1D implements ScalarFunction1D {

  /**
   * Holds {amplitude, mean, sigma, vertical offset}. Index 2 is sigma, not variance.
   */
  private double [] fittedParams;

  /**
   * Row 0 holds the signal values and row 1 the abscissa, both copies of the constructor
   * arguments. All later indexing assumes the order set by the quicksort on row 1.
   */
  private double [][] sig;

  /**
   * Constructor takes time scanned in dimension(s) and signal strenghts corresponding to each location
   * also there is a check to make sure time.length and signal.length are equal. If they are not, an
   * error message is output.
   */
  public GaussianFit1D(double [] abscissa, double [] value){
    // A length mismatch is only reported on standard error; construction continues.
    if(value.length != abscissa.length){
      System.err.println("Value and Time vectors must be equal for Gaussian fit!");
    }
    // Sort the signal vector
    sig = new double [2][];
    sig[0] = (double [])value.clone();
    sig[1] = (double [])abscissa.clone();
    QuickSort.quicksort(sig,1);

    // find the value of sig(i) such that sig(i) is where signal is greatest
    // ie: lowerMaxSigIndex is the lower bound of the max
    // you may think that this is unsorted from above, but the min and max
    // will find the earliest max that is seen
    int lowerMaxSigIndex = sig[1].length-1, upperMaxSigIndex = 0;
    for(int i=0; i < sig[0].length; i++){
      if(sig[0][i]>sig[0][lowerMaxSigIndex]){
        upperMaxSigIndex = i;
        lowerMaxSigIndex = i;
      }
      else if(sig[0][i]==sig[0][lowerMaxSigIndex]){
        if(i>upperMaxSigIndex)
          upperMaxSigIndex = i;
        if(i<lowerMaxSigIndex)
          lowerMaxSigIndex = i;
      }
    }

    // find the average level of the signal
    // this will give an average DC vertical offset
    // note that purifying the signal to omit the peak data may
    // not be suffecient to put the average tally too far out of whack
    double vertOffset = 0;
    for(int i=0; i<sig[0].length; i++)
      vertOffset += sig[0][i];
    vertOffset /= sig[0].length;

    // find the points either side of the peak where the signal falls to the 1 sigma level
    int lowerSigmaIndex=0, upperSigmaIndex = sig[0].length-1;
    for(int i=0; i<sig[0].length; i++){
      if(i<lowerMaxSigIndex){
        // 0.6065 = exp(-0.5) and 0.3935 = 1 - 0.6065, so the threshold is offset + exp(-0.5) *
        // (peak - offset). That is the height one sigma from the mean. Before the peak, the last
        // index at or below it is kept.
        if(i >= lowerSigmaIndex && sig[0][i] <= .6065*sig[0][lowerMaxSigIndex] + .3935*vertOffset)
          lowerSigmaIndex = i;
      }
      else if(i>upperMaxSigIndex){
        // After the peak plateau, the first index at or below the threshold is taken. If no point
        // qualifies, the defaults 0 and length-1 remain.
        if(i<=upperSigmaIndex && sig[0][i] <= .6065*sig[0][lowerMaxSigIndex] + .3935*vertOffset){
          upperSigmaIndex = i;
          break;
        }
      }
    }

    // initialze Amplitude, avg, sigma, and a vertical offset
    fittedParams = new double[4];
    fittedParams[0] = sig[0][lowerMaxSigIndex] - vertOffset;  // subtract offset from the peak signal
    // The mean starts at the midpoint of the first and last abscissa holding the maximum value, so
    // a flat-topped peak is centred.
    fittedParams[1] = .5*(sig[1][lowerMaxSigIndex] + sig[1][upperMaxSigIndex]);
    // The two crossings are about two sigma apart. For example, crossings at 4 and 10 give sigma
    // 3.
    fittedParams[2] = (sig[1][upperSigmaIndex] - sig[1][lowerSigmaIndex])/2.0; // this should work if the abscissa is time
    fittedParams[3] = vertOffset;

    // re-estimate the offset from points outside 3 sigma, keeping the peak height unchanged
    fittedParams[0] = fittedParams[0] + fittedParams[3];
    // Amplitude is stored here without the offset. Adding back the old offset and
    // removing the new one keeps amplitude + offset at the observed peak. For example, peak 10 with
    // offset 2 gives amplitude 8; a new offset of 3 gives amplitude 7.
    fittedParams[3] = findOffset(fittedParams,sig[1],sig[0],3.0);
    fittedParams[0] = fittedParams[0] - fittedParams[3];

    // variable declaration for Levenberg-Marquardt algo
    int iteration = 0;
    double deltaParamSum = 1.0; // start this value large
    int lowerIndex, upperIndex;
    int [] invIndex = new int [3];
    double [] beta;
    double [] deltaBeta;
    double [][] a;
    double [][] alfa;

    // find the index range spanning about 3 sigma either side of the mean
    lowerIndex = findLowerIndex(fittedParams,sig[1],3.0);
    upperIndex = findUpperIndex(fittedParams,sig[1],3.0,lowerIndex);
    beta = new double [3];
    deltaBeta = new double [upperIndex-lowerIndex+1];
    a = new double [upperIndex-lowerIndex + 1][3];
    alfa = new double [3][3];
    while(deltaParamSum > 1.e-5 && iteration < 10000){
      iteration++;
      // populate a with minimized partial derivatives
      // also poulate deltaBeta as the difference between the sample signal
      // and the current function estimation
      for(int i=lowerIndex; i<=upperIndex; i++){
        // deltaBeta is the residual. The three columns of a are the partial derivatives of the
        // model with respect to amplitude, mean and sigma. Only points inside the roughly 3-sigma
        // window take part.
        deltaBeta[i-lowerIndex] = sig[0][i] - fittedParams[0] * Math.exp(-Math.pow(sig[1][i] - fittedParams[1],2)/(2*Math.pow(fittedParams[2],2))) - fittedParams[3];
        a[i-lowerIndex][0] = Math.exp(-Math.pow(sig[1][i] - fittedParams[1],2)/(2*Math.pow(fittedParams[2],2)));
        a[i-lowerIndex][1] =  fittedParams[0] * (sig[1][i]-fittedParams[1]) / Math.pow(fittedParams[2],2) * Math.exp(-Math.pow(sig[1][i] - fittedParams[1],2)/(2*Math.pow(fittedParams[2],2)));
        a[i-lowerIndex][2] = (fittedParams[0] * Math.pow(sig[1][i] - fittedParams[1],2) / Math.pow(fittedParams[2],3)) * Math.exp(-Math.pow(sig[1][i] - fittedParams[1],2)/(2*Math.pow(fittedParams[2],2)));
      }

      // solve for beta
      alfa = new double [3][3];
      // alfa = A^T A and beta = A^T r form the normal equations for the step in the three shape
      // parameters. The offset is not solved here; findOffset sets it.
      for(int i=0; i<3; i++)  // i iterates through column (eventually row)
        for(int j=0; j<3; j++)  // j iterates through row (eventually column)
          for(int k=lowerIndex; k<=upperIndex; k++)
            alfa[i][j] += a[k-lowerIndex][i]*a[k-lowerIndex][j];
      beta = new double [3];
      for (int i = 0; i < 3; i++)
        for (int j = lowerIndex; j <= upperIndex; j++)
          beta[i] += a[j - lowerIndex][i] * deltaBeta[j - lowerIndex];

      // an LU decomposition as found in "Numerical Recipes"
      luDecomposition(alfa, 3, invIndex);
      // beta is overwritten with the solution, which is the step added to the parameters below.
      luBackSubstitute(alfa, 3, invIndex, beta);

      deltaParamSum = 0;

      for(int i=0; i<3; i++)
        deltaParamSum += Math.abs(beta[i]);
      fittedParams[0] = fittedParams[0] + beta[0];
      fittedParams[1] = fittedParams[1] + beta[1];
      fittedParams[2] = fittedParams[2] + beta[2];
      // Convergence counts the sum of the step sizes plus twice the change the offset is about to
      // make. The loop stops below 1e-5 or after 10000 iterations.
      deltaParamSum += 2*Math.abs(fittedParams[3] - findOffset(fittedParams,sig[1],sig[0],3.0));
      fittedParams[0] = fittedParams[0] + fittedParams[3];
      fittedParams[3] = findOffset(fittedParams,sig[1],sig[0],3.0);
      fittedParams[0] = fittedParams[0] - fittedParams[3];

      // find the index range spanning about 3 sigma either side of the mean
      lowerIndex = findLowerIndex(fittedParams,sig[1],3.0);
      upperIndex = findUpperIndex(fittedParams,sig[1],3.0,lowerIndex);
      // The window moves with the fit, so a and deltaBeta are resized to match the new range each
      // iteration.
      a = new double [upperIndex-lowerIndex + 1][3];
      deltaBeta = new double [upperIndex-lowerIndex+1];
    }
    // sigma needs to be positive. thus take it absolute. this seems 2nd rate, but given this can be
    // backed out of the Gaussian it would seem there maybe no other way
    fittedParams[2] = Math.abs(fittedParams[2]);
    // finally, a copy fo the fitted params to be kept local in case the alias is manipulated before retrieving
    fittedParams = (double [])fittedParams.clone();
  }

  /*
   * Returns the fitted parameters of the signal function
   * in the form of an array {Amplitude, avg, sigma, vertical offset}
   */
  public double [] getFittedParameters(){
    // A copy is returned so callers cannot alter the stored fit.
    return(  (double [])fittedParams.clone()  );
  }

  /** the fitted function describes a pulse. id est: a section of farely discrete,
   *  constant valued signal. as such it is not neccissarily ideal to assume the
   *  vertival offset is part of the pulse function but rather a long standing
   *  signal strength that is included as part of the overall signal that occured
   *  during the absence of the pulse.
   *  this returns the integral of the pulse sans the vertical offset.
   *  return: Math.sqrt(2*Math.PI) * amp * sigma
   */
  public double getFittedPulseIntegration(){
    // The integral of A * exp(-(x-mu)^2 / (2 sigma^2)) over all x is A * sigma * sqrt(2 pi). For
    // example, A = 2 and sigma = 3 give about 15.04.
    return(  Math.sqrt(2*Math.PI) * fittedParams[0] * fittedParams[2]  );
  }

  /** the fitted function does not describe a pulse but rather and overall signal minus
   *  noise during some long sample time. As such it is assumed that the signal has a
   *  vertical offset surrounding small pulses of varying signal.
   *  this returns the integral of the fitted function thinking of it as a constant vertical
   *  offset in signal with a pulse (a discrete section of higher signal) that starts
   *  off at zero and climbs to some decibalation in a near instant and quickly falls again.
   */
  public double getFittedTotalIntegration(){
    // The Gaussian part covers all x, while the offset part covers only the sorted span from the
    // first to the last abscissa.
    return(  Math.sqrt(2*Math.PI) * fittedParams[0] * fittedParams[2] + fittedParams[3] * (sig[1][sig[1].length-1]-sig[1][0])  );
  }

  /** under the assumption that the fit is less important that the source signal this will
  * integrat the source signal using a trapizoidal rule.
  * note that this is a trapizoidal function and not exact and therefore will not have any error
  * beleive this to simply be a degree of the accuracy of the trapizoidal method and the
  * gaussian integral used to determin the fitted integration; though perhaps not correct go for it.
  * @return ABS(SUMMATION (signal*0.5) - fittedIntegration)
  */
  public double getFittedTotalIntegrationError(){
    int n = sig[1].length;
    double trapInt = 0.0;
    for (int i = 0; i < n - 1; i++) {
      // Each interval adds (y_i + y_i+1) * width. The factor 0.5 is applied once after the loop.
      trapInt += (sig[0][i] + sig[0][i + 1]) * (sig[1][i + 1] - sig[1][i]);
    }
    trapInt *= 0.5;
    return(  Math.abs( trapInt - getFittedTotalIntegration() ));
  }

  public double [] eval( double [] x ){
    // Gaussian1D takes a variance, so sigma is squared here.
    Gaussian1D gFunc = new Gaussian1D( fittedParams[0], fittedParams[1], Math.pow(fittedParams[2],2), fittedParams[3] );
    return( gFunc.eval(x) );
  }

  /**
   * Finds the highest index which resides such that fit[1]+fit[2]sig[index]-abscissa[index] > 0
   */
  private static int findUpperIndex( double [] fit, double [] abscissa, double sigmaMultiplier, int lowerIndex ){
    int bestIndex = -1;
    double bestDist = Math.abs( fit[1] - abscissa[0] );
    // The search starts 10 points past lowerIndex, so a found window has at least 11 points. Only
    // points at or beyond mean + k*sigma that are nearer to it than abscissa[0] is to the mean
    // qualify. If none qualify, the last index is returned.
    for(int i=lowerIndex+10; i<abscissa.length; i++){
      //TODO: this is a hard coded 10 tally minimum considered.. not tru sigma...
      if(Math.abs( fit[1] + sigmaMultiplier*fit[2] - abscissa[i] ) < bestDist){
        if(abscissa[i] - fit[1] - sigmaMultiplier*fit[2] >= 0){
          bestDist  = Math.abs( fit[1] + sigmaMultiplier*fit[2] - abscissa[i] );
          bestIndex = i;
        }
      }
    }
    if(bestIndex == -1)
      return(abscissa.length - 1);
    return(bestIndex);
  }

  /**
   * Finds the lowest index which resides such that fit[1]+fit[2]sig[i]-abscissa[i] > 0
   */
  private static int findLowerIndex( double [] fit, double [] abscissa, double sigmaMultiplier ){
    int bestIndex = -1;
    double bestDist = Math.abs( fit[1] - abscissa[0] );
    // The last 10 points are never candidates. The result is the point closest to mean - k*sigma
    // at or below it, or 0 if none qualify.
    for(int i=0; i<abscissa.length-10; i++){
      //TODO: this is a hard coded 10 tally minimum considered.. not tru sigma...
      if(Math.abs( fit[1] - sigmaMultiplier*fit[2] - abscissa[i] ) < bestDist){
        if(fit[1] - sigmaMultiplier*fit[2] - abscissa[i] >= 0){
          bestDist  = Math.abs( fit[1] - sigmaMultiplier*fit[2] - abscissa[i] );
          bestIndex = i;
        }
      }
    }
    if(bestIndex == -1)
      return(0);
    return(bestIndex);
  }

  /**
  * find the average value of points sufficiently outside to take to be
  * steady state
  */
  private static double findOffset(double [] fit, double [] abscissa, double [] value, double sigmaMultiplier){
    int tally = 0;
    double avg = 0.0;
    for(int i=0; i<abscissa.length; i++){
      // If fit[2] is negative, every point passes this test.
      if(Math.abs( fit[1] - abscissa[i] ) > sigmaMultiplier*fit[2]){
        avg+=value[i];
        tally++;
      }
    }
    // More than 10 points outside the window are required; otherwise the mean of all values is
    // used. Empty input gives 0/0, which is NaN.
    if(tally > 10)
      return ( avg / (double)(tally));
    avg = 0;
    for(int i=0; i<abscissa.length; i++)
      avg += value[i];
    return( avg / (double)(abscissa.length) );
  }


  //An LU Decomposition algorithm as implemented in "Numerical Recipes"
  /********************************************************************************************************/

  private static final double TINY = 1.0e-20; // A small number.
  private static final int ITERATION_LIMIT = 10000;
  private static final double ITERATION_TOLERANCE = 1e-5;

  /***********************************************************************************************************/
  /**
   * Given matrix a[1..n][1..n], this routine replaces it by the LU decomposition of a rowwise
   * permutation of itself. a and n are input. a is output, a[1..n][1..n] is the LU decomposition of a;
   * indx[1..n] is an output vector that records the row permutation effected by the partial
   * pivoting; d is output as +-1 depending on whether the number of row interchanges was
   * even or odd, respectively. This routine is used in combination with luBackSubstitute to solve
   * linear equations or invert a matrix.
   * 
   * @param a Matrix to convert
   * @param n Order of matix
   * @param indx output vector recording the row permutation
   * @return +1 or -1 depending on whether the number of row interchanges was even or odd
   */
  private static double luDecomposition(double[][] a, int n, int[] indx){
    int i, imax = 0, j, k;
    double big, dum, sum, temp;
    double[] vv = new double[n];
    double d = 1.0;
    for (i = 1; i <= n; i++)
    {
      big = 0.0;
      for (j = 1; j <= n; j++)
        if ((temp = Math.abs(a[i - 1][j - 1])) > big) big = temp;
      if (big == 0.0)
        throw new ArithmeticException("Singular matrix in routine ludcmp"); //No nonzero largest element.
      // vv keeps 1 / (largest element in the row) for scaled partial pivoting.
      vv[i - 1] = 1.0 / big; // Save the scaling.
    }
    for (j = 1; j <= n; j++)
    {
      for (i = 1; i < j; i++)
      {
        sum = a[i - 1][j - 1];
        for (k = 1; k < i; k++) sum -= a[i - 1][k - 1] * a[k - 1][j - 1];
        a[i - 1][j - 1] = sum;
      }
      big = 0.0;
      for (i = j; i <= n; i++)
      {
        sum = a[i - 1][j - 1];
        for (k = 1; k < j; k++)
          sum -= a[i - 1][k - 1] * a[k - 1][j - 1];
        a[i - 1][j - 1] = sum;
        if ((dum = vv[i - 1] * Math.abs(sum)) >= big)
        {
          big = dum;
          imax = i;
        }
      }
      if (j != imax)
      { //Do we need to interchange rows?
        for (k = 1; k <= n; k++)
        { // Yes, do so...
          dum = a[imax - 1][k - 1];
          a[imax - 1][k - 1] = a[j - 1][k - 1];
          a[j - 1][k - 1] = dum;
        }
        d = -d; // ...and change the parity of d.
        vv[imax - 1] = vv[j - 1]; // Also interchange the scale factor.
      }
      // indx stores 1-based row numbers, which luBackSubstitute expects.
      indx[j - 1] = imax;
      // Replacing a zero pivot with TINY avoids division by zero below, at the cost of very large
      // entries.
      if (a[j - 1][j - 1] == 0.0) a[j - 1][j - 1] = TINY;
      //If the pivot element is zero the matrix is singular (at least to the precision of the
      //algorithm). For some applications on singular matrices, it is desirable to substitute
      //TINY for zero.
      if (j != n)
      { // Now, finally, divide by the pivot element.
        dum = 1.0 / (a[j - 1][j - 1]);
        for (i = j + 1; i <= n; i++)
          a[i - 1][j - 1] *= dum;
      }
    } //Go back for the next column in the reduction.
    return (d);
  }

  //End of luDecomposition
  /***************************************************************************************************/
/**
 * Solves the set of n linear equations A dot X = B. Here a[1..n][1..n] is input, not as
 * the matrix A but rather as its LU decomposition, determined by the routine luDecomposition.
 * indx[1..n] is input as the permutation vector returned by luDecomposition. b[1..n] is input
 * as the right hand side vector B, and returns with the solution vector X. a,n,and indx are
 * not modified by this routine and can be left in place for successive calls with different
 * right-hand sides b. Routine is used for matrix inversion.
 * @param a double[][] containing the LU decomposition of the a matrix for A dot X = B
 * @param n int order of the square matrix a
 * @param indx int [] containing the permutation vector as returned by the LU decomposition that decomposed a
 * @param b double [] containing the B in A dot X = B
 */
private static void luBackSubstitute(double[][] a, int n, int[] indx, double[] b)
{
  int i, ii = 0, ip, j;
  double sum;
  for (i = 1; i <= n; i++)
  {
    ip = indx[i - 1];
    sum = b[ip - 1];
    // The permutation is undone as b is read. ii skips the leading zeros of b in forward
    // substitution.
    b[ip - 1] = b[i - 1];
    if (ii != 0)
      for (j = ii; j <= i - 1; j++) sum -= a[i - 1][j - 1] * b[j - 1];
    else if (sum != 0.0)
      ii = i; //A nonzero element was encountered, so from now on we will have to do the sums in the loop above.
    b[i - 1] = sum;
  }
  for (i = n; i >= 1; i--)
  { // Now we do the backsubstitution.
    sum = b[i - 1];
    for (j = i + 1; j <= n; j++)
      sum -= a[i - 1][j - 1] * b[j - 1];
    b[i - 1] = sum / a[i - 1][i - 1]; //Store a component of the solution vector X.
  }// All done!
}

/***************************************************************************************************/

}
