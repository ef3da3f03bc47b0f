package seed.minerva.toBeGeneral.anu;

/**
 Does a deconvolution given a response and a quadrature formula
 */
public class QuadratureDeconvolution {

    /**
     Tiny value to use in place of 0 in the LU decomposition routines.
     */
    private static final double TINY = 1.0e-20;


    /**
     Does a deconvolution using quadrature

     @param convSignal_xy the convolved signal
     @param response_xy the response
     @param quadrature_xy the quadrature
     @return returns a new signal with as many points as the quadrature.
     */
    public static double[][] quadDeconv(double[][] convSignal_xy, double[][] response_xy, double[][] quadrature_xy) {
        // Curves are double[2][k]: row 0 holds values and row 1 positions. The quadrature holds
        // weights in row 0 and locations in row 1.
        double[][] cSig_xy;
        double[][] quadResp_ji;
        double[][] shiftedConvSignal_xy;

        int n = quadrature_xy[1].length;
        int m = response_xy[1].length;

        int[] invIdx = new int[n];

        /* Check the quadrature abscissa are distinct */
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < n; j++) {
                // A duplicate location is only reported. The deconvolution still runs.
                if (quadrature_xy[1][i] == quadrature_xy[1][j] && i != j) {
                    System.out.println("duplicate quadrature location");
                }
            }
        }

        // linInterp walks its abscissa in one forward pass, so the quadrature locations have to be
        // in ascending order before they are used as sample points.
        QuickSort.quicksort(quadrature_xy, 1);


        /* Setup for storing solutions */
        cSig_xy = new double[2][n];
        quadResp_ji = new double[n][n];
        shiftedConvSignal_xy = new double[2][response_xy[0].length];

        /* Check whether interpolation is nessassary */
        if (convSignal_xy[1].length == n) {
            // When the point counts already match, the signal is copied as is. Otherwise it is
            // resampled to n evenly spaced points over its own range.
            for (int i = 0; i < n; i++) {
                cSig_xy[0][i] = convSignal_xy[0][i];
                cSig_xy[1][i] = convSignal_xy[1][i];
            }
        } else {
            cSig_xy = linInterp(convSignal_xy, n);
        }

        /* Create the response matrix */
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < m; j++) {
                shiftedConvSignal_xy[0][j] = response_xy[0][j];
                // Each abscissa is the signal position minus the response position. For example,
                // signal point 5 against response positions 0, 1, 2 gives 5, 4, 3, which is
                // descending, so the sort below is needed before interpolating.
                shiftedConvSignal_xy[1][j] = cSig_xy[1][i] - response_xy[1][j];
            }

            QuickSort.quicksort(shiftedConvSignal_xy, 1);

            // Row i is the response shifted to signal point i and sampled at the quadrature
            // locations. Locations outside the shifted response range get 0.
            quadResp_ji[i] = linInterp(shiftedConvSignal_xy, quadrature_xy[1])[0];

            /* Incorperate the weighting into the response */

            for (int j = 0; j < n; j++) {
                // Scaling column j by weight j makes each row times the unknown vector equal to
                // the quadrature sum.
                quadResp_ji[i][j] *= quadrature_xy[0][j];
            }
        }

        /* Solve the system */
        luDecomposition(quadResp_ji, n, invIdx);

        // The solution overwrites the signal values in cSig_xy[0]. Row 1 is set to the quadrature
        // locations, where the solved values lie.
        luBackSubstitute(quadResp_ji, n, invIdx, cSig_xy[0]);
        cSig_xy[1] = quadrature_xy[1];

        // The result is resampled to n evenly spaced points over the quadrature location range.
        return linInterp(cSig_xy, n);
    }


    /**
     Linearly interpolates a curve at pts locations specified by newAbscissa

     @param x_xy the curve
     @param newAbscissa the new positions to interpolate at
     @return the interpolated curve
     */
    private static double[][] linInterp(double[][] x_xy, double[] newAbscissa) {
        int newn = newAbscissa.length;
        int oldn = x_xy[1].length;
        double t = 0.0;
        double[][] newX_xy = new double[2][newn];

        /* for every new point find between which two old points it lies
        * if it lies outsize the old range, the answer is 0 */
        for (int i = 0, j = 0; i < newn; i++) {
            newX_xy[1][i] = newAbscissa[i];
            if (newAbscissa[i] < x_xy[1][0] ||
                    newAbscissa[i] > x_xy[1][oldn - 1]) {
                newX_xy[0][i] = 0.0;
            } else {
                // Stops at the first old position strictly greater than the new one, or at the
                // last index. A new point equal to x_xy[1][0] therefore still lands on the segment
                // 0 to 1.
                while (newAbscissa[i] >= x_xy[1][j] && (j < x_xy[1].length - 1)) {
                    j++;
                }

                // Fraction along the segment. Old positions 0 and 2 with a new position of 0.5
                // give t = 0.25.
                t = (newAbscissa[i] - x_xy[1][j - 1]) / (x_xy[1][j] - x_xy[1][j - 1]);
                newX_xy[0][i] = x_xy[0][j - 1] * (1 - t) + x_xy[0][j] * t;
            }
        }
        return newX_xy;
    }


    /**
     Linearly interpolates a curve at newN evenly spaced locations over its range

     @param x_xy the curve
     @param newN the number of new points
     @return the interpolated curve
     */
    private static double[][] linInterp(double[][] x_xy, int newN) {
        double[] newAbscissa = new double[newN];
        double intervalLength = Math.abs(x_xy[1][x_xy[1].length - 1] -
                x_xy[1][0]);

        for (int i = 0; i < newN; i++) {
            // Evenly spaced from the first position. A range of 0 to 10 with newN = 3 gives 0, 5,
            // 10.
            newAbscissa[i] = intervalLength / (newN - 1) * i + x_xy[1][0];
        }
        double[][] newX_xy = linInterp(x_xy, newAbscissa);

        return newX_xy;
    }


    /**
     ****************************************************************
     Decomposes an nxn row-wise array into a lower and upper triangular matrix
     in place, and records the row-wise permutations in the indx array.
     <p/>
     The array a is converted to a matrix product of lower * upper
     triangle. The diagonal elements of lower are 1 and they are not stored.
     The lower triangular matrix is stored in the lower triangle of a, and
     the upper triangular matrix, including the diagonal, is stored in the
     upper triangle of a.
     <p/>
     Generally the function is used to decompose a matrix once so that
     backsubstitiution can be done for various vectors B.
     The permutated indexes from the row swapping in the pivoting are stored in
     indx[i], which can be used in the back substitution function.
     ****************************************************************
     @param a the matrix to decompose n by n matrix stored as row-wise
     <code>double[][]</code>
     @param n the size of the matrix to decompose
     @param indx The returned row wise permutation
     @return +/-1 depending on whether the number of row swaps was even or odd
     */
    private static double luDecomposition(double[][] a, int n, int[] indx)
    {
      // Loop indices run from 1 to n and every array access subtracts 1.
      int i,imax= 0,j,k;
      double big,dum,sum,temp;
      // vv[i] is 1 over the largest magnitude in row i. It scales candidates so that pivot choice
      // is relative to each row's size.
      double[] vv=new double[n];

      double d = 1.0;

      for (i=1;i<=n;i++) {
        big=0.0;
        for (j=1;j<=n;j++) {
          if ((temp=Math.abs(a[i-1][j-1])) > big) {
            big=temp;
          }
        }
        if (big == 0.0) {
          // Any all-zero row stops the decomposition.
          throw new ArithmeticException("Singular matrix in routine ludcmp");
        }
        vv[i-1]=1.0/big;
      }
      for (j=1;j<=n;j++) {
        // This is the upper-triangle part of column j, above the diagonal.
        for (i=1;i<j;i++) {
          sum=a[i-1][j-1];

          for (k=1;k<i;k++) {
            sum -= a[i-1][k-1]*a[k-1][j-1];
          }

          a[i-1][j-1]=sum;
        }
        big=0.0;

        // Diagonal and below, tracking the largest scaled value as the pivot. With >=, a tie picks
        // the later row.
        for (i=j;i<=n;i++) {
          sum=a[i-1][j-1];
          for (k=1;k<j;k++) {
            sum -= a[i-1][k-1]*a[k-1][j-1];
          }
          a[i-1][j-1]=sum;
          if ((dum=vv[i-1]*Math.abs(sum)) >= big) {
            big=dum;
            imax=i;
          }
        }

        // The row swap flips the permutation parity in d and moves the row's scale factor with it.
        if (j != imax) {
          for (k=1;k<=n;k++) {
            dum=a[imax-1][k-1];
            a[imax-1][k-1]=a[j-1][k-1];
            a[j-1][k-1]=dum;
          }

          d = -d;
          vv[imax-1]=vv[j-1];
        }
        // indx holds 1-based row numbers, which luBackSubstitute expects.
        indx[j-1]=imax;

        if (a[j-1][j-1] == 0.0) {
          // A zero pivot is replaced by TINY so the division below can go ahead.
          a[j-1][j-1]=TINY;
       }

        if (j != n) {
          // Below-diagonal entries are divided by the pivot to form the unit-diagonal lower
          // factor.
          dum=1.0/(a[j-1][j-1]);
          for (i=j+1;i<=n;i++) {
        	a[i-1][j-1] *= dum;
          }
        }
      }
      return d;
    }

    /**
     This function is used to solve the equation AX = B, where A is an array
     which has been decomposed into a triangular matrix product by LU
     decomposition. The solution overwrites b.
     *************************************************************

     @param a an n x n matrix stored as a row-wise <code>double[][]</code>
     array
     @param n the size of matrix b
     @param indx The row-wise permutation of the pivoting matrix used in LU
     decomposition
     @param b an array length n
     */
    private static void luBackSubstitute(double[][] a, int n, int[] indx, double[] b)
    {
      // ii is the 1-based index of the first nonzero entry met. Until it is set, the forward sums
      // are skipped because the leading terms are zero.
      int i,ii=0,ip,j;
      double sum;


      for (i=1;i<=n;i++) {
        // The row permutation recorded in indx is undone on b as the forward substitution
        // proceeds.
        ip=indx[i-1];
        sum=b[ip-1];
        b[ip-1]=b[i-1];

        if (ii != 0){
          for (j=ii;j<=i-1;j++) {
            sum -= a[i-1][j-1]*b[j-1];
          }
        } else if (sum != 0.0) {
          ii=i;
        }

        b[i-1]=sum;
      }
      // Backward substitution with the upper triangle, whose diagonal is divided out.
      for (i=n;i>=1;i--) {
        sum=b[i-1];
        for (j=i+1;j<=n;j++) {
          sum -= a[i-1][j-1]*b[j-1];
        }

        b[i-1]= sum/a[i-1][i-1];
      }
    }
}
