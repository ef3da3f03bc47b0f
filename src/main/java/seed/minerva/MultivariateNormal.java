package seed.minerva;

import java.lang.reflect.Field;
import java.util.Arrays;

import oneLiners.OneLiners;

import seed.matrix.CholeskyDecomposition;
import seed.matrix.LUDecomposition;
import seed.matrix.LowerSymmetricDenseMatrix;
import seed.matrix.Mat;
import seed.matrix.Matrix;
import seed.minerva.nodetypes.DoubleArray;
import seed.minerva.nodetypes.DoubleMatrix;
import seed.minerva.nodetypes.DoubleValue;

/**
 * Multivariate normal node. The covariance comes from one of: a full covariance matrix, its
 * diagonal, a single variance for every element (all three on "cov", bound in order to cov,
 * covdiag and var) or a precision matrix ("invcov", which takes precedence when both are
 * connected). With "enable" connected, full-length inputs are reduced to the enabled entries.
 */
public class MultivariateNormal extends Multivariate {

	public static final String MEAN = "mean";
	public static final String COV = "cov";
	public static final String INVCOV = "invcov";

	DoubleArray mean;
	DoubleMatrix cov;
	DoubleArray covdiag;
	DoubleValue var;
	DoubleMatrix invcov;

	/** The (reduced) mean. */
	double[] meanArray;
	/** Copy of the matrix input last factorised, so an unchanged matrix is not factorised again. */
	double[][] matrixInput;
	/** Covariance and precision; for a matrix input one is given, the other inverted when first needed. */
	double[][] covArray, covInvArray;
	/** Lower Cholesky factor of the covariance, made when first needed. */
	double[][] choleskyLower;
	/** Set (with the inverse) for the diagonal inputs covdiag and var, else null. */
	double[] covdiagArray, covinvdiagArray;
	double logAbsCovDeterminant;
	boolean spd;

	static final double LOG_TWO_PI = Math.log(2 * Math.PI);

	public MultivariateNormal() {
		this(null, "MultivariateNormal", null, null, null, null, 2);
	}

	public MultivariateNormal(String name) {
		this(null, name, null, null, null, null, 2);
	}

	public MultivariateNormal(Graph g, String name) {
		this(g, name, null, null, null, null, 2);
	}

	/** cov may be a DoubleMatrix, a DoubleArray (diagonal) or a DoubleValue (single variance). */
	public MultivariateNormal(Graph g, String name, Node mean, Node cov, double[] value, int status) {
		this(g, name, mean, cov, null, value, status);
	}

	/**
	 * @param g graph to add this node to, or null
	 * @param status 1 marks the node as observed
	 */
	public MultivariateNormal(Graph g, String name, Node mean, Node cov, Node invcov, double[] value, int status) {
		super(name);
		addConnectionPoint(new ConnectionPoint(MEAN, DoubleArray.class, false, getField("mean")));
		addConnectionPoint(new ConnectionPoint(COV, new Class[] {DoubleMatrix.class, DoubleArray.class, DoubleValue.class}, true,
				new Field[] {getField("cov"), getField("covdiag"), getField("var")}));
		addConnectionPoint(new ConnectionPoint(INVCOV, DoubleMatrix.class, true, getField("invcov")));
		if (g != null)
			g.addNode(this);
		if (mean != null)
			setConnection(MEAN, mean);
		if (cov != null)
			setConnection(COV, cov);
		if (invcov != null)
			setConnection(INVCOV, invcov);
		if (status == 1)
			setObserved(true);
		if (value != null)
			setDoubleArray(value);
	}

	@Override
	public void updateState() {
		super.updateState();
		boolean enableChanged = isAncestorChanged(ENABLE);
		if (isAncestorChanged(MEAN) || enableChanged) {
			double[] m = mean == null ? null : mean.getDoubleArray(); // a bound getter may give null
			meanArray = m == null ? null : reduce(m);
			if (meanArray != null && (value == null || value.length != meanArray.length))
				value = new double[meanArray.length];
		}
		if (isAncestorChanged(COV) || isAncestorChanged(INVCOV) || enableChanged || var != null && isAncestorChanged(MEAN)) {
			// a getter bound to cov or invcov may return null: the other input is used then
			double[][] m = invcov == null ? null : invcov.getDoubleMatrix();
			boolean inverse = m != null;
			if (m == null && cov != null)
				m = cov.getDoubleMatrix();
			double[] d = covdiag == null ? null : covdiag.getDoubleArray();
			if (m != null) {
				m = reduce(m);
				if (covdiagArray != null || !Arrays.deepEquals(m, matrixInput)) {
					matrixInput = m;
					// symmetric from the lower triangle
					Matrix sm = new LowerSymmetricDenseMatrix(m);
					covArray = inverse ? null : sm.toArray();
					covInvArray = inverse ? sm.toArray() : null;
					covdiagArray = covinvdiagArray = null;
					choleskyLower = null;
					spd = new CholeskyDecomposition(sm).isSPD();
					double logDet = Math.log(Math.abs(new LUDecomposition(sm).det()));
					logAbsCovDeterminant = inverse ? -logDet : logDet;
				}
			} else if (d != null || var != null) {
				covdiagArray = d != null ? reduce(d).clone() : OneLiners.fillArray(var.getDouble(), meanArray.length);
				covinvdiagArray = new double[covdiagArray.length];
				logAbsCovDeterminant = 0;
				for (int i = 0; i < covdiagArray.length; i++) {
					covinvdiagArray[i] = 1.0 / covdiagArray[i];
					logAbsCovDeterminant += Math.log(covdiagArray[i]);
				}
				matrixInput = covArray = covInvArray = choleskyLower = null;
				spd = true;
			}
		}
	}

	/** As reduce(double[]), always returning a copy. */
	private double[][] reduce(double[][] a) {
		return enableIndicies != null && a.length != enableIndicies.length ? shuffleSquareMatrix(a, enableIndicies, null) : OneLiners.copyArray(a);
	}

	@Override
	public double logPdf(double[] x) {
		update();
		double[] d = new double[x.length];
		for (int i = 0; i < d.length; i++)
			d[i] = x[i] - meanArray[i];
		double q = 0;
		if (covinvdiagArray != null) {
			for (int i = 0; i < d.length; i++)
				q += covinvdiagArray[i] * d[i] * d[i];
		} else {
			double[][] p = precision();
			for (int i = 0; i < d.length; i++) {
				double s = 0;
				for (int j = 0; j < d.length; j++)
					s += p[i][j] * d[j];
				q += d[i] * s;
			}
		}
		return -0.5 * (q + logAbsCovDeterminant + d.length * LOG_TWO_PI);
	}

	/** Draws mean + L z with L the lower Cholesky factor of the covariance. */
	@Override
	public double[] sample() {
		update();
		if (!spd)
			throw new MinervaRuntimeException("Covariance matrix of " + getPath() + " is not symmetric positive definite");
		int n = meanArray.length;
		double[] z = new double[n];
		for (int i = 0; i < n; i++)
			z[i] = RandomManager.instance().nextNormal(0, 1);
		double[] ret = meanArray.clone();
		if (covdiagArray != null) {
			for (int i = 0; i < n; i++)
				ret[i] += Math.sqrt(covdiagArray[i]) * z[i];
			return ret;
		}
		if (choleskyLower == null)
			choleskyLower = new CholeskyDecomposition(new LowerSymmetricDenseMatrix(covariance())).getL().toArray();
		for (int i = 0; i < n; i++)
			for (int j = 0; j <= i; j++)
				ret[i] += choleskyLower[i][j] * z[j];
		return ret;
	}

	private double[][] covariance() {
		if (covArray == null)
			covArray = Mat.inv(new LowerSymmetricDenseMatrix(covInvArray)).toArray();
		return covArray;
	}

	private double[][] precision() {
		if (covInvArray == null)
			covInvArray = Mat.inv(new LowerSymmetricDenseMatrix(covArray)).toArray();
		return covInvArray;
	}

	private static double[][] diagonalMatrix(double[] d) {
		double[][] m = new double[d.length][d.length];
		for (int i = 0; i < d.length; i++)
			m[i][i] = d[i];
		return m;
	}

	private static double[] diagonal(double[][] m) {
		double[] d = new double[m.length];
		for (int i = 0; i < d.length; i++)
			d[i] = m[i][i];
		return d;
	}

	/** True for covdiag or var; otherwise whether the strict lower triangle of cov (or invcov) is zero. */
	public boolean isDiagonal() {
		update();
		if (covdiagArray != null)
			return true;
		double[][] a = covArray != null ? covArray : covInvArray;
		for (int i = 0; i < a.length; i++)
			for (int j = 0; j < i; j++)
				if (Math.abs(a[i][j]) > 1.0e-24)
					return false;
		return true;
	}

	/** The mean (enabled entries); the internal array. */
	@Override
	public double[] mean() {
		update();
		return meanArray;
	}

	/** Square roots of the covariance diagonal. */
	@Override
	public double[] sigma() {
		double[] s = covDiag().clone();
		for (int i = 0; i < s.length; i++)
			s[i] = Math.sqrt(s[i]);
		return s;
	}

	/** A copy of the covariance matrix. */
	public double[][] cov() {
		update();
		return covdiagArray != null ? diagonalMatrix(covdiagArray) : OneLiners.copyArray(covariance());
	}

	public double[][] getCov() {
		return cov();
	}

	/** The covariance diagonal; for covdiag and var inputs the internal array. */
	public double[] covDiag() {
		update();
		return covdiagArray != null ? covdiagArray : diagonal(covariance());
	}

	public double[] getCovDiag() {
		return covDiag();
	}

	/** A copy of the precision (inverse covariance) matrix. */
	public double[][] getInvCov() {
		update();
		return covinvdiagArray != null ? diagonalMatrix(covinvdiagArray) : OneLiners.copyArray(precision());
	}

	/** The diagonal of the precision matrix; for covdiag and var inputs the internal array. */
	public double[] getInvCovDiag() {
		update();
		return covinvdiagArray != null ? covinvdiagArray : diagonal(precision());
	}

	/** Full-length mean, disabled entries set to the disable replacement value. */
	public double[] meanRaw() {
		update();
		if (enableIndicies == null)
			return meanArray;
		return unshuffleArray(meanArray, enableIndicies, enable.getBooleanArray().length, disableReplacementValue);
	}

	/** (value - mean) / sigma per element; the covariance must be diagonal. */
	public double[] diffNormalised() {
		update();
		if (!isDiagonal())
			throw new MinervaRuntimeException("Covariance matrix of " + getPath() + " must be diagonal for normalised differences");
		double[] w = covinvdiagArray != null ? covinvdiagArray : covArray != null ? Mat.divide(1.0, diagonal(covArray)) : diagonal(covInvArray);
		double[] ret = new double[meanArray.length];
		for (int i = 0; i < ret.length; i++)
			ret[i] = Math.sqrt(w[i]) * (value[i] - meanArray[i]);
		return ret;
	}

	/** Whether the covariance is symmetric positive definite. */
	@Override
	public boolean isNormalised() {
		update();
		return spd;
	}
}
