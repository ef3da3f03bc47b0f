/*
 * Serves an EFIT equilibrium for one pulse and time slice by running the flush routines on an MDS+
 * server, using a connection taken from a JetMDSFetcher. The init methods only record the pulse,
 * slice index and PPF location. The first query lazily calls initFlush, which loads the slice on
 * the server and caches boundary and axis flux plus field-sign flags read from PPF signals. Point
 * queries then go through makeMultiReq, which filters points to the server's grid, batches them
 * into one flupn4 call and rescales and re-signs the results. Calling init again clears the
 * connection so the next query reloads.
 */
package seed.minerva.efitFlush;

import descriptors.JET.PPFDesc;

import mds.JetMDSFetcher;
import mds.MDSData;
import mds.MdsPlus;

import oneLiners.OneLiners;

import signals.JET.PPF;

@SuppressWarnings("serial")
public class JavaFlushByMDSPlus extends Equilibrium {
  public static final double c = 299792458; //m/s

  /**
   * A value of -1 means unset; initFlush refuses to run until init has given both a non-negative
   * value.
   */
  private int pulse = -1, efitIndex = -1;
  /**
   * Negative means not yet known; getTime fills it lazily from the fbnd time base.
   */
  private double time = -1;
  private String uid = "";
  private String dda = "efit";
  private int seq = 0;
  private String tree;
  private double psiLCFS;
  private double psiMagAxis;
  private double bvacAt2m96;
  boolean currentIsInverted = false, bTorIsInverted = false;
  /**
   * Null until the first query; init sets it back to null so the next query runs initFlush again
   * for the new slice.
   */
  MdsPlus mdsConn;
  JetMDSFetcher jmds;

  /**
   * Leaves pulse and efitIndex unset, so any query throws until init is called.
   */
  public JavaFlushByMDSPlus(JetMDSFetcher jmds) {
    this.jmds = jmds;
  }

  public JavaFlushByMDSPlus(JetMDSFetcher jmds, int pulse, int efitIndex) {
    this.jmds = jmds;
    this.init(pulse, efitIndex);
  }

  public JavaFlushByMDSPlus(JetMDSFetcher jmds, int pulse, double time) {
    this.jmds = jmds;
    this.init(jmds, pulse, time);
  }

  /**
   * dda, seq and uid are assigned before init because init reads them to choose the tree and to
   * look up the time base.
   */
  public JavaFlushByMDSPlus(JetMDSFetcher jmds, int pulse, int efitIndex, String dda, int seq) {
    this.jmds = jmds;
    this.dda = dda;
    this.seq = seq;
    this.init(pulse, efitIndex);
  }

  public JavaFlushByMDSPlus(JetMDSFetcher jmds, int pulse, double time, String dda, int seq) {
    this.jmds = jmds;
    this.dda = dda;
    this.seq = seq;
    init(jmds, pulse, time);
  }

  public JavaFlushByMDSPlus(JetMDSFetcher jmds, int pulse, int efitIndex, String dda, String uid, int seq) {
    this.jmds = jmds;
    this.dda = dda;
    this.seq = seq;
    this.uid = uid;
    this.init(pulse, efitIndex);
  }

  public JavaFlushByMDSPlus(JetMDSFetcher jmds, int pulse, double time, String dda, String uid, int seq) {
    this.jmds = jmds;
    this.dda = dda;
    this.seq = seq;
    this.uid = uid;
    init(jmds, pulse, time);
  }

  public void init(JetMDSFetcher jmds, int pulse, double time) {
    //find index
    double[] t = (double[]) ((PPF) jmds.getSig(new PPFDesc(pulse, dda, "fbnd", uid, seq))).getTVectorAsType(double.class);
    int i = OneLiners.getNearestIndex(t, time);

    // init(pulse, i) resets time to -1, so the slice's actual time is stored only after it
    // returns, in place of the requested time.
    init(pulse, i);
    this.time = t[i];
  }

  public void init(int pulse, int efitIndex) {
    if (!uid.equals(""))
      this.tree = "ppf-" + uid;
    else
      tree = "ppf";

    this.pulse = pulse;
    this.efitIndex = efitIndex;
    this.time = -1;
    mdsConn = null;
  }

  private void initFlush() {
    if (pulse < 0 || efitIndex < 0) {
      throw new RuntimeException("I need a pulse and efitIndex. Call init() first, or use a non-standard constructor!");
    }

    //check that JMDS has a MDS+ connection to steal
    mdsConn = jmds.pinchMDSConnection();
    // Without a live connection the flush routines cannot run, so this fails early instead of on
    // the first request.
    if (mdsConn == null)
      throw new RuntimeException("The JetMDSFetcher has no MDS+ connection to steal. It's probably running from cache only");

    //call flushInit on the server
    //flushinit(igo,pulse,time,seq,uid,dda,ier)
    String request = "_pulse=" + pulse + ","
            + "_igo=15,"
            + "_seq=" + seq + ","
            + "_time=" + getTime() + ","
            + "_uid=\"" + ((uid == null || uid.length() < 1) ? "JETPPF" : uid.toUpperCase()) + "\","
            + "_dda=\"" + dda.toUpperCase() + "\","
            + "_err=0,"
            + "_ier=flushinit(_igo,_pulse,_time,_seq,_uid,_dda,_err),_ier";
    System.out.print("MDS+ flushInit()... ");
    MDSData desc = mdsConn.makeRequest(request);
    if (!desc.isStatusOK())
      throw new RuntimeException("MDS+ failed executing flushinit\n");
    if (desc.isString())
      throw new RuntimeException("MDS+ return string executing flushinit:\n" + desc.String());
    // flushinit's error code is the value of the request's last expression, _ier; any non-zero
    // value aborts.
    int ier = ((int[]) desc.getArray())[0];
    if (ier != 0)
      throw new RuntimeException("flushInit() on MDS+ server returned ier=" + ier);

    PPF faxs = (PPF) jmds.getSig(new PPFDesc(pulse, dda, "faxs", uid, seq));
    PPF fbnd = (PPF) jmds.getSig(new PPFDesc(pulse, dda, "fbnd", uid, seq));
    PPF bvac = (PPF) jmds.getSig(new PPFDesc(pulse, dda, "bvac", uid, seq));
    psiMagAxis = ((double[]) faxs.getDataAsType(double.class))[efitIndex];
    psiLCFS = ((double[]) fbnd.getDataAsType(double.class))[efitIndex];
    bvacAt2m96 = ((double[]) bvac.getDataAsType(double.class))[efitIndex];
    // The vacuum field and the flux ordering set the sign flips that makeMultiReq applies to BT
    // and to BR and BZ.
    bTorIsInverted = bvacAt2m96 < 0;
    currentIsInverted = psiLCFS > psiMagAxis; // going inwards psi increases

    System.out.println("OK");
  }

  //destructor
  protected void finalize() throws Throwable {
    super.finalize();
  } // called by garbage collector on object when garbage collection determines that there are no more references to the object

  private MDSData requestAndCheck(String request) {
    MDSData desc = mdsConn.makeRequest(request);
    if (!desc.isStatusOK())
      throw new RuntimeException("MDS+ failed executing request '" + request + "'()\n");
    if (desc.isString())
      throw new RuntimeException("MDS+ return string executing request '" + request + "'():\n" + desc.String());
    return desc;
  }

  private double[][] makeMultiReq(double[] R, double[] Z) {
    if (mdsConn == null)
      this.initFlush();

    //detect domain
    MDSData desc = requestAndCheck("_R0=0,get_flchar_rw1(_R0),_Z0=0,get_flchar_zw1(_Z0),_R1=0,get_flchar_rw2(_R1),_Z1=0,get_flchar_zw2(_Z1),[_R0,_Z0,_R1,_Z1]");
    double[] domain = ((double[]) desc.getArray());
    // Server lengths are 100 times the caller's, so they are divided by 100 here and points are
    // multiplied by 100 before sending.
    double R0 = domain[0] / 100;
    double Z0 = domain[1] / 100;
    double R1 = domain[2] / 100;
    double Z1 = domain[3] / 100;
    double w = R1 - R0;
    double h = Z1 - Z0;
    //get rid of 1% of both sided
    R0 += 0.01 * w;
    R1 -= 0.01 * w;
    Z0 += 0.01 * h;
    Z1 -= 0.01 * h;

    int nValid = 0;
    boolean[] isValid = new boolean[R.length];
    String requestR = "_R=[";
    String requestZ = "_Z=[";
    boolean first = true;
    double[][] ret = new double[7][R.length];
    for (int i = 0; i < R.length; i++) {
      // Points must lie strictly inside the shrunken grid; those outside keep NaN in all seven
      // outputs and are never sent.
      isValid[i] = (R[i] > R0) && (R[i] < R1) && (Z[i] > Z0) && (Z[i] < Z1);
      if (!isValid[i]) {
        for (int j = 0; j < 7; j++) {
          ret[j][i] = Double.NaN;
        }
        continue;
      }
      if (!first) {
        requestR += ",";
        requestZ += ",";
      } else
        first = false;

      requestR += (R[i] * 100);
      requestZ += (Z[i] * 100);
      nValid++;
    }
    // With no valid points the all-NaN result returns without calling flupn4.
    if (nValid <= 0)
      return ret;

    // The trailing ,0 makes each assignment evaluate to 0 instead of sending the array back.
    requestR += "],0";
    requestZ += "],0";

    // _N, _R and _Z must be set on the server before flupn4 reads them.
    desc = requestAndCheck("_N=" + nValid);
    desc = requestAndCheck(requestR);
    desc = requestAndCheck(requestZ);
    desc = requestAndCheck("_ier=flupn4(_N,_R,_Z,_psi,_BR,_BZ,_BT,_JR,_JZ,_JT),[_ier,_N]");
    int[] ier = (int[]) desc.getArray();
    // The outputs are fetched in the order psi, BR, BT, BZ, JR, JT, JZ, which sets the row order
    // of ret.
    desc = requestAndCheck("[_psi,_BR,_BT,_BZ,_JR,_JT,_JZ]");
    double[][] validRet;

    if (ier[0] != 0) {
      throw new RuntimeException("flupn4() over MDS+ returned ier=" + ier[0]);
    }

    // A single valid point comes back as a flat array of seven values, so it is reshaped to seven
    // rows of one column.
    if (desc.dims.length == 1) {
      double[] single = (double[]) desc.getArray();
      validRet = new double[][] {{single[0]}, {single[1]}, {single[2]}, {single[3]}, {single[4]}, {single[5]}, {single[6]}};
    } else if (desc.dims.length == 2)
      validRet = (double[][]) desc.getArray();
    else
      throw new RuntimeException("MDS+ flupn4() returned " + desc.dims.length + "D object\n");

    // j steps only over valid points, e.g. with the middle of three points outside, server columns
    // 0 and 1 fill ret columns 0 and 2.
    int j = 0;
    for (int i = 0; i < R.length; i++)
      if (isValid[i]) {
        ret[0][i] = validRet[0][j];
        // Field rows are divided by 10000, and BR and BZ flip when the current is inverted, BT
        // when the vacuum field is negative; psi and the J rows are copied unchanged.
        ret[1][i] = (currentIsInverted ? -1 : 1) * validRet[1][j] / 10000;
        ret[2][i] = (bTorIsInverted ? -1 : 1) * validRet[2][j] / 10000;
        ret[3][i] = (currentIsInverted ? -1 : 1) * validRet[3][j] / 10000;
        ret[4][i] = validRet[4][j];
        ret[5][i] = validRet[5][j];
        ret[6][i] = validRet[6][j];
        j++;
      }

    return ret;
  }

  /* (non-Javadoc)
   * @see seed.minerva.efitFlush.Equilibrium#multiB(double[], double[])*/
  public double[][] multiB(double[] R, double[] Z) {
    double[][] ret = makeMultiReq(R, Z);

    // Returned in the order BR, BT, BZ.
    return new double[][] {ret[1], ret[2], ret[3]};
  }

  /* (non-Javadoc)
   * @see seed.minerva.efitFlush.Equilibrium#multiPsi(double[], double[])*/
  public double[] multiPsi(double[] R, double[] Z) {
    double[][] ret = makeMultiReq(R, Z);

    return ret[0];
  }

  /* (non-Javadoc)
   * @see seed.minerva.efitFlush.Equilibrium#multiJ(double[], double[])*/
  public double[][] multiJ(double[] R, double[] Z) {
    double[][] ret = makeMultiReq(R, Z);

    // Returned in the order JR, JT, JZ.
    return new double[][] {ret[4], ret[5], ret[6]};
  }

  /* (non-Javadoc)
   * @see seed.minerva.efitFlush.Equilibrium#magAxis()*/
  public double[] magAxis() { // R, Z
    if (mdsConn == null)
      this.initFlush();
    MDSData desc = mdsConn.makeRequest("_R=0,_Z=0,get_flchar_xp0(_R),get_flchar_yp0(_Z),[_R,_Z]");
    if (!desc.isStatusOK())
      throw new RuntimeException("MDS+ failed executing get_flchar_?p0()\n");
    if (desc.isString())
      throw new RuntimeException("MDS+ return string executing get_flchar_?p0():\n" + desc.String());
    double[] ret = (double[]) desc.getArray();

    // Axis position is converted from server units back to the caller's by dividing by 100.
    return new double[] {ret[0] / 100, ret[1] / 100};
  }

  /* (non-Javadoc)
   * @see seed.minerva.efitFlush.Equilibrium#getTime()*/
  public double getTime() {
    if (time < 0) {
      // The signal path is built from the tree chosen in init, and the slice's time is read from
      // fbnd's time base at efitIndex.
      String t = "jet/" + pulse + "/" + tree + "/" + dda + "/fbnd";
      double[] fbnd = (double[]) ((PPF) jmds.getSig(t)).getTVectorAsType(double.class);
      time = fbnd[efitIndex];
    }
    return time;
  }

  /* (non-Javadoc)
   * @see seed.minerva.efitFlush.Equilibrium#getPsiLCFS()*/
  public double getPsiLCFS() {
    // The cached flux values are valid only after initFlush has run for the current slice.
    if (mdsConn == null)
      this.initFlush();
    return psiLCFS;
  }

  /* (non-Javadoc)
   * @see seed.minerva.efitFlush.Equilibrium#getPsiMagAxis()*/
  public double getPsiMagAxis() {
    if (mdsConn == null)
      this.initFlush();
    return psiMagAxis;
  }
}
