package seed.minerva.toBeGeneral.anu;

import java.io.Serializable;

import oneLiners.OneLiners;

import seed.matrix.EigenvalueDecomposition;
import seed.matrix.LowerSymmetricDenseMatrix;
import seed.minerva.MinervaSettings;
import seed.minerva.cache.Cache;
import seed.minerva.cache.CacheFile;

/**
 *  Gauss Legendre integration, Gauss Jacobi, Gauss Hermite, ...
 */

public class GaussQuadrature {

    int n;
    /**
     * a and b are the recurrence coefficients of the chosen orthogonal polynomials. mu0 is the
     * integral of the weight function, which scales the weights.
     */
    double[] a;
    double[] b;
    double mu0;

    double[] params = null;
    /**
     * Always two entries, so every quadrature type gives a cache key of the same shape.
     */
    double[] cacheParams = null;
    int numParams = 0;

    double[] poles = null;
    double[] weights = null;
    double[] p = null;
    double[] w = null;
    
    boolean cacheMessaging = false;
    
    int quadType = 0;
    
    static int lnGammaQuadIntNum = 10000;

    public static final int GAUSS_LEGENDRE = 0;
    public static final int GAUSS_JACOBI = 1;
    public static final int GAUSS_LAGUERRE = 2;
    public static final int GAUSS_HERMITE = 3;
    
    CacheFile[] gaussQuadratureCache = new CacheFile[1];

    public GaussQuadrature(int order) {
        this(order, GAUSS_LEGENDRE, null);
    }
    
    public GaussQuadrature(int order, int quadratureType) {
        this(order, quadratureType, null);
    }

    /**
     * For Legendre, parameters are integration limits, and they are applied after the [-1,1] rule
     * is built or loaded.
     */
    public GaussQuadrature(int order, double[] limits) {
        this(order, GAUSS_LEGENDRE, limits);
    }
    
    public GaussQuadrature(int order, int quadratureType, double[] parameters) {

        n = order;
        quadType = quadratureType;
        
        if (parameters != null) {
            numParams = parameters.length;
            params = parameters;
        }
        
        // Quadrature types with TWO parameters
        cacheParams = new double[2];
        // Legendre and Hermite put zeros into the cache key. Legendre limits therefore never split
        // the cache, because the stored rule is always the one on [-1,1].
        if (numParams >= 2 && (quadType!=GAUSS_LEGENDRE) && (quadType!=GAUSS_HERMITE)) {
            cacheParams[0] = params[0];
            cacheParams[1] = params[1];
        }
        // Quadrature types with ONE parameter
        else if (numParams == 1 && quadType!=GAUSS_LEGENDRE && quadType!=GAUSS_HERMITE) {
            cacheParams[0] = params[0];
            cacheParams[1] = 0.0;
        }
        else {
            cacheParams[0] = 0.0;
            cacheParams[1] = 0.0;
        }
        
        // The cache file must be chosen before initWeights queries it.
        loadResponsesCache(gaussQuadratureCache,new Object[]{new Integer(n), new Integer(quadType), cacheParams},"GaussQuadrature");

        initWeights();

    }


    /**
     *  Prints out the GL weights and poles to the screen
     *
     * @param order  The order of the rule
     * @param minlim The lower limit
     * @param maxlim The upper limit
     */
    public static void printWeightsAndPoles(int order, double minlim, double maxlim) {

       GaussQuadrature gl = new GaussQuadrature(order);
       gl.setLimits(minlim, maxlim);
       double[] w = gl.getWeights();
       double[] p = gl.getPoles();

       System.out.println("Weights and Poles for order " + order + ", interval " + minlim + "->" + maxlim);

       for (int i = 0; i < w.length; i++) {
         System.out.println(i + ": " + w[i] + ", " + p[i]);
       }
    }
    
    
    /**
     * Set the order of integration
     *
     * @param order The order of integration (number of integration points)
     */
    public void setOrder(int order) {
        if (n == order) return;

        n = order;
                
        // The cache is reselected because the index key contains n.
        loadResponsesCache(gaussQuadratureCache,new Object[]{new Integer(n), new Integer(quadType), cacheParams},"GaussQuadrature");

        initWeights();
    }


    /**
     * Set the integration limits for the integration. 
     * The limits given are the limits that get used for the integration.
     *
     * @param l Lower integration limit
     * @param u Upper integration limit
     */
      public void setLimits(double l, double u) {

        double d = (u - l) / 2.;

        // offset limits and weights
        for (int i = 0; i < n; i++) {
          // Maps the stored rule with d = (u-l)/2. For example, on [0,4] the weights are doubled
          // and the nodes shifted. Previous limits are overwritten.
          p[i] = d * (poles[i] + 1.) + l;
          w[i] = d * weights[i];
        }
    }


    /**
     *  Provides access to integration poles
     *  Returns a copy, as the poles are modified by the setLimits method
     * @return A double array of poles (abscissas at which the weights are evaluated)
     */
    public double[] getPoles() {
        // Copies are returned so callers cannot alter p and w.
        double[] tempP = (double[])p.clone();
        return tempP;
    }

    /**
     *  Provides access to integration weights
     * 
     * @return A double array of weights
     */
    public double[] getWeights() {
        double[] tempW = (double[])w.clone();
        return tempW;
    }

    
    /*---------------------------------------------------------------------------------------  Private Methods ---*/

    
    /** 
     * Evaluates the weights and poles by solving an eigenvalue problem.
     * (applies to [-1,1] interval, unless non-Legendre rule specified)
     */
    private void initWeights() {
    
        Cache.Key reqKey;
        CacheItemQ cacheItemGLQuad;
        poles = new double[n];
        weights = new double[n];
        p = new double[n];
        w = new double[n];

        // Try to get the Gauss-Legendre Quadrature from the cache
        reqKey = new Cache.Key( new double[][] { {n, quadType, cacheParams[0], cacheParams[1]} } );
        cacheItemGLQuad = (CacheItemQ)gaussQuadratureCache[0].get( reqKey );

        // Was it in the cache or not?
        if (cacheItemGLQuad == null) {
            System.out.println("Generating Gauss quadrature for "+n+" points...");

            // Load the coefficients for the given quadrature rule
            loadCoefficients(quadType);
    
            // Build and solve the Jacobi matrix
            buildJacobi();
    
            System.out.print("Done");
            // The cached item keeps references to the weights and poles arrays.
            gaussQuadratureCache[0].put( reqKey, new CacheItemQ(weights,poles) );
        } 
        else {
            weights = cacheItemGLQuad.gaussLegendreWeights;
            poles = cacheItemGLQuad.gaussLegendrePoles;
        }
        
        // For Legendre with nonstandard limits, the "setLimits" method handles the 
        // copying of the weights and abscissas to p and w respectively
        if (quadType == GAUSS_LEGENDRE && numParams > 1) {
            setLimits(params[0], params[1]);
        }
        // For all other quadrature types, the integration is always done over the full interval for
        // the applicable polynomials, and so the Guassian weights and abscissas can be used as-is
        else {
            for (int i = 0; i < n; i++) {
                p[i] = poles[i];
                w[i] = weights[i];
            }
        }
    }
    
    
    /**
     * Using the a and b coefficients for the given recurrence relationship (i.e. quadrature type)
     * the recurrence relationship can be expressed as a symmetric Jacobi Matrix <b>J</b>, i.e.
     * <b>J</b>Q = QA
     * The dimension of this matrix is n x n (where n = the number of integration points).
     * To solve this system of linear equations, the Jacobi Matrix must be diagonalized. The eigenvalues
     * of this diagonalized matrix correspond to the roots of the nth-order polynomial.
     * The first row of the matrix of eigenvectors corresponds to the weights.
     */
    private void loadCoefficients(int quadratureType) {
        double t,apb,p1sqr,p2sqr;
        a = new double[n];
        b = new double[n];

        if (quadratureType == GAUSS_LEGENDRE) {
            a[0] = 0.0;
            b[0] = 2.0;
            mu0 = b[0];
            for (int i=1; i<n; i++) {
                a[i] = 0.0;
                // b[i] = i^2/(4i^2-1). For i=1 that is 1/3, whose square root ≈ 0.577 matches the
                // subdiagonal used in GaussLegendre.
                b[i] = 1.0/(4.0-Math.pow(i,-2.0));
            }
        }
        else if (quadratureType == GAUSS_JACOBI) {
            // Missing exponents default to 1. params is replaced while numParams keeps its old
            // value.
            if (numParams == 0) {
                params = new double[2];
                params[0] = 1.0;
                params[1] = 1.0;
            }
            else if (numParams == 1) {
                double temp = params[0];
                params = new double[2];
                params[0] = temp;
                params[1] = 1.0;
            }
            apb = params[0] + params[1];
            // mu0 = 2^(α+β+1)Γ(α+1)Γ(β+1)/Γ(α+β+2), computed in logs to avoid overflow. For α=β=1
            // this is 8/6 = 4/3, the integral of (1-x)(1+x) over [-1,1].
            t = (apb+1)*Math.log(2) + lnGamma(params[0]+1) + lnGamma(params[1]+1) - lnGamma(apb+2);
            a[0] = (params[1]-params[0])/(apb+2.0);
            b[0] = Math.exp(t);
            mu0 = b[0];

            p1sqr = Math.pow(params[0],2);
            p2sqr = Math.pow(params[1],2);
            if (n > 1) {
                a[1] = (p2sqr-p1sqr)/((apb+2.0)*(apb+4.0));
                b[1] = 4.0*(params[0]+1.0)*(params[1]+1.0)/((apb+3.0)*Math.pow(apb+2.0,2.0));
            }

            for (int i=2; i<n; i++) {
                a[i] = (0.25*(p2sqr-p1sqr))/(Math.pow(i,2.0)*(1.0+0.5*(apb)/i)*(1.0+0.5*(apb+2.0)/i));
                b[i] = 0.25*(1+params[0]/i)*(1.0+params[1]/i)*(1.0+apb/i)/((1.0+0.5*(apb+1.0)/i)*(1.0+0.5*(apb-1.0)/i)*Math.pow((1.0+0.5*apb/i),2.0));
            }
        }
        else if (quadratureType == GAUSS_LAGUERRE) {
            if (numParams == 0) {
                params = new double[1];
                params[0] = 0.0;
            }
            // mu0 = Γ(α+1). For the default α=0 that is 1, the integral of e^-x over [0,∞).
            t = lnGamma(params[0]+1);
            a[0] = params[0] + 1.0;
            b[0] = Math.exp(t);
            mu0 = b[0];

            for (int i=1; i<n; i++) {
               a[i] = 2*i+params[0]+1.0;
               b[i] = i*(i+params[0]);
            }
        }
        else if (quadratureType == GAUSS_HERMITE) {
            a[0] = 0.0;
            // 4·atan(1) is π, so mu0 = sqrt(π), the integral of e^(-x^2) over the real line.
            // Hermite ignores params.
            b[0] = Math.sqrt(4.0*Math.atan(1.0));
            mu0 = b[0];
            for (int i=1; i<n; i++) {
                a[i] = 0.0;
                b[i] = 0.5*i;
            }
        }
    }
    
    
    /**
     * after loadCoefficients has been called, this method can be called to construct
     * the jacobi matrix. This matrix will be diagonalized using a lower-symmetric matrix
     * eigendecomposition routine. The poles get assigned the eigenvalues (abscissas), and
     * the weights are the result of multiplying the squared first row of the eigenvector matrix
     * times the constant mu0
     */
    private void buildJacobi() {
        double[][] jacobi = new double[n][n];

        // Load the matrix coefficients
        for (int i=0; i<n; i++) {
            if (i<(n-1)) {
                // The off-diagonals use b[1..n-1]. b[0] never enters the matrix and serves only as
                // mu0.
                jacobi[i][i+1] = Math.sqrt(b[i+1]);
            }
            jacobi[i][i] = a[i];
            if (i>0) {
                jacobi[i][i-1] = Math.sqrt(b[i]);
            }
        }
    
        // Create an eigendecomposition of jacobi matrix
        EigenvalueDecomposition jacobEigenDecomp = new EigenvalueDecomposition(new LowerSymmetricDenseMatrix(n,n,OneLiners.flatten(jacobi)));
        poles = jacobEigenDecomp.getRealEigenvalues();
        weights = jacobEigenDecomp.getEigenvectors().toArray()[0];
        
        // Multiply the eigenvector coefficients by a constant, to get weights
        for (int i=0; i<n; i++) {
            // Squaring removes the sign ambiguity of the eigenvectors. With unit eigenvectors the
            // weights sum to mu0.
            weights[i] = mu0 * Math.pow(weights[i],2);
        }
    }
    
    
    // Stirling series approximation of ln(Gamma(alpha)), shifting small arguments up to 7
    public static double lnGamma(double alpha) {

        double x=alpha, f=0.0, z;

        // Raises x to at least 7 using lnΓ(x) = lnΓ(x+k) - ln(x(x+1)...(x+k-1)). For example, x=5
        // gives f=30 and x=7, and ln720 - ln30 = ln24 = lnΓ(5).
        if (x < 7) {
            f=1; z=x-1;
            while (++z < 7) {
                f*=z;
            }
            x=z; f=-Math.log(f);
        }
        // The correction series is a polynomial in 1/x^2, divided by x.
        z = Math.pow(x, -2.0);

        return f + (x-0.5)*Math.log(x) - x + 0.918938533204673 +
               ((((-0.000595238095238*z+0.000793650793651)*z-0.002777777777778)*z+0.083333333333333)/x);
    }
    
    
    /***************************************
     *        INNER CLASSES
     ***************************************/
    
    protected static class CacheItemQ implements Serializable {
        private static final long serialVersionUID = 1L;

        public double[] gaussLegendreWeights;
        public double[] gaussLegendrePoles;
    
        public CacheItemQ( double[] weights, double[] poles ) {
            gaussLegendreWeights = weights;
            gaussLegendrePoles = poles;
        }
    }

    /*--- private void loadResponsesCache( CacheFile, Object[], String ) ---
    ----------------------------------------------------------------------------*/

    private void loadResponsesCache( CacheFile[] caches, Object[] key, String typeStr ) {
        Object[] allVals;
        Integer cacheId;
        Cache.Key currentsSetKey;
        CacheFile index;
        String cacheQFileName,cachePath;

        currentsSetKey = new Cache.Key(key);

        cachePath = MinervaSettings.instance().getPathProperty("minerva.gaussquadrature.cache",System.getProperty("java.io.tmpdir")+"/minerva-gaussquadraturecache/");

        //open an index for the given cache type and try to retrieve an cache id
        index = new CacheFile(cachePath+"/"+typeStr+"/index-"+typeStr+".bin");
        cacheId = (Integer)index.get(currentsSetKey);

        if (cacheId==null || cacheId.intValue()<0) {
            //no cache set available, generate a new cache id
            allVals = index.getAllValues();
            //this is really just to find out the new cache id

            //determine which caches are already occupied
            cacheId = new Integer(0);
            for (int i=0;i<allVals.length;i++) {
                // A new id is one above the largest stored id, or 0 for an empty index. This
                // assumes every index value is an Integer.
                if (((Integer)allVals[i]).intValue() >= cacheId.intValue()) cacheId = new Integer(((Integer)allVals[i]).intValue()+1);
            }

            if (cacheMessaging) System.out.println("Gauss quadrature not in cache, creating new cache entry "+
                                                  "with ID='"+cacheId+"'.");

            index.put(currentsSetKey,cacheId);
        }
        else {
            if (cacheMessaging) System.out.println("Using exising Gauss quadrature cache set '"+cacheId+"'.");
        }

        //get the set of caches for Q
        cacheQFileName = cachePath+"/"+typeStr+"/gaussQuad-"+typeStr+"-"+cacheId+".bin";
        if (caches[0]==null || !caches[0].getFileName().equals(cacheQFileName)) {
            if (cacheMessaging) System.out.print("Loading cache set for Gauss quadrature to '"+typeStr+"' from file '"+cacheQFileName+"'.. ");
                caches[0] = new CacheFile(cacheQFileName);
            if (cacheMessaging) System.out.println("ready.");
        }

    } //loadResponsesCache

} // class GaussQuadrature
