/*
 * Stand-in for lgidmath, the external MPI program that ClusterLinearGaussianInversion's dMath mode
 * runs on the slaves (setting minerva.cluster.linearGuassian.dMath.lgidmath, started through
 * minerva.cluster.mpirun; launcher stubs/bin/lgidmath). It solves the posterior in one process
 * with Jama instead of a distributed solver.
 */
package standin.lgidmath;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;

import Jama.Matrix;
import oneLiners.BinaryMatrixFile;
import oneLiners.OneLiners;

/**
 * Arguments, as LGSlaveModule writes them into the MPI app file: dataDir Y|N nProcRows nProcCols
 * blockSize [debug] [getPostCov]. Every rank's dataDir holds partM.bin (rows: dim, then column dim
 * of M). The primary rank (Y) also has covDInvDiag.bin, priorMean.bin,
 * covPriorInv-blockSparse.bin, D.bin, P0.bin and D0.bin. In the real program the other ranks send
 * their rows over MPI. Here the primary reads them from the other ranks' dataDirs, which it takes
 * from the app file that MpiRun names in STANDIN_MPI_APPFILE. It writes posteriorMean.bin (one
 * row) and, with getPostCov, posteriorCov.bin. Other ranks do nothing.
 */
public class LgiDMath {
	public static void main(String[] args) throws IOException {
		String dir = args[0];
		if (!args[1].equals("Y"))
			return;
		boolean getPostCov = false;
		for (int i = 5; i < args.length; i++)
			getPostCov |= args[i].equals("getPostCov");

		double[] w = BinaryMatrixFile.load(dir + "/covDInvDiag.bin", true)[0];
		double[] pm = BinaryMatrixFile.load(dir + "/priorMean.bin", false)[0];
		double[] d = BinaryMatrixFile.load(dir + "/D.bin", false)[0];
		double[] p0 = BinaryMatrixFile.load(dir + "/P0.bin", false)[0];
		double[] d0 = BinaryMatrixFile.load(dir + "/D0.bin", false)[0];
		int nP = pm.length, nD = d.length;

		// M [nData x nParams], column by column from every rank's rows
		Matrix m = new Matrix(nD, nP);
		int nRows = 0, nRanks = 0;
		for (String line : OneLiners.linesFromFile(System.getenv("STANDIN_MPI_APPFILE"))) {
			String[] t = line.trim().split("\\s+");
			for (int i = 1; i < t.length; i++)
				if (t[i].equals("Y") || t[i].equals("N")) {
					nRanks++;
					for (double[] row : BinaryMatrixFile.load(t[i - 1] + "/partM.bin", false)) {
						for (int j = 0; j < nD; j++)
							m.set(j, (int) row[0], row[j + 1]);
						nRows++;
					}
					break;
				}
		}
		if (nRows != nP)
			throw new IllegalStateException("lgidmath stand-in: " + nRows + " rows of M for " + nP + " parameters");

		// A = M' W M + covPriorInv, b = M' W (D - D0 - M (priorMean - P0))
		Matrix mtw = m.transpose();
		for (int j = 0; j < nD; j++)
			for (int i = 0; i < nP; i++)
				mtw.set(i, j, mtw.get(i, j) * w[j]);
		Matrix a = mtw.times(m).plus(loadBlockSparse(dir + "/covPriorInv-blockSparse.bin"));
		double[] dp = new double[nP];
		for (int i = 0; i < nP; i++)
			dp[i] = pm[i] - p0[i];
		double[] md = m.times(new Matrix(dp, nP)).getColumnPackedCopy();
		double[] r = new double[nD];
		for (int j = 0; j < nD; j++)
			r[j] = d[j] - d0[j] - md[j];
		Matrix cov = a.inverse();
		double[] mean = cov.times(mtw.times(new Matrix(r, nD))).getColumnPackedCopy();
		for (int i = 0; i < nP; i++)
			mean[i] += pm[i];

		BinaryMatrixFile.write(dir + "/posteriorMean.bin", new double[][] { mean }, false);
		if (getPostCov)
			BinaryMatrixFile.write(dir + "/posteriorCov.bin", cov.getArray(), false);
		System.out.println("lgidmath stand-in: " + nP + " parameters, " + nD + " data, M rows from " + nRanks + " ranks.");
	}

	/** seed.matrix.BlockSparseMatrix.outputCompactBinary: LE nRows, nCols, nBlocks, then per block r0, c0, nr, nc and nr*nc doubles. */
	static Matrix loadBlockSparse(String file) throws IOException {
		ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(Paths.get(file))).order(ByteOrder.LITTLE_ENDIAN);
		Matrix s = new Matrix(b.getInt(), b.getInt());
		for (int n = b.getInt(); n > 0; n--) {
			int r0 = b.getInt(), c0 = b.getInt(), nr = b.getInt(), nc = b.getInt();
			for (int i = 0; i < nr; i++)
				for (int j = 0; j < nc; j++)
					s.set(r0 + i, c0 + j, b.getDouble());
		}
		return s;
	}
}
