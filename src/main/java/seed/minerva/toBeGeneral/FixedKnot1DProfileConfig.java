package seed.minerva.toBeGeneral;

import garlenex.LinearInterpolation1D;

import oneLiners.OneLiners;

import seed.minerva.StateFullNodeImpl;

/** A configuration for 1D profiles whose adjustable parameters are the values at specified knots
 * 
 * A prior can be specified on the values of the profile at the knots. This prior can presently
 * be specified by any of the following types:
 * <ul>
 *   <li> a Gaussian prior, in which case mean and variance are specified for each knot independently.</li>
 *   <li> a prior on first differences of the knot values, optionally different in certain sections.</li>
 *   <li> a prior on second differences of the knot values, optionally different in certain sections.</li>
 *   </ul>
 * Priors should normally ensure that there is a natural limits to the dispersion of the knots.
 * An additional prior utility is pulling the value of the profile towards zero outside some grid x
 * (useful to say make a profile drop off outside 1, which is normally exterior to the core). 
 * 
 * While it is also possible to hard limit the knot values between certain boundaries during the analysis
 * we discourage this, since it necessarily is discontinuous and thus harder to to minimise. Use a prior to gradually
 * adjust the values instead.
 * 
 * <strong>Note:</strong> It is strongly recommended to set the full profile to zero or quite low outside psiN=1, since
 * otherwise degeneracies in the parametrisation will emerge because profiles can be put everywhere outside the LCMS, which 
 * can lead to problems.
 *
 */
public class FixedKnot1DProfileConfig extends StateFullNodeImpl {
	public static final String defaultName = "FixedKnot1DProfileConfig";
	/** @see StateFullNodeImpl */
	public FixedKnot1DProfileConfig() {
		this(defaultName);
	}
	
	/** @see StateFullNodeImpl */
	public FixedKnot1DProfileConfig(String name) {
		super(name);
		super.setChanged();
	}
	
	/** Must call a setKnotX...  before adding a prior. */
	int nKnots = -1;
	
	/** The independent variable of each knot */
	private double [] knotX = null;
	
	/** The mean of the profile for each profile uncertain knot */
	private double []  knotYMean = null;
	
	/** The matrix K = inverse of covariance matrix of (knotY[]). Alternatively
	 * if diagonal then use knotYCovDiag instead. Either this or the knotYCovDiag needs to be set
	 */
	private double [][] knotYInvCov = null;
	
	/** alternative to supplying the diagonalised covariance matrix */
	private double [] knotYCovDiag = null;
	/** Minimum permissible value of the knots */
	private double [] knotYMin = null;
	
	/** Maximum permissible value of the knots */
	private double [] knotYMax = null;
	
	/** Minimum value of the knots to generally let live inside, only
	 * use this if variables constantly try to get out of the main mass of
	 * other variables and cause bad convergence  */
	private double [] knotYTypMin = null;
	
	/** Maximum value of the knots to generally let live inside, only
	 * use this if variables constantly try to get out of the main mass of
	 * other variables and cause bad convergence  */
	private double [] knotYTypMax = null;
	
	private double endFirstDiffSigma2 = Double.NaN;
	
	/**
	 * Drops every per-knot array and resets nKnots to -1, so isInitialised() reports false until
	 * knots are set again and no prior sized for an old knot count survives.
	 */
	public void invalidateAll() {
		nKnots = -1;
		knotX = null;
		this.knotYMean = null;
		this.knotYInvCov = null;
		this.knotYCovDiag = null;
		this.knotYMin = null;
		this.knotYMax = null;
		this.knotYTypMin = null;
		this.knotYTypMax = null;
		super.setChanged();
	}
	

	/** Set the positions of the knots in terms of the independent variable */
	public void setKnotX(double [] knotX) {
		// Priors and limits are kept only when the new knot count equals the old one; any other
		// length discards them through invalidateAll().
		if(nKnots != knotX.length)
			invalidateAll();
		
		// The array is stored by reference, so later changes by the caller move the knots too.
		this.knotX = knotX;
		nKnots = knotX.length;
		super.setChanged();
	}
	
	/** Set the positions of the knots in terms of the independent variable,
	 * by subdividing x*x linearly
	 */
	public void setKnotXsSqrt(double x0,double x1, int nKnots) {
		// Spaces knots evenly in x*x. For example x0=0, x1=1, nKnots=3 gives 0, 0.5, 1 before the
		// root and 0, 0.707, 1 after, so knots crowd towards x1.
		double [] X = OneLiners.linSpace(x0*x0,x1*x1,nKnots);
		for(int i=0;i<nKnots;i++) X[i] = Math.sqrt(X[i]);
		this.setKnotX(X);
	}


	/** Set the positions of the knots in terms of the independent variable,
	 * by subdividing sqrt(x) linearly
	 */
	public void setKnotXsSquare(double x0,double x1, int nKnots) {
		// Spaces knots evenly in sqrt(x). For example x0=0, x1=1, nKnots=3 gives 0, 0.5, 1 before
		// squaring and 0, 0.25, 1 after, so knots crowd towards x0.
		double [] X = OneLiners.linSpace(Math.sqrt(x0),Math.sqrt(x1),nKnots);
		for(int i=0;i<nKnots;i++) X[i] *= X[i];
		this.setKnotX(X);
	}

	public void setKnotXsLinear(double x0,double x1, int nKnots) {
		this.setKnotX(OneLiners.linSpace(x0,x1,nKnots));
	}

	/** Set the positions of the knots in terms of the independent variable,
	 * by making the knots  linear in some other coordinate.
	 * 
	 * @param xMap Values of the independent variable x
	 * @param yMap The other coordinate y(x) at xMap, which must be monotonic
	 */
	public void setKnotXsLinearMapped(double [] xMap,double [] yMap, int nKnots) {
		
				
		// The direction is taken from the first two entries, and each later step must keep it; a
		// reversal throws.
		if(yMap[1] < yMap[0]) {
			for(int i=2;i<xMap.length;i++) {
		    	if(yMap[i] > yMap[i-1]) {
		       		throw new IllegalArgumentException("yMap not monotonic");
		    	}
			} 
		} else {
			for(int i=2;i<xMap.length;i++) {
		    	if(yMap[i] < yMap[i-1]) {
		       		throw new IllegalArgumentException("yMap not monotonic");
		    	}
			}
		}
		
		// Knots are evenly spaced between the end values of yMap and mapped back to x by linear
		// interpolation of x against y.
		double [] ySpace = OneLiners.linSpace(yMap[0], yMap[yMap.length -1], nKnots);
		double [] xSpace = (new LinearInterpolation1D(yMap,xMap)).eval(ySpace);
		
		this.setKnotX(xSpace);
	}
	
	/** Adds a prior to the specified values of the profile at the knots. All knots
	 * perform independently of each other.
	 * 
	 * @param mean The Mean value that each knot profile value is expected to have in the absence of additional information
	 * @param sigma The standard deviation from the mean value that each knot is expected to have in the absence of additional information
	 * 
	 */
	public void setPriorNormal(double mean, double sigma) {
		// Uses nKnots, so the knots must be set first.
		this.knotYMean = OneLiners.fillArray(mean, nKnots);
		this.knotYInvCov = null;
		this.knotYCovDiag = OneLiners.fillArray(sigma*sigma, nKnots);
		this.knotYMin = null;
		this.knotYMax = null;
		this.knotYTypMin = null;
		this.knotYTypMax = null;
		super.setChanged();
	}

	/** Adds a prior to the specified values of the profile at the knots. This
	 * can fully correlate all knots with each other.
	 * 
	 * @param mean The Mean value that each knot profile value is expected to have in the absence of additional information
	 * @param invCov The inverse of the covariance matrix of the knot values
	 * 
	 */
	public void setPriorNormal(double [] mean, double [][] invCov) {
		// Both arrays are stored by reference. This also clears all hard and typical limits, so
		// set limits after choosing a prior.
		this.knotYMean = mean;
		this.knotYInvCov = invCov;
		this.knotYCovDiag = null;
		this.knotYMin = null;
		this.knotYMax = null;
		this.knotYTypMin = null;
		this.knotYTypMax = null;
		super.setChanged();
	}

	
	/** Adds a normal prior on the first differences of the profile at the knots.
	 * 
	 * @param firstDiffSigma Value of the first difference sigma.
	 * @param uncorrelGaussMean Additional uncorrelated gaussian mean added when computing the uncertainly correlated first differences.
	 * @param uncorrelGaussSigma Additional uncorrelated gaussian sigma added when computing the uncertainly correlated first differences. 
	 */
	public void setPriorFirstDiffs(double firstDiffSigma,double uncorrelGaussMean,double uncorrelGaussSigma) {
		/** Create an array containing a single entry only */
		this.setPriorFirstDiffs(new double[][] {{Double.NEGATIVE_INFINITY,Double.POSITIVE_INFINITY,firstDiffSigma,uncorrelGaussMean,uncorrelGaussSigma}});
	}
	
	/** Generalisation of setPriorFirstDiffs() where both first diff sigma and uncorrelGaussSigma can be a function of
	 * independent variable.
	 * 
	 * @param priors: Array of entries, second dimension is 1x5 matrix like x0,x1,firstDiffSigma,uncorrelGaussMean,uncorrelGaussSigma, set for example to:
	 *    priors =  new double[][] {
	 *        {firstCorrelX0,firstCorrelX1, firstCorrelSigmaA, uncorrelGaussMean1, uncorrelGaussSigma1},
	 *        {firstCorrelX1,Double.POSITIVE_INFINITY, firstCorrelSigmaB, uncorrelGaussMean2, uncorrelGaussSigma2}
	 *        };
	 *    for example.
	 */
	public void setPriorFirstDiffs(double [][] priors) {
		
		if(nKnots < 1 || knotX == null)
			throw new IllegalArgumentException("Must call a setKnotX___() before setPriorFirstDiffs()");
		
		/** Set the mean value to zero and the inverse covariance
		 *  matrix to be this first difference system. Adding non-correlating gauss parameters afterwards.
		 */
		this.knotYInvCov = new double[nKnots][nKnots];
		this.knotYCovDiag = null;
		
		// New zero-filled mean and matrix, so any earlier prior is replaced, not added to. Entries
		// whose ranges overlap do add up.
		this.knotYMean = new double[nKnots];
		
		/** Apply all the priors on first differences */
		for(int i=0;i<priors.length;i++) {
			double psi0 =  priors[i][0];
			double psi1 =  priors[i][1];
			double firstDiffSigma =  priors[i][2];
			double uncorrelGaussMean =  priors[i][3];
			double uncorrelGaussSigma =  priors[i][4];
			
			/**  Add the constraint of the covariance of neighbouring knots. */
			for(int j=0;j<nKnots-1;j++) {
				// A knot belongs to an entry when psi0 <= x < psi1. The single-entry form uses
				// -inf and +inf, which covers every knot.
				if(knotX[j] >= psi0 && knotX[j] < psi1) {
					/** Interval between knots */
					double denom = Math.pow(firstDiffSigma * (knotX[j+1]-knotX[j]),2);
					/** Trying to minimise sigma_int^2 (\Delta Y_int)^2 where \Delta Y_int = Y_{int+1} - Y_{int} */
					this.knotYInvCov[j  ][j  ] += 1/denom;
					this.knotYInvCov[j+1][j+1] += 1/denom;
					this.knotYInvCov[j  ][j+1] += -1/denom;
					this.knotYInvCov[j+1][j  ] += -1/denom;
				}
			}
			
			/** Add the uncorrelated parameters */
			for(int j=0;j<nKnots;j++) {
				// Adds independent precision 1/sigma^2 on each knot in the range. Without it the
				// first-difference matrix is singular, since adding a constant to all knots costs
				// nothing.
				// Every knot in the range, the end knots too, takes the entry's mean here.
				if(knotX[j] >= psi0 && knotX[j] < psi1) {
					this.knotYMean[j] = uncorrelGaussMean;
					this.knotYInvCov[j  ][j  ] += 1/(uncorrelGaussSigma*uncorrelGaussSigma);
				}
			}
		}
		
		// Goes through setPriorNormal, so any hard or typical limits set earlier are cleared here.
		this.setPriorNormal(knotYMean, knotYInvCov);
	}
	
	
	/** Adds a normal prior on the second differences of the profile at the knots.
	 * 
	 * @param firstDiffSigma Value of the second difference sigma.
	 * @param uncorrelGaussMean Additional uncorrelated gaussian mean added when computing the uncertainly correlated 2nd differences.
	 * @param uncorrelGaussSigma Additional uncorrelated gaussian sigma added when computing the uncertainly correlated 2nd differences. 
	 */
	public void setPriorSecondDiffs(double firstDiffSigma,double uncorrelGaussMean,double uncorrelGaussSigma) {
		/** Create an array containing a single entry only */
		this.setPriorSecondDiffs(new double[][] {{Double.NEGATIVE_INFINITY,Double.POSITIVE_INFINITY,firstDiffSigma,uncorrelGaussMean,uncorrelGaussSigma}});
	}
	
	/** Generalisation of setPriorSecondDiffs() where both second diff sigma and uncorrelGaussSigma can be a function of
	 * independent variable.
	 * 
	 * Ensures that the second differences have a certain smoothness, scaled by the local knot spacing.
	 * 
	 * @param priors: Array of entries, second dimension is 1x5 matrix like x0,x1,secondDiffSigma,uncorrelGaussMean,uncorrelGaussSigma, set for example to:
	 *    priors =  new double[][] {
	 *        {secondCorrelX0,secondCorrelX1, secondCorrelSigmaA, uncorrelGaussMean1, uncorrelGaussSigma1},
	 *        {secondCorrelX1,Double.POSITIVE_INFINITY, secondCorrelSigmaB, uncorrelGaussMean2, uncorrelGaussSigma2}
	 *        };
	 *    for example.
	 */
	public void setPriorSecondDiffs(double [][] priors) {
		
		if(nKnots < 1 || knotX == null)
			throw new IllegalArgumentException("Must call a setKnotX___() before setPriorFirstDiffs()");
		
		/** Set the mean value to zero and the inverse covariance
		 *  matrix to be this second difference system. Adding non-correlating gauss parameters afterwards.
		 */
		this.knotYInvCov = new double[nKnots][nKnots];
		this.knotYCovDiag = null;
		
		this.knotYMean = new double[nKnots];
		
		/** Apply all the priors on second differences */
		for(int i=0;i<priors.length;i++) {
			double psi0 =  priors[i][0];
			double psi1 =  priors[i][1];
			double secondDiffSigma =  priors[i][2];
			// Carries a factor 1/2 that the first-difference prior does not have.
			double premulConst = 1/(2*secondDiffSigma*secondDiffSigma);  /** Common factor of all Gaussians */
			double uncorrelGaussMean =  priors[i][3];
			double uncorrelGaussSigma =  priors[i][4];
			
			/**  Add the constraint of the covariance of neighbouring knots. */
			for(int j=1;j<nKnots-1;j++) {
				
				/** Distance of the interval one row above and one below row j of the matrix. */
				double dx1 =  (knotX[j+1]-knotX[j  ]);
				double dx2 =  (knotX[j  ]-knotX[j-1]);
				// The mean of the two neighbouring spacings scales the slope change into a
				// second-derivative estimate. With uniform spacing h every dx equals h, so
				// premul/(h*h) = 1/(2*sigma^2*h^4).
				double dx0 =  (knotX[j+1]-knotX[j-1])/2;
				double premul = premulConst / (dx0*dx0);
				
				if(knotX[j] >= psi0 && knotX[j] < psi1) {
					//  Trying to minimise sigma_int^2 (\Delta Y_int)^2 where \Delta Y_int = (Y_{int+1} - 2 Y_{int} + Y_{int-1})
					this.knotYInvCov[j+1][j+1] += premul / (dx1*dx1);
					// These nine terms expand premul*(Y[j+1]/dx1 - Y[j]*(1/dx1+1/dx2) +
					// Y[j-1]/dx2)^2, the squared change of slope across knot j. Here the diagonal
					// entry is (1/dx1+1/dx2)^2.
					this.knotYInvCov[j  ][j  ] += premul / (dx1*dx1) + premul / (dx2*dx2) + 2* premul / (dx1*dx2); 
					this.knotYInvCov[j-1][j-1] += premul / (dx2*dx2);
					
					this.knotYInvCov[j+1][j  ] += -premul / (dx1*dx1) - premul / (dx1*dx2);
					this.knotYInvCov[j  ][j+1] += -premul / (dx1*dx1) - premul / (dx1*dx2);
					
					// The outer pair gets a positive coupling because Y[j+1] and Y[j-1] carry the
					// same sign in the difference.
					this.knotYInvCov[j+1][j-1] += +premul / (dx1*dx2);
					this.knotYInvCov[j-1][j+1] += +premul / (dx1*dx2);
					
					this.knotYInvCov[j-1][j  ] += -premul / (dx1*dx2) - premul / (dx2*dx2);
					this.knotYInvCov[j  ][j-1] += -premul / (dx1*dx2) - premul / (dx2*dx2);
				}
			}
			
			/** Add the uncorrelated parameters */
			for(int j=0;j<nKnots;j++) {
				// Every knot in the range, the end knots too, takes the entry's mean here.
				if(knotX[j] >= psi0 && knotX[j] < psi1) {
					this.knotYMean[j] = uncorrelGaussMean;
					this.knotYInvCov[j  ][j  ] += 1/(uncorrelGaussSigma*uncorrelGaussSigma);
				}
			}
		}
		
		// As with first differences, this also clears the hard and typical limits.
		this.setPriorNormal(knotYMean, knotYInvCov);
	}

	
	/** Adds a prior that pulls the value of the profile outside psiN=1 towards zero.
	 * 
	 * @param sigma The standard deviation of the additional zero-mean prior on each knot outside 1
	 */
	public void addPriorZeroingOutside1(double sigma) {
		addPriorZeroingOutside(1.0, sigma);
	}
	
	/** Returns the stored end first difference sigma squared (NaN unless set). */
	public double getEndFirstDiffSigma2() {
		return endFirstDiffSigma2;
	}

	/** Adds a prior that pulls the value of the profile at knots beyond psiChange towards zero.
	 * 
	 * For each knot on the right of psiChange a zero-mean Gaussian with standard deviation sigma is
	 * combined with the existing Normal prior (added to the inverse covariance, or combined with the
	 * diagonal covariance).
	 * 
	 * @param psiChange The positon beyond which the profile is pulled to zero
	 * @param sigma The standard deviation of the additional zero-mean prior on each of those knots
	 */
	public void addPriorZeroingOutside(double psiChange, double sigma) {
		
		// Must come after a setPrior call, since each of those rebuilds the covariance and drops
		// this extra term.
		if(knotYCovDiag == null) {
			if(knotYInvCov == null) {
				throw new IllegalArgumentException("addPriorZeroingOutside() can only be used if prior is Normal (i.e has a covDiag or invCov).");
			}
			
			// Matrix form: extra precision 1/sigma^2 on each knot strictly right of psiChange.
			for(int i=0;i<nKnots;i++)
				if(knotX[i] > psiChange)
					this.knotYInvCov[i][i] += 1/(sigma*sigma);
		} else {
			for(int i=0;i<nKnots;i++)
				if(knotX[i] > psiChange) {
					// Diagonal form: combined variance c*s^2/(c+s^2), the same as adding the
					// precisions. For example c=4 and s^2=4 give 2. The mean is left unchanged,
					// and the array is changed in place.
					this.knotYCovDiag[i] = knotYCovDiag[i]*sigma*sigma 
													/  (knotYCovDiag[i] + sigma*sigma);
				}
		}
		super.setChanged();
	}
	

	/** If a previous limit is in place this removes it. */
	public void removeKnotHardLimits() {
		setKnotHardLimits(Double.NEGATIVE_INFINITY,Double.POSITIVE_INFINITY);
		super.setChanged();
	}

	/** Bound the values of the knots between min and max, assuming all knots have the same
	 * bounds
	 * 
	 * @param min
	 * @param max
	 */
	public void setKnotHardLimits(double min, double max) {
		// Uses the current nKnots, so call this after the knots and after any setPrior call, which
		// would clear it.
		this.knotYMin = OneLiners.fillArray(min, nKnots);
		this.knotYMax = OneLiners.fillArray(max, nKnots);
		super.setChanged();
	}


	/** Set typical ranges that the profile's values can be in knots. Values outside this range
	 * are possible but need good reason or else the prior will not allow this.
	 * 
	 * @param low
	 * @param high
	 */
	public void setKnotTypicalRanges(double low, double high) {
		this.knotYTypMin = OneLiners.fillArray(low, nKnots);
		this.knotYTypMax = OneLiners.fillArray(high, nKnots);
		super.setChanged();
	}


	/** Clears the typical ranges so that defaults are used instead */
	public void setDefaultKnotTypicalRanges() {
		this.knotYTypMin = null;
		this.knotYTypMax = null;
		super.setChanged();
	}


	/** Set the knots' prior mean if known */
	public void setKnotYMean(double[] knotYMean) {
		// The setters store the given arrays by reference, and the getters return the stored
		// arrays themselves.
		super.setChanged();
		this.knotYMean = knotYMean;
	}

	/** Set the knots' matrix inverse of the covariance matrix of the 
	 * prior's knots if known. Alternatively if diagonal then use knotYCovDiag instead. Either this or
	 * the knotYCovDiag needs to be set
	 */
	public void setKnotYInvCov(double[][] knotYInvCov) {
		super.setChanged();
		this.knotYInvCov = knotYInvCov;
	}

	/** Set the knots' diagonal covariance of the 
	 * prior's knots if known. Alternatively if not diagonal then use knotYInvCov instead. Either this or
	 * the knotYInvCov needs to be set
	 */
	public void setKnotYCovDiag(double[] covYDiag) {
		super.setChanged();
		this.knotYCovDiag = covYDiag;
	}

	/** Minimum permissible value of the knots */
	public void setKnotYMin(double[] knotYMin) {
		super.setChanged();
		this.knotYMin = knotYMin;
	}

	/** Maximum permissible value of the knots */
	public void setKnotYMax(double[] knotYMax) {
		super.setChanged();
		this.knotYMax = knotYMax;
	}

	/** The lower end of the typical range of values in which the profile is still acceptable without
	 * treating it as very unlikely.
	 */
	public void setKnotYTypMin(double[] knotYTypMin) {
		super.setChanged();
		this.knotYTypMin = knotYTypMin;
	}

	/** The upper end of the typical range of values in which the profile is still acceptable without
	 * treating it as very unlikely.
	 */
	public void setKnotYTypMax(double[] knotYTypMax) {
		super.setChanged();
		this.knotYTypMax = knotYTypMax;
	}
	
	public int getNKnots() {
		super.update();
		return nKnots;
	}

	public double[] getKnotX() {
		super.update();
		return knotX;
	}

	public double[] getKnotYMean() {
		super.update();
		return knotYMean;
	}

	public double[] getKnotYCovDiag() {
		super.update();
		return knotYCovDiag;
	}

	public double[][] getKnotYInvCov() {
		super.update();
		return knotYInvCov;
	}

	public double[] getKnotYMin() {
		super.update();
		return knotYMin;
	}

	public double[] getKnotYMax() {
		super.update();
		return knotYMax;
	}

	public double[] getKnotYTypMin() {
		super.update();
		return knotYTypMin;
	}

	public double[] getKnotYTypMax() {
		super.update();
		return knotYTypMax;
	}
	
	/** Returns true if the config has been initialized */
	public boolean isInitialised() {
		
		// nKnots is -1 until knots are set.
		if(nKnots > 0)
			return true;
		else 
			return false;
	}
	
	/** Checks whether this config is appropriately specified, if not
	 * throws an exception */
	@Override
	public void updateState() {
		// This only checks that knots exist and that the two covariance forms are not both set.
		// Having neither form set is not rejected.
		if(nKnots <= 0)
			throw new IllegalArgumentException("Invalid number of knots. Profile config source '"+getName()+"' was probably not initialised.");
		if(knotYInvCov != null && knotYCovDiag != null) {
			throw new IllegalArgumentException("Cannot have both an invCov and a covDiag!");
		}
	}
	
}
