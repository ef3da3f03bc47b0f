package seed.minerva.handlers.profiles;

import oneLiners.BinaryMatrixFile;
import oneLiners.BinaryMatrixWriter;
import oneLiners.OneLiners;

import seed.minerva.GraphicalModel;
import seed.minerva.Node;
import seed.minerva.Normal;
import seed.minerva.TruncatedNormal;
import seed.minerva.nodetypes.ScalarFunction1D;
import seed.minerva.nodetypes.ScalarFunction1DSwitch;
import seed.minerva.toBeGeneral.LinearEdge;
import seed.minerva.toBeGeneral.ModifiedTanhProfile;
import seed.minerva.toBeGeneral.ModifiedTanhProfileConfig;

/**************************************************************
 * Handler for a `modified tanh' profile with pedestal and
 * interpolated core.
 * A handler is a reusable combination of nodes & FGs 
 * that can be easily instanced within a larger model
 ****/

public class ModifiedTanhAndInterpProfileHandler extends InterpolationProfileHandler {
  public TruncatedNormal tanhPsi0Node, tanhWidthNode, tanhHeightNode, tanhOffsetNode;
  public ModifiedTanhProfileConfig mtanhCfg;
  Node mtanh;
  public ScalarFunction1DSwitch switchNode;
  public Normal mtanhFirstDiffConstraint, mtanhSecondDiffConstraint;

  private double sampleOutputPsi[];
  private BinaryMatrixWriter sampleWriter;

  private boolean linearEdge = false;

  /**
   * builds handler
   * 
   * @param parent       node that will be the parent to all nodes of this handler
   * @param basename     unique string that will also serve as an online name for
   *                     nodes of this handler
   * @param diag         diagnostic level of nodes of this handler
   * @param unit         unit of profile (p0 & p1 will be in p0*unit and p1/unit
   *                     respectively)
   * @param linearEdge   use a linear edge instead of the modified tanh
   */
  public void build(GraphicalModel parent, String basename, boolean diag, double unit, boolean linearEdge) {
    // Must be stored before the four-argument build runs, because that build reads it to choose
    // the edge node type.
    this.linearEdge = linearEdge;
    build(parent, basename, diag, unit);
  }

  /**
   * builds handler
   * 
   * @param parent       node that will be the parent to all nodes of this handler
   * @param basename     unique string that will also serve as an online name for
   *                     nodes of this handler
   * @param diag         diagnostic level of nodes of this handler
   * @param unit         unit of profile (p0 & p1 will be in p0*unit and p1/unit
   *                     respectively)
   */
  @Override
  public void build(GraphicalModel parent, String basename, boolean diag, double unit) {
    // The steps below use the inherited g, cfg, knotVals and profileNode, so the superclass build
    // has to come first.
    super.build(parent, basename, diag, unit);

    // set nodes
    mtanhCfg = new ModifiedTanhProfileConfig();

    // Both edge types get the same name and the same connections, so nothing after this depends on
    // the choice. Whichever is chosen must also be a ScalarFunction1D, or the cast when building
    // switchNode fails.
    if (linearEdge)
        mtanh = new LinearEdge(basename + "MTanh");
    else
        mtanh = new ModifiedTanhProfile(basename + "MTanh");

    g.add(mtanh);

    // Each edge parameter is a truncated normal whose mean, sigma, bounds and typical range all
    // come from mtanhCfg.
    tanhPsi0Node = new TruncatedNormal(g, "tanhPsi0");
    tanhWidthNode = new TruncatedNormal(g, "tanhWidth");
    tanhHeightNode = new TruncatedNormal(g, "tanhHeight");
    tanhOffsetNode = new TruncatedNormal(g, "tanhOffset");

    // set connections
    tanhPsi0Node.setConnection("mean", mtanhCfg, "getPsi0Mean");
    tanhPsi0Node.setConnection("sigma", mtanhCfg, "getPsi0Sigma");
    tanhPsi0Node.setConnection("low", mtanhCfg, "getPsi0Min");
    tanhPsi0Node.setConnection("high", mtanhCfg, "getPsi0Max");
    tanhPsi0Node.setConnection("typicalMinimum", mtanhCfg, "getPsi0TypMin");
    tanhPsi0Node.setConnection("typicalMaximum", mtanhCfg, "getPsi0TypMax");

    tanhWidthNode.setConnection("mean", mtanhCfg, "getWidthMean");
    tanhWidthNode.setConnection("sigma", mtanhCfg, "getWidthSigma");
    tanhWidthNode.setConnection("low", mtanhCfg, "getWidthMin");
    tanhWidthNode.setConnection("high", mtanhCfg, "getWidthMax");
    tanhWidthNode.setConnection("typicalMinimum", mtanhCfg, "getWidthTypMin");
    tanhWidthNode.setConnection("typicalMaximum", mtanhCfg, "getWidthTypMax");

    tanhHeightNode.setConnection("mean", mtanhCfg, "getHeightMean");
    tanhHeightNode.setConnection("sigma", mtanhCfg, "getHeightSigma");
    tanhHeightNode.setConnection("low", mtanhCfg, "getHeightMin");
    tanhHeightNode.setConnection("high", mtanhCfg, "getHeightMax");
    tanhHeightNode.setConnection("typicalMinimum", mtanhCfg, "getHeightTypMin");
    tanhHeightNode.setConnection("typicalMaximum", mtanhCfg, "getHeightTypMax");

    tanhOffsetNode.setConnection("mean", mtanhCfg, "getOffsetMean");
    tanhOffsetNode.setConnection("sigma", mtanhCfg, "getOffsetSigma");
    tanhOffsetNode.setConnection("low", mtanhCfg, "getOffsetMin");
    tanhOffsetNode.setConnection("high", mtanhCfg, "getOffsetMax");
    tanhOffsetNode.setConnection("typicalMinimum", mtanhCfg, "getOffsetTypMin");
    tanhOffsetNode.setConnection("typicalMaximum", mtanhCfg, "getOffsetTypMax");

    mtanh.setConnection("centreX", tanhPsi0Node);
    mtanh.setConnection("width", tanhWidthNode);
    mtanh.setConnection("height", tanhHeightNode);
    mtanh.setConnection("offset", tanhOffsetNode);
    mtanh.setConnection("knotX", cfg, "getKnotX");
    // knotY is wired to the interpolated core's knot values, which ties the edge function to the
    // core knots rather than to a separate free parameter.
    mtanh.setConnection("knotY", knotVals);

    // The returned profile comes from this node, which joins the interpolated core and the edge
    // function at the knot positions given by switchX.
    switchNode = new ScalarFunction1DSwitch(g, "sum-TanhPlusInterp", profileNode, (ScalarFunction1D) mtanh, null);
    switchNode.setConnection("switchX", cfg, "getKnotX");

    // This is an observed node, so it adds a likelihood term rather than a free variable. It pulls
    // the edge function's gradient at the matching point towards getMatchingGradMean, within
    // getMatchingGradSigma.
    mtanhFirstDiffConstraint = new Normal(g, "mtanhFirstDiffConstraint");
    mtanhFirstDiffConstraint.setConnection("mean", mtanh, "getMatchingGradient");
    mtanhFirstDiffConstraint.setConnection("value", mtanhCfg, "getMatchingGradMean");
    mtanhFirstDiffConstraint.setConnection("sigma", mtanhCfg, "getMatchingGradSigma");
    mtanhFirstDiffConstraint.setObserved(true);

    // This is the same kind of soft constraint, applied to the second difference at the matching
    // point.
    mtanhSecondDiffConstraint = new Normal(g, "mtanhSecondDiffConstraint");
    mtanhSecondDiffConstraint.setConnection("mean", mtanh, "getMatchingSecondDiff");
    mtanhSecondDiffConstraint.setConnection("value", mtanhCfg, "getMatchingSecondDiffMean");
    mtanhSecondDiffConstraint.setConnection("sigma", mtanhCfg, "getMatchingSecondDiffSigma");
    mtanhSecondDiffConstraint.setObserved(true);
  }

  /**
   * sets the line and tanh profiles in one step
   * 
   * @param x0        symmetry point of tanh
   * @param width     width of tanh
   * @param pedHeight height of pedestal in tanh
   * @param coreHeight height of the core
   */
  public void setLinearAndTanh(double x0, double width, double pedHeight, double coreHeight) {
    // The offset defaults to 1% of the pedestal height; for example, pedHeight 2.0 gives an offset
    // of 0.02.
    setTanhParams(x0, width, pedHeight, pedHeight / 100);
    // x0 and width only reach the tanh; the core is set by the superclass from pedHeight and
    // coreHeight.
    super.setPedestalAndLinear(pedHeight, coreHeight);
  }

  /**
   * sets parameters of modified tanh function
   */
  public void setTanhParams(double psi0, double width, double height, double offset) {
    tanhPsi0Node.setDouble(psi0);
    tanhWidthNode.setDouble(width);
    tanhHeightNode.setDouble(height);
    tanhOffsetNode.setDouble(offset);
  }

  /**
   * sets which tanh params are free
   */
  public void freeTanh(boolean psi0, boolean width, boolean height, boolean offset) {
    tanhPsi0Node.setActive(psi0);
    tanhWidthNode.setActive(width);
    tanhHeightNode.setActive(height);
    tanhOffsetNode.setActive(offset);
  }

  /**
   * writes handler's state to file
   * 
   * @param filePrefix absolute path to files (e.g ./Change)
   */
  @Override
  public void saveState(String filePrefix) {
    saveState(filePrefix, unit);
  }

  /**
   * writes handler's state to file
   * 
   * @param filePrefix absolute path to files (e.g ./Change)
   * @param unit       unit of profile (disregards unit value of handler)
   */
  @Override
  public void saveState(String filePrefix, double unit) {
    // One row in the order psi0, width, height*unit, offset*unit. psi0 and width are not scaled.
    // loadState reads the columns by this order.
    BinaryMatrixFile.mustWrite(filePrefix + "-tanh.bin", new double[][] {
        { tanhPsi0Node.getDouble(), tanhWidthNode.getDouble(), tanhHeightNode.getDouble() * unit,
            tanhOffsetNode.getDouble() * unit } },
        true);

    double[] x = cfg.getKnotX();
    double y[] = OneLiners.arrayMultiply(knotVals.getDoubleArray(), unit);

    // Also write out a high-res sampled version for plotting
    double minx = Math.min(x[0], tanhPsi0Node.getDouble() - 2 * tanhWidthNode.getDouble());
    double maxx = Math.max(x[x.length - 1], tanhPsi0Node.getDouble() + 2 * tanhWidthNode.getDouble());
    double highresX[] = OneLiners.linSpace(minx, maxx, 1000);

    // The combined profile is evaluated in internal units, then multiplied by unit to match the
    // saved parameters.
    double highresY[] = OneLiners.arrayMultiply(switchNode.eval(highresX), unit);
    BinaryMatrixFile.mustWrite(filePrefix + ".bin", new double[][] { highresX, highresY }, true);

    // also save core knots
    BinaryMatrixFile.mustWrite(filePrefix + "-knots.bin", new double[][] { x, y }, true);
  }

  /**
   * Loads the state of the handler from file
   * 
   * @param filePrefix absolute path to file prefix
   */
  @Override
  public void loadState(String filePrefix) {
    loadState(filePrefix, unit);
  }

  /**
   * loads profile into handler (the inverse of saveState)
   * 
   * @param filePrefix absolute path to file prefix
   * @param unit       unit of profile (disregards unit value of handler)
   */
  @Override
  public void loadState(String filePrefix, double unit) {
    // Column order must match saveState. Height and offset are divided by unit to undo the scaling
    // applied on save, so a unit of 0 gives non-finite values.
    double tmp[][] = BinaryMatrixFile.mustLoad(filePrefix + "-tanh.bin", true);
    tanhPsi0Node.setDouble(tmp[0][0]);
    tanhWidthNode.setDouble(tmp[0][1]);
    tanhHeightNode.setDouble(tmp[0][2] / unit);
    tanhOffsetNode.setDouble(tmp[0][3] / unit);

    // The tanh parameters are restored first; the core state is then restored by the superclass.
    super.loadState(filePrefix, unit);
  }

  /** 
   * Initialises writing of samples to files
   * 
   * @param path path to folder 
   * @param nPoints number of sample points that will be written
  */
  @Override
  public void initSampling(String path, int nPoints) {
    // log profile & core knots
    double[] x = cfg.getKnotX();
    double minx = Math.min(x[0], tanhPsi0Node.getDouble() - 2 * tanhWidthNode.getDouble());
    double maxx = Math.max(x[x.length - 1], tanhPsi0Node.getDouble() + 2 * tanhWidthNode.getDouble());
    // The nPoints grid is fixed from psi0 and width as they are now. Later samples reuse it
    // even if those parameters move.
    sampleOutputPsi = OneLiners.linSpace(minx, maxx, nPoints);
    sampleWriter = new BinaryMatrixWriter(path + "/" + basename, nPoints);
    // The first row written is the psi grid; every later row holds profile values on that grid.
    sampleWriter.writeRow(sampleOutputPsi);
  }

  /**
   * Writes sampled profile
   */
  public void writeSample() {
    // Values are written in internal units, without multiplying by unit as saveState does.
    double[] yOutput = switchNode.eval(sampleOutputPsi);
    sampleWriter.writeRow(yOutput);
  }

  /** Closes sample writing */
  @Override
  public void endSampling() {
    // Fails if initSampling was not called first, since sampleWriter is only created there.
    sampleWriter.close();
  }

  /**
   * Returns the profile node
   * 
   * @return The node providing the main profile value
   */
  @Override
  public ScalarFunction1D getProfileNode() {
    // Callers get the combined core-plus-edge profile, not the interpolated core alone.
    return switchNode;
  }
}
