/*
 * Builds a sub-model that predicts polarimeter DPsi and Chi from electron density, magnetic field,
 * lines of sight, laser wavelength and the psi0 and chi0 values supplied by the JET data source.
 * Two observed multivariate normals compare those predictions with the measured values. Only the
 * basic mode wires the data source to the observations and lines of sight; otherwise build throws.
 * saveState writes measurements against predictions for each quantity, and the sampling methods
 * stream both predictions into two files between initSampling and endSampling.
 */
package seed.minerva.handlers.diagSystems;

import oneLiners.BinaryMatrixFile;
import oneLiners.BinaryMatrixWriter;
import oneLiners.DataConvertPureJava;
import oneLiners.OneLiners;

import seed.minerva.Graph;
import seed.minerva.GraphicalModel;
import seed.minerva.MultivariateNormal;
import seed.minerva.Node;
import seed.minerva.diagnostics.LineOfSightSystem;
import seed.minerva.handlers.Handler;
import seed.minerva.nodetypes.DoubleValue;
import seed.minerva.nodetypes.IntegerValue;
import seed.minerva.nodetypes.ScalarND;
import seed.minerva.physics.MagneticField;
import seed.minerva.polarimetry.PolarimeterPredictionNode;
import seed.minerva.polarimetry.PolarimetryDataSourceJET;

public class JetPolarimetryHandler implements Handler
{
	public static String defaultName = "JET Polarimetry System";
	public final static String outputSubdir = "/kg4";
	public GraphicalModel g;
	public GraphicalModel polarim;
	public PolarimetryDataSourceJET dataSrc;
	public LineOfSightSystem los;
	public PolarimeterPredictionNode pred;
	public MultivariateNormal obsDPsi, obsChi;
	public double unit;

	BinaryMatrixWriter sampleWriterDPsi;
	BinaryMatrixWriter sampleWriterChi;

	public void build(Graph parent, IntegerValue pulseNode, DoubleValue timeNode, ScalarND ne, MagneticField magField, boolean basic)
	{
		build(parent, defaultName, pulseNode, timeNode, ne, magField, basic);
	}


	/**
	 * The DPsi and Chi observations are separate nodes that read their means from different
	 * getters on the same prediction node.
	 */
	public void build(Graph parent, String name, IntegerValue pulseNode, DoubleValue timeNode, ScalarND ne, MagneticField magField, boolean basic)
	{
		g = new GraphicalModel(name);
		parent.add(g);

		polarim = new GraphicalModel("kg4");
		pred = new PolarimeterPredictionNode("Polarimeter predictions");
		obsDPsi = new MultivariateNormal("Polarimetry DPsi observations");
		obsChi = new MultivariateNormal("Polarimetry Chi observations");
		polarim.addNode(pred, obsDPsi, obsChi);

		obsDPsi.setConnection("mean", pred, "getDPsi");
		obsChi.setConnection("mean", pred, "getChi");
		obsDPsi.setObserved(true);
		obsChi.setObserved(true);

		dataSrc = new PolarimetryDataSourceJET("kg4 Data Source");
		los = new LineOfSightSystem("kg4_los");

		g.add(polarim, dataSrc, los);

		pred.setConnection("los", los);
		pred.setConnection("returnPass", dataSrc, "getLOS_returnPass");
		pred.setConnection("electronDensity", (Node) ne);
		pred.setConnection("magneticField", (Node) magField, MagneticField.class, null);
		pred.setConnection("laserWavelength", dataSrc, "getLaserWavelength");
		pred.setConnection("psi0", dataSrc, "getPsi0");
		pred.setConnection("chi0", dataSrc, "getChi0");
		pred.setConnection("dPsiStatus", dataSrc, "getStatusDPsi");
		pred.setConnection("chiStatus", dataSrc, "getStatusChi");

		// In basic mode, each observation takes its covariance, value and enable flags from the
		// data source, and the line-of-sight endpoints come from the data source too.
		if (basic)
		{
			obsDPsi.setConnection("mean", pred, "getDPsi");
			obsDPsi.setConnection("cov", dataSrc, "getVarDPsi");
			obsDPsi.setConnection("value", dataSrc, "getDPsi");
			obsDPsi.setConnection("enable", dataSrc, "getEnableDPsi");

			obsChi.setConnection("mean", pred, "getChi");
			obsChi.setConnection("cov", dataSrc, "getVarChi");
			obsChi.setConnection("value", dataSrc, "getChi");
			obsChi.setConnection("enable", dataSrc, "getEnableChi");

			los.setConnection("x1", dataSrc, "getLOS_x1");
			los.setConnection("y1", dataSrc, "getLOS_y1");
			los.setConnection("z1", dataSrc, "getLOS_z1");
			los.setConnection("x2", dataSrc, "getLOS_x2");
			los.setConnection("y2", dataSrc, "getLOS_y2");
			los.setConnection("z2", dataSrc, "getLOS_z2");
			dataSrc.setConnection("pulse", (Node) pulseNode);
			dataSrc.setConnection("time", (Node) timeNode);
			
			// Channel polarity for each kg4 channel.
			int[] kg4_polarities = {+1, -1, -1, +1, -1, -1, -1, -1};
			// One sign for each of the eight listed channels, passed to the data source.
			dataSrc.setChannelPolarity(kg4_polarities);
		} else
		{
			// By this point the nodes have already been added to parent.
			throw new RuntimeException("JET polarimeter system not yet implemented.");
		}
	}
	
	@Override
	public void saveState(String path)
	{
		// Each file has four rows: the enable-request flags as doubles, the measured values, the
		// predictions and the variance.
		BinaryMatrixFile.mustWrite(path + outputSubdir + "/dPsi.bin",
						new double[][]{DataConvertPureJava.intToDouble1D(dataSrc.getEnableRequestDPsi()),
							dataSrc.getDPsi(),
							pred.getDPsi(),
							dataSrc.getVarDPsi()
						}, true);
		
		BinaryMatrixFile.mustWrite(path + outputSubdir + "/chi.bin",
						new double[][]{DataConvertPureJava.intToDouble1D(dataSrc.getEnableRequestChi()),
							dataSrc.getChi(),
							pred.getChi(),
							dataSrc.getVarChi()
						}, true);
	}
	
	@Override
	public void initSampling(String path)
	{
		// Both writers are n+1 columns wide, so the first column holds the sample ID ahead of the
		// n channel values.
		int n = dataSrc.getNChannels();
		sampleWriterDPsi = new BinaryMatrixWriter(
							path + outputSubdir + "/samples-dPsi.bin",
							n+1);
		sampleWriterChi = new BinaryMatrixWriter(
							path + outputSubdir + "/samples-Chi.bin",
							n+1);
		// The header row is tagged with ID -1 so it can be told apart from sample rows.
		sampleWriterDPsi.writeRow(-1, OneLiners.linSpace(0.0, n-1, 1.0));
		sampleWriterChi.writeRow(-1, OneLiners.linSpace(0.0, n-1, 1.0));
	}
	
	@Override
	public void writeSample(int sampleID)
	{
		// Both files get a row with the same sample ID, so rows from the two files line up.
		sampleWriterDPsi.writeRow(sampleID, pred.getDPsi());
		sampleWriterChi.writeRow(sampleID, pred.getChi());
	}
	
	@Override
	public void endSampling()
	{
		// Both writers are closed and nulled, so sampling must restart with initSampling before
		// any further writeSample call.
		sampleWriterDPsi.close();
		sampleWriterChi.close();
		sampleWriterDPsi = null;
		sampleWriterChi = null;
	}

	@Override
	public void loadState(String path)
	{
	}

}
