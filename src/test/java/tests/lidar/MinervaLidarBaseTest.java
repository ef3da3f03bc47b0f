package tests.lidar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import oneLiners.BinaryMatrixFile;
import oneLiners.OneLiners;

import seed.minerva.LogPdfFunction;

/**
 * The MinervaLidarBase workflow through the example subclass (EFIT magnetics over the MDS
 * stand-in's FLUSH, flux-mapped ne/Te, KE3 on the synthetic pulse, first wall from the XBase
 * stand-in): the GA raises logP and the MCMC files have consistent columns.
 */
public class MinervaLidarBaseTest {
	private LidarStandIns standIns;

	@Before
	public void start() throws Exception {
		standIns = new LidarStandIns().start(true);
		standIns.writeKE3(5);
		standIns.writeEFIT();
	}

	@After
	public void stop() throws Exception {
		standIns.stop();
	}

	@Test(timeout = 600000)
	public void gaImprovesLogPAndMcmcWritesConsistentSampleFiles() throws Exception {
		ExampleLidarAnalysis a = new ExampleLidarAnalysis(LidarStandIns.PULSE, LidarStandIns.KE3_TIMES[1]);
		a.freeProfiles();
		double before = a.g.logPdf();
		String out = standIns.dir + "/j31";
		a.run(out, 30, 200);

		String mcmc = out + "/mcmc";
		int dim = OneLiners.linesFromFile(mcmc + "/freeParams.txt").length;
		assertEquals(12, dim);
		double[][] samples = BinaryMatrixFile.mustLoad(mcmc + "/samples.bin", false);
		assertTrue(samples.length > 10);
		for (double[] row : samples)
			assertEquals(dim + 5, row.length);
		// the chain starts at the GA's best
		assertTrue(samples[0][dim + 4] + " after GA, " + before + " before", samples[0][dim + 4] > before);
		int nLogPdfs = OneLiners.linesFromFile(mcmc + "/logPdfNames.txt").length;
		double[][] logPdfs = BinaryMatrixFile.mustLoad(mcmc + "/logPdfs.bin", false);
		assertEquals(samples.length, logPdfs.length);
		for (double[] row : logPdfs)
			assertEquals(nLogPdfs, row.length);
		for (String name : new String[] { "ne", "Te" }) {
			double[][] trace = BinaryMatrixFile.mustLoad(mcmc + "/" + name + "-samples.bin", false);
			assertEquals(samples.length + 1, trace.length);
			assertEquals(13, trace[0].length);
		}
		assertTrue(new File(mcmc + "/paramSpace.txt").isFile());
		assertTrue(new File(mcmc + "/logPs.txt").isFile());
		assertTrue(new File(out + "/ga/progress.bin").isFile());

		// reSample keeps each input sample's time and logP
		String re = out + "/resample";
		a.reSample(mcmc, 0, 3, re, 1, new LogPdfFunction(a.g), 3000);
		double[][] resampled = BinaryMatrixFile.mustLoad(re + "/samples.bin", false);
		assertEquals(3, resampled.length);
		for (int i = 0; i < 3; i++) {
			assertEquals(dim + 3, resampled[i].length);
			assertEquals(samples[i][dim + 3], resampled[i][dim + 1], 0);
			assertEquals(samples[i][dim + 4], resampled[i][dim + 2], 0);
		}
	}
}
