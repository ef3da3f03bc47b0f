/*
 * Compares the toroidal current density from a connected current model with the current implied by
 * the pressure and FF' profiles, along flux contours, and reduces the mismatch to one RMS value
 * per normalised-flux level. updateState fixes a grid of flux levels and evaluates both profiles
 * on it. It asks the contourer for contours at those levels and sends every contour point into the
 * bin of the nearest grid level. It sums squared differences and squared along-contour gradients
 * there, then divides by point counts. Each public getter calls update() first, so results are
 * rebuilt lazily after any input change.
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

public class EquilibriumModelOnContoursByEquiDistPoints extends StateFullNodeImpl {

  public static final String defaultName = "EquilibriumModelOnContoursByEquiDistPoints";
  /**
   * Vacuum permeability 4π×10⁻⁷, used in the second term of the equilibrium current.
   */
  public static final double mu0 = 1.2566370614359173e-06;
  
  ScalarFunction1D pprime;
  ScalarFunction1D ffprime;
  NormalisedFluxContours contourer;
  ToroidalCurrent toroidalCurrent;
  
  /**
   * With these defaults the grid is 50 levels from 0.01 to 1.0, and it also sets the number of RMS
   * bins.
   */
  private double minPsiN = 0.01;
  private double maxPsiN = 1.0;
  private int nPsiN = 50;
  private double [] psiNProf;
  private double [] ppProf;
  private double [] ffpProf;
  /**
   * Number of points and of point-to-point segments summed into each bin, used as divisors when
   * the sums are normalised.
   */
  private int [] diffCountProf;
  private int [] diffGradCountProf;
  /**
   * Per-point arrays, one slot per contour point, holding the values behind each RMS term for
   * inspection.
   */
  private double [] dbgContourPsiN;
  private double [] dbgPp;
  private double [] dbgFFp;
  private double [] dbgJ;
  private double [] dbgJequi;
  private double [] dbgR;
  private double [] dbgZ;
  private double [] dgbJDiff;
  private double [] dbgJDiffGradPara;
  
  private double [] rmsJDiff;
  private double [] rmsJDiffGradPara;
  
  /**
   * Scale factors from the unit manager, applied to J, FF' and p' before they are combined.
   */
  private double currentUnit;
  private double ffpUnit;
  private double ppUnit;

  private double rmsJDiffSigma;
  private double rmsJDiffGradParaSigma;

  public EquilibriumModelOnContoursByEquiDistPoints(){
    this(defaultName);
  }
  
  
  public EquilibriumModelOnContoursByEquiDistPoints(String name) {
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
  
  /**
   * Returns the square of the stored sigma, so callers get a variance.
   */
  public double getRMSJDiffSigma2(){
    update();
    return rmsJDiffSigma*rmsJDiffSigma;
  }
  
  public double getRMSJDiffGradParaSigma2(){
    update();
    return rmsJDiffGradParaSigma*rmsJDiffGradParaSigma;  }
  
  @Override
  public void updateState() {
    // Nothing is recomputed unless at least one of the four connected inputs changed, so repeated
    // getter calls reuse the last results.
    if(isAncestorChanged("contourer") 
        || isAncestorChanged("toroidalCurrent")
        || isAncestorChanged("pprime")
        || isAncestorChanged("ffprime") ){
      
      psiNProf = OneLiners.linSpace(minPsiN, maxPsiN, nPsiN);
      ppProf = pprime.eval(psiNProf);
      ffpProf = ffprime.eval(psiNProf);
      
      diffCountProf = new int[nPsiN]; 
      diffGradCountProf = new int[nPsiN];
      
      // The same grid is passed to the contourer, so contour levels should fall close to grid
      // values.
      ArrayList<ContourCollector.Contour> contours = contourer.getNormalisedFluxContours(psiNProf);

      int nPointsTotal = 0;
      for (ContourCollector.Contour contour : contours){
        nPointsTotal += contour.x.length;
      }
      dbgContourPsiN = new double[nPointsTotal];
      dbgPp = new double[nPointsTotal];
      dbgFFp = new double[nPointsTotal];
      dbgJ = new double[nPointsTotal];
      dbgJequi = new double[nPointsTotal];
      dbgR = new double[nPointsTotal];
      dbgZ = new double[nPointsTotal];
      dgbJDiff = new double[nPointsTotal];
      dbgJDiffGradPara = new double[nPointsTotal];
      
      rmsJDiff = new double[nPsiN]; 
      rmsJDiffGradPara = new double[nPsiN];
      
      int dbgIdx = 0;
      for (ContourCollector.Contour contour : contours){
        double [] R = contour.x;
        double [] Z = contour.y;
        int nPoints = R.length;
        double contourPsiN = contour.value;
        
        // Gives one current density per contour point, with R and Z as the first and third rows
        // and null in the middle row.
        double [] J = toroidalCurrent.toroidalCurrentDensity(new double [][] {R, null, Z});

        // Several contours at one level, such as separate pieces, land in the same bin and add to
        // its sums and counts.
        int psiNIdx = OneLiners.getNearestIndex(psiNProf, contourPsiN);
        
        double pp = ppProf[psiNIdx];
        double ffp = ffpProf[psiNIdx];
        // Equilibrium current R·p'·ppUnit + (mu0/R)·FF'·ffpUnit, using the bin's p' and FF' for
        // every point on the contour.
        double Jequi = (R[0]*pp*ppUnit + (mu0/R[0])*ffp*ffpUnit); 
        double Jdiff = J[0]*currentUnit - Jequi;
        rmsJDiff[psiNIdx] += Jdiff*Jdiff;
        // The first point enters the RMS sum only, because its gradient needs a previous point.
        double lastJDiff = Jdiff;
        for (int i = 1; i < nPoints; i++) {
          
          // Straight-line distance between neighbouring points, used as the step for the
          // along-contour gradient.
          double dl = Math.sqrt( (R[i]-R[i-1])*(R[i]-R[i-1]) + (Z[i]-Z[i-1])*(Z[i]-Z[i-1]) );
          
          Jequi = (R[i]*pp*ppUnit + (mu0/R[i])*ffp*ffpUnit); 
          Jdiff = J[i]*currentUnit - Jequi;
          // Finite difference of the mismatch along the contour; two coincident points give dl = 0
          // and an infinite or NaN value.
          double JdiffGradPara = (Jdiff - lastJDiff)/dl;
          rmsJDiff[psiNIdx] += Jdiff*Jdiff;
          rmsJDiffGradPara[psiNIdx] += JdiffGradPara*JdiffGradPara;
          
          // Only points from index 1 onward are recorded, so the arrays fill one slot short per
          // contour and their tail stays zero.
          dbgContourPsiN[dbgIdx] = contourPsiN;
          dbgPp[dbgIdx] = pp;
          dbgFFp[dbgIdx] = ffp;
          dbgJ[dbgIdx] = J[i]*currentUnit;
          dbgJequi[dbgIdx] = Jequi;
          dbgR[dbgIdx] = R[i];
          dbgZ[dbgIdx] = Z[i];
          dgbJDiff[dbgIdx] = Jdiff;
          dbgJDiffGradPara[dbgIdx] = JdiffGradPara;
          
          dbgIdx++;
          lastJDiff = Jdiff;
        }
        
        // Example: two contours of 10 and 5 points in one bin give a count of 15 and a gradient
        // count of 13.
        diffCountProf[psiNIdx] += nPoints;
        diffGradCountProf[psiNIdx] += nPoints - 1; 
      }
     
      // normalise profiles
      for (int i = 0; i < nPsiN; i++) {
        // Bins that received no points are set to 0 rather than dividing by zero.
        rmsJDiff[i] = diffCountProf[i]>0 ? Math.sqrt(rmsJDiff[i]/diffCountProf[i]) : 0.0;
        rmsJDiffGradPara[i] = diffGradCountProf[i]>0 ? Math.sqrt(rmsJDiffGradPara[i]/diffGradCountProf[i]) : 0.0;
      }
    }
  }


  public void setRMSJDiffSigma(double averageJDiffSigma) {
    rmsJDiffSigma = averageJDiffSigma;
    // Marks the node changed under "sigma" so dependants see the new value; the profile sums are
    // not recomputed.
    setChanged("sigma");
  }

  public void setRMSJDiffGradParaSigma(double averageJDiffGradParaSigma) {
    rmsJDiffGradParaSigma = averageJDiffGradParaSigma;
    setChanged("sigma");
  }
  
  /**
   * Returns the node's own arrays. A later recompute allocates new ones, so arrays already handed
   * out keep their old data.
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
  
  public double [][] getDebugAllPoints(){
    update();
    return new double [][] {
        dbgContourPsiN, dbgPp, dbgFFp, 
        dbgJ, dbgJequi, dbgR, dbgZ, 
        dgbJDiff, dbgJDiffGradPara
    };
  }
}
