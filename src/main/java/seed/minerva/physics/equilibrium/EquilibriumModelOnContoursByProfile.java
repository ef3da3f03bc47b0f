/*
 * Samples the mismatch between a connected toroidal current density and the equilibrium current
 * from p' and FF' at evenly spaced arc-length positions along flux contours. updateState builds a
 * normalised-flux grid and gets contours for it. It relabels open contours below 1 to mirrored
 * levels above 1. For each grid level it joins all matching contours into one path of cumulative
 * length and interpolates R, Z, J and the equilibrium current at a fixed number of points. The
 * results fill flat arrays indexed level×points-per-level, and every getter runs update() first.
 */
package seed.minerva.physics.equilibrium;

import garlenex.contouring.ContourCollector;

import java.util.ArrayList;

import oneLiners.OneLiners;

import seed.minerva.ConnectionPoint;
import seed.minerva.StateFullNodeImpl;
import seed.minerva.diagnostics.ServiceManager;
import seed.minerva.nodetypes.ScalarFunction1D;
import seed.minerva.physics.ToroidalCurrent;
import seed.minerva.toBeGeneral.NormalisedFluxContours;

public class EquilibriumModelOnContoursByProfile extends StateFullNodeImpl {

  public static final String defaultName = "EquilibriumModelOnContoursByProfile";

  public static final double mu0 = 1.2566370614359173e-06;
  
  ScalarFunction1D pprime;
  ScalarFunction1D ffprime;
  NormalisedFluxContours contourer;
  ToroidalCurrent toroidalCurrent;
  
  private double minPsiN = 0.01;
  private double maxPsiN = 1.2;
  /**
   * Each of the 100 grid levels gets 100 sample points, giving output arrays of 10000 entries.
   */
  private int nPsiN = 100;
  private int nPointsPerPsiN = 100;
  private double [] psiNProf;
  private double [] ppProf;
  private double [] ffpProf;
  private int [] diffCountProf;
  private int [] diffGradCountProf;
  private double [] dbgPsiN;
  private double [] dbgPp;
  private double [] dbgFFp;
  private double [] dbgJ;
  private double [] dbgJequi;
  private double [] dbgR;
  private double [] dbgZ;
  private double [] dbgL;
  
  private double [] rmsJDiff;
  private double [] rmsJDiffGradPara;
  
  private double currentUnit;
  private double ffpUnit;
  private double ppUnit;

  private double rmsJDiffSigma;
  private double rmsJDiffGradParaSigma;

  public EquilibriumModelOnContoursByProfile(){
    this(defaultName);
  }
  
  
  public EquilibriumModelOnContoursByProfile(String name) {
    super(name);

    currentUnit = ServiceManager.getInstance().getUnitManager().getUnit("Current");
    ffpUnit = ServiceManager.getInstance().getUnitManager().getUnit("ffPrime");
    ppUnit = ServiceManager.getInstance().getUnitManager().getUnit("pPrime");
    
    addConnectionPoint(new ConnectionPoint(
        "contourer",NormalisedFluxContours.class, false, getField("contourer")));
    addConnectionPoint(new ConnectionPoint(
        "pprime",ScalarFunction1D.class, false, getField("pprime")));
    addConnectionPoint(new ConnectionPoint(
        "ffprime",ScalarFunction1D.class, false, getField("ffprime")));
    addConnectionPoint(new ConnectionPoint(
        "toroidalCurrent",ToroidalCurrent.class, false, getField("toroidalCurrent")));
  }
  
  public double [] getRMSJDiff(){
    update();
    return rmsJDiff;
  }
  
  public double [] getRMSJDiffGradPara(){
    update();
    return rmsJDiffGradPara;
  }
  
  public double getRMSJDiffSigma2(){
    update();
    return rmsJDiffSigma*rmsJDiffSigma;
  }
  
  public double getRMSJDiffGradParaSigma2(){
    update();
    return rmsJDiffGradParaSigma*rmsJDiffGradParaSigma;  }
  
  @Override
  public void updateState() {

    // With the defaults this is ((1.2 − 0.01)/100)/2 = 0.00595, the half-width of the level window
    // used to match contours to grid levels.
    double tolerance = ((maxPsiN-minPsiN)/nPsiN)/2;
    
    if(isAncestorChanged("contourer") 
        || isAncestorChanged("toroidalCurrent")
        || isAncestorChanged("pprime")
        || isAncestorChanged("ffprime") ){
      
      psiNProf = OneLiners.linSpace(minPsiN, maxPsiN, nPsiN);
      ppProf = pprime.eval(psiNProf);
      ffpProf = ffprime.eval(psiNProf);
      
      diffCountProf = new int[nPsiN]; 
      diffGradCountProf = new int[nPsiN];
      
      ArrayList<ContourCollector.Contour> contours = contourer.getNormalisedFluxContours(psiNProf);

      int nPointsTotal = 0;
      for (ContourCollector.Contour contour : contours){
        nPointsTotal += contour.x.length;
      }
      
      // relabel open contours as psiN -> 2 - psiN
      for (ContourCollector.Contour contour : contours){
        // Uses an exact == test on the end points. A contour is relabelled when its end x or
        // its end y differ and its level is below 1. The contour objects are changed in
        // place.
        if ((contour.x[0] != contour.x[contour.x.length-1]
            || contour.y[0] != contour.y[contour.x.length-1]) && contour.value<1){
          contour.value = 2.0 - contour.value;
        }
      }
      
      // Flat layout: level i occupies entries i·nPointsPerPsiN up to (i+1)·nPointsPerPsiN − 1.
      dbgPsiN = new double[nPsiN*nPointsPerPsiN];
      dbgR = new double[nPsiN*nPointsPerPsiN];
      dbgZ = new double[nPsiN*nPointsPerPsiN];
      dbgPp = new double[nPsiN*nPointsPerPsiN];
      dbgFFp = new double[nPsiN*nPointsPerPsiN];
      dbgJ = new double[nPsiN*nPointsPerPsiN];
      dbgL = new double[nPsiN*nPointsPerPsiN];
      dbgJequi = new double[nPsiN*nPointsPerPsiN];

      rmsJDiff = new double[nPsiN*nPointsPerPsiN]; 
      rmsJDiffGradPara = new double[nPsiN*nPointsPerPsiN];
      
      // Sized for every contour point, which covers the worst case of all contours matching one
      // level.
      double [] buildL = new double[nPointsTotal+1];
      double [] buildR = new double[nPointsTotal+1];
      double [] buildZ = new double[nPointsTotal+1];
      double [] buildJ = new double[nPointsTotal+1];
      double [] buildJequi = new double[nPointsTotal+1];
      buildL[0] = 0.0;
      
      int buildIdx = 0;
      for (int i=0; i < nPsiN; i++){
        double pp = ppProf[i];
        double ffp = ffpProf[i];

        // The joined path restarts for each level, so these arrays are reused and only the first
        // buildIdx entries are valid.
        buildIdx = 0;
        
        for (ContourCollector.Contour contour : contours){
          double contourPsiN = contour.value;

          // A contour can match more than one level if the spacing is below twice the tolerance; a
          // relabelled open contour above 1.2 + tolerance matches none.
          if( Math.abs(contourPsiN-psiNProf[i]) > tolerance ){
            continue;
          }

          double [] R = contour.x;
          double [] Z = contour.y;
          int nPoints = R.length;
                    
          double [] J = toroidalCurrent.toroidalCurrentDensity(new double [][] {R, null, Z});

                
          System.arraycopy(R, 0, buildR, buildIdx, nPoints);
          System.arraycopy(Z, 0, buildZ, buildIdx, nPoints);
          System.arraycopy(J, 0, buildJ, buildIdx, nPoints);
          
          // Each new contour starts 1e-6 past the previous end, so the join never forms a
          // zero-length segment whose interpolation fraction would divide by zero.
          buildL[buildIdx] = buildIdx==0?0.0:buildL[buildIdx-1]+1.0e-6;
          buildJequi[buildIdx] = (R[0]*pp*ppUnit + (mu0/R[0])*ffp*ffpUnit);
          // J was copied in its own units and is scaled in place here, point by point along with
          // the length.
          buildJ[buildIdx]*= currentUnit;
          for (int j = 1; j < contour.x.length; j++) {
            double dl = Math.sqrt( (R[j]-R[j-1])*(R[j]-R[j-1]) + (Z[j]-Z[j-1])*(Z[j]-Z[j-1]) );
            buildL[buildIdx+j] = buildL[buildIdx+j-1] + dl;
            buildJequi[buildIdx+j] = (R[j]*pp*ppUnit + (mu0/R[j])*ffp*ffpUnit);
            buildJ[buildIdx+j]*= currentUnit;
          }
          
          buildIdx += nPoints;
        }
        
        if (buildIdx > 0) { // ensures there was points on this contour    
        
          // Example: a total length of 2.0 gives dl = 0.02, samples at l = 0, 0.02 … 1.98, and the
          // end of the path itself is not sampled.
          double maxL = buildL[buildIdx-1];
          double dl = maxL/nPointsPerPsiN;
          int k = i*nPointsPerPsiN; 
          int li=1;
          for (int j=0; j < nPointsPerPsiN; j++){
            
            double l = j*dl;
            
            // Moves li forward until buildL[li] passes l, stopping at the last valid point; li
            // never moves back because l only grows.
            while(buildL[li]<=l && li<buildIdx-1){
              li++;
            }
            
            // Fraction of the way from point li−1 to li; l = 0.5 between lengths 0.4 and 0.6 gives
            // f = 0.5.
            double f = (l-buildL[li-1])/(buildL[li]-buildL[li-1]);
                        
            dbgL[k] = l;
            dbgR[k] = (1-f)*buildR[li-1] + f*buildR[li];
            dbgZ[k] = (1-f)*buildZ[li-1] + f*buildZ[li];
            dbgJ[k] = (1-f)*buildJ[li-1] + f*buildJ[li];
            dbgJequi[k] = (1-f)*buildJequi[li-1] + f*buildJequi[li];
            dbgPsiN[k] = psiNProf[i];
            dbgPp[k] = pp;
            dbgFFp[k] = ffp;
            // Holds the signed difference at each sample, not a root mean square.
            rmsJDiff[k] = dbgJ[k] - dbgJequi[k];
            k++;
          }
        } else { // no points for this psiN: zero output
          int k = i*nPointsPerPsiN;
          for (int j=0; j < nPointsPerPsiN; j++){
            dbgR[k] = 0.0;
            dbgZ[k] = 0.0;
            dbgJ[k] = 0.0;
            dbgJequi[k] = 0.0;
            rmsJDiff[k] = 0.0;
            dbgPsiN[k] = 0.0;
            dbgPp[k] = 0.0;
            dbgFFp[k] = 0.0;
          }
          k++;
        }
      }
    }
  }


  public void setRMSJDiffSigma(double averageJDiffSigma) {
    rmsJDiffSigma = averageJDiffSigma;
    setChanged("sigma");
  }
  
  public void setRMSJDiffGradParaSigma(double averageJDiffGradParaSigma) {
    rmsJDiffGradParaSigma = averageJDiffGradParaSigma;
    setChanged("sigma");
  }
  
  /**
   * Returns the node's own arrays; a recompute replaces them with new ones rather than refilling
   * them.
   */
  public double [][] getDebugProfile(){
    update();
    return new double [][] {
      psiNProf, ppProf, ffpProf, 
      rmsJDiff, rmsJDiffGradPara, 
      OneLiners.intToDouble(diffCountProf), 
      OneLiners.intToDouble(diffGradCountProf) 
    };
  }

  /**
   * Ten rows that share the flat level×sample layout, with the arc length at each sample last.
   */
  public double [][] getDebugAllPoints(){
    update();
    return new double [][] {
      dbgPsiN, dbgPp, dbgFFp, 
      dbgJ, dbgJequi, dbgR, dbgZ,
      rmsJDiff, rmsJDiffGradPara,
      dbgL
    };
  }
}
