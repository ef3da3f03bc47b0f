package seed.minerva.toBeGeneral.anu;

import java.io.Serializable;

import seed.minerva.MinervaSettings;
import seed.minerva.cache.Cache;
import seed.minerva.cache.CacheFile;

/**
 *  Gauss Legendre integration
 */

public class GaussLegendre {

 /**
  * The cyclic Jacobi solver uses 10^-15 both as the zero test for an off-diagonal entry and as the
  * convergence tolerance.
  */
 static final int PRECISION = 15;

 int n;
 /**
  * Lower-triangular storage of the symmetric Jacobi matrix: row k holds k+1 entries, so element
  * (i,j) with i<j is read as ja[j][i].
  */
 double[][] ja;
 /**
  * Full n x n matrix that accumulates the rotations; its columns become the eigenvectors, and row
  * 0 gives the weights.
  */
 double[][] jv;
 double[] poles;
 double[] weights;
 double[] x;
 double[] w;
 boolean cacheMessaging = false;

 CacheFile[] gaussLegendreQuadratureCache = new CacheFile[1];

 /**
  *  Constructor without an order. No rules are generated and no cache
  *  is loaded.
  *
  */
 public GaussLegendre(){

  // An order of -1 marks "no rule yet"; the integration arrays stay null until setOrder is called.
  n = -1;
  poles = null;
  weights = null;
  x = null;
  w = null;

 }


 /**
  *  Constructor. Requires the number of points to use, and creates the
  *  GaussLegendre rules. This constructor generates the weights and poles
  *  for the [-1,1] interval (see other constructor)
  *
  * @param order  The number of points to use
  */
 public GaussLegendre(int order){

  n = order;
  poles = null;
  weights = null;
  x = null;
  w = null;

  // The cache file must be opened before initWeights, which reads gaussLegendreQuadratureCache[0]
  // right away.
  loadResponsesCache(gaussLegendreQuadratureCache,new Object[]{new Integer(n)},"GaussLegendreQuadrature");

  initWeights();

   }

 /**
  *  Constructor. Requires the number of points to use, and creates the
  *  GaussLegendre rules. The interval is set with the
  *  lower and upper arguments.
  *
  * @param order  The number of points to use
  * @param lower  The lower limit of integration
  * @param upper  The upper limit of integration
  */
 public GaussLegendre(int order, double lower, double upper){
   this(order);
   setLimits(lower,upper);
 }


 /**
  *  Prints out the GL weights and poles to the screen
  *
  * @param order  The order of the rule
  * @param minlim The lower limit
  * @param maxlim The upper limit
  */
 public static void printWeightsAndPoles(int order, double minlim, double maxlim) {

   GaussLegendre gl = new GaussLegendre(order);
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
  // Clearing x and w means getPoles/getWeights return null until setLimits is called again for the
  // new order.
  if (n == order) return;

  n = order;

  poles = null;
  weights = null;
  x = null;
  w = null;

  loadResponsesCache(gaussLegendreQuadratureCache,new Object[]{new Integer(n)},"GaussLegendreQuadrature");

  initWeights();

}


/**
  * Set the integration limits for the integration
  *
 * @param l Lower integration limit
 * @param u Upper integration limit
 */
  public void setLimits(double l, double u) {

  // Half-width of the interval. It maps a [-1,1] node t to d*(t+1)+l and scales each weight by d.
  // For example, l=0, u=4 gives d=2: node -1 goes to 0, node 1 goes to 4, and weights summing to 2
  // then sum to 4.
  double d = (u - l) / 2.;

  // offset limits and weights
  x=new double[n];
  w=new double[n];
  for (int i = 0; i < n; i++) {
    // Needs poles from initWeights, so an order must have been set.
    x[i] = d * (poles[i] + 1.) + l;
    w[i] = d * weights[i];
  }
}


/**
  *  Provides access to integration poles
  *
 * @return A double array of poles (abscissas at which the weights are evaluated)
 */
  public double[] getPoles() {
  // Returns the internal array itself, not a copy.
  return x;
}

  /**
  *  Provides access to integration weights
  *
 * @return A double array of weights
 */
  public double[] getWeights() {
  return w;
}

  /**
  *  Evaluates the weights and poles by solving an eigenvalue problem.
  *  The eigenvalue problem is solved by a cyclic Jacobi algorithm.
  *  Applies to [-1,1] interval.
  */
  private void initWeights() {

   Cache.Key reqKey;
   CacheItemQ cacheItemGLQuad;
   int i,k;

    poles = new double[n];
    weights = new double[n];

   //Try to get the Gauss-Legendre Quadrature from the cache
   reqKey = new Cache.Key( new double[][] { {n} } );
   // The key holds only n; which file is searched was chosen by loadResponsesCache.
   cacheItemGLQuad = (CacheItemQ)gaussLegendreQuadratureCache[0].get( reqKey );

   //Was it in the cache or not?
   if (cacheItemGLQuad == null) {
    System.out.println("Generating Gauss-Legendre quadrature for "+n+" points...");
    if(n>1000) System.out.println(" by the way, you are insane...");
    //alloc
    allocJacobi();

    //compute lengths
    for(k=0;k<n-1;k++)
     poles[k] = (k+1)/Math.sqrt(4.*(k+1)*(k+1)-1.);
    //build jacobi
    for(k=0;k<n;k++)
     for(i=0;i<=k;i++){
      // The Legendre matrix has a zero diagonal, and subdiagonal entry k is
      // (k+1)/sqrt(4(k+1)^2-1). For k=0 that is 1/sqrt(3) ≈ 0.577. The poles array holds these
      // values only until the solver runs.
      if(i==k-1) ja[k][i] = poles[i];
      else ja[k][i] = 0.;
     }
    //solve jacobi
    jacobi();
    for(k=0;k<n;k++){
     // Gauss weight = integral of the weight function (2 over [-1,1]) times the squared first
     // component of unit eigenvector k. The poles come out in solver order, not sorted.
     weights[k] = 2*jv[0][k]*jv[0][k];
     poles[k] = ja[k][k];
    }
    System.out.print("Done");
   // The cached item keeps references to these same arrays.
   gaussLegendreQuadratureCache[0].put( reqKey, new CacheItemQ(weights,poles) );
   } else {
    weights = cacheItemGLQuad.gaussLegendreWeights;
    poles = cacheItemGLQuad.gaussLegendrePoles;
   }

}

  //initialize jacobi
  private void allocJacobi(){
    int i;

    ja = new double[n][];
    jv = new double[n][];

    for(i=0;i<n;i++)
      ja[i] = new double[i+1];
    for(i=0;i<n;i++)
      jv[i] = new double[n];
  }

  //solve jacobi matrix
  private void jacobi(){

    // delta and eps are equal, so the rotation-angle test and the off-diagonal test share one
    // threshold.
    double delta = Math.pow(10,-PRECISION);
    double eps = delta;
    double residuum=Double.MAX_VALUE, sum = 0.;
    int i,p,q,j,k;
    double g,h,teta,t,c,s,r;

    //init
    for(i=0;i<n;i++){
      jv[i][i] = 1.;
      for(j=0;j<n;j++){
        if(i!=j) jv[i][j] = 0.;
      }
    }

    k=0;
    do{
      for(p=0;p<n-1;p++)
        for(q=p+1;q<n;q++){
          if(Math.abs(ja[q][p])>eps){
            // teta is cot(2φ) for the rotation that zeroes element (q,p). t is the
            // smaller-magnitude root of t^2+2·teta·t-1=0, which keeps the angle at or below 45°.
            // When teta is close to 0, t=1 gives exactly 45°.
            teta = (ja[q][q]-ja[p][p])/(2.*ja[q][p]);
            t = 1.;
            if(Math.abs(teta)>delta){
              if(teta>0.) t = 1./(teta + Math.sqrt(teta*teta+1.));
              else t = 1./(teta - Math.sqrt(teta*teta+1.));
            }
            c = 1. / Math.sqrt(1. + t * t);
            s = c * t;
            // r = tan(φ/2). Updating through r, s and c reduces round-off compared with plain
            // cos/sin products.
            r = s / (1. + c);
            ja[p][p] -= t * ja[q][p];
            ja[q][q] += t * ja[q][p];
            ja[q][p] = 0.;
            // These three loops cover the column j<p, then p<i<q, then i>q. Each range reads the
            // two affected elements from different rows so that it stays inside the
            // lower-triangular storage.
            for(j=0;j<p;j++){
              g = ja[q][j] + r * ja[p][j];
              h = ja[p][j] - r * ja[q][j];
              ja[p][j] -= s * g;
              ja[q][j] += s * h;
            }
            for(i=p+1;i<q;i++){
              g = ja[q][i] + r * ja[i][p];
              h = ja[i][p] - r * ja[q][i];
              ja[i][p] -= s * g;
              ja[q][i] += s * h;
            }
            for(i=q+1;i<n;i++){
              g = ja[i][q] + r * ja[i][p];
              h = ja[i][p] - r * ja[i][q];
              ja[i][p] -= s * g;
              ja[i][q] += s * h;
            }
            // Applies the same rotation to the columns of jv, so jv ends with the eigenvectors as
            // columns.
            for(i=0;i<n;i++){
              g = jv[i][q] + r * jv[i][p];
              h = jv[i][p] - r * jv[i][q];
              jv[i][p] -= s * g;
              jv[i][q] += s * h;
            }
          }
        }

      sum = 0.;
      // indexing is ok
      for(i=1;i<n;i++)
        for(j=0;j<i;j++)
          sum += ja[i][j]*ja[i][j];
      // 2*sum counts both triangles of the off-diagonal part. k counts sweeps whose change in this
      // measure is below eps, and five such sweeps end the iteration even without reaching eps^2.
      if(Math.abs(residuum - (2*sum-eps*eps)) < eps) k++;
      residuum = 2*sum-eps*eps;
    } while(2*sum > eps*eps && k<5);

  }

  /*--- Inner class -----------------------------------------------------------
  ----------------------------------------------------------------------------*/

  protected static class CacheItemQ implements Serializable {
    /**
     * A fixed serialVersionUID keeps cache files written earlier readable after recompiling.
     */
    private static final long serialVersionUID = 1L;

    public double[] gaussLegendreWeights;
    public double[] gaussLegendrePoles;

    public CacheItemQ( double[] weights, double[] poles ) {
      gaussLegendreWeights = weights;
      gaussLegendrePoles = poles;
    }
  }

  /*--- private void loadResponsesCache( CacheFile[] caches, Object[] key, String typeStr ) -----
  ----------------------------------------------------------------------------*/

    private void loadResponsesCache( CacheFile[] caches, Object[] key, String typeStr ) {
      Object[] allVals;
      Integer cacheId;
      Cache.Key currentsSetKey;
      CacheFile index;
      String cacheQFileName,cachePath;

      currentsSetKey = new Cache.Key(key);

      // The cache directory comes from the setting minerva.gaussquadrature.cache and defaults to a
      // folder under java.io.tmpdir.
      cachePath = MinervaSettings.instance().getPathProperty("minerva.gaussquadrature.cache",System.getProperty("java.io.tmpdir")+"/minerva-gaussquadraturecache/");

      //open an index for the given cache type and try to retrieve an cache id
      index = new CacheFile(cachePath+"/"+typeStr+"/index-"+typeStr+".bin");
      // The index file maps a key to an integer id, and that id names the file holding the rules.
      // Every stored value is assumed to be an Integer.
      cacheId = (Integer)index.get(currentsSetKey);

      if (cacheId==null || cacheId.intValue()<0) {
       //no cache set available, generate a new cache id
       allVals = index.getAllValues();
       //this is really just to find out the new cache id

       //determine which caches are already occupied
       cacheId = new Integer(0);
       for (int i=0;i<allVals.length;i++) {
        // A new id is one above the largest id already present, or 0 for an empty index. For
        // example, ids {0, 2} give 3.
        if (((Integer)allVals[i]).intValue() >= cacheId.intValue()) cacheId = new Integer(((Integer)allVals[i]).intValue()+1);
       }

       if (cacheMessaging) System.out.println("Gauss-Legendre quadrature not in cache, creating new cache entry "+
                                              "with ID='"+cacheId+"'.");

       index.put(currentsSetKey,cacheId);
      } else {

       if (cacheMessaging) System.out.println("Using exising Gauss-Legendre quadrature cache set '"+cacheId+"'.");

      } //if


      //get the set of caches for Q
      cacheQFileName = cachePath+"/"+typeStr+"/glQuad-"+typeStr+"-"+cacheId+".bin";
      // An already open CacheFile is reused only when its file name matches the one needed.
      if (caches[0]==null || !caches[0].getFileName().equals(cacheQFileName)) {
       if (cacheMessaging) System.out.print( "Loading cache set for Gauss-Legendre quadrature to '"+typeStr+"' from file '"+cacheQFileName+"'.. ");
       caches[0] = new CacheFile(cacheQFileName);
       if (cacheMessaging) System.out.println("ready.");
      } //if

    } //loadResponsesCache

} //class GaussLegendre
