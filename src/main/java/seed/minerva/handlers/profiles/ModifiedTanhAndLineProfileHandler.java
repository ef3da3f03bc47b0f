package seed.minerva.handlers.profiles;

import oneLiners.BinaryMatrixFile;
import oneLiners.BinaryMatrixWriter;
import oneLiners.OneLiners;

import seed.minerva.GraphicalModel;
import seed.minerva.TruncatedNormal;
import seed.minerva.nodetypes.ScalarFunction1D;
import seed.minerva.toBeGeneral.ModifiedTanhProfile;
import seed.minerva.toBeGeneral.ModifiedTanhProfileConfig;

/**************************************************************
 * Handler for a `modified tanh' profile with pedestal and
 * linear core.
 * A handler is a reusable combination of nodes & FGs 
 * that can be easily instanced within a larger model
 ****/

public class ModifiedTanhAndLineProfileHandler implements OneDimensionalProfileHandler {
  public TruncatedNormal tanhPsi0Node, tanhWidthNode, tanhHeightNode, tanhOffsetNode, tanhKnotYNode;
  public ModifiedTanhProfileConfig tanhCfg;
  public ModifiedTanhProfile tanh;
  protected String basename;
  public GraphicalModel g;
  private double[] sampleOutputPsi;
  private BinaryMatrixWriter sampleWriter;
  protected double unit; 
  
  /**
   * builds handler
   * 
   * @param parent    node that will be the parent to all nodes of this handler
   * @param basename  unique string that will also serve as an online name for nodes of this handler
   * @param normal    unused
   * @param diag      Setting diagnostic level of nodes of this handler
   * @param unit      unit of profile (p0 & p1 will be in p0*unit and p1/unit respectively)
   */
  public void build(GraphicalModel parent, String basename, boolean normal, boolean diag, double unit) {
    // basename names both the container model and the sample output file.
    this.basename = basename;
    this.unit = unit;
    
    // Create container
    g = new GraphicalModel(basename);		
    parent.add(g);
    
    // set nodes
    tanhCfg = new ModifiedTanhProfileConfig();
    tanh = new ModifiedTanhProfile(basename + "MTanh");
    g.add(tanh);

    tanhPsi0Node = new TruncatedNormal(g, "tanhPsi0");
    tanhWidthNode = new TruncatedNormal(g, "tanhWidth");
    tanhHeightNode = new TruncatedNormal(g, "tanhHeight");
    tanhOffsetNode = new TruncatedNormal(g, "tanhOffset");
    // Unlike the interpolated variant, the core here is a single knot value held as its own free
    // parameter.
    tanhKnotYNode = new TruncatedNormal(g, "tanhKnotY");
    
    // set connections
    tanhPsi0Node.setConnection("mean", tanhCfg, "getPsi0Mean");
    tanhPsi0Node.setConnection("sigma", tanhCfg, "getPsi0Sigma");
    tanhPsi0Node.setConnection("low", tanhCfg, "getPsi0Min");
    tanhPsi0Node.setConnection("high", tanhCfg, "getPsi0Max");
    tanhPsi0Node.setConnection("typicalMinimum", tanhCfg, "getPsi0TypMin");
    tanhPsi0Node.setConnection("typicalMaximum", tanhCfg, "getPsi0TypMax");

    tanhWidthNode.setConnection("mean", tanhCfg, "getWidthMean");
    tanhWidthNode.setConnection("sigma", tanhCfg, "getWidthSigma");
    tanhWidthNode.setConnection("low", tanhCfg, "getWidthMin");
    tanhWidthNode.setConnection("high", tanhCfg, "getWidthMax");
    tanhWidthNode.setConnection("typicalMinimum", tanhCfg, "getWidthTypMin");
    tanhWidthNode.setConnection("typicalMaximum", tanhCfg, "getWidthTypMax");

    tanhHeightNode.setConnection("mean", tanhCfg, "getHeightMean");
    tanhHeightNode.setConnection("sigma", tanhCfg, "getHeightSigma");
    tanhHeightNode.setConnection("low", tanhCfg, "getHeightMin");
    tanhHeightNode.setConnection("high", tanhCfg, "getHeightMax");
    tanhHeightNode.setConnection("typicalMinimum", tanhCfg, "getHeightTypMin");
    tanhHeightNode.setConnection("typicalMaximum", tanhCfg, "getHeightTypMax");

    tanhOffsetNode.setConnection("mean", tanhCfg, "getOffsetMean");
    tanhOffsetNode.setConnection("sigma", tanhCfg, "getOffsetSigma");
    tanhOffsetNode.setConnection("low", tanhCfg, "getOffsetMin");
    tanhOffsetNode.setConnection("high", tanhCfg, "getOffsetMax");
    tanhOffsetNode.setConnection("typicalMinimum", tanhCfg, "getOffsetTypMin");
    tanhOffsetNode.setConnection("typicalMaximum", tanhCfg, "getOffsetTypMax");

    tanhKnotYNode.setConnection("mean", tanhCfg, "getKnotYMean");
    tanhKnotYNode.setConnection("sigma", tanhCfg, "getKnotYSigma");
    tanhKnotYNode.setConnection("low", tanhCfg, "getKnotYMin");
    tanhKnotYNode.setConnection("high", tanhCfg, "getKnotYMax");
    tanhKnotYNode.setConnection("typicalMinimum", tanhCfg, "getKnotYTypMin");
    tanhKnotYNode.setConnection("typicalMaximum", tanhCfg, "getKnotYTypMax");
    
    tanh.setConnection("centreX", tanhPsi0Node);
    tanh.setConnection("width", tanhWidthNode);
    tanh.setConnection("height", tanhHeightNode);
    tanh.setConnection("offset", tanhOffsetNode);
    tanh.setConnection("knotY", tanhKnotYNode);
    // knotX is a single scalar from the config, not an array of knots.
    tanh.setConnection("knotX", tanhCfg, "getKnotX");
  }

  /**
   * sets the line and tanh profiles in one step 
   * @param x0  core/pedestal boundary
   * @param width  width of tanh
   * @param pedHeight  height of pedestal in tanh
   * @param coreHeight  height of the core
  */
  public void setLinearAndTanh(double x0, double width, double pedHeight, double coreHeight) {
    // The offset defaults to 1% of the pedestal height.
    setTanhParams(x0, width, pedHeight, pedHeight / 100);

    // Now figure out what the knot Y value should be to get corect line
    // First, grad = (y0 - y1) / (x0 - x1)
    double grad = (pedHeight - coreHeight) / (x0 - 0.0);
    tanhKnotYNode.setDouble(coreHeight + grad * (tanhCfg.getKnotX() - 0.0));
  }

  /**
   * Sets parameters of modified tanh function
   * 
   * @param   psi0 (symmetry point)
   * @param   width of tanh
   * @param   height of tanh
   * @param   offset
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
  public void freeTanh(boolean psi0, boolean width, boolean height, boolean offset, boolean knotY) {
    tanhPsi0Node.setActive(psi0);
    tanhWidthNode.setActive(width);
    tanhHeightNode.setActive(height);
    tanhOffsetNode.setActive(offset);
    tanhKnotYNode.setActive(knotY);
  }

  /**
   * writes handler's state to file
   * 
   * @param filePrefix  absolute path to files (e.g ./Change)
   */
  @Override
  public void saveState(String filePrefix) {
    saveState(filePrefix, unit);
  }

  /**
   * writes handler's state to file
   * 
   * @param filePrefix  absolute path to files (e.g ./Change)
   * @param unit   unit of profile (disregards unit value of handler)
   */
  public void saveState(String filePrefix, double unit) {
    // Write out all the Tanh parameters in one file
    BinaryMatrixFile.mustWrite(filePrefix + "-tanh.bin", new double[][] {{
      tanhPsi0Node.getDouble(),
      tanhWidthNode.getDouble(),
      tanhHeightNode.getDouble()*unit,
      tanhOffsetNode.getDouble()*unit,
      tanhKnotYNode.getDouble()*unit,
    }}, true);

    // The knot file stores yn in physical units, like -tanh.bin, whose values are multiplied by
    // unit.
    double xn = tanhCfg.getKnotX();
    double yn = tanhKnotYNode.getDouble() * unit;

    // Also write out a high-res sampled version for plotting
    double minx = Math.min(0, Math.min(xn, tanhPsi0Node.getDouble() - 2 * tanhWidthNode.getDouble()));
    // The lower bound also includes 0, so the sampled range always starts at or below the line's
    // origin.
    double maxx = Math.max(xn, tanhPsi0Node.getDouble() + 2 * tanhWidthNode.getDouble());
    double highresX[] = OneLiners.linSpace(minx, maxx, 1000);

    // Only the tanh node is evaluated; there is no switch, because it carries the core knot
    // itself.
    double highresY[] = OneLiners.arrayMultiply(tanh.eval(highresX), unit);
    BinaryMatrixFile.mustWrite(filePrefix + ".bin", new double [][] {highresX, highresY}, true);

    // also save core knots
    BinaryMatrixFile.mustWrite(filePrefix + "-knots.bin", new double[][] {{xn}, {yn}}, true);
  }

  /**
   * Loads the state of the handler from file
   * 
   * @param filePrefix  absolute path to file prefix
   */
  @Override
  public void loadState(String filePrefix) {
    loadState(filePrefix, unit);
  }

  /**
   * loads profile into handler (the inverse of saveState)
   * 
   * @param filePrefix  absolute path to file prefix
   * @param unit   unit of profile (disregards unit value of handler)
   */
  public void loadState(String filePrefix, double unit) {
    double tmp[][];
		// Expects five columns, with knotY last. A four-column file, as written by the
		// interpolated variant, fails on index 4.
		tmp = BinaryMatrixFile.mustLoad(filePrefix + "-tanh.bin", true);
		tanhPsi0Node.setDouble(tmp[0][0]);
    tanhWidthNode.setDouble(tmp[0][1]);
    tanhHeightNode.setDouble(tmp[0][2] / unit);
    tanhOffsetNode.setDouble(tmp[0][3] / unit);
    // Unlike the interpolated variant, nothing else is restored here.
    tanhKnotYNode.setDouble(tmp[0][4] / unit);
  }

  /** 
   * Initialises writing of samples to files
   * 
   * @param path path to folder 
   * @param nPoints number of sample points that will be written
  */
  public void initSampling(String path, int nPoints) {
    // log profile & core knots
    double xn = tanhCfg.getKnotX();
    // Uses the same range rule as saveState, so samples line up with the saved high-res curve.
    double minx = Math.min(0, Math.min(xn, tanhPsi0Node.getDouble() - 2 * tanhWidthNode.getDouble()));
    double maxx = Math.max(xn, tanhPsi0Node.getDouble() + 2 * tanhWidthNode.getDouble());
    sampleOutputPsi = OneLiners.linSpace(minx,  maxx, nPoints);

    // One column more than nPoints, to hold the sample ID as well as the values.
    sampleWriter = new BinaryMatrixWriter(path + "/" + basename, nPoints+1);
    // The grid row gets ID -1, so samples starting at ID 0 keep the same row index as other
    // samplers in the run.
    sampleWriter.writeRow(-1, sampleOutputPsi);
  }

  /**
   * Writes sampled profile and makes sure it matches the indexes
   * of other samplings in the run
   */
  @Override
  public void writeSample(int sampleID) {
    // Values are written in internal units, not multiplied by unit.
    double[] yOutput = tanh.eval(sampleOutputPsi);
    sampleWriter.writeRow(sampleID, yOutput);
  }

  /**
   * Closes sample writing
   */
  @Override
  public void endSampling() {
    // Fails if initSampling(path, nPoints) was not called first.
    sampleWriter.close();
  }

  @Override
  public ScalarFunction1D getProfileNode() {
    return tanh;
  }

  /**
   * Initialise the values of the profile nodes based on known data.
   * Here an empty method.
   */
  @Override
  public void setFromData(double[] psi, double[] y) {}

  /**
   * Does nothing, so sampling needs initSampling(path, nPoints); otherwise writeSample fails on a
   * null sampleWriter.
   */
  @Override
  public void initSampling(String path) {}
  
}
