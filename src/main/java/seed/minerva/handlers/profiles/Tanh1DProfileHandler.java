/*
 * Models a profile as the sum of a tanh step and the inherited interpolated profile. build must
 * run first: it creates three TruncatedNormal priors for the tanh centre, width and height, binds
 * their settings to getters on tanhCfg, feeds them to the TanhProfile, and adds the tanh to
 * profileNode in sumNode. The setters write parameter values straight into those nodes. saveState
 * and loadState keep the tanh parameters and knots in separate files. Sampling has a fixed order:
 * initSampling writes the grid row, then each writeSample adds one row, and endSampling closes the
 * writer.
 */
package seed.minerva.handlers.profiles;

import oneLiners.BinaryMatrixFile;
import oneLiners.BinaryMatrixWriter;
import oneLiners.OneLiners;

import seed.minerva.GraphicalModel;
import seed.minerva.TruncatedNormal;
import seed.minerva.nodetypes.ScalarFunction1D;
import seed.minerva.nodetypes.ScalarFunction1DSum;
import seed.minerva.toBeGeneral.TanhProfile;
import seed.minerva.toBeGeneral.TanhProfileConfig;

public class Tanh1DProfileHandler extends InterpolationProfileHandler {
	
	/**
	 * Priors for the tanh centre, width and height; each is wired in build to tanhCfg getters and
	 * drives one input of tanh.
	 */
	public TruncatedNormal tanhPsi0Node;
	public TruncatedNormal tanhWidthNode;
	public TruncatedNormal tanhHeightNode;
	
	public TanhProfileConfig tanhCfg;
	public TanhProfile tanh;
	
	/**
	 * Sum of tanh and the inherited profileNode; getProfileNode hands out this node, so users of
	 * the handler see both parts together.
	 */
	public ScalarFunction1DSum sumNode;
	
	private double[] sampleOutputPsi;
	private BinaryMatrixWriter sampleWriter;
	
	@Override
	public void build(GraphicalModel parent, String basename, boolean diag, double unit) {
		// Parent setup runs before any tanh node is added to g or summed with profileNode.
		super.build(parent, basename, diag, unit);
		
		tanhCfg = new TanhProfileConfig();
		// centreY is wired to getY0 below, so the tanh baseline is zero unless tanhCfg is changed.
		tanhCfg.setY0(0);
		
		tanh = new TanhProfile(basename+"Tanh", true);
		g.add(tanh);
		
		tanhPsi0Node = new TruncatedNormal(g, "tanhPsi0");
		tanhWidthNode = new TruncatedNormal(g, "tanhWidth");
		tanhHeightNode = new TruncatedNormal(g, "tanhHeight");
		
		// Mean, sigma, hard bounds and typical range are looked up by getter name on tanhCfg, so
		// editing tanhCfg changes the prior without rewiring the node.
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
		
		tanh.setConnection("centreX", tanhPsi0Node);
		tanh.setConnection("width", tanhWidthNode);
		tanh.setConnection("height", tanhHeightNode);
		tanh.setConnection("centreY", tanhCfg, "getY0");
		
		sumNode = new ScalarFunction1DSum(g,  "sum-TanhPlusInterp", tanh, profileNode);
	}

	/**
	 * The tanh height is pedHeight and the interpolated part gets 0 and the remaining rise; for
	 * example pedHeight 2 and coreHeight 5 pass (0, 3) to setPedestalAndLinear.
	 */
	public void setLinearAndTanh(double psi0, double width, double pedHeight, double coreHeight) {
		setTanhParams(psi0, width, pedHeight);
		super.setPedestalAndLinear(0.0, coreHeight - pedHeight);
	}
	
	public void setTanhParams(double psi0, double width, double height) {
		tanhPsi0Node.setDouble(psi0);
		tanhWidthNode.setDouble(width);
		tanhHeightNode.setDouble(height);
	}
	
	public void freeTanh(boolean psi0, boolean width, boolean height) {
		
		tanhPsi0Node.setActive(psi0);
		tanhWidthNode.setActive(width);
		tanhHeightNode.setActive(height);
		
	}
	
	@Override
	public void saveState(String filePrefix) {
		// Uses the handler's current unit field.
		saveState(filePrefix, unit);
	}
	
	@Override
	public void saveState(String filePrefix, double unit) {
		
		// save tanh params
		BinaryMatrixFile.mustWrite(filePrefix+"-tanh.bin", new double[][] {{
				tanhPsi0Node.getDouble(),
				tanhWidthNode.getDouble(),
				tanhHeightNode.getDouble()*unit}}, true);
		
		// save knots
		double[] x = cfg.getKnotX();
		// Only y values are scaled by unit; knot x positions are written as they are.
		double[] y = OneLiners.arrayMultiply(knotVals.getDoubleArray(),unit);
		
		// the tanh is much flatter than a cardinal spline, so lets write it out at a much higher resolution
		// but we need to make sure we include all knots.
		double minx = Math.min(x[0], tanhPsi0Node.getDouble() - 2*tanhWidthNode.getDouble());
		// The grid covers every knot and reaches two widths either side of psi0; knots from 0 to 1
		// with psi0 0.95 and width 0.05 give 0 to 1.05.
		double maxx = Math.max(x[x.length-1], tanhPsi0Node.getDouble() + 2*tanhWidthNode.getDouble());
		// A fixed 1000 points, however many knots there are.
		double[] highresX = OneLiners.linSpace(minx,maxx,1000);
		// The curve is the full sum, scaled by unit like the tanh height; psi0 and width stay in x
		// units.
		double[] highresY = OneLiners.arrayMultiply(sumNode.eval(highresX), unit);

		BinaryMatrixFile.mustWrite(filePrefix + ".bin",
				new double[][] {
					highresX,
					highresY
				}, true);

		// Rows are knot x, then knot values in output units.
		BinaryMatrixFile.mustWrite(filePrefix+"-knots.bin", new double[][]{x,y}, true);
	}

	@Override
	public void loadState(String filePrefix) {
		loadState(filePrefix, unit);
	}
	
	@Override
	public void loadState(String filePrefix, double unit) {
		// Row 0 holds psi0, width and height in the column order written by saveState. The knots
		// are read back from the filePrefix-knots.bin that saveState wrote.
		double[][] tmp = BinaryMatrixFile.mustLoad(filePrefix+"-tanh.bin", true);
		tanhPsi0Node.setDouble(tmp[0][0]);
		tanhWidthNode.setDouble(tmp[0][1]);
		// Dividing by unit undoes the scaling in saveState; with unit 1e19 a stored 2e19 becomes
		// 2.
		tanhHeightNode.setDouble(tmp[0][2]/unit);
		
		tmp = BinaryMatrixFile.mustLoad(filePrefix+"-knots.bin", true);
		// Knot values get the same inverse scaling.
		setFromData(tmp[0], OneLiners.arrayMultiply(tmp[1], 1./unit));
	}
	
	@Override
	public void initSampling(String fileName, int nPoints) {
		
		double[] x = cfg.getKnotX();
		// Same range rule as in saveState.
		double minx = Math.min(x[0], tanhPsi0Node.getDouble() - 2*tanhWidthNode.getDouble());
		double maxx = Math.max(x[x.length-1], tanhPsi0Node.getDouble() + 2*tanhWidthNode.getDouble());
		// The grid has nPoints points. It is also frozen at the psi0 and
		// width current now, even if those change while sampling.
		sampleOutputPsi = OneLiners.linSpace(minx,maxx,nPoints);
		
		// Each row holds nPoints values; the grid goes first, and writeSample appends one row per
		// call.
		sampleWriter = new BinaryMatrixWriter(fileName, nPoints);
		sampleWriter.writeRow(sampleOutputPsi);
		
	}
	
	public void writeSample() {
		// Valid only after initSampling; evaluates the sum at the current parameter values on the
		// fixed grid.
		sampleWriter.writeRow(sumNode.eval(sampleOutputPsi));
	}
	
	@Override
	public void endSampling() {
		sampleWriter.close();
	}

	@Override
	public ScalarFunction1D getProfileNode() {
		// Returns the sum instead of the inherited profile, so the tanh is part of every
		// prediction.
		return sumNode;
	}
	
}
