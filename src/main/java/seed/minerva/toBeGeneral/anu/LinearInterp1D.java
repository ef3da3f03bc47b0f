package seed.minerva.toBeGeneral.anu;

import seed.minerva.nodetypes.ScalarFunction1D;

public class LinearInterp1D implements ScalarFunction1D {
  private double [] valVec;
  private double [] absVec;
  private double [] absBnds;

  /**
   * Builds a linear interpolator over the given values, sorted by abscissa.
   * @param value the signal amplitudes over the corresponding abscissa
   * @param abscissa the abscissa besides magnitude to be used as a base for interpolated values
   */
  public LinearInterp1D (double [] value, double [] abscissa) {
    valVec = value;
    absVec = abscissa;
    // The constructor arguments are placed directly into the sort array without a copy.
    sortAbscissa();
    loadAbscissaBounds();
  }

  /**
   * Returns {min, max} as the internal array itself, so writes to it change this object's bounds.
   */
  public double [] getAbscissaBounds(){
    return(  absBnds  );
  }

  private void sortAbscissa() {
    double [][] tempVec = new double [2][absVec.length];
    tempVec[0] = valVec;
    tempVec[1] = absVec;
    QuickSort.quicksort(tempVec,1);
    valVec = tempVec[0];
    absVec = tempVec[1];
  }

  private final void loadAbscissaBounds() {
    int n = absVec.length;
    absBnds = new double [2];
    absBnds[0] = absVec[0];
    absBnds[1] = absVec[0];
    // An empty abscissa fails with an index exception before this loop.
    for(int i=0; i<n; i++){
        if(absBnds[1]<absVec[i])
          absBnds[1] = absVec[i];
        if(absBnds[0]>absVec[i])
          absBnds[0] = absVec[i];
    }
  }

  /**
   * this function will return the vector representing linearly interpolated values where the corresponding
   * abscissa is newAbscissa. Points outside the abscissa range get zero.
   * @param abs the abscissa vector to linearly between
   * @param val the value vector to linearly between
   * @param newAbscissa the abscissa to recieve the linearly interpolated values
   * @return the corresponding linearly interpolated values of abscissa vector
   */
  private double [] linInterp( double [] abs, double [] val, double []  newAbscissa){
   int n, m, i, j;
   double t;
   double [] newX;

   n    = newAbscissa.length;
   m    = abs.length;
   t    = 0;
   newX = new double [n];

   for(i=0; i<n; i++){
     // find the range in which this falls
     j=1;
     // Points outside [abs[0], abs[m-1]] get 0. Both endpoints count as inside, and abs must be
     // ascending.
     if( newAbscissa[i] < abs[0] || newAbscissa[i]>abs[m-1])
       newX[i] = 0;
     else{
       //TODO: make this a logrythmic search
       while(newAbscissa[i]>= abs[j] && j < abs.length-1)
         j++;

       // where it falls as a percentage of the range
       t = (newAbscissa[i] - abs[j-1])/(abs[j] - abs[j-1]);

       // For example, with abs {0,2,4} and val {10,20,40}, x = 3 gives j = 2 and t = 0.5, so the
       // result is 30. At x = 4 the loop stops at j = 2 with t = 1, giving 40.
       newX[i] = val[j-1] * (1 - t) + val[j] * t;
     }
   }
   return(newX);
  }

  public double [] eval( double [] x ){
    return( linInterp(absVec, valVec, x) );
  }


}
