/*
 * Provides the plasma equilibrium for a pulse and time read from connected pulse and time nodes,
 * answering flux-coordinate, toroidal-current, magnetic-field, poloidal-flux and vector-potential
 * queries. Each query calls update() before it reads equ. updateState rebuilds equ when the pulse,
 * the time or the EFIT source properties have changed. createEqus picks a local or a
 * fetcher-backed supply from a setting, then wraps it in an EquilibriumCache whose file path is
 * keyed by pulse, source and equilibrium time. freezeToEquCache drops the supply so that later
 * answers come only from the cache, and after that a pulse or time change throws.
 */
package seed.minerva.efitFlush;

import java.io.IOException;
import java.text.DecimalFormat;

import mds.JetMDSFetcher;

import oneLiners.AsciiMatrixFile;

import seed.minerva.ConnectionPoint;
import seed.minerva.MinervaSettings;
import seed.minerva.StateFullNodeImpl;
import seed.minerva.diagnostics.ServiceManager;
import seed.minerva.nodetypes.DoubleValue;
import seed.minerva.nodetypes.IntegerValue;
import seed.minerva.physics.FluxCoordinateTransform;
import seed.minerva.physics.MagneticField;
import seed.minerva.physics.ToroidalCurrent;
import seed.minerva.physics.VectorPotential;

public class EfitFlushBJPsi extends StateFullNodeImpl implements FluxCoordinateTransform, ToroidalCurrent, MagneticField, VectorPotential {

  private final static String defaultName = "efitFlushBJPsi"; 
  
  /**
   * The constructor binds the "pulse" and "time" connection points to these two fields by their
   * name strings, so renaming a field means changing those strings too.
   */
  public IntegerValue pulseNode;
  public DoubleValue timeNode; 
  public String efitDDA="efit";
  public String efitUID="";
  public int    efitSeq=0;
  /**
   * Pulse and time that the current equ was built for; updateState compares them with the node
   * values to decide whether to rebuild.
   */
  private int pulse;
  private double time;  
  
  /**
   * Once true, updateState throws instead of rebuilding, and tidyUpState keeps equ alive.
   */
  private boolean frozenToEquCache = false;
  private Equilibrium equ = null;
  
  public EfitFlushBJPsi() {
    this(defaultName);
  }
  
  public EfitFlushBJPsi(String name) {
    super(name); 
    addConnectionPoint(new ConnectionPoint("pulse",  IntegerValue.class, false, getField("pulseNode")));
    addConnectionPoint(new ConnectionPoint("time",  DoubleValue.class, false, getField("timeNode"))); 
  } 
  
  /**
   * setChanged marks the source as changed, and updateState then sees it through
   * isPropertyChanged.
   */
  public void setEFITDataSource(String dda, String uid, int seq) {
    efitDDA = dda;
    efitUID = uid;
    efitSeq = seq;
    setChanged();
  }
  
  /**
   * Leaves efitSeq at its current value.
   */
  public void setEFITDataSource(String dda, String uid) {
    efitDDA = dda;
    efitUID = uid;    
    setChanged();
  }
  
  /**
   * Time is compared with exact double equality, so any change at all in the time node's value
   * forces a rebuild.
   */
  public void updateState() {
    if ( 
        equ == null || 
        pulse != pulseNode.getInteger() || 
        time  != timeNode.getDouble() ||
        isPropertyChanged("efitDDA") ||
        isPropertyChanged("efitUID") ||
        isPropertyChanged("efitSeq")
    ) {
      // A frozen cache has no supply left to compute new points, so a rebuild here would fail
      // anyway.
      if (frozenToEquCache) {
        throw new RuntimeException("Pulse/time has (actually) changed but equilibrium supply was frozem to cache.");
      }
      // The old equilibrium is released before the new pulse and time are read, which closes its
      // cache writer and any local supply.
      destroyEqus();
      pulse = pulseNode.getInteger();
      time  = timeNode.getDouble();
      createEqus();
    }
  }
  
  public void tidyUpState() {
    super.tidyUpState();
    if (!frozenToEquCache) {
      destroyEqus();
    }
  }

  private void destroyEqus() {

    if (equ == null) {
      return;
    } 
    
    // For a cache, a JavaFlushExternal supply inside it is destroyed first, then the cache's own
    // writer is closed.
    if (equ instanceof EquilibriumCache) {
      Equilibrium equ2 = ((EquilibriumCache) equ).getSupply();
      if (equ2!=null && equ2 instanceof JavaFlushExternal) {
        ((JavaFlushExternal) equ2).destroy();
      }
    ((EquilibriumCache) equ).destroy();
    } else if (equ instanceof JavaFlushExternal) {
      ((JavaFlushExternal) equ).destroy();
    }
    equ=null;  
  }
  
  private void createEqus() {
    JetMDSFetcher jmds =  ServiceManager.getInstance().getJETMDSFetcher(); 
    boolean localFlush = getLocalFlushEnable();
    double t;
    
    if (localFlush) {
      equ = new JavaFlushExternal(jmds, pulse, time, efitDDA, efitUID, efitSeq);
      // The cache file name uses the time the supply reports, t, not the time that was requested.
      t = ((JavaFlushExternal) equ).getTime();
    } else {
      equ = new JavaFlushByMDSPlus(jmds, pulse, time, efitDDA, efitUID, efitSeq); 
      t = ((JavaFlushByMDSPlus) equ).getTime();
    }
    
    // The pattern gives at least two integer digits and exactly three decimals; for example
    // 47.1234 becomes "47.123" and 5.5 becomes "05.500".
    String efitTStr = new DecimalFormat("#00.000").format(t);
    boolean equCacheWriteInhibit=false;
    try {
      // An equCacheWriteInhibit matrix file whose first value is 1 switches off cache writing; if
      // the file is missing or unreadable the IOException leaves writing on.
      double[][] m = AsciiMatrixFile.load(jmds.getCacheRoot()+"/equCacheWriteInhibit",false);     
      if (m[0][0]==1) {
        equCacheWriteInhibit=true;
        System.out.println("EquCache write inhibit active."); 
      }
    } catch (IOException err) {
      equCacheWriteInhibit=false;
    }
    
    // The defaults ("efit", an empty or "jetppf" uid, seq 0, with names compared
    // case-insensitively) add no suffix. Pulse 12345 at t=47.123 gives
    // root/jet/12345/equCache/47.123.bin, while dda "xyz", uid "abc", seq 3 gives
    // root/jet/12345/equCache-xyz-abc-seq3/47.123.bin.
    String equCacheFile = jmds.getCacheRoot()+"/jet/"+pulse+"/equCache"+
    (efitDDA==null || efitDDA.length()<=0 || efitDDA.equalsIgnoreCase("efit") ? "" : "-"+efitDDA)+
    (efitUID==null || efitUID.length()<=0 || efitUID.equalsIgnoreCase("jetppf") ? "" : "-"+efitUID)+
    (efitSeq <= 0 ? "" : "-seq"+efitSeq) +
    "/"+efitTStr+".bin";
    // From here on equ is the cache, and the supply is reached only through it.
    equ = new seed.minerva.efitFlush.EquilibriumCache(equCacheFile, equ, equCacheWriteInhibit);
  } 
  
  /**
   * x is used as R and z as Z, y is ignored, and the single row holds normalised psi.
   */
  public double[][] toFluxCoord(double[] x, double[] y, double[] z) { 
    update();
    return new double[][] { equ.multiPsi(x, z) };
  }

  public double[] toroidalCurrentDensity(double[][] pos) { 
    update();
    // pos[0] is taken as R and pos[2] as Z, and only the second component row of multiJ is
    // returned.
    double[][] j = equ.multiJ(pos[0],pos[2]);
    return j[1];
  }

  public double[][] magneticField(double[][] pos) { 
    update(); 
    // Rows are field components and columns are the query points.
    double[][] B = equ.multiB(pos[0], pos[2]);
    return B;
  }
  
  public double[] poloidalFlux(double[] R, double[] Z) {
    update();
    return equ.poloidalFlux(R, Z);
  }

  public double[][] vectorPotential(double[][] pos) {
    update();
    return equ.vectorPotential(pos[0], pos[2], 1e-3);
  }
  
  /**
   * Must be called after equ has been built, or it throws; with the supply set to null, any point
   * not already cached makes EquilibriumCache.makeReq throw.
   */
  public void freezeToEquCache() {
    if (!(equ instanceof EquilibriumCache)) 
      throw new RuntimeException("equ is not a cahce, cannot freeze it.");
    Equilibrium supply = ((EquilibriumCache)equ).getSupply();
    if (supply instanceof JavaFlushExternal) {
      ((JavaFlushExternal) supply).destroy();
    }
    ((EquilibriumCache)equ).setSupply(null);
    frozenToEquCache = true;
  }
  
  public static boolean getLocalFlushEnable() {
    // The setting "minerva.flush.uselocal" defaults to false; true selects JavaFlushExternal in
    // createEqus.
    return Boolean.parseBoolean(MinervaSettings.instance().getProperty("minerva.flush.uselocal","false"));
  } 
}
