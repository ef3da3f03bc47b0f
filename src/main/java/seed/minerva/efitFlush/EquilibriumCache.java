/*
 * Memoises an equilibrium on disk, storing one 9-value row per (R,Z) point in an array kept sorted
 * by R and then Z. Lookups use binary search, and a miss is computed from the supply, inserted in
 * sorted position and appended to the cache file unless writing is inhibited. Axis and LCFS data
 * live in a special row at R=Z=REQUEST_PSIN_INFO. Multi-point calls loop over the single-point
 * requests.
 */
package seed.minerva.efitFlush;

import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

import oneLiners.BinaryMatrixFile;
import oneLiners.BinaryMatrixWriter;

import seed.minerva.MinervaSettings;

public class EquilibriumCache extends Equilibrium {

  private String cacheFile = null; 
  /**
   * Stays null until the first miss that is allowed to write.
   */
  private BinaryMatrixWriter cacheWriter=null;
  private Equilibrium supply;
  public final static double REQUEST_PSIN_INFO = -99;
  /**
   * When true, new rows are kept in memory only.
   */
  private boolean writeInhibit = false;
  
  //R, Z, Psin, Br, Bz, Bphi, Jr, Jz, Jphi
  private double cache[][];
  
  public EquilibriumCache(String cacheFile, Equilibrium supply, boolean writeInhibit) {
    this.writeInhibit = writeInhibit;
    this.cacheFile = cacheFile;
    this.supply    = supply;
    cacheWriter = null;
    try {
      // A file that fails to load (for example one that does not exist yet) gives an empty cache;
      // the column check runs only when there are rows.
      double[][] cacheData = BinaryMatrixFile.load(cacheFile,false);
      if (cacheData.length>0 && cacheData[0].length != 9) throw new IllegalArgumentException("'"+cacheFile+
          "' doesn't have 6 columns. Expecting (R,Z,Br,Bz,Bphi,psi,Jr,Jz,Jphi)");
      cache = new double[cacheData.length][];
      System.arraycopy(cacheData, 0, cache, 0, cacheData.length);      
      // Sorting by R and then Z is the order that searchCache's bisection and makeReq's insertion
      // depend on.
      Arrays.sort(cache, new Comparator<double[]>() {
        public int compare(double[] o1, double[] o2) {
          if (o1[0] > o2[0] ) return  1;
          if (o1[0] < o2[0] ) return -1;
          if (o1[1] > o2[1] ) return  1;
          if (o1[1] < o2[1] ) return -1;
          return 0;
        }
      });
    } catch (IOException err) {
      cache = new double[][] {  } ; 
    }
  }
  
  /**
   * Returns the row index on a hit, or -(insertion point + 1) on a miss. For R values [1.0, 2.0,
   * 3.0] with equal Z, searching R=2.5 steps i=1 (i0=2), then i=2 (i1=2), then i==i0 with 3.0 not
   * below 2.5, and returns -3, meaning insert at 2.
   */
  private int searchCache(double R, double Z) {
    // An empty cache returns -1, meaning insert at 0.
    if (cache.length <=0) return -1;
    
    int i0=0, i1=cache.length;
    for(;;) {
      int i = (i0 + i1) / 2;
      if (i == i0) {
        if (i0 >= cache.length)           return -(cache.length+1);
        if (cache[i][0] == R&&
            cache[i][1] == Z)             return i;
        if (cache[i][0] <  R) i++;          
        else if (cache[i][0] == R && cache[i][1] <  Z) i++;
        return -(i+1);
      }
      if (cache[i][0] < R) i0 = i + 1;
      else if(cache[i][0] > R) i1 = i;
      else {
        if (cache[i][1] < Z) i0 = i + 1;
        else if(cache[i][1] > Z) i1 = i;
        else return i;
      } 
    }    
  }
  
  public double[] makeReq(double R, double Z) {
    int idx = searchCache(R, Z);
    if (idx >= 0) {
      assert(cache[idx][0] == R);
      assert(cache[idx][1] == Z);
      return cache[idx];
    }
    if (supply == null) throw new RuntimeException("Equ request not in cache and no supply present.");
    // This turns the negative search result back into the insertion index.
    idx = -(idx+1);
    double[] J;
    double[] B;
    double psi;
    if (R == REQUEST_PSIN_INFO && Z == REQUEST_PSIN_INFO) {
      J = new double[] { Double.NaN, Double.NaN, Double.NaN };
      double[] magAxisPos = supply.magAxis();
      // The info row keeps axis R, psi at the LCFS and axis Z in the B columns
      B = new double[] {magAxisPos[0], supply.getPsiLCFS(), magAxisPos[1]}; 
      psi = supply.getPsiMagAxis();
    } else {
      B = supply.singleB(R, Z);
      J = supply.singleJ(R, Z);
      psi=supply.singlePsi(R, Z);
    }
     
    double[] newEntry = new double[] { R, Z, psi, B[0], B[1], B[2], J[0], J[1], J[2]  };
    
    if (!writeInhibit) {
      // On the first write, every row already held (loaded or computed) is written before the new
      // one, so the file ends up holding the whole cache.
      if (cacheWriter==null) {
        cacheWriter = new BinaryMatrixWriter(cacheFile, 9);
        for(int i=0;i<cache.length;i++) cacheWriter.writeRow(cache[i]);
      }    
      cacheWriter.writeRow(newEntry);
    }
    // Copying into a new array one longer keeps the rows sorted; each miss costs a copy of the
    // whole row array.
    double[][] oldCache = cache;
    cache = new double[cache.length+1][];
    System.arraycopy(oldCache, 0, cache, 0, idx);
    cache[idx] = newEntry;
    System.arraycopy(oldCache, idx, cache, idx+1, oldCache.length - idx);
    // The returned array is the cached row itself, and the single-value getters copy fields out of
    // it.
    return newEntry;    
  }

  /**
   * Columns 3 to 5 hold the three B components.
   */
  public double[] singleB(double R, double Z) {
    double[] B = makeReq(R, Z);
    return new double[] { B[3], B[4], B[5] };
  }

  public double[] singleJ(double R, double Z) {
    double[] J = makeReq(R, Z);
    return new double[] { J[6], J[7], J[8] }; 
  }
  
  public double   singlePsi(double R, double Z) {
    double[] d = makeReq(R, Z);
    return d[2];
  }
  
  /**
   * Only closes the writer; finalize also calls this.
   */
  public void destroy() {
    if (cacheWriter!=null) cacheWriter.close();
  }
  
  protected void finalize() throws Throwable {
    destroy();
    super.finalize();
  }

  public Equilibrium getSupply() {
    return supply;
  }

  public void setSupply(Equilibrium supply) {
    this.supply = supply;
  }

  /**
   * Time is not stored in the cache rows, so it comes from the supply.
   */
  public double getTime() {
    return supply.getTime();
  }

  public double[][] multiB(double[] R, double[] Z) {
    double[][] multi = new double[3][R.length]; 
    for(int i=0;i<R.length;i++) {
      double[] single = singleB(R[i], Z[i]);
      for(int j=0;j<3;j++) multi[j][i] = single[j];
    }
    return multi;
  }

  public double[][] multiJ(double[] R, double[] Z) { 
    double[][] multi = new double[3][R.length]; 
    for(int i=0;i<R.length;i++) {
      double[] single = singleJ(R[i], Z[i]);
      for(int j=0;j<3;j++) multi[j][i] = single[j];
    }
    return multi;
  }

  public double[] multiPsi(double[] R, double[] Z) { 
    double[] multi = new double[R.length]; 
    // t0 holds the start time until the attention span is exceeded, then -1 marks progress mode.
    // For example, with a 2000 ms span passed at point 350, the backlog prints 350 dots with
    // counts at 0, 100, 200 and 300, and from then on one dot is printed per point.
    double t0 = System.currentTimeMillis();
    long userAttentionSpan=MinervaSettings.getUserAttentionSpan();
    int i;
    for(i=0;i<R.length;i++) {
      if (t0 < 0) {
        System.out.print(".");
        if (i%100==0)
          System.out.println("("+i+"/"+R.length+")");
      } else {
        if ((System.currentTimeMillis()-t0) > userAttentionSpan) {
          t0=-1;
          System.out.println("Equilibrium cache inner supply requests taken more than " +
          		userAttentionSpan+" ms (minerva-settings/minerva.user.attentionSpanMilisecs), "+
          		"displaying request progress (total "+R.length+"):");
          for(int j=0;j<i;j++) {
            System.out.print(".");
            if (j%100==0)
              System.out.println("("+j+"/"+R.length+")");              
          }
        }          
      }
      multi[i] = singlePsi(R[i], Z[i]);
    }
    return multi;
  }
  
  /**
   * The three info getters share the one info row, so the supply is asked for axis and LCFS values
   * at most once per cache and they stay available after the supply is dropped.
   */
  public double[] magAxis() {
    double[] info = makeReq(REQUEST_PSIN_INFO, REQUEST_PSIN_INFO);
    return new double[] { info[3], info[5] };
  }
  
  public double getPsiLCFS() {
    double[] info = makeReq(REQUEST_PSIN_INFO, REQUEST_PSIN_INFO);
    return info[4];
  }
  
  /**
   * In the info row, column 2 holds the axis flux.
   */
  public double getPsiMagAxis() {
    double[] info = makeReq(REQUEST_PSIN_INFO, REQUEST_PSIN_INFO);
    return info[2];
  }
}
