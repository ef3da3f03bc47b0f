/*
 * JUnit round-trip check of DataMatrix HDF5 storage. A random 6x8x3 int matrix with byte, double
 * and String coordinate vectors is written to the temp directory with compression off, reread
 * through the file-name constructor, and compared coordinate by coordinate and element by element.
 * A 2x2 String matrix is then written with no coordinates and must read back with its rank, its
 * values and null coordinates.
 */
package tests;

import base.DataMatrix;

import java.io.IOException;
import java.util.Random;

import junit.framework.TestCase;

public class DataMatrixReadWriteTest extends TestCase {

	public void testDataMatrixReadWrite() throws IOException {
		try {
			Random randGen = new Random();
			String fileName = System.getProperty("java.io.tmpdir") + "/dataMatrixIntTest.h5";
			System.out.println(fileName);
			byte[] xvec = new byte[]{10, 11, 12, 13, 14, 15};
			double[] yvec = new double[]{0, 0.01, 0.02, 0.03, 0.04, 0.05, 0.06, 0.07};
			String[] zvec = new String[]{"first", "second", "third"};
			// Axis lengths 6, 8 and 3 match xvec, yvec and zvec, so coordinate vector i has the
			// length of dimension i.
			int[][][] intTest = new int[6][8][3];
			for (int i = 0; i < 6; i++)
				for (int j = 0; j < 8; j++)
					for (int k = 0; k < 3; k++)
						intTest[i][j][k] = randGen.nextInt(65536);
	
			DataMatrix intDM = new DataMatrix(intTest);
			intDM.setCoords(2, zvec);
			intDM.setCoords(1, yvec);
			intDM.setCoords(0, xvec);
			// Compression is switched off only for the int matrix; the String matrix below is
			// written with default settings.
			intDM.disableCompression();
			intDM.writeToHD5(fileName);
	
			DataMatrix reReadDM = new DataMatrix(fileName);
			String[] z = (String[])reReadDM.getCoords(2);
			for (int i = 0; i < z.length; i++)
				assertTrue("Integer Matrix z Coord Readback", z[i].equals(zvec[i]));
	
			double[] y = (double[])reReadDM.getCoords(1);
			for (int i = 0; i < y.length; i++)
				assertTrue("Integer Matrix y Coord Readback", y[i] == yvec[i]);
	
			byte[] x = (byte[])reReadDM.getCoords(0);
			for (int i = 0; i < x.length; i++)
				assertTrue("Integer Matrix x Coord Readback", x[i] == xvec[i]);

			int[][][] iData = (int[][][])reReadDM.getData();
			assertTrue("Integer Matrix Readback rank check", reReadDM.getRank() == 3);
			for (int i = 0; i < iData.length; i++)
				for (int j = 0; j < iData[i].length; j++)
					for (int k = 0; k < iData[i][j].length; k++)
						assertTrue("Integer Matrix Readback data check", iData[i][j][k] == intTest[i][j][k]);


			fileName = System.getProperty("java.io.tmpdir") + "/dataMatrixStrTest.h5";
			String[][] strTest = new String[][]{{"cow", "pig"}, {"turnip", "potato"}};
			DataMatrix strTestDM = new DataMatrix(strTest);
			strTestDM.writeToHD5(fileName);
			reReadDM = new DataMatrix(fileName);
			assertTrue("String Matrix Readback rank check", reReadDM.getRank() == 2);
			String[][] strData = (String[][])reReadDM.getData();
			for (int i = 0; i < strData.length; i++)
				for (int j= 0; j < strData[i].length; j++)
					assertTrue("String Matrix Readback data check", strTest[i][j].equals(strData[i][j]));

			// No coordinates were ever set on strTestDM, so both axes are expected to read back as
			// null.
			assertTrue("String Matrix Readback y coords check", reReadDM.getCoords(0) == null);
			assertTrue("String Matrix Readback x coords check", reReadDM.getCoords(1) == null);
		} catch (RuntimeException e) {
			// Runtime failures are printed and then rethrown, so JUnit still records the test as
			// failed.
			e.printStackTrace();
			throw e;
		}
	}
}
