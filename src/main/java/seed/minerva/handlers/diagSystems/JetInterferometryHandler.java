/*
 * Builds a sub-model that predicts interferometer line integrals from an electron density along
 * lines of sight, with endpoints read from the JET data source. An observed multivariate normal
 * compares those predictions with the measured data and variance. saveState writes measurements
 * next to predictions, and saveLosInfo writes each line of sight in flux coordinates. Between
 * initSampling and endSampling, writeSample streams the predicted line integrals into one file,
 * one row per sample.
 */
package seed.minerva.handlers.diagSystems;

import oneLiners.BinaryMatrixFile;
import oneLiners.BinaryMatrixWriter;
import oneLiners.DataConvertPureJava;

import seed.minerva.Graph;
import seed.minerva.GraphicalModel;
import seed.minerva.MultivariateNormal;
import seed.minerva.Node;
import seed.minerva.diagnostics.LineOfSightSystem;
import seed.minerva.handlers.Handler;
import seed.minerva.interferometry.InterferometerDataSourceJET;
import seed.minerva.interferometry.InterferometerPredictionNode;
import seed.minerva.nodetypes.DoubleValue;
import seed.minerva.nodetypes.IntegerValue;
import seed.minerva.nodetypes.ScalarND;
import seed.minerva.physics.FluxCoordinateTransform;

public class JetInterferometryHandler implements Handler
{
	public static String defaultName = "JET Interferometer System";

	public final static String outputSubdir = "/kg1";

	public GraphicalModel g;
	public InterferometerDataSourceJET dataSrc;
	public LineOfSightSystem los;
	public GraphicalModel interf;
	public MultivariateNormal obs;
	public InterferometerPredictionNode pred;

	private BinaryMatrixWriter sampleWriterLid;

	public void build(Graph parent, IntegerValue pulseNode, DoubleValue timeNode, ScalarND ne)
	{
		build(parent, defaultName, pulseNode, timeNode, ne);
	}

	public void build(Graph parent, String name, IntegerValue pulseNode, DoubleValue timeNode, ScalarND ne)
	{
		g = new GraphicalModel(name);
		parent.add(g);

		interf = new GraphicalModel("Interferometer");
		pred = new InterferometerPredictionNode("Line integral predictions");
		obs = new MultivariateNormal("Line integral observations");
		interf.addNode(pred, obs);
		interf.connect(obs, "mean", pred);
		obs.setObserved(true);

		dataSrc = new InterferometerDataSourceJET("kg1 Data Source");
		los = new LineOfSightSystem("kg1_los");

		g.add(interf, dataSrc, los);

		pred.setConnection("los", los);
		pred.setConnection("electronDensity", (Node) ne);
		obs.setConnection("mean", pred);
		obs.setConnection("cov", dataSrc, "getVariance");
		obs.setConnection("value", dataSrc, "getData");
		los.setConnection("x1", dataSrc, "getLOS_x1");
		los.setConnection("y1", dataSrc, "getLOS_y1");
		los.setConnection("z1", dataSrc, "getLOS_z1");
		los.setConnection("x2", dataSrc, "getLOS_x2");
		los.setConnection("y2", dataSrc, "getLOS_y2");
		los.setConnection("z2", dataSrc, "getLOS_z2");
		dataSrc.setConnection("pulse", (Node) pulseNode);
		dataSrc.setConnection("time", (Node) timeNode);
	}

	@Override
	public void saveState(String path)
	{
		// Four rows: the active channel indices as doubles, the measured data, the predicted line
		// integrals and the variance.
		BinaryMatrixFile.mustWrite(path + outputSubdir + "/kg1.bin",
				new double[][]{DataConvertPureJava.intToDouble1D(dataSrc.getActiveChannelIndicies()),
					dataSrc.getData(),
					pred.getDoubleArray(),
					dataSrc.getVariance()
				}, true);
	}

	@Override
	public void loadState(String path)
	{
	}

	public void saveState(String path, FluxCoordinateTransform fluxCalc)
	{
		saveState(path);
		saveLosInfo(path, fluxCalc);
	}

	public void saveLosInfo(String path, FluxCoordinateTransform fluxCalc)
	{
		// losPoints[i] holds the x, y and z arrays of line i, and the first row of its
		// flux-coordinate result is written as a fourth row.
		double[][][] losPoints = los.getPoints();
		int[] ch = dataSrc.getActiveChannelIndicies();

		for (int i=0; i<los.getNumLOS(); i++)
		{
			double[][] psiN = fluxCalc.toFluxCoord(losPoints[i][0], losPoints[i][1], losPoints[i][2]);

			// Files are named by the active channel index, so ch must have at least getNumLOS()
			// entries.
			BinaryMatrixFile.mustWrite(	path + outputSubdir + "/losData-ch" + ch[i] + ".bin",
						new double[][]{
							losPoints[i][0],
							losPoints[i][1],
							losPoints[i][2],
							psiN[0]
						}, true);
		}
	}

	@Override
	public void initSampling(String path)
	{
		dataSrc.getNChannels();
		int[] ch = dataSrc.getActiveChannelIndicies();
		// One extra column holds the sample ID ahead of the per-channel values.
		sampleWriterLid = new BinaryMatrixWriter(
						path + outputSubdir + "/samples-lid.bin",
						ch.length+1);

		double[] chID = DataConvertPureJava.intToDouble1D(ch);
		double[] row = new double[chID.length + 1];
		// The header row uses -1 in the ID column, followed by the channel indices, to tell it
		// apart from sample rows.
		row[0] = -1.0;
		System.arraycopy(chID, 0, row, 1, chID.length);
		sampleWriterLid.writeRow(row);
	}

	@Override
	public void writeSample(int sampleID)
	{
		// Line integrals.
		double[] preds = pred.getDoubleArray();
		// The row width must equal the writer width set in initSampling, so the prediction count
		// must match the active channel count.
		double[] row = new double[preds.length+1];
		row[0] = (double) sampleID;
		System.arraycopy(preds, 0, row, 1, preds.length);
		sampleWriterLid.writeRow(row);
	}

	@Override
	public void endSampling()
	{
		// Nulling the writer means a writeSample after this throws NullPointerException until
		// initSampling runs again.
		sampleWriterLid.close();
		sampleWriterLid = null;
	}

}
