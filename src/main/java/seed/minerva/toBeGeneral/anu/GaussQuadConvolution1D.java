package seed.minerva.toBeGeneral.anu;

import seed.minerva.MinervaRuntimeException;
import seed.minerva.nodetypes.ScalarFunction1D;

/**
 * A class for computing convolutions using a Gauss quadrature algorithm to compute the
 * convolutional integral. The idea is to speed up the convolutions in situations
 * in which it would be preferable to cumpute few convolutional points with a sufficiently
 * accurate approximation of the true integral, instead of computing many points of the convoluted signal
 * using the Fast Fourier Transform.<p>
 *
 * The user can choose to pass to the constructor as arguments :
 * two one dimensional double array, one for the signal and the one for the response,
 * in addition to their abscissa arrays; or one array with its abscissa together with a
 * ScalarFunction1D for the other, specifying the convolution limits. <p>
 *
 * Instances of this class produce a 1D convolution function.
 */

public class GaussQuadConvolution1D implements ScalarFunction1D{

  private ScalarFunction1D sig,resp;
  /**
   * Limits of the integration variable t. Every constructor sets them before
   * loadGaussianQuadrature, which reads them.
   */
  private double[] convBnds = new double[2];
  private double[][] quadrature;// quadrature rules

  /**
   * A fixed rule size: each output point costs 1000 evaluations of both the signal and the
   * response.
   */
  private int numIntPts = 1000; //number of points on which perform the integration

/**
 * Constructs the object, passing the two signals to be convoluted as one
 * dimensional double arrays, and their corresponding abscissas; all of them
 * with the same lengths.
 *
 * @param signal   Signal array to be convoluted
 * @param signalAbscissa Signal abscissa array
 * @param response Response array to be convoluted
 * @param responseAbscissa Response abscissa array
 */
  public GaussQuadConvolution1D(double[] signal, double[] signalAbscissa,
     double[] response, double[] responseAbscissa){

    // Both arrays must also hold at least one point, because the first and last sorted abscissas
    // are read below.
    if(signal.length != signalAbscissa.length || response.length != responseAbscissa.length){
      throw new MinervaRuntimeException("Convolution: Signal or Response length does not match its abscissa length!");
    }
    int n = signal.length;
    int m = response.length;

    // The data is copied into 2-row arrays so the caller's arrays stay untouched, and sorting by
    // row 1 (the abscissa) carries row 0 along.
    double[][] sigTemp = new double[2][n];
    double[][] respTemp = new double[2][m];
    System.arraycopy(signal, 0, sigTemp[0], 0, n);
    System.arraycopy(signalAbscissa, 0, sigTemp[1], 0, n);
    System.arraycopy(response, 0, respTemp[0], 0, m);
    System.arraycopy(responseAbscissa, 0, respTemp[1], 0, m);

    QuickSort.quicksort(sigTemp,1);
    QuickSort.quicksort(respTemp,1);

    // These are the limits of the convolution support. For example, a signal on [0,2] and a
    // response on [-1,1] give [-1,3].
    convBnds[0] = sigTemp[1][0] + respTemp[1][0]; // the integration limits
    convBnds[1] = sigTemp[1][n-1] + respTemp[1][m-1];

    this.loadGaussianQuadrature();

    sig = new LinearInterp1D(sigTemp[0],sigTemp[1]);
    resp = new LinearInterp1D(respTemp[0],respTemp[1]);

  } //Constructor 1

/**
 * Constructs the object, passing the signal to be convoluted as a
 * ScalarFunction1D, and its corresponding response as a double array and
 * abscissa array; all of them with the same lengths.
 * The convolution limits must be specified by the user. Although the convolution
 * could still produce a result if no proper limit are set by the user, these should be specified correctly
 * to avoid inaccurate results.
 *
 * @param signal   Signal array to be convoluted
 * @param response Response array to be convoluted
 * @param responseAbscissa Response abscissa array
 * @param convolutionLowerBound the lower limit of the integration desired to be performed.
 * @param convolutionUpperBound the upper limit
 */
  public GaussQuadConvolution1D(ScalarFunction1D signal,
     double[] response, double[] responseAbscissa, double convolutionLowerBound, double convolutionUpperBound ){

    if(response.length != responseAbscissa.length){
      throw new MinervaRuntimeException("Convolution: Response length does not match its abscissa length!");
    }

    int m = response.length;
    double[][] respTemp = new double[2][m];
    System.arraycopy(response, 0, respTemp[0], 0, m);
    System.arraycopy(responseAbscissa, 0, respTemp[1], 0, m);

    QuickSort.quicksort(respTemp,1); //ascending order

    // Taken as given, with no check that lower < upper.
    convBnds[0] = convolutionLowerBound; // the integration limits
    convBnds[1] = convolutionUpperBound;

    this.loadGaussianQuadrature();

    sig = signal;
    resp = new LinearInterp1D(respTemp[0],respTemp[1]);

  }// Constructor 2

 /**
 * Constructs the object, passing the signal to be convoluted as a double array and
 * abscissa array, and its corresponding response as a ScalarFunction1D; both of them with the same lengths.
 * The convolution limits must be specified by the user. Although the convolution
 * could still produce a result if no proper limit are set by the user, these should be specified correctly
 * to avoid inaccurate results.
 *
 * @param signal   Signal array to be convoluted
 * @param signalAbscissa Signal abscissa array
 * @param response Response array to be convoluted
 * @param convolutionLowerBound the lower limit of the integration desired to be performed.
 * @param convolutionUpperBound the upper limit
 */
  public GaussQuadConvolution1D(double[] signal, double[] signalAbscissa,
     ScalarFunction1D response,double convolutionLowerBound, double convolutionUpperBound){
      //very similar as above

    if(signal.length != signalAbscissa.length){
      throw new MinervaRuntimeException("Convolution: Signal length does not match its abscissa length!");
    }
    int n = signal.length;

    double[][] sigTemp = new double[2][n];
    System.arraycopy(signal, 0, sigTemp[0], 0, n);
    System.arraycopy(signalAbscissa, 0, sigTemp[1], 0, n);

    QuickSort.quicksort(sigTemp,1); //ascending order

    convBnds[0] = convolutionLowerBound; // the integration limits
    convBnds[1] = convolutionUpperBound;

    this.loadGaussianQuadrature(); //gets the rules

    sig = new LinearInterp1D(sigTemp[0],sigTemp[1]);
    resp = response;

  }// Constructor 3


/**
 * loads the Guass-Legendre quadrature and adapts it to the limits established for the convolution
 * quadrature[0]= weight, quadrature[1]= abscissa. Uses numIntPts points in the interval
 * bounded by convBnds[]
 */

  private void loadGaussianQuadrature(){


    this.quadrature = new double[2][numIntPts];

   //evaluate the standard Gauss-Legendre with numIntPts points.
    garlenex.GaussLegendre integrator = new garlenex.GaussLegendre(numIntPts, convBnds[0], convBnds[1]); // The standard rules

    this.quadrature[0] = integrator.getWeights();
    this.quadrature[1] = integrator.getPoles();
   //sort them
   QuickSort.quicksort(this.quadrature,1); //according to their abscissa

  }// loadGaussianQuadrature

  // f(x) = int[i(t)r(x-t)dt]
/*
 *  Using vector notation
 * where i and r are the signal and response functions, and the integration interval
 * is [convBnds[0],convBnds[1]].
 *
 */

  @Override
  public double[] eval(double[] x){

    // An empty x gives an empty result.
    int n = x.length;
    double[] sftAbs = new double[this.numIntPts];
    double[] sigTemp = new double[numIntPts];
    double[] respTemp = new double[numIntPts];

    double[] ans = new double[n]; //answer

    for(int i = 0; i < n; i++){

      for(int j = 0; j < this.numIntPts; j++)
        sftAbs[j] = x[i] - this.quadrature[1][j]; //shifted abscissas x[i]-t at which the response is evaluated

      // f(x_i) ≈ Σ_j w_j · sig(t_j) · resp(x_i - t_j), with t_j the quadrature nodes. ans starts
      // at zero from Java array initialisation.
      respTemp = resp.eval(sftAbs);
      sigTemp = sig.eval(quadrature[1]);

      for(int j = 0; j < numIntPts; j++){ // take the sum according to each array of points and their weights
        ans[i] += this.quadrature[0][j] * sigTemp[j] * respTemp[j];
      }
    }
    return ans;
  }// eval


}// class GaussQuadConvolution1D
