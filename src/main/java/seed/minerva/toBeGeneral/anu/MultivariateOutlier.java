package seed.minerva.toBeGeneral.anu;

import java.lang.reflect.Field;
import java.util.Arrays;

import oneLiners.OneLiners;

import seed.matrix.CholeskyDecomposition;
import seed.matrix.DenseMatrix;
import seed.matrix.DiagonalMatrix;
import seed.matrix.LUDecomposition;
import seed.matrix.LowerSymmetricDenseMatrix;
import seed.matrix.Mat;
import seed.matrix.Matrix;
import seed.minerva.ConnectionPoint;
import seed.minerva.Graph;
import seed.minerva.MinervaRuntimeException;
import seed.minerva.MinervaSettings;
import seed.minerva.Multivariate;
import seed.minerva.Node;
import seed.minerva.RandomManager;
import seed.minerva.nodetypes.DoubleArray;
import seed.minerva.nodetypes.DoubleMatrix;
import seed.minerva.nodetypes.DoubleValue;

/**
 * Multivariate normal node whose covariance comes from one of four inputs: a full covariance
 * matrix, a diagonal array, a single variance for every element, or a precision matrix. When the
 * matrix is not symmetric positive definite, logPdf switches to a substitute form.
 */
public class MultivariateOutlier extends Multivariate {
	/** The mean of the multivariate normal variable */
	DoubleArray mean;
	/** The covariance matrix of the multivariate normal variable */
	DoubleMatrix cov;
	/** The diagonal of the covariance matrix of the multivariate normal variable */
	DoubleArray covdiag;
	/** The variance of the multivariate normal variable (diagonal with all elements identical) */
	DoubleValue var;
	/** The inverse covariance (precision) matrix of the multivariate normal variable */
	DoubleMatrix invcov;
	
	/** The connection point name for the mean property */
	public static final String MEAN = "mean";
	/** The connection point name for the covariance matrix property */
	public static final String COV = "cov";
	/** The connection point name for the inverse covariance (precision) matrix property */
	public static final String INVCOV = "invcov";
	
	/** The mean vector as a matrix (row matrix). This is used internally. */
	Matrix meanMatrix;
	/** If set, this contains the covariance matrix. COV or INVCOV will be used to get these values */
	Matrix covMatrix;
	/** If set, this contains the precision (inverse covariance) matrix. COV or INVCOV will be used to get these values */
	Matrix covInvMatrix;
	
	/** Cholesky Decomposition (lower triangular) of covariance matrix. Used to generate samples */
	Matrix choleskyLower;
	/** If covdiag or var is set, this is used internally for the diagonal values of the covariance matrix */
	double[] covdiagArray;
	/** If covdiag or var is set, this is used internally for the diagonal values of the inverse covariance matrix */
	double[] covinvdiagArray;
	/** Log of modulus of the determinant of the covariance matrix. This should be automatically set internally. */
	double logAbsCovDeterminant;
	/** Modulus of the determinant of the covariance matrix. */
	double absCovDeterminant;
	/** True if the covariance matrix (or the precision matrix) is symmetric and positive definite. */
	boolean spd;
	/** If set, the logAbsCovDeterminant will be calculated from the covariance information. Default = true */
	boolean tryToNormalise = true;
	/** Whether this distribution is normalised. Not updated internally. */
	boolean normalised = true;
	
	private static double REC_SQRT_TWO_PI = 0.398942280401433; // ~ 1/sqrt(2*PI)
	private static double LN_TWO_PI = 1.837877066409345;  // ~ ln(2*PI)
	
	
	
	public MultivariateOutlier() {
		this(null, "", null, null, null, 2);
	}
	public MultivariateOutlier(String name) {
		this(null, name, null, null, null, 2);
	}

	public MultivariateOutlier(Graph g, String name) {
		this(g, name, null, null, null, 2);
	}
	
	public MultivariateOutlier(Graph g, String name, Node mean, Node cov, double[] value, int status) {
		super(name);
		addConnectionPoint(new ConnectionPoint(MEAN, DoubleArray.class, false, getField("mean")));
		// The COV point accepts three classes, bound in order to cov, covdiag and var. updateState
		// checks them in that order: cov, then covdiag, then var.
		addConnectionPoint(new ConnectionPoint(COV, new Class[] {DoubleMatrix.class, DoubleArray.class, DoubleValue.class}, true, new Field[] {getField("cov"), getField("covdiag"), getField("var")} ));
		addConnectionPoint(new ConnectionPoint(INVCOV, DoubleMatrix.class, true, getField("invcov")));
		
		if (g != null) g.addNode(this);
		
		if (mean != null) setConnection(MEAN, mean);
		if (cov != null) setConnection(COV, cov);
		
		// status 1 = observed
		if (status == 1) setObserved(true);
		
		if (value != null) setDoubleArray(value);
	}

	/**
	 * Fast evaluation of the logarithm of the probability density function with a minimum of internal error checking and possibility of unnormalised distribution. This may be very
	 * dangerous if values are wrong!!!
	 * @param value With correct array length, should produce correct results
	 */
	@Override
	public double logPdf(double[] value) {
		update();
		
		double exp = exponent(value);
		
		if (spd) {
			double logFactor = -0.5 * logAbsCovDeterminant - value.length / 2.0 * Math.log(2.0*Math.PI);
			return logFactor + exp;
		} else { //covariance matrix is not symmetric positive definite, so a substitute form is used
			return Math.log(1-Math.exp(exp)) - Math.log(2) - Math.log(-exp);
		}
	}
	/**
	 * Diagonal inputs (covdiag or var) are always diagonal. Otherwise only the strict lower
	 * triangle of cov, or of invcov when cov is absent, is tested against 1e-24, so one of them
	 * must be connected.
	 */
	public boolean isDiagonal() {
		update();
		if (covdiag != null || var != null) return true;
		double[][] a = cov != null ? cov.getDoubleMatrix() : invcov.getDoubleMatrix();
		double eps = 1.0e-24;
		for (int i = 0; i < a.length; i++) {
			for (int j = 0; j < i; j++) {
				if (a[i][j] < -eps || a[i][j] > eps) return false;
			}
		}
		return true;
	}
	
	/**
	 * Returns -0.5 (x-m)^T P (x-m), where P is the precision. Example: covdiag {4}, value {3},
	 * mean {1} gives -0.5 * 0.25 * 4 = -0.5. With no covariance information at all it returns 0.
	 */
	private double exponent(double[] value) {
		double exp = 0;
		if (var != null || covdiag != null) {
			double[] m = meanMatrix.toArray()[0];
			for (int i = 0; i < value.length; i++) {
				exp += covinvdiagArray[i] * Math.pow((value[i]-m[i]), 2);
			}
			exp = -0.5 * exp;
		} else {
			if (covInvMatrix != null) {
				// The value row minus the mean row, transposed to a column, so x^T P x reduces to
				// a 1x1 matrix.
				Matrix xM = new seed.matrix.DenseMatrix(new double[][] {value}).minus(meanMatrix).transpose();
				exp = -0.5 * xM.transpose().times(covInvMatrix).times(xM).get(0, 0);
			} else if (covMatrix != null) {
				if (MinervaSettings.getDbgLevel() > 2) System.out.print("MVN " + getPath() + ": Inverting covariance matrix..");
				// The inverse is cached in covInvMatrix. updateState clears it whenever a new
				// covariance matrix arrives.
				covInvMatrix = Mat.inv(covMatrix);
				if (MinervaSettings.getDbgLevel() > 2) System.out.println("Done");
				Matrix xM = new seed.matrix.DenseMatrix(new double[][] {value}).minus(meanMatrix).transpose();
				exp = -0.5 * xM.transpose().times(covInvMatrix).times(xM).get(0, 0);
			}
		}
		
		return exp;
	}
	
	public double chi2() {
		return 0;
	}
	
	
	public double chi2Normalised() {
		return 0;
	}
	
	/**
	 * Residuals scaled by 1/sigma per element. Example: variance 4, value 5, mean 1 gives 2.
	 * Throws unless the covariance is diagonal.
	 */
	public double[] diffNormalised() {
		update();
		if (!isDiagonal()) throw new MinervaRuntimeException("Covariance matrix must be diagonal for chi2 to be calculated");
		double[] mean = meanMatrix.toArray()[0];
		double[] ret = new double[mean.length];
		if (cov != null) { 
			for (int i = 0; i < ret.length; i++) {
				ret[i] = Math.sqrt(1.0/covMatrix.get(i, i)) * (value[i] - mean[i]);
			}
			return ret;
		} else if (invcov != null) {
			for (int i = 0; i < ret.length; i++) {
				ret[i] = Math.sqrt(covInvMatrix.get(i, i)) * (value[i] - mean[i]);
			}
			return ret;
		} else {
			for (int i = 0; i < covinvdiagArray.length; i++) {
				ret[i] = Math.sqrt(covinvdiagArray[i]) * (value[i] - mean[i]);
			}
			return ret;
		}
	}
	/**
	 * Get a sample from this distribution. Only works if covariance matrix is symmetric and positive definite,
	 * otherwise an exception is thrown
	 */
	@Override
	public double[] sample() {
		update();
		// Sampling needs a Cholesky factor, so a covariance that is not SPD is rejected before any
		// random draw.
		if (!spd) throw new RuntimeException("Covariance matrix of multivariate normal not (symmetric and positive definite)");
		int dim = dim();
		double[] sample = new double[dim];
		double[] standardNormal = new double[dim];
		double[] logStandardNormal = new double[dim];
		for (int i = 0; i < dim; i++) {
			standardNormal[i] = RandomManager.instance().nextNormal(0, 1);
		}
		// Diagonal forms need no factorisation: each element is mean plus sqrt(variance) times its
		// draw.
		if (cov == null && invcov == null) {
			for (int i = 0; i < dim; i++) {
				sample[i] = meanMatrix.get(0, i);
				sample[i] += Math.sqrt(covdiagArray[i]) * standardNormal[i];
			}
		} else {
			// With only a precision matrix given, the covariance is inverted once and cached. Its
			// Cholesky factor is cached the same way until updateState clears it.
			if (covMatrix == null) {
				if (MinervaSettings.getDbgLevel() > 2) System.out.print("MVN " + getPath() + ": Inverting inverse covariance matrix..");
				covMatrix = Mat.inv(covInvMatrix);
				if (MinervaSettings.getDbgLevel() > 2) System.out.println("Done");
			}
			if (choleskyLower == null) {
				choleskyLower = new seed.matrix.CholeskyDecomposition(covMatrix).getL();
			}
			double[][] L = choleskyLower.toArray();
			for (int i = 0; i < dim; i++) {
				sample[i] = meanMatrix.get(0, i);
				// L is lower triangular, so only j <= i contributes to mean + L z.
				for (int j = 0; j <= i; j++) {
					sample[i] += L[i][j] * standardNormal[j];
				}
			}
		}
		return sample;
	}

	@Override
	public int dim() {
		update();
		// value is resized to the mean's length in updateState, so this is the enabled dimension.
		return value == null ? 0 : value.length;
	}

	@Override
	public double[] mean() {
		update();
		if (meanMatrix == null) return null;
		return meanMatrix.getFlatArray();
	}

	@Override
	public double[] sigma() {
		// Every entry is +infinity. There is no update() call here, so meanMatrix must already be
		// set.
		double[] sigma = new double[meanMatrix.getFlatArray().length];
		for (int i = 0; i < sigma.length; i++) {
			sigma[i] = Double.POSITIVE_INFINITY;
		}
		return sigma;
	}
	
	public double[] sigmaRaw() {
		update();
		if (enable == null) return sigma();
		return unshuffleArray(sigma(), enableIndicies, enable.getBooleanArray().length, disableReplacementValue);
	}

	/**
	 * Builds covMatrix lazily, either as a diagonal matrix or by inverting the precision, and
	 * keeps it until updateState replaces it.
	 */
	public double[][] cov() {
		update();
		if (covMatrix == null) {
			if (covdiag != null || var != null) {
				covMatrix = new seed.matrix.DiagonalMatrix(covdiagArray);
			} else {
				if (covMatrix == null) {
					if (MinervaSettings.getDbgLevel() > 0) System.out.print("MVN " + getPath() + ": Inverting inverse covariance matrix..");
					covMatrix = Mat.inv(covInvMatrix);
					if (MinervaSettings.getDbgLevel() > 0) System.out.println("Done");
				}
			}
		}
		return covMatrix.toArray();
	}
	
	public double[][] covRaw() {
		update();
		cov();
		if (enable == null) return covMatrix.toArray();
		return unshuffleSquareMatrix(covMatrix.toArray(), enableIndicies, enable.getBooleanArray().length, disableReplacementValue);
	}
	
	public double[] meanRaw() {
		update();
		if (enable == null) return meanMatrix.getFlatArray();
		return unshuffleArray(meanMatrix.getFlatArray(), enableIndicies, enable.getBooleanArray().length, disableReplacementValue);
	}
	

	public double[][] covInv() {
		update();
		if (covInvMatrix == null) {
			if (covdiag != null || var != null) {
				covInvMatrix = new seed.matrix.DiagonalMatrix(Mat.divide(1.0, covdiagArray));
			} else {
				if (covInvMatrix == null) {
					if (MinervaSettings.getDbgLevel() > 2) System.out.print("MVN " + getPath() + ": Inverting covariance matrix..");
					covInvMatrix = Mat.inv(covMatrix);
					if (MinervaSettings.getDbgLevel() > 2) System.out.println("Done");
				}
			}
		}
		return covInvMatrix.toArray();
	}
	
	/**
	 * When cov is not connected, the internal diagonal array itself is returned, so changing it
	 * changes this node's state.
	 */
	public double[] covInvDiag() {
		update();
		if (cov == null && invcov == null) {
			return covinvdiagArray;
		}
		covInv();
		double[] covInvDiag = new double[dim()];
		for (int i = 0; i < dim(); i++) {
			covInvDiag[i] = covInvMatrix.get(i, i);
		}
		return covInvDiag;
	}
	
	public double[] covDiag() {
		update();
		if (cov == null && invcov == null) {
			return covdiagArray;
		}
		cov();
		double[] covDiag = new double[dim()];
		for (int i = 0; i < dim(); i++) {
			covDiag[i] = covMatrix.get(i, i);
		}
		return covDiag;
	}
	
	@Override
	public double logpdf() {
		update();
		return logPdf(value);
	}

	public void setTryToNormalise(boolean tryToNormalise) {
		this.tryToNormalise = tryToNormalise;
	}
	public boolean getTryToNormalise() {
		return tryToNormalise;
	}
	
	/**
	 * Order matters: the mean block runs first because the var branch takes its dimension from
	 * meanMatrix.
	 */
	@Override
	public void updateState() {
		super.updateState();
		boolean enableHasChanged = isAncestorChanged("enable");
		if (isAncestorChanged(MEAN) || enableHasChanged) {
			if (mean == null) {
				meanMatrix = null;
			} else {
				double[] m = mean.getDoubleArray();
				// An input whose length differs from enableIndicies is reduced to the enabled
				// entries. One of equal length is taken as already reduced.
				if (enableIndicies != null) {
					if (m.length != enableIndicies.length) {
						m = shuffleArray(m, enableIndicies, null);
					}
				}
				meanMatrix = new seed.matrix.DenseMatrix(new double[][] {m});
				// value is reallocated only when its length no longer matches the mean, which
				// discards the old contents.
				if (value == null || value.length != m.length) value = new double[m.length];
			}
		}
		if (isAncestorChanged(COV) || (enableHasChanged && (cov != null || covdiag != null || var != null))) {
			if (cov != null) {
				double[][] c = cov.getDoubleMatrix();
				if (enableIndicies != null) {
					if (c.length != enableIndicies.length) {
						c = shuffleSquareMatrix(c, enableIndicies, null);
					} else {
						c = OneLiners.copyArray(c);
					}
				} else c = OneLiners.copyArray(c);
				// Factorisations are redone only when the entries differ from the cached matrix.
				// An unchanged matrix keeps its precision and determinant.
				if (!Arrays.deepEquals(c, covMatrix == null ? null : covMatrix.toArray())) {
					covMatrix = new seed.matrix.LowerSymmetricDenseMatrix(c);
					covInvMatrix = null;
					
					boolean output = MinervaSettings.getDbgLevel() > 2;
					// 1 stands in for the log determinant when normalisation is off, or when the
					// determinant is 0 or infinite (log gives -infinity or +infinity).
					logAbsCovDeterminant = 1;
					if (tryToNormalise) {
						if (output) System.out.print("MVN " + getPath() + ": Evaluating covariance matrix: LU decomposition... ");
						seed.matrix.LUDecomposition lu = new seed.matrix.LUDecomposition(covMatrix);
						logAbsCovDeterminant = Math.log(Math.abs(lu.det()));
						if (Double.isInfinite(logAbsCovDeterminant)) logAbsCovDeterminant = 1;
						if (output) System.out.println("Done.");
					}
					
				}
			} else if (covdiag != null) {
				covdiagArray = covdiag.getDoubleArray();
				if (enableIndicies != null) {
					if (covdiagArray.length != enableIndicies.length) {
						covdiagArray = shuffleArray(covdiagArray, enableIndicies, null);
					}
				}
				covinvdiagArray = new double[covdiagArray.length];
				logAbsCovDeterminant = 0;
				// The log determinant of a diagonal matrix is the sum of the log variances.
				// Example: {2, 8} gives ln 16, about 2.77.
				for (int i = 0; i < covdiagArray.length; i++) {
					covinvdiagArray[i] = 1.0 / covdiagArray[i];
					logAbsCovDeterminant += Math.log(covdiagArray[i]);
				}
				covMatrix = null;
				covInvMatrix = null;
			} else if (var != null) {
				// A single variance has no length of its own, so the mean must already be set to
				// size the diagonal.
				if (mean == null) {
					throw new RuntimeException("If single variance is used for matrix, mean must first be given.");
				}
				double single = var.getDouble();
				int dim = meanMatrix.toArray()[0].length;
				covdiagArray = new double[dim];
				covinvdiagArray = new double[dim];
				for (int i = 0; i < dim; i++) {
					covdiagArray[i] = single;
					covinvdiagArray[i] = 1.0 / single;
				}
				// Example: var 2 with dimension 3 gives 3 ln 2, about 2.08.
				logAbsCovDeterminant = dim * Math.log(single);
				covMatrix = null;
				covInvMatrix = null;
			}
			// Only a full matrix is tested for SPD. Diagonal forms are marked SPD without checking
			// the signs of their entries.
			if (cov != null) {
				seed.matrix.CholeskyDecomposition cd = new seed.matrix.CholeskyDecomposition(covMatrix);
				spd = cd.isSPD();
				choleskyLower = cd.getL();
			} else {
				spd = true;
				choleskyLower = null;
			}
		}
		if (isAncestorChanged(INVCOV) || (enableHasChanged && invcov != null)) {
			double[][] invc = invcov.getDoubleMatrix();
			if (enableIndicies != null) {
				if (invc.length != enableIndicies.length) {
					invc = shuffleSquareMatrix(invc, enableIndicies, null);
				} else {
					invc = OneLiners.copyArray(invc);
				}
			} else invc = OneLiners.copyArray(invc);
			if (!Arrays.deepEquals(invc, covInvMatrix == null ? null : covInvMatrix.toArray())) {
				covInvMatrix = new seed.matrix.LowerSymmetricDenseMatrix(invc);
				// The covariance and its Cholesky factor are cleared so that cov() and sample()
				// re-derive them from the new precision.
				covMatrix = null;
				choleskyLower = null;
				seed.matrix.CholeskyDecomposition cd = new seed.matrix.CholeskyDecomposition(covInvMatrix);
				spd = cd.isSPD();
				
				if (spd && tryToNormalise) {
					try {
						seed.matrix.LUDecomposition lu = new seed.matrix.LUDecomposition(covInvMatrix);
						// det(cov) = 1/det(P). Example: det P = 4 gives log(0.25), about -1.386.
						logAbsCovDeterminant = Math.log(Math.abs(1.0/lu.det()));
						if (Double.isInfinite(logAbsCovDeterminant)) logAbsCovDeterminant = 1;
					} catch(Exception ex) {
						logAbsCovDeterminant = 1;
					}
				} else logAbsCovDeterminant = 1.0;
			}
		}
	}
	
	@Override
	public boolean isNormalised() {
		update();
		return spd;
	}

	public boolean isCovSPD() {
		update();
		return spd;
	}
}
