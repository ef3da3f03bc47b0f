/*
 * Fits polynomial coefficients to sampled points by least squares: getFitParams repeatedly forms
 * the normal equations from the powers of each abscissa and the current residuals, factors them in
 * place with luDecomposition, solves with luBackSubstitute and adds each correction to the
 * coefficients. Because the model is linear in its coefficients, the first pass from zero already
 * gives the solution and later passes add only rounding-level corrections.
 */
package seed.minerva.toBeGeneral.anu;

public class PolyNFit1D {

    private static final double TINY = 1.0e-20;
    private static final int ITERATION_LIMIT = 1000;
    
    public static final int FIT_ENTIRE_CURVE = 0;
    public static final int FIT_FRONT_EDGE_ONLY = 1;
    
    
    public static final int FIT_ALL_PARAMS = 3;
    public static final int FIT_AMPLITUDE_AND_VARIANCE_ONLY = 2;
    public static final int FIT_VARIANCE_ONLY = 1;
    
    
    
    public static final int DONT_USE_FIT = 0;
    public static final int USE_FIT = 1;
    public static final int USE_FIT_PEAK_TIME = 2;


    public static void getFitParams(double[] abscissa, double[] value, double[] fit, double deltaGaussianParamTolerance){
        // The fitted polynomial has fit.length coefficients for powers 0 upward, so a length-3
        // array gives c0 + c1*x + c2*x^2.
        int polyOrder=fit.length;
        // A length mismatch is only reported; the loops run over value.length, so abscissa must be
        // at least that long.
        if(value.length!=abscissa.length){
            System.err.println("Value and Time vectors must be equal for Gaussian fit!");
        }

        double deltaParamSum=1.0;
        for(int i=0;i<polyOrder;i++)fit[i]=0;

        int regionMaxIndex=value.length;
        
        double[] deltaBeta=new double[regionMaxIndex];
        double[] beta=new double[polyOrder];
        double[][] a=new double[regionMaxIndex][polyOrder];
        double[][] aTa=new double[polyOrder][polyOrder];
        int[] invIdx=new int[polyOrder];

        int iteration=0;

        while(deltaParamSum > deltaGaussianParamTolerance && iteration<1000){
            iteration++;
            if(iteration%1000 == 0) System.out.println(iteration);
            double currentValue=0.0;
            for(int i=0; i<regionMaxIndex; i++){
                currentValue=0.0;
                for(int j=0; j<polyOrder; j++)currentValue=currentValue+fit[j]*Math.pow(abscissa[i], j);
                deltaBeta[i]=value[i]-currentValue;

                for(int j=0; j<polyOrder; j++)a[i][j]=Math.pow(abscissa[i], j);
            }
            
            //set aTa to empty array
            aTa=new double[polyOrder][polyOrder];
            // The normal matrix is rebuilt on every pass because the LU step below overwrites it
            // with its factors.
            for(int i=0; i<polyOrder; i++){
                for(int j=0; j<polyOrder; j++){
                    for(int k=0; k<regionMaxIndex; k++) aTa[i][j]=aTa[i][j]+a[k][i]*a[k][j];
                }
            }

            //calculate beta
            beta=new double[polyOrder];
            // beta becomes A^T times the residuals and is then replaced in place by the correction
            // solving (A^T A) beta = A^T r.
            for(int i=0; i<polyOrder; i++){
                for(int j=0; j<regionMaxIndex; j++) beta[i]=beta[i]+a[j][i]*deltaBeta[j];
            }

            //use LU Decomposition to solve for beta=(aT x a)^-1 x aT delta(beta)
            luDecomposition(aTa, polyOrder, invIdx);
            luBackSubstitute(aTa, polyOrder, invIdx, beta);

            // then correct values
            deltaParamSum=0.0;
            // The stop value is the sum of absolute corrections, so the loop ends once it falls to
            // the tolerance or after 1000 passes.
            for(int i=0; i<polyOrder; i++){
                deltaParamSum=deltaParamSum+Math.abs(beta[i]);
                fit[i] = fit[i]+beta[i];
            }
        }
    }





    /**
     * Crout factorisation with scaled partial pivoting over 1-based loop indices; a ends up
     * holding L below the diagonal (unit diagonal implied) and U on and above it, and the returned
     * row-swap sign is ignored by the caller.
     */
    private static double luDecomposition(double a[][], int n, int indx[]) {
        int imax=0;
        double vv[] = new double[n];
        double d = 1.0;
        int i,j,k;
        for (i=1; i<=n; i++) {
            double big = 0.0;
            for (j=1; j<=n; j++){
                double temp;
                if ((temp = Math.abs(a[i-1][j-1])) > big) big = temp;
            }
            if (big == 0.0) {
                throw new ArithmeticException("Singular matrix in routine ludcmp");
            }
            // vv holds each row's reciprocal largest magnitude so pivots are compared relative to
            // their row's scale; an all-zero row throws instead.
            vv[i-1] = 1.0/big;
        }
        for (j=1; j<=n; j++) {
            for (i=1; i<j; i++) {
                double sum = a[i-1][j-1];
                for (k=1; k<i; k++){
                    sum -= a[i-1][k-1]*a[k-1][j-1];
                }
                a[i-1][j-1] = sum;
            }
            double big = 0.0;
            for (i=j; i<=n; i++) {
                double sum = a[i-1][j-1];
                for (k=1; k<j; k++){
                    sum -= a[i-1][k-1]*a[k-1][j-1];
                }
                a[i-1][j-1] = sum;
                double dum;
                if ((dum = vv[i-1]*Math.abs(sum)) >= big) {
                    big = dum;
                    imax = i;
                }
            }
            if (j != imax) {
                for (k=1; k<=n; k++) {
                    double dum = a[imax-1][k-1];
                    a[imax-1][k-1] = a[j-1][k-1];
                    a[j-1][k-1] = dum;
                }
                d = -d;
                vv[imax-1] = vv[j-1];
            }
            indx[j-1] = imax;
            // A zero pivot is replaced by TINY so the division below stays finite.
            if (a[j-1][j-1] == 0.0) a[j-1][j-1] = TINY;
            if (j != n) {
                double dum = 1.0/(a[j-1][j-1]);
                for (i=j+1; i<=n; i++) a[i-1][j-1] *= dum;
            }
        }
        return d;
    }

    /**
     * Solves with the factors from luDecomposition, undoing the recorded row swaps (stored
     * 1-based, hence ip-1), and overwrites b with the solution; ii lets forward substitution skip
     * leading zeros.
     */
    private static void luBackSubstitute(double a[][], int n, int indx[], double b[]) {
        int i,ii=0,ip,j;
        for (i=1; i<=n; i++) {
            ip=indx[i-1];
            double sum=b[ip-1];
            b[ip-1]=b[i-1];
            if (ii!=0){
                for (j=ii;j<=i-1;j++) sum -= a[i-1][j-1]*b[j-1];
            }else if (sum != 0.0){
                ii=i;
            }
            b[i-1]=sum;
        }
        for (i=n; i>=1; i--) {
            double sum=b[i-1];
            for (j=i+1; j<=n; j++) sum -= a[i-1][j-1]*b[j-1];
            b[i-1]=sum/a[i-1][i-1];
        }
    }
    
    
}
