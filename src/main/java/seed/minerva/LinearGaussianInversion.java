/*
 * Computes the Gaussian posterior over a graphical model's unobserved parameters from its observed
 * nodes, assuming the predicted data depend linearly on the parameters. The constructor collects
 * and validates the nodes. refine() then builds the data vector D, estimates the response matrix M
 * by finite differences, derives the constant vector C from the current prediction, reads the
 * prior mean and inverse covariance, and inverts the data covariance. It then forms the posterior
 * covariance and mean and writes the mean back into the parameter nodes. These matrices live in
 * shared fields, and the partial refine variants reuse whatever an earlier full refine() left in
 * them. Sampling (a cached Cholesky factor, or a Gibbs sampler for box limits), log-evidence and
 * KL divergence read the same fields.
 */
package seed.minerva;

import java.util.ArrayList;
import java.util.List;

import seed.matrix.BlockSparseMatrix;
import seed.matrix.CholeskyDecomposition;
import seed.matrix.DenseMatrix;
import seed.matrix.DiagonalMatrix;
import seed.matrix.LowerSymmetricDenseMatrix;
import seed.matrix.Mat;
import seed.matrix.Matrix;
import seed.minerva.support.EvecAlignedTGaussGibbs;

/**
 * This object enables quick inversions for models that only contain
 * linear interactions between parameters and observed variables and normally
 * distributed observed variables. The algorithm does not support hierarchial
 * parameter hiearchies Parant/children structures involving drift etc.
 *
 * Our basdtate equations are of the form:
 *
 * M*I + C = D
 *
 * Where 
 *   M is the linear response matrix from all I
 *   C is the constant response vector 
 *   D is the current data vector
 *   I is the vector of (inicluders) values
 *
 * The transpose(M) must be of dimension [numIncluders x numData].
 *
 * The posterior parameter error covariance matrix:
 *
 * PostCov = (Mt*inv(DCov)*M+inv(PriorCov))^-1
 *
 * Where 
 *   PriorCov is the error covariance matrix of the parameters (taken from the
 *   model parameters)
 *   DCov is the data error covariance matrix (taken from the model data)
 *
 * The posterior mean vector:
 * PostMeanI = PostCov*(M'*inv(DCOV)*(D-C)+inv(PriorCov)*PriorMeanI)
 * PostMeanD = M*PostMeanI+C
 *
 * Where
 *   PriorMeanI is the prior mean of I (taken from the model parameters)
 *   PostMeanD is the posterior vector for prediction of mean data
 *
 * To derive M and C symbolically the model must contain only linear operations.
 * But, here response matrix is calculated by a small change in all
 * parameters individually.
 *
 */
public class LinearGaussianInversion extends AbstractInversion {
    /**
     * Observed nodes; their order fixes the data index layout shared by D, C, the rows of M and
     * the data covariance.
     */
    List<ProbabilityNode> observations;
    /**
     * Unobserved nodes; their order fixes the parameter vector layout used by getParameters,
     * setParameters, priorMean and the columns of M. checkModel may replace this list with a
     * filtered copy.
     */
    List<ProbabilityNode> parameters;
    /**
     * Total parameter length and total data length; both are recomputed whenever
     * createBaseParameters runs.
     */
    int dim,  ndata;
    /**
     * Set by createCovDInv; it tells createPosteriorCov whether to use covDInvDiag or the dense
     * covDInv.
     */
    boolean dcovIsDiagonal;
    /**
     * When true, checkModel removes non-normal parameter nodes with a warning instead of throwing.
     */
    boolean dropNonGaussianParams;
    // Inverse problem matrices
    // Response matrices:
    Matrix C;  // Constant response vector (part of response prediction for 0 parameters)
    /**
     * Size ndata x dim; entry [j][i] is the change in predicted datum j per unit change of
     * parameter i, filled by createM.
     */
    Matrix M;  // Linear response matrix
    Matrix D;  // Data (ndata x 1)
    /**
     * Built in createPosteriorCov and then reused by every posterior-mean formula, so a mean can
     * only be computed after createPosteriorCov has run at least once.
     */
    Matrix MtcovDInv; // Transpose(M)*inverse(dataCov)
    Matrix covDInv;   // Inverse data covariance matrix (optional)
    // Data error covariance matrix
    Matrix dataCov;
    // Prior on parameters:
    // Inverse of prior covariance matrix.
    Matrix covPriorInv;
    /**
     * Column vector (dim x 1) of the parameter nodes' prior means, stacked in parameter order.
     */
    Matrix priorMean;
    // Posterior distribution:
    Matrix posteriorMean;
    /**
     * Symmetric dim x dim matrix, set either by createPosteriorCov or directly through
     * setPosteriorCov.
     */
    Matrix posteriorCov;
    // Cholesky-Decomposition (only for dense covariance matrices)
    Matrix choleskyLower;
    // Diagonal representations:
    double[] covDInvDiag;  // only for diagonal DCov
    double[] dataCovDiag;     // only for diagonal DCov

    // Responses are numerically estimated: This is the amount each parameter is
    // changed by in the numerical estimation of the responses matrix:
    double parameterUnitForResponseFactors = 1.0D;
    /**
     * Set in checkModel; in the shown code it only triggers the warning in getPosteriorMean.
     */
    private boolean isTruncated = false; // true if any of the parameters is a truncated normal that is not in its normal limit
    //
    // Constructor:
    //

    public LinearGaussianInversion(GraphicalModel model) {
        // Passes false, so any non-normal parameter makes checkModel throw.
        this(model, false);
    }

    /**
     * Only gathers and validates the nodes; no inversion matrices exist until refine() or
     * logEvidence() runs.
     */
    public LinearGaussianInversion(GraphicalModel model, boolean dropNonGaussianParams) {
        super(model);
        this.dropNonGaussianParams = dropNonGaussianParams;
        tic();
        // Broadcasting first makes sure the node values are current before the node lists are
        // read.
        model.broadcastChanges();
        observations = model.getObservedNodes();
        parameters = model.getUnobservedNodes();
        // checkModel may shrink the parameter list, so it has to run before dim() sums the
        // parameter dimensions.
        checkModel();
        dim = dim();
        ndata = ndata();
        if (ndata <= 0) {
            throw new IllegalArgumentException("No data points to invert.");
        }
        tocOut("LinearGaussianInversion.constructor");
    }

    //
    // Interface implementation:
    //
    @Override
    public void refine() {
        // Rebuilds D, M, C, the prior and the inverse data covariance from the model, then forms
        // the posterior covariance from them.
        createBaseParameters();
        createPosteriorCov();
        // TODO Check that ICovD actually is inverse data covariance!
        posteriorMean = priorMean.plus(posteriorCov.times(MtcovDInv).times(D.minus(C).minus(M.times(priorMean))));
        // Writes the posterior mean into the parameter nodes; the broadcast then propagates it to
        // dependent nodes.
        setParameters(posteriorMean.getFlatArray());
        model.broadcastChanges();
        // The cached Cholesky factor and the Gibbs sampler describe the old posterior, so both are
        // dropped and rebuilt lazily.
        choleskyLower = null;
        truncatedSampler = null;
    }

    private void createBaseParameters() {
        // Broadcasts and rereads the node lists, so structural or value changes made since
        // construction are picked up and dim and ndata are recomputed.
        getModel().broadcastChanges();
        tic();
        observations = model.getObservedNodes();
        parameters = model.getUnobservedNodes();
        checkModel();
        dim = dim();
        ndata = ndata();
        tocOut("LinearGaussinaInversion.refine-init");
        // Order matters: createM perturbs and restores the parameters, and createC needs both M
        // and the current parameter values. The posterior itself is not formed here.
        createD();
        createM();
        createC();
        createPrior();
        try {
            createCovDInv();
        } catch (Exception ex) {
            // Runtime exceptions from Minerva pass through unchanged; any other failure is printed
            // and wrapped with a message naming the data covariance inversion.
            if (ex instanceof MinervaRuntimeException) {
                throw (MinervaRuntimeException) ex;
            } else {
                ex.printStackTrace();
                throw new MinervaRuntimeException("Could not inverse covariance matrix for data.");
            }
        }
    }

    /**
     * Reads the prior mean and inverse prior covariance from the parameter nodes, wrapping
     * unexpected failures of the inversion the same way createBaseParameters does.
     */
    private void createPrior() {
        createPriorMean();
        try {
            createCovPriorInv();
        } catch (Exception ex) {
            if (ex instanceof MinervaRuntimeException) {
                throw (MinervaRuntimeException) ex;
            } else {
                ex.printStackTrace();
                throw new MinervaRuntimeException("Could not inverse prior covariance matrix.");
            }
        }
    }

    /**
     * Replaces the prior directly: a null argument keeps the stored value, and the second argument
     * is the inverse covariance, not the covariance. It reuses M, C, D and the inverse data
     * covariance, so a full refine() must have run first, and the model is not broadcast
     * afterwards.
     */
    public void refineWithNewPrior(double[] _priorMean, double[][] _covPriorInv) {
        if (_priorMean != null) {
            priorMean = new DenseMatrix(new double[][]{_priorMean}).transpose();
        }
        if (_covPriorInv != null) {
            covPriorInv = new LowerSymmetricDenseMatrix(_covPriorInv);
        }
        // TODO Check that ICovD actually is inverse data covariance!
        createPosteriorCov();
        posteriorMean = priorMean.plus(posteriorCov.times(MtcovDInv).times(D.minus(C).minus(M.times(priorMean))));
        setParameters(posteriorMean.getFlatArray());
        choleskyLower = null;
        truncatedSampler = null;
    }

    /**
     * Rereads the prior from the nodes but keeps the stored M, C, D and data covariance.
     */
    public void refineFromNewPrior() {
        createPrior();
        // TODO Check that icovD actually is inverse data covariance!
        createPosteriorCov();
        posteriorMean = priorMean.plus(posteriorCov.times(MtcovDInv).times(D.minus(C).minus(M.times(priorMean))));
        setParameters(posteriorMean.getFlatArray());
        choleskyLower = null;
        truncatedSampler = null;
    }

    /**
     * Recomputes C from the stored M and the current parameter values, rereads D and the data
     * covariance, then forms a new posterior; M itself is not re-estimated.
     */
    public void refineFromNewData() {
        createC();
        createD();
        createCovDInv();
        createPosteriorCov();
        posteriorMean = priorMean.plus(posteriorCov.times(MtcovDInv).times(D.minus(C).minus(M.times(priorMean))));
        setParameters(posteriorMean.getFlatArray());
        choleskyLower = null;
        truncatedSampler = null;
    }

    /**
     * Skips both createCovDInv and createPosteriorCov, so the posterior covariance and MtcovDInv
     * from the last call are reused. For the same reason the Cholesky factor stays valid and is
     * kept.
     */
    public void refineFromNewDataUseStoredDataCovariance() {
        createC();
        createD();
        posteriorMean = priorMean.plus(posteriorCov.times(MtcovDInv).times(D.minus(C).minus(M.times(priorMean))));
        setParameters(posteriorMean.getFlatArray());
        truncatedSampler = null;
    }

    public double[] getPosteriorMean() {
        // Only warns: the value returned is still the untruncated Gaussian posterior mean.
        if (isTruncated) {
            System.err.println("WARNING: LinearGaussianInversion.getPosteriorMean() returning mean of non-trucated distribution for truncated inversion.");
        }
        return posteriorMean.getFlatArray();
    }

    public double[][] getPosteriorCov() {
        return posteriorCov.toArray();
    }
    //
    // Methods to directly set properties used for the inversion
    // (to avoid having to create a GraphicalModel only for sampling)
    // supply dependencies with internal representation:
    //

    public void setPosteriorMean(double[] mean) {
        // Stores the array as a dim x 1 column; the posterior covariance is left unchanged.
        posteriorMean = new DenseMatrix(mean.length, 1, mean);
        choleskyLower = null;
        truncatedSampler = null;
    }

    public void setPosteriorCov(double[][] cov) {
        posteriorCov = new DenseMatrix(cov);
        choleskyLower = null; // update if needed
        truncatedSampler = null;
    }

    //
    // Matrices in internal representation (careful!)
    //
    public double[][] getM() {
        return M.toArray();
    }

    public Matrix getM_Matrix() {
        return M;
    }

    /**
     * C is a column vector, so its transpose has a single row, and that row is the flat array.
     * getPriorMean and getD below work the same way.
     */
    public double[] getC() {
        return C.transpose().toArray()[0];
    }

    public Matrix getC_Matrix() {
        return C;
    }

    public double[] getPriorMean() {
        return priorMean.transpose().toArray()[0];
    }

    public Matrix getPriorMean_Matrix() {
        return priorMean;
    }

    public double[][] getPriorCovInverse() {
        return covPriorInv.toArray();
    }

    public double[][] getDataCov() {
        return dataCov.toArray();
    }

    public Matrix getDataCov_Matrix() {
        return dataCov;
    }

    public double[] getD() {
        return D.transpose().toArray()[0];
    }

    public Matrix getD_Matrix() {
        return D;
    }

    //
    // Methods:
    //
    /**
     * calculates the total dimension of all parameter distributions
     */
    public int dim() {
        // Sums over the current parameter list, so nodes dropped by checkModel do not count.
        int ret = 0;
        for (ProbabilityNode n : parameters) {
            ret += n.dim();
        }
        return ret;
    }

    /**
     * Returns the total dimension of all observations
     */
    public int ndata() {
        int ret = 0;
        for (ProbabilityNode n : observations) {
            ret += n.dim();
        }
        return ret;
    }

    /**
     * checks that all parameters and observations are Gaussian without
     * hierarchies
     */
    public void checkModel() {
        // Accepts only Normal or MultivariateNormal parameter and observation nodes whose
        // parameters have no active probability ancestors. It also resets and recomputes
        // isTruncated.
        List<ProbabilityNode> goodParams = new ArrayList<ProbabilityNode>();
        isTruncated = false;
        for (ProbabilityNode n : parameters) {
            if (!((n instanceof MultivariateNormal) || (n instanceof Normal))) {
                String errStr="Model " + getModel().getName() + " not applicable for LinearGaussianInversion: parameter '" + n.getPath() + "' is non-normal: " + n.getClass().getCanonicalName() + ", removing parameter";               
                // With dropping enabled the node is left out of goodParams but still goes through
                // the truncation and ancestor checks below.
                if (!dropNonGaussianParams)
                    throw new MinervaRuntimeException(errStr);
                else
                    System.err.println("WARNING: "+errStr);
            }
            else
                goodParams.add(n);
            // && binds tighter than ||, so each truncated kind is tested on its own; a node counts
            // as truncated only when it is not in its normal limit.
            if(n instanceof TruncatedMultivariateNormal && !((TruncatedMultivariateNormal)n).isNormalLimit()||
               n instanceof TruncatedNormal && !((TruncatedNormal)n).isNormalLimit())
                isTruncated=true;
            // A hierarchical prior always throws, even when non-normal parameters are being
            // dropped.
            List<ProbabilityNode> probabilityAncestors = getModel().getActiveProbabilityNodeAncestors(n);
            if (probabilityAncestors.size()>0)
                throw new MinervaRuntimeException("Model " + getModel().getName() + " not applicable for LinearGaussianInversion: hierarchical prior starting at node " + n.getName());
        }
        parameters=goodParams;
        // Observations are never dropped; a single non-normal observation throws.
        for (ProbabilityNode n : observations) {
            if (!((n instanceof MultivariateNormal) || (n instanceof Normal)))
                throw new MinervaRuntimeException("Model " + getModel().getName() + " not applicable for LinearGaussianInversion: contains non-normal observation:" + n.getClass().getCanonicalName());
        }
    }

    private void createPosteriorCov() {
        boolean dbgTiming = MinervaSettings.getDbgLevel() > 2;
        long t0 = 0;
        long tAlgebraStart = System.currentTimeMillis();
        if (dbgTiming) {
            System.out.print("Creating inverse posterior covariance ( M' . invCov_D . M  + invCov_P )... ");
            t0 = System.nanoTime();
        }
        // MtcovDInv has size dim x ndata; the diagonal case scales the columns of Mt instead of
        // using a dense ndata x ndata inverse.
        if (dcovIsDiagonal) {
            MtcovDInv = Mat.mul(M, true, new DiagonalMatrix(covDInvDiag), false);
        } else {
            MtcovDInv = Mat.mul(M, true, covDInv, false);
        }
        // t is the inverse posterior covariance Mt·inv(DCov)·M + inv(PriorCov), of size dim x dim.
        Matrix t = MtcovDInv.times(M).plus(covPriorInv);
        if (dbgTiming) {
            System.out.println("done [" + ((System.nanoTime() - t0) / 1000) + " us].");
            System.out.print("Inverting to posterior covariance... ");
            t0 = System.nanoTime();
        }
        // Printed whatever the debug level, unlike the timing lines around it.
        System.out.println("Time createPosteriorCov.internalMatrixAlgebra: [ms]" + (System.currentTimeMillis() - tAlgebraStart));

        double[][] pcov = Mat.inv(t).toArray();
        if (dbgTiming) {
            System.out.println("done [" + ((System.nanoTime() - t0) / 1000) + " us].");
            System.out.print("Symmetrising... ");
            t0 = System.nanoTime();
        }
        // Copies the lower triangle onto the upper one, so the inverted matrix is exactly
        // symmetric before it is wrapped as a LowerSymmetricDenseMatrix.
        for (int i = 0; i < pcov.length; i++) {
            for (int j = 0; j <= i; j++) {
                pcov[j][i] = pcov[i][j];
            }
        }
        if (dbgTiming) {
            System.out.println("done [" + ((System.nanoTime() - t0) / 1000) + " us].");
            System.out.print("Creating matrix object... ");
            t0 = System.nanoTime();
        }
        posteriorCov = new LowerSymmetricDenseMatrix(pcov);
        if (dbgTiming) {
            System.out.println("done [" + ((System.nanoTime() - t0) / 1000) + " us].");
            t0 = System.nanoTime();
        }
    }

    private void createPosteriorCholeskyDecomposition() {
        // Factors posteriorCov as L·Lt; a covariance that is not symmetric positive definite
        // throws instead of caching a factor.
        CholeskyDecomposition chol = new CholeskyDecomposition(posteriorCov);
        if (!chol.isSPD()) {
            throw new RuntimeException("Posterior covariance is not SPD.");
        } else {
            choleskyLower = chol.getL();
        }
    }

    /**
     * Stacks the observed values in observation order into an ndata x 1 column; each multivariate
     * node fills n.dim() consecutive slots.
     */
    private void createD() {
        tic();
        double[] ret = new double[ndata];
        int index = 0;
        for (ProbabilityNode n : observations) {
            if (n.isUnivariate()) {
                ret[index] = ((Univariate) n).getDouble();
                index++;
            } else {
                double[] v = ((Multivariate) n).getDoubleArray();
                for (int i = 0; i < v.length; i++) {
                    ret[index] = v[i];
                    index++;
                }
            }
        }
        this.D = new DenseMatrix(new double[][]{ret}).transpose();
        tocOut("createD");
    }

    private void createCovDInv() {
        tic();
        if (MinervaSettings.getDbgLevel() > 0) {
            System.out.print("Inverting data matrix (" + ndata + "x" + ndata + ") ... ");
        }
        // Check if Matrix is diagonal
        dcovIsDiagonal = true;
        for (ProbabilityNode n : observations) {
            dcovIsDiagonal &= (n.isUnivariate() || ((MultivariateNormal) n).isDiagonal());
        }
        if (dcovIsDiagonal) {
            if (MinervaSettings.getDbgLevel() > 0) {
                System.out.print("(Diagonal) ");
            }
            double[] covDiag = new double[ndata];
            int row = 0;
            for (ProbabilityNode n : observations) {
                if (n.isUnivariate()) {
                    // A univariate node contributes its variance, the square of sigma1D.
                    covDiag[row] = Math.pow(((Normal) n).sigma1D(), 2.0D);
                    row++;
                } else {
                    double[] covpDiag = ((MultivariateNormal) n).covDiag();
                    if (covpDiag == null) {
                        throw new MinervaRuntimeException("No covariance matrix defined for node " + n.getName());
                    }
                    for (int i = 0; i < covpDiag.length; i++) {
                        covDiag[row + i] = covpDiag[i];
                    }
                    row += covpDiag.length;
                }
            }
            covDInvDiag = new double[ndata];
            for (int i = 0; i < ndata; i++) {
                // Elementwise reciprocal of the variances; a zero variance gives an infinite
                // weight under double arithmetic.
                covDInvDiag[i] = 1 / covDiag[i];
            }
            // Set dense cov. matrix to null to save memory:
            covDInv = null;
            // Kept as the non-inverted covariance because logEvidence adds it to M·PriorCov·Mt.
            this.dataCov = new DiagonalMatrix(covDiag);
        } else {
            // Each node's block is placed on the diagonal at its offset, and covariances between
            // different nodes stay zero.
            double[][] cov = new double[ndata][ndata];
            int row = 0;
            for (ProbabilityNode n : observations) {
                if (n.isUnivariate()) {
                    cov[row][row] = Math.pow(((Normal) n).sigma1D(), 2.0D);
                    row++;
                } else {
                    if (((MultivariateNormal) n).isDiagonal()) {
                        double[] covpDiag = ((MultivariateNormal) n).covDiag();
                        if (covpDiag == null) {
                            throw new MinervaRuntimeException("No covariance matrix defined for node " + n.getName());
                        }
                        for (int i = 0; i < covpDiag.length; i++) {
                            cov[row + i][row + i] = covpDiag[i];
                        }
                        row += covpDiag.length;
                    } else {
                        double[][] covp = ((MultivariateNormal) n).cov();
                        if (covp == null) {
                            throw new MinervaRuntimeException("No covariance matrix defined for node " + n.getName());
                        }
                        for (int i = 0; i < covp.length; i++) {
                            for (int j = 0; j < covp.length; j++) {
                                cov[row + i][row + j] = covp[i][j];
                            }
                        }
                        row += covp.length;
                    }
                }
            }
            this.dataCov = new LowerSymmetricDenseMatrix(cov);
            // The dense inverse has size ndata x ndata, which sets the cost of this path for large
            // data sets.
            covDInv = Mat.inv(dataCov);
            dataCovDiag = null;
            covDInvDiag = null;
        }
        if (MinervaSettings.getDbgLevel() > 0) {
            System.out.println("Ready.");
        }
        tocOut("createCovDInv");
    }

    /**
     * Stacks the mean of each observed node, which is the model's predicted data for the parameter
     * values last broadcast, in the same layout as D.
     */
    public double[] predictData() {
        double[] ret = new double[ndata];
        int index = 0;
        for (ProbabilityNode n : observations) {
            if (n.isUnivariate()) {
                ret[index] = ((Normal) n).mean1D();
                index++;
            } else {
                double[] v = ((MultivariateNormal) n).mean();
                for (int i = 0; i < v.length; i++) {
                    ret[index] = v[i];
                    index++;
                }
            }
        }
        return ret;
    }

    private void createC() {
        tic();
        if (MinervaSettings.getDbgLevel() > 0) {
            System.out.print("Calculating constant responses... ");
        }

        Matrix I = new DenseMatrix(new double[][]{getParameters()}).transpose();
        // C = prediction − M·I, so M·I + C reproduces the current prediction exactly. Example:
        // with prediction 5 at I = 2 and M = 2, C = 1.
        this.C = (new DenseMatrix(new double[][]{predictData()})).transpose().minus(M.times(I));
        if (MinervaSettings.getDbgLevel() > 0) {
            System.out.println("Ready.");
        }
        tocOut("createC");
    }

    private void createCovPriorInv() {
        tic();
        boolean priorIsDiagonal = true;
        for (ProbabilityNode n : parameters) {
            // Same diagonal test as for the data, applied to the parameter nodes.
            priorIsDiagonal &= (n.isUnivariate() || ((MultivariateNormal) n).isDiagonal());
        }
        if (priorIsDiagonal) {
            double[] invCovDiag = new double[dim];
            int row = 0;
            for (ProbabilityNode n : parameters) {
                if (n.isUnivariate()) {
                    // A univariate prior contributes its precision 1/sigma², for example sigma 0.5
                    // gives 4.
                    invCovDiag[row] = Math.pow(((Normal) n).sigma1D(), -2.0D);
                    row++;
                } else {
                    double[] invCovDiagP = ((MultivariateNormal) n).getInvCovDiag();
                    for (int i = 0; i < invCovDiagP.length; i++) {
                        invCovDiag[row + i] = invCovDiagP[i];
                    }
                    row += invCovDiagP.length;
                }
            }
            covPriorInv = new DiagonalMatrix(invCovDiag);
        } else {
            // Create block matrix
            BlockSparseMatrix blockCovPriorInv = new BlockSparseMatrix(dim, dim);
            int row = 0;
            for (ProbabilityNode n : parameters) {
                if (n.isUnivariate()) {
                    blockCovPriorInv.addBlock(row, row, 1, 1, new double[]{Math.pow(((Normal) n).sigma1D(), -2.0D)}, false);
                    row++;
                } else {
                    if (((MultivariateNormal) n).isDiagonal()) {
                        double[] invCovDiagP = ((MultivariateNormal) n).getInvCovDiag();
                        blockCovPriorInv.addBlock(row, row, new DiagonalMatrix(invCovDiagP));
                        row += invCovDiagP.length;
                    } else {
                        double[][] nodeInvCov = ((MultivariateNormal) n).getInvCov();
                        blockCovPriorInv.addBlock(row, row, new LowerSymmetricDenseMatrix(nodeInvCov));
                        row += nodeInvCov.length;
                    }
                }
            }
            covPriorInv = blockCovPriorInv;
        }
        tocOut("createCovPrioInv");
    }

    /**
     * Builds the dense prior covariance (not its inverse) from each node's full cov(). refine does
     * not call it.
     */
    public Matrix createCovPrior() {
        tic();
        double[][] cov = new double[dim][dim];
        int row = 0;
        for (ProbabilityNode n : parameters) {
            if (n.isUnivariate()) {
                cov[row][row] = Math.pow(((Normal) n).sigma1D(), 2.0D);
                row++;
            } else {
                double[][] covp = ((MultivariateNormal) n).cov();
                for (int i = 0; i < covp.length; i++) {
                    for (int j = 0; j < covp.length; j++) {
                        cov[row + i][row + j] = covp[i][j];
                    }
                }
                row += covp.length;
            }
        }
        Matrix ret = new LowerSymmetricDenseMatrix(cov);
        tocOut("createCovPrior");
        return ret;
    }

    private void createPriorMean() {
        tic();
        double[] ret = new double[dim];
        int index = 0;
        for (ProbabilityNode n : parameters) {
            if (n.isUnivariate()) {
                ret[index] = ((Normal) n).mean1D();
                index++;
            } else {
                double[] v = ((MultivariateNormal) n).mean();
                for (int i = 0; i < v.length; i++) {
                    ret[index] = v[i];
                    index++;
                }
            }
        }
        // Stored as a dim x 1 column matching the parameter layout.
        this.priorMean = new DenseMatrix(new double[][]{ret}).transpose();
        tocOut("createPriorMean");
    }

    // Numerically estimates the linear response matrix M
    public void createM() {
        tic();
        if (MinervaSettings.getDbgLevel() > 0) {
            System.out.print("Calculating linear response matrix:");
        }
        double[][] ret = new double[ndata][dim];
        // The base prediction d0 must reflect the current parameter values, so changes are
        // broadcast before it is read.
        getModel().broadcastChanges();
        // Order: data x params
        double[] d0 = predictData();
        double[] p = getParameters();

        for (int i = 0; i < dim; i++) {
            double oldp = p[i];
            p[i] += (parameterUnitForResponseFactors);
            setParameters(p);
            getModel().broadcastChanges();
            double[] d = predictData();
            for (int j = 0; j < ndata; j++) {
                ret[j][i] = (d[j] - d0[j]) / parameterUnitForResponseFactors;
            }
            // Restores the array entry, so the next setParameters call perturbs a single
            // parameter and not a growing sum; the model itself is restored after the loop.
            p[i] = oldp;
            if (MinervaSettings.getDbgLevel() > 0) {
                // Prints a progress dot about every dim/50 parameters; the +1 keeps the modulus at
                // least 1.
                if (i % (int) (dim / 50.0D + 1.0D) == 0) {
                    System.out.print(".");
                }
            }
        }
        // Writes the original parameter values back into the nodes after all columns are measured.
        setParameters(p);
        this.M = new DenseMatrix(ret);
        if (MinervaSettings.getDbgLevel() > 0) {
            System.out.println("Done.");
        }
        tocOut("createM");
    }

    private void zeroParameters() {
        for (ProbabilityNode n : parameters) {
            if (n.isUnivariate()) {
                ((Univariate) n).setDouble(0.0D);
            } else {
                ((Multivariate) n).setDoubleArray(new double[n.dim()]);
            }
        }
    }

    /**
     * Consumes p in parameter order, one slot per univariate node and n.dim() slots per
     * multivariate node, so p must hold at least dim values.
     */
    private void setParameters(double[] p) {
        int index = 0;
        for (ProbabilityNode n : parameters) {
            if (n.isUnivariate()) {
                ((Univariate) n).setDouble(p[index]);
                index++;
            } else {
                int dimp = n.dim();
                double[] pp = new double[dimp];
                for (int i = 0; i < dimp; i++) {
                    pp[i] = p[index];
                    index++;
                }
                ((Multivariate) n).setDoubleArray(pp);
            }
        }
    }

    //
    public double[] getParameters() {
        // Inverse of setParameters: it reads the node values into one flat vector in the same
        // layout.
        double[] ret = new double[dim];
        int index = 0;
        for (ProbabilityNode n : parameters) {
            if (n.isUnivariate()) {
                ret[index] = ((Univariate) n).getDouble();
                index++;
            } else {
                int dimp = n.dim();
                double[] pp = ((Multivariate) n).getDoubleArray();
                for (int i = 0; i < dimp; i++) {
                    ret[index] = pp[i];
                    index++;
                }
            }
        }
        return ret;
    }

    //
    // Sampling the posterior (untruncated) distribution:
    //
    public double[] sample() {
        // The factor is computed lazily and cached until any method that changes the posterior
        // clears it.
        if (choleskyLower == null) {
            createPosteriorCholeskyDecomposition();
        }
        double[][] L = choleskyLower.toArray();

        double[] sample = new double[dim];
        double[] standardNormal = new double[dim];
        for (int i = 0; i < dim; i++) {
            standardNormal[i] = RandomManager.instance().nextNormal(0.0D, 1.0D);
        }
        // sample = mean + L·z with z standard normal, whose covariance is L·Lt = posteriorCov;
        // only j ≤ i is summed because L is lower triangular.
        for (int i = 0; i < dim; i++) {
            sample[i] = posteriorMean.get(i, 0);
            for (int j = 0; j <= i; j++) {
                sample[i] += L[i][j] * standardNormal[j];
            }
        }
        return sample;
    }

    /**
     * Returns limits as double[2 for high = 1/low = 0][dim]
     */
    private double[][] getLimits() {
        // Row 0 holds lower bounds and row 1 holds upper bounds, in parameter order; nodes that
        // are not truncated get −∞ and +∞.
        double[][] limits = new double[2][dim];
        int index = 0;
        for (ProbabilityNode node : parameters) {
            if (node.isUnivariate()) {
                if (node instanceof TruncatedDistribution) {
                    double[][] nodeLimits = ((TruncatedDistribution) node).getHardLimits();
                    limits[0][index] = nodeLimits[0][0];
                    limits[1][index] = nodeLimits[0][1];
                    // A NaN bound or an empty interval (lower ≥ upper) throws, naming the
                    // offending parameter index.
                    if (Double.isNaN(limits[0][index]) || Double.isNaN(limits[1][index]) || limits[0][index] >= limits[1][index]) {
                        throw new RuntimeException("Invalid (graph space) hard limits for parameter " + index + "(" + node.getPath() + "): " + limits[0][index] + " < x_" + index + " < " + limits[1][index]);
                    }
                } else {
                    limits[0][index] = Double.NEGATIVE_INFINITY;
                    limits[1][index] = Double.POSITIVE_INFINITY;
                }
                index++;
            } else {
                Multivariate n = (Multivariate) node;
                if (node instanceof TruncatedDistribution) {
                    double[][] nodeLimits = ((TruncatedDistribution) node).getHardLimits();
                    for (int i = 0; i < nodeLimits.length; i++) {
                        int j = index + i;
                        limits[0][j] = nodeLimits[i][0];
                        limits[1][j] = nodeLimits[i][1];
                        if (Double.isNaN(limits[0][j]) || Double.isNaN(limits[1][j]) || limits[0][j] >= limits[1][j]) {
                            throw new RuntimeException("Invalid (graph space) hard limits for parameter " + j + "(" + node.getPath() + "_" + j + "): " + limits[0][j] + " < x_" + j + " < " + limits[1][j]);
                        }
                    }
                } else {
                    // No limits, set to infinity:
                    for (int i = 0; i < n.dim(); i++) {
                        limits[0][index + i] = Double.NEGATIVE_INFINITY;
                        limits[1][index + i] = Double.POSITIVE_INFINITY;
                    }
                }
                index += n.dim();
            }

        }
        return limits;
    }
    /**
     * Null until sampleTruncatedInit runs; methods that change the posterior set it back to null.
     */
    private EvecAlignedTGaussGibbs truncatedSampler = null;

    public void sampleTruncatedInit(int burnInLength) {
        double[][] limits = getLimits();
        // The Gibbs sampler targets the posterior Gaussian restricted to the box given by the
        // limits.
        truncatedSampler = new EvecAlignedTGaussGibbs(posteriorCov, posteriorMean.getFlatArray(), limits[0], limits[1]);
        // Set position to posterior mean, adjusted for limits if current position is outside limits:
        double[] pos = getPosteriorMean().clone();
        // Clamps the start point into the box, for example a mean of −0.3 with limits [0, 1]
        // starts at 0.
        for (int i = 0; i < pos.length; i++) {
            if (pos[i] < limits[0][i]) {
                pos[i] = limits[0][i];
            }
            if (pos[i] > limits[1][i]) {
                pos[i] = limits[1][i];
            }
        }
        truncatedSampler.setPosition(pos);
        // Burn samples:
        System.out.println("TruncatedLGI burn-in: ");
        for (int k = 0; k < burnInLength; k++) {
            truncatedSampler.nextPass();
            // Prints progress about every tenth of the burn-in; Math.max avoids a modulus of zero
            // when burnInLength is below 10.
            if (k % Math.max(1, burnInLength / 10) == 0) {
                System.out.print(Math.round(100 * k / burnInLength) + "% ");
            }
        }
        System.out.println();
    }

    public void sampleTruncatedInit(int burnInLength, double[] initalSamplerPosition) {
        double[][] limits = getLimits();
        truncatedSampler = new EvecAlignedTGaussGibbs(posteriorCov, posteriorMean.getFlatArray(), limits[0], limits[1]);
        // The caller's start position is used as given, with no clamping to the limits.
        truncatedSampler.setPosition(initalSamplerPosition);
        // Burn samples:
        System.out.println("TruncatedLGI burn-in: ");
        for (int k = 0; k < burnInLength; k++) {
            truncatedSampler.nextPass();
            if (k % Math.max(1, burnInLength / 10) == 0) {
                System.out.print(Math.round((100 * k) / burnInLength) + "% ");
            }
        }
        System.out.println();
    }
    // Use same instance of the Gibbs sampler to approximate the posterior distribution:

    public double[] sampleTruncated() {
        if (truncatedSampler == null) {
            throw new RuntimeException("Must call LinearGaussianInversion.sampleTruncatedInit() before sampleTruncated()");
        }
        // Runs ten Gibbs passes between returned samples, which reduces the correlation between
        // consecutive draws.
        for (int k = 0; k < 10; k++) {
            truncatedSampler.nextPass();
        }
        return truncatedSampler.getCurrentPosition();
    }

    /**
     * Draws from the untruncated posterior, writes the sample into the parameter nodes and
     * broadcasts it.
     */
    public double[] sampleAndSet() {
        double[] sample = sample();
        setParameters(sample);
        model.broadcastChanges();
        return sample;
    }

    /**
     * Writes the truncated sample into the parameter nodes; unlike sampleAndSet it makes no
     * broadcastChanges call.
     */
    public double[] sampleTruncatedAndSet() {
        double[] sample = sampleTruncated();
        setParameters(sample);
        return sample;
    }

    //
    // Calculation of log-evidence etc
    //
    /**
     * Returns the log evidence of the model, marginalised over the Gaussian
     * prior of the parameters.
     */
    public double logEvidence() {
        // Rebuilds D, M, C and the prior from the model but does not form the posterior.
        createBaseParameters();

        // The prior covariance is recovered by inverting the stored precision; if Cholesky fails,
        // Mat.makeSPD with tolerance 1e-12 is used to get a nearby SPD matrix.
        Matrix sp = Mat.inv(covPriorInv);
        // Try to make SPD (numerical errors)
        CholeskyDecomposition chol = new CholeskyDecomposition(sp);
        if (!chol.isSPD()) {
            if (MinervaSettings.getDbgLevel() > 0) {
                System.out.print("logEvidence: prior covariance is not spd, trying to find nearest spd. ");
            }
            sp = Mat.makeSPD(sp, 1e-12);
            if (MinervaSettings.getDbgLevel() > 0) {
                System.out.println(" Ready.");
            }
        }

        tic();
        // Analytical: Sometimes numerically unstable:
        Matrix my = M.times(priorMean).plus(C);
        Matrix sy = dataCov.plus(M.times(sp).times(M.transpose()));
        // Try to make SPD (numerical errors)
        chol = new CholeskyDecomposition(sy);
        if (!chol.isSPD()) {
            if (MinervaSettings.getDbgLevel() > 0) {
                System.out.print("logEvidence: data covariance is not spd, trying to find nearest spd. ");
            }
            sy = Mat.makeSPD(sy, 1e-12);
            if (MinervaSettings.getDbgLevel() > 0) {
                System.out.println(" Ready.");
            }
        }

        double N = dataCov.getNumRows();
        double sy_logAbsDet = Mat.logAbsDet(sy);
        // Log of a Gaussian density: −N/2·log(2π) − ½·log|sy| − ½·rt·inv(sy)·r with r = D − my.
        // Example: N = 1, sy = 1, r = 0 gives about −0.919.
        double logEvidence = (-N / 2.0) * Mat.log(2.0D * Math.PI) - 0.5 * sy_logAbsDet;
        Matrix sy_inv = Mat.inv(sy);
        logEvidence += -0.5 * D.minus(my).transpose().times(sy_inv).times(D.minus(my)).get(0, 0);
        tocOut("Calculated evidence");
        return logEvidence;
    }

    /**
     * returns the log-evidence given provided response matrix, prior mean and
     * prior covariance
     */
    public double logEvidence(Matrix M, Matrix priorMean, Matrix covPrior) {
        // The supplied M temporarily replaces the field so that createC builds C from it; the
        // field is restored at the end, but D, C and the data covariance stay as rebuilt here.
        Matrix savedM = this.M;
        this.M = M;
        createD();
        createCovDInv();
        createC();
        // TODO Check that dataCov is the covariance matrix of observations!
        Matrix my = M.times(priorMean).plus(C);
        Matrix sy = this.dataCov.plus(M.times(covPrior).times(M.transpose()));
        double N = dataCov.getNumRows();
        // Uses log(det) rather than logAbsDet, and makes no SPD correction of sy.
        double logEvidence = (-N / 2.0) * Mat.log(2.0D * Math.PI) - 0.5 * Mat.log(Mat.det(sy));
        logEvidence += -0.5 * D.minus(my).transpose().times(Mat.inv(sy)).times(D.minus(my)).get(0, 0);
        this.M = savedM;
        return logEvidence;
    }

    /**
     * returns the KL-divergence between prior and posterior distribution in bits
     */
    public double klDivergence() {
        // Both the prior covariance and its inverse get separate Cholesky checks and SPD
        // corrections, because each is used in a different term below.
        Matrix priorCov = Mat.inv(covPriorInv);
        CholeskyDecomposition chol = new CholeskyDecomposition(priorCov);
        if (!chol.isSPD()) {
            if (MinervaSettings.getDbgLevel() > 0) {
                System.out.print("klDivergence: prior covariance is not spd, trying to find nearest spd. ");
            }
            priorCov = Mat.makeSPD(priorCov, 1e-12);
            if (MinervaSettings.getDbgLevel() > 0) {
                System.out.println(" Ready.");
            }
        }
        tic();
        Matrix invPriorCov = covPriorInv;
        chol = new CholeskyDecomposition(invPriorCov);
        if (!chol.isSPD()) {
            if (MinervaSettings.getDbgLevel() > 0) {
                System.out.print("klDivergence: prior covariance is not spd, trying to find nearest spd. ");
            }
            invPriorCov = Mat.makeSPD(invPriorCov, 1e-12);
            if (MinervaSettings.getDbgLevel() > 0) {
                System.out.println(" Ready.");
            }
        }
        tic();
        // Recomputes the posterior covariance but reuses the stored posteriorMean, so a refine
        // must have set that mean before this call.
        createPosteriorCov();
        Matrix posterior = posteriorCov;
        chol = new CholeskyDecomposition(posterior);
        if (!chol.isSPD()) {
            if (MinervaSettings.getDbgLevel() > 0) {
                System.out.print("klDivergence: posterior covariance is not spd, trying to find nearest spd. ");
            }
            posterior = Mat.makeSPD(posterior, 1e-12);
            if (MinervaSettings.getDbgLevel() > 0) {
                System.out.println(" Ready.");
            }
        }
        Matrix priorMpostMean = priorMean.minus(posteriorMean);

        // Gaussian KL divergence: ½·[log|Σp| − log|Σq| + tr(inv(Σp)·Σq) + (μp − μq)t·inv(Σp)·(μp −
        // μq) − k], and dividing by log 2 turns the natural-log value into bits. For identical
        // prior and posterior the log terms cancel, the trace equals k and the quadratic term is
        // 0, so the result is 0.
        double KLDiv = Mat.logAbsDet(priorCov);
        KLDiv += -Mat.logAbsDet(posteriorCov);
        KLDiv += Mat.trace(invPriorCov.times(posteriorCov));
        KLDiv += priorMpostMean.transpose().times(invPriorCov).times(priorMpostMean).getFlatArray()[0];
        KLDiv += (-dim);
        KLDiv = (0.5 / Mat.log(2.0)) * KLDiv;
        tocOut("Calculated KL divergence.");
        return KLDiv;
    }

    /**
     * Uses the stored M, C, D and data covariance with the given prior covariance and rebuilds
     * nothing, so a refine or logEvidence() must have run first.
     */
    public double logEvidence(Matrix covPrior) {
        // TODO Check that dataCov is the covariance matrix of observations!
        Matrix my = M.times(priorMean).plus(C);
        Matrix sy = this.dataCov.plus(M.times(covPrior).times(M.transpose()));
        double N = dataCov.getNumRows();
        double logEvidence = (-N / 2.0) * Mat.log(2.0D * Math.PI) - 0.5 * Mat.log(Mat.det(sy));
        logEvidence += -0.5 * D.minus(my).transpose().times(Mat.inv(sy)).times(D.minus(my)).get(0, 0);
        return logEvidence;
    }

    /**
     * Estimates the mean of the truncated posterior by averaging numSamples Gibbs samples after
     * the burn-in; a null start position means the clamped posterior mean is used.
     */
    public double[] getPosteriorMeanFromSamples(int numBurnIn, int numSamples, double[] initSamplerPosition) {
        // Initialise truncated sampler:
        if (initSamplerPosition == null) {
            sampleTruncatedInit(numBurnIn);
        } else {
            sampleTruncatedInit(numBurnIn, initSamplerPosition);
        }
        // Create mean:
        double[] t = new double[dim()];
        for (int i = 0; i < numSamples; i++) {
            Mat.addEquals(t, sampleTruncated());
        }
        return Mat.divideEquals(t, numSamples);
    }

    //
    // Getters and setters:
    //
    public double getParameterUnitForResponseFactors() {
        return parameterUnitForResponseFactors;
    }

    /**
     * Changes the finite-difference step; it takes effect on the next createM call.
     */
    public void setParameterUnitForResponseFactors(double parameterUnitForResponseFactors) {
        this.parameterUnitForResponseFactors = parameterUnitForResponseFactors;
    }

    //
    // Timkeeping
    long _timingStart;

    /**
     * A single start time is shared, so a nested tic (as in createBaseParameters followed by
     * createD) resets the outer measurement.
     */
    private void tic() {
        _timingStart = System.currentTimeMillis();
    }

    private long toc() {
        return System.currentTimeMillis() - _timingStart;
    }

    private void tocOut(String name) {
        System.out.println("Time " + name + " [ms]: " + toc());
    }

    //
    // Dumping buffers for debugging
    //
    public void dumpInternals(String path, String filePostfix) {
        // Writes each matrix to path/<name><postfix>.txt. Optional ones are skipped when null,
        // since only the diagonal or the dense variant exists at any one time.
        Mat.dump(C, path + "/C" + filePostfix + ".txt");
        Mat.dump(M, path + "/M" + filePostfix + ".txt");
        Mat.dump(D, path + "/D" + filePostfix + ".txt");
        Mat.dump(MtcovDInv, path + "/MtICovD" + filePostfix + ".txt");
        if (covDInv != null) {
            Mat.dump(covDInv, path + "/covDInv" + filePostfix + ".txt");
        }
        if (dataCov != null) {
            Mat.dump(dataCov, path + "/dataCov" + filePostfix + ".txt");
        }
        if (covDInvDiag != null) {
            Mat.dump(covDInvDiag, path + "/covDInvDiag" + filePostfix + ".txt");
        }
        if (dataCovDiag != null) {
            Mat.dump(dataCovDiag, path + "/dataCovDiag" + filePostfix + ".txt");
        }
        Mat.dump(covPriorInv, path + "/covPriorInv" + filePostfix + ".txt");
        Mat.dump(priorMean, path + "/priorMean" + filePostfix + ".txt");
        Mat.dump(posteriorMean, path + "/posteriorMean" + filePostfix + ".txt");
        Mat.dump(posteriorCov, path + "/posteriorCov" + filePostfix + ".txt");
        if (choleskyLower != null) {
            Mat.dump(choleskyLower, path + "/choleskyLower" + filePostfix + ".txt");
        }
    }
}
