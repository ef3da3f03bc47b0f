/*
 * Integration tests that run the same checks on three Equilibrium sources for one pulse and time:
 * an external flush, one fed by JetMDSFetcher, and an EquilibriumCache first built over the latter
 * and then rebuilt from its file alone. Each check samples psi or current on a 50x50 R-Z grid
 * built by makeGrid, writes contour and vector-potential files under the tests output path, and
 * traces the last closed contour inside a first-wall outline fetched from XBase. The grid fields
 * R, Z, allR, allZ and f are shared state refilled before each use.
 */
package tests;

import garlenex.contouring.BoundedContouring;
import garlenex.contouring.ContourCollector;
import garlenex.contouring.Contouring;
import garlenex.contouring.SVGLineWriter;

import java.io.File;

import junit.framework.TestCase;

import mds.JetMDSFetcher;

import oneLiners.AsciiMatrixFile;
import oneLiners.BinaryMatrixFile;
import oneLiners.OneLiners;

import seed.minerva.MinervaRuntimeException;
import seed.minerva.MinervaSettings;
import seed.minerva.diagnostics.ServiceManager;
import seed.minerva.efitFlush.Equilibrium;
import seed.minerva.efitFlush.EquilibriumCache;
import seed.minerva.efitFlush.JavaFlushByMDSPlus;
import seed.minerva.efitFlush.JavaFlushExternal;
import seed.ws.math.types.Points;
import seed.ws.math.types.Vector;
import seed.ws.xbase.server.XBase_PortType;
import seed.ws.xbase.types.Token;

public class EfitFlushTests extends TestCase {

	JetMDSFetcher jmds;
	String outPath;

	/**
	 * These bounds also form the SVG bounding box {R0, Z0, R1, Z1} and are passed to
	 * BoundedContouring, so they must stay consistent with the grid makeGrid builds.
	 */
	final int nR = 50;
	final int nZ = 50;
	final double R0 = 1.5;
	final double R1 = 4.5;
	final double Z0 = -2.5;
	final double Z1 = 2.5;
	final int nc = 20;

	/**
	 * Filled by makeGrid and overwritten by getPsiGrid; the helpers read them only after those
	 * calls, so call order matters.
	 */
	double[] R;
	double[] Z;
	double[] allR;
	double[] allZ;
	double[] f;

	public final int pulse = 70545;
	public final double time = 60.0;
	
	@Override
	protected void setUp() throws Exception {
		// Creates the output directory before each test, since every helper writes its files
		// there.
		jmds = ServiceManager.getInstance().getJETMDSFetcher();
		outPath = MinervaSettings.getTestsOutputPath() + "/efit-flush/";
		new File(outPath).mkdirs();
	}
	
	public void testJavaFlushExternal() {
		JavaFlushExternal jflush = new JavaFlushExternal(jmds, pulse, time);
		doEquilibriumTest(jflush);
		saveVectorPotential(jflush, outPath + "/vectorPotential-");
		doContouring(jflush, outPath + "/contours-externflush-psi", false);
		doContouring(jflush, outPath + "/contours-externflush-J", true);
		doFindLCFS(jflush, outPath + "/contours-externflush-lcfs");
	}

	public void testJavaFlushMDSPlus() {
		Equilibrium jflush = new JavaFlushByMDSPlus(jmds, pulse, time);
		doEquilibriumTest(jflush);
		saveVectorPotential(jflush, outPath + "/vectorPotential-");
		doContouring(jflush, outPath + "/contours-mdsflush-psi", false);
		doContouring(jflush, outPath + "/contours-mdsflush-J", true);
		doFindLCFS(jflush, outPath + "/contours-mdsflush-lcfs");
	}

	public void testJavaFlushMDSPlusThroughCache() {
		String equCacheFile = outPath + "/tmpEquCache.bin";
		// Removes any cache file left by an earlier run before the first EquilibriumCache is built
		// over jflush.
		new File(equCacheFile).delete();

		Equilibrium jflush = new JavaFlushByMDSPlus(jmds, pulse, time);
		Equilibrium equCache = new EquilibriumCache(equCacheFile, jflush, false);
		doEquilibriumTest(equCache);
		doContouring(equCache, outPath + "/contours-mdsflush-cached-psi", false);
		doContouring(equCache, outPath + "/contours-mdsflush-cached-J", true);
		doFindLCFS(equCache, outPath + "/contours-mdsflush-cached-lcfs");
		
		new JetMDSFetcher(null, -1, ServiceManager.getDataSignalsCachePath());
		
		// Second cache has no source equilibrium, so it must read from the cache file
		Equilibrium equCache2 = new EquilibriumCache(equCacheFile, null, false);
		doEquilibriumTest(equCache2);
		doContouring(equCache2, outPath + "/contours-mdsflush-cached-psi", false);
		doContouring(equCache2, outPath + "/contours-mdsflush-cached-J", true);
		doFindLCFS(equCache2, outPath + "/contours-mdsflush-cached-lcfs");
	}
	
	/**
	 * Sanity checks only: the magnetic axis must lie within R 2 to 4 and Z -1 to 1, and at (2.0,
	 * 0) the toroidal field must dominate the poloidal one and BZ must exceed BR; note B is
	 * sampled at Z 0 while psi uses Z 0.1.
	 */
	public void doEquilibriumTest(Equilibrium equ) {
		double R = 2.0;
		double Z = 0.1;

		equ.multiPsi(new double[]{3,3.1,3.2}, new double[]{0,0.1,0.2});
		double[] pos = equ.magAxis();
		double[] B = equ.singleB(R, 0);
		double psi = equ.singlePsi(R, Z);
		double psiLCFS = equ.getPsiLCFS();
		double psiMagAxis = equ.getPsiMagAxis();

		System.out.println("Mag axis pos = " + pos[0] + ", " + pos[1] + "\n" +
				"at (" + R + "," + Z + "):\n" + "BR = " + B[0] +
				", Bphi = " + B[1] + ", BZ = " + B[2] + "\n" +
				"psi = " + psi + "\n" + "psiLCFS = " + psiLCFS +
				", psiMagAxis = " + psiMagAxis);

		assertTrue("Mag axis pos not in middle of vessel (" + pos[0] + "," + pos[1] + ")",
			pos[0] > 2.0 && pos[0] < 4.0 && pos[1] > -1 && pos[1] < 1);

		assertTrue("Toroidal field should be bigger than poloidal",
				B[1]*B[1] > B[0]*B[0] + B[2]*B[2]);
		
		assertTrue("Poloidal field ought to be mostly verticle on midplane.",
				B[2] > B[0]);
		
	}

	public void makeGrid() {
		R = OneLiners.linSpace(R0, R1, nR);
		Z = OneLiners.linSpace(Z0, Z1, nZ);
		allR = new double[nR*nZ];
		allZ = new double[nR*nZ];
		f = new double[nR*nZ];

		// Row-major flattening with R varying fastest: index i*nR+j holds (R[j], Z[i]); for
		// example i=1, j=2 gives index 52 at (R[2], Z[1]).
		for (int i = 0; i < nZ; i++) {
			for (int j = 0; j < nR; j++) {
				allR[i*nR+j] = R[j];
				allZ[i*nR+j] = Z[i];
			}
		}
	}
	
	public void getPsiGrid(Equilibrium equ, boolean jtor) {
		makeGrid();
		if (jtor) {
			// Only row 1 of the multiJ result is kept; with jtor false, f instead holds psi at
			// each flattened grid point.
			double[][] J = equ.multiJ(allR, allZ);
			f = J[1];
		} else {
			f = equ.multiPsi(allR, allZ);
		}
	}
	
	public void saveVectorPotential(Equilibrium equ, String filePrefix) {
		makeGrid();
		// Components 0, 1 and 2 of A are unflattened to nR by nZ and written to the Ar, Aphi and
		// Az files.
		double[][] A = equ.vectorPotential(allR, allZ, 1e-4);

		BinaryMatrixFile.mustWrite(filePrefix + "Ar.bin", OneLiners.unflatten(A[0], nR, nZ), true);
		BinaryMatrixFile.mustWrite(filePrefix + "Aphi.bin", OneLiners.unflatten(A[1], nR, nZ), true);
		BinaryMatrixFile.mustWrite(filePrefix + "Az.bin", OneLiners.unflatten(A[2], nR, nZ), true);
	}

	public void doContouring(Equilibrium equ, String outFile, boolean jtor) {

		getPsiGrid(equ, jtor);

		AsciiMatrixFile.mustWrite(outFile + "-data.txt", new double[][]{f}, true);

		// Levels are nc values spaced between the minimum and maximum of f returned by getRange.
		double[] rangeF = OneLiners.getRange(f);
		System.out.println(outFile + "\t" + rangeF[0] + "\t" + rangeF[1]);

		double[] c = OneLiners.linSpace(rangeF[0], rangeF[1], nc);
		ContourCollector contours = new ContourCollector();
		// Contouring receives the 1D R and Z axes with the flattened f, whose layout from makeGrid
		// puts R fastest.
		Contouring cntr = new Contouring(contours, R, Z, f);
		cntr.getAllContours(c);

		double[][] dataOut = contours.getPackedArrays(0);
		BinaryMatrixFile.mustWrite(outFile + ".bin", dataOut, true);

		contours.writeSVGAllContours(outFile + ".svg", new double[]{R0, Z0, R1, Z1}, true);
	}

	private double[][] toArray(Vector[] vectors) {
		// Rows hold the X, Y and Z coordinates of the vectors.
		double[][] ret = new double[3][vectors.length];
		for (int i = 0; i < vectors.length; i++) {
			ret[0][i] = vectors[i].getX();
			ret[1][i] = vectors[i].getY();
			ret[2][i] = vectors[i].getZ();
		}
		return ret;
	}

	public void doFindLCFS(Equilibrium equ, String outFile) {

		// Get first wall geometry
		String firstWallId = "jet.geometry.firstwall";
		double[] bx, by;

		// psi is sampled first because BoundedContouring below reads f together with the grid
		// bounds.
		getPsiGrid(equ, false);
		
		XBase_PortType xbase;
		xbase = ServiceManager.getInstance().getXBase();
		Token token = ServiceManager.getInstance().getXBaseToken(null, null, null, null);
		try {
			// X is used as major radius and Z as vertical height
			Points wall = (Points)xbase.getEntity(token, firstWallId, null);
			// Only the X and Z wall coordinates are used as the boundary outline; Y is dropped.
			double[][] firstwall = new double[][] { wall.getX(), wall.getY(), wall.getZ() };
			bx = firstwall[0];
			by = firstwall[2];
		} catch (Exception ex) {
			// Any failure fetching the wall is rethrown as an unchecked MinervaRuntimeException,
			// so the test fails.
			ex.printStackTrace();
			throw new MinervaRuntimeException("Error connecting to xbase: " +
					ex.getMessage());
		}

		// Contour the last closed contour
		ContourCollector contours = new ContourCollector();
		BoundedContouring bcntr = new BoundedContouring(contours, R0, R1, nR,
				Z0, Z1, nZ, f, bx, by);
		// The collector serves three outputs: the last closed contour, the first open contour,
		// then this call repeated with its final flag true; clear() between them keeps each SVG to
		// one run's contours.
		bcntr.getLastClosedContour(false, 40, 1e-5, false);

		double[][] dataOut = contours.getPackedArrays(0);
		BinaryMatrixFile.mustWrite(outFile + ".bin", dataOut, true);

		double[] bbox = new double[]{R0, Z0, R1, Z1};
		contours.writeSVGAllContours(outFile + ".svg", bbox, true);

		contours.clear();
		bcntr.traceFirstOpenContourComplete();
		contours.writeSVGAllContours(outFile + "-fofs.svg", bbox, true);

		contours.clear();
		bcntr.getLastClosedContour(false, 40, 1e-5, true);
		contours.writeSVGAllContours(outFile + "-attempts.svg", bbox, true);
		
		// The wall outline goes to its own SVG with the same bounding box; destroy() is called
		// once its single line is added.
		SVGLineWriter boundSVG = new SVGLineWriter(outFile + "-firstwall.svg", bbox);
		boundSVG.addLine(bx, by);
		boundSVG.destroy();
	}

}
