package utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import descriptors.JET.PPFDesc;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oneLiners.AsciiMatrixFile;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import signals.JET.PPF;
import standin.flush.AnalyticEquilibrium;
import standin.mds.MdsStandInServer;
import tests.StandInFixtures;

/**
 * FlushGetPoints writes R Z psiN BR Bphi BZ of an EFIT slice (chosen by time or by index) at
 * the points of its input file, through the flushReq stand-in, and later runs from its
 * equilibrium cache alone.
 */
public class FlushGetPointsTest {
	private static final double[][] POINTS = { { 2.96, 0.24 }, { 2.0, 0.0 }, { 3.5, 0.5 }, { 3.1, -0.9 } };
	private static StandInFixtures standIns;
	private static String dir, data;

	@BeforeClass
	public static void writeData() throws Exception {
		standIns = new StandInFixtures();
		dir = standIns.dir;
		data = StandInFixtures.copyExampleData(standIns.data) + "/";
		// A second EFIT source, DDA eftm: the same slices with the axis 10 cm further out.
		Path efit = Paths.get(data + "jet/70545/ppf/efit"), eftm = Paths.get(data + "jet/70545/ppf/eftm");
		Files.createDirectories(eftm);
		for (String f : efit.toFile().list())
			Files.copy(efit.resolve(f), eftm.resolve(f));
		PPF rmag = new PPF(data, new PPFDesc(70545, "efit", "rmag"));
		float[] r = (float[]) rmag.getData();
		for (int i = 0; i < r.length; i++) r[i] += 0.1f;
		new PPF(new PPFDesc(70545, "eftm", "rmag"), r, rmag.getTVector()).writeToCache(data);
		AsciiMatrixFile.mustWrite(dir + "/points.txt", POINTS, false);
	}

	@AfterClass
	public static void restore() throws Exception {
		standIns.stop();
	}

	@Test
	public void timeAndIndexModeThenEquilibriumCacheAlone() throws Exception {
		String cache = dir + "/cache";
		MdsStandInServer server = new MdsStandInServer(0, data);
		server.start();
		String port = Integer.toString(server.getPort());
		try {
			run("60.0", "time.txt", cache, port); // the slice at 60 s is index 1
			run("2", "index.txt", cache, port);
		} finally {
			server.stop();
		}
		check("time.txt", "efit", 1);
		check("index.txt", "efit", 2);
		assertEquals("psiN on the axis", 0, AsciiMatrixFile.mustLoad(dir + "/time.txt", false)[0][2], 1e-6);
		assertTrue(new File(cache + "/jet/70545/equCache/70.000").isFile());

		// The server is gone and flushReq cannot start: every point must come from the caches.
		standIns.set("minerva.flush.command", dir + "/no-flushReq");
		run("60.0", "time2.txt", cache, port);
		run("2", "index2.txt", cache, port);
		standIns.set("minerva.flush.command", StandInFixtures.flushCommand());
		check("time2.txt", "efit", 1);
		check("index2.txt", "efit", 2);
	}

	@Test
	public void eachEfitSourceHasItsOwnEquilibriumCache() throws Exception {
		String cache = dir + "/cache-sources";
		MdsStandInServer server = new MdsStandInServer(0, data);
		server.start();
		String port = Integer.toString(server.getPort());
		try {
			run("60.0", "efit.txt", cache, port);
			run("60.0", "eftm.txt", cache, port, "eftm");
		} finally {
			server.stop();
		}
		check("efit.txt", "efit", 1);
		check("eftm.txt", "eftm", 1);
	}

	/** FlushGetPoints pulse timeOrIndex points.txt out cache 127.0.0.1 port [dda]. */
	private static void run(String timeOrIndex, String out, String cache, String port, String... dda) {
		List<String> args = new ArrayList<String>(Arrays.asList("70545", timeOrIndex, dir + "/points.txt", dir + "/" + out, cache, "127.0.0.1", port));
		args.addAll(Arrays.asList(dda));
		FlushGetPoints.main(args.toArray(new String[0]));
	}

	/** Each output row must be R, Z, then psiN, BR, Bphi, BZ of the analytic equilibrium of the slice. */
	private static void check(String out, String dda, int slice) throws Exception {
		AnalyticEquilibrium equ = AnalyticEquilibrium.atIndex(data, 70545, dda, "", 0, slice);
		double[][] rows = AsciiMatrixFile.mustLoad(dir + "/" + out, false);
		assertEquals(POINTS.length, rows.length);
		for (int i = 0; i < POINTS.length; i++) {
			double[] v = equ.at(POINTS[i][0], POINTS[i][1]);
			double[] expected = { POINTS[i][0], POINTS[i][1], v[0], v[1], v[2], v[3] };
			for (int k = 0; k < 6; k++)
				assertEquals(out + " row " + i + " column " + k, expected[k], rows[i][k], 1e-12);
		}
	}
}
