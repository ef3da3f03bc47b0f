package seed.minerva.toBeGeneral.anu;

import seed.minerva.nodetypes.ScalarFunction1D;

/**
 * Evaluates amp * exp(-(x - avg)^2 / (2 * var)) + vertOffset at each point. The parameters are
 * public fields, so a later change to them alters every following eval.
 */
public class Gaussian1D
  implements ScalarFunction1D
{
  /**
   * var is the variance, not the standard deviation. For example, var = 4 means a width of 2.
   */
  public double amp, avg, var;
  public double vertOffset;

  /**
   * This must be instantiated with the parameters of the Gaussian function
   * that determine its Amplitude generic, mean, variance, and vertical offset.
   * @param amplitude the Amplitude of the Gaussian
   * @param mean the mean of the Gaussian
   * @param variance the variance of the Gaussian
   * @param verticalOffset the vertical offset of the Gaussian
   */
  public Gaussian1D( double amplitude, double mean, double variance, double verticalOffset ){
    amp = amplitude; // Amplitude
    avg = mean;      // Average of the Gaussian
    var = variance;  // Variance is Square of the Standard Deviation
    vertOffset = verticalOffset;
  }

  /**
   * This must be instantiated with the parameters of the Gaussian function
   * that determine its Amplitude generic, mean, variance, and vertical offset.
   * Default for vertical offset is zero.
   * @param amplitude the Amplitude of the Gaussian
   * @param mean the mean of the Gaussian
   * @param variance the variance of the Gaussian
   */
  public Gaussian1D( double amplitude, double mean, double variance ){
    amp = amplitude; // Amplitude
    avg = mean;      // Average of the Gaussian
    var = variance;  // Variance is Square of the Standard Deviation
    vertOffset = 0;
  }

  /**
   * This must be instantiated with the parameters of the Gaussian function
   * that determine its Amplitude generic, mean, variance, and vertical offset.
   * Default for vertical offset is zero and Amplitude to one.
   * @param mean the mean of the Gaussian
   * @param variance the variance of the Gaussian
   */
  public Gaussian1D( double mean, double variance ){
    amp = 1;        // Default Amplitude
    avg = mean;     // Average of the Gaussian
    var = variance; // Variance is Square of the Standard Deviation
    vertOffset = 0;
  }

  /**
   * This must be instantiated with the parameters of the Gaussian function
   * that determine its Amplitude generic, mean, variance, and vertical offset.
   * Default for vertical offset is zero and Amplitude to one.
   * Default for Mean is zero
   * @param variance the variance of the Gaussian
   */
  public Gaussian1D( double variance ){
    amp = 1;        // Default Amplitude
    avg = 0;        // defualt Average of the Gaussian
    var = variance; // Variance is Square of the Standard Deviation
    vertOffset = 0;
  }

  /**
   * This returns the upper limit of integration
   * that ideally comprises all of the Gaussian
   * @return the upper bound of the Gaussian
   */
  public double getUpperBound() {
    // returns an upper bound equal to pi standard
    // deviations above the mean
    return(avg + Math.PI*Math.sqrt(var));
  }

  /**
   * This returns the lower limit of integration
   * that ideally comprises all of the Gaussian
   * @return the lower bound of the Gaussian
   */
  public double getLowerBound() {
    // returns a lower bound equal to pi standard
    // deviations below the mean
    return(avg - Math.PI*Math.sqrt(var));
  }

  /**
   * Returns a new array of the same length as x; an empty x gives an empty result.
   */
  public double [] eval( double [] x ){
    int i, n;
    double [] ans;

    n   = x.length;
    ans = new double [n];
    // At x = avg + sqrt(var) the exponent is -0.5, giving about 0.6065 * amp + vertOffset. If var
    // is 0, x == avg gives NaN and every other x gives vertOffset. A negative var makes the curve
    // grow away from avg.
    for(i=0; i<n; i++)
      ans[i] = ( amp * Math.exp( -Math.pow( x[i] - avg, 2 ) / ( 2*var ) ) ) + vertOffset;

    return(ans);
  }
}
