package seed.minerva.physics.equilibrium;

import java.lang.reflect.Field;

import oneLiners.OneLiners;

import seed.minerva.ConnectionPoint;
import seed.minerva.StateFullNodeImpl;
import seed.minerva.diagnostics.FirstWall;
import seed.minerva.diagnostics.ServiceManager;
import seed.minerva.nodetypes.DoubleArray;
import seed.minerva.nodetypes.ScalarFunction1D;
import seed.minerva.nodetypes.ScalarFunction2D;
import seed.minerva.nodetypes.ScalarFunction2DDifferential;
import seed.minerva.physics.FluxCoordinateTransform;
import seed.minerva.physics.ToroidalCurrent;

/** This class evaluates the extent to which a toroidal current distribution matches the current
 * given by the pprime and ffprime profiles. The comparison is made at discrete R,Z test points. */
public class EquilibriumModelOnGrid extends StateFullNodeImpl {
  public static final String defaultName="EquilibriumModelOnGrid";
  
  /**
   * 4*pi*1e-7.
   */
  public static final double mu0 = 1.2566370614359173e-06;

  ScalarFunction1D pprime;
  ScalarFunction1D ffprime;
  FluxCoordinateTransform normalisedFlux;
 
  ToroidalCurrent toroidalCurrent;
  ScalarFunction2D toroidalCurrentScalar2D;
  
  ScalarFunction2D absoluteFlux;
  ScalarFunction2DDifferential fluxDifferential;
  DoubleArray xPoint;
  
  ///////////////////////////
  private double psiNLCFS = 1;  
 
  //Tunable parameters
  //
  /** normally distributed noise on test points */
    private double equiCurrentSigma;
  /** the psiN cutoff point inside which points evaluate to minimum cutoff value**/
    private double coreEvalPsiNCutoff = 0;
  /** scale length for exponential fall off in magnitude of current 'noise' right at core**/
    private double coreSigmaRaiseScaleLength=0.1;
  /** magnitude of exponential fall off in magnitude of current 'noise' right at core**/
    private double coreSigmaRaiseMagnitude=0;
    
  /** normally distributed noise on current in open field lines **/
    private double separatrixCurrentSigma;
  /** psiN scale length over which the open field line scatter changes from its base value **/
    private double solSigmaFalloff;
  
  /** noise at the very start of the SOL **/
    private double solBaseCurrentSigma=0.1;
    
  /** Force the model current to 0 in the SOL **/
    private boolean forceSOLZeroCurrent = false;
  
  /** Z value that defines boundary between SOL and private region of separatrix 
   * Must be defined if the private region of the SOL is not to have the same model
   * as the SOL
   * **/
    private double xPointUpperLowerBoundaryZ=0;
  
  /** Set current = 0 in private region of SOL(=0) **/
    private boolean forcePrivateRegionZeroCurrent = false;
  
    
  /**Step size for diffs in J along B**/
    private double dPara = 5e-3;

  /**sigma in normal distribution (parallel current gradient = 0) **/  
    private double equiDiffGradParaSigma=Double.NaN;

  /**subsampling around each input node point **/
    private int subSampleNR = 1;
  /**subsampling around each input node point **/
    private int subSampleNZ = 1;

  /**if subsampling is used, size in R to evaluate J **/
    private double subSampleWidth = 0;

  /**if subsampling is used, size in Z to evaluate J **/
  private double subSampleHeight = 0;

  /**scale the current differences by |grad psi| as an estimate of force instead**/
  private boolean diffAsForce = false;
    
      
  //Grid arrays
  //
  /** R input points**/
  double[] testR;
  /** Z input points**/
  double[] testZ;
  /**width of input points: necessary to locate input cells on beam chord**/
  double[] testW;
  /** height of input points: necessary for cases with a square grid**/
  double[] testH;
  
  /** R points for evaluating current density**/
  double[] subSampleR;
  /** Z points for evaluating current density**/
  double[] subSampleZ;

  //arrays of current metrics for each input grid point
   /** mean over the subsamples of (jtor - jEqui) for each input grid point**/
   double[] meanEquiDiff;
   /** square of the mean subsample sigma for each input grid point**/
   double[] sigma2EquiDiff;
   /** mean over the subsamples of the gradient of (jtor - jEqui) along the field for each input grid point**/
   double[] meanEquiDiffGradPara;
   /** square of the mean gradient sigma for each input grid point**/
   double[] sigma2EquiDiffGradPara;
   
  double sigmaEqui;
  double sigmaSep;
  double lambdaSOL;
  
  //p', ff', psiN and toroidal current density at the subsample points
  double[] pp;
  double[] ffp;
  double[] psiN;
  double[] jtor;
  
  //true at subsample points inside the LCFS value but beyond the X point, whose psiN was reflected
  boolean[] privateRegion;
  
  //X point co-ordinates {R, Z}
  double[] xCoords;
  
  //Subsampled indexes i.e. ones that are within & used to evaluate jM at one input grid point
  int[][] subSampleIdxs;
  //gradient of psi at the subsample points
  double[][] gradPsi;
  
  
  //double arrays for evaluating diffs with
  //
  /**toroidal current at points either side of each subsample point along the field**/
  double[] jtorForDiffs;
  /**like subSampleR, except displaced by +/- dPara along the field (i.e.double the size)**/
  double[] RForDiffs;
  /**like subSampleZ, except displaced by +/- dPara along the field (i.e.double the size)**/
  double[] ZForDiffs;
  
  private double psiAbsAxs = Double.NaN, psiAbsLCFS= Double.NaN;

  /**
   * Unit factors from the unit manager, multiplied into raw profile and current values.
   */
  private double ffpUnit = ServiceManager.getInstance().getUnitManager().getUnit("ffPrime");
  
  private double ppUnit = ServiceManager.getInstance().getUnitManager().getUnit("pPrime");
  
  public static double currentUnit = ServiceManager.getInstance().getUnitManager().getUnit("Current");   //toroidalCurrent Units
  
  public EquilibriumModelOnGrid() {
    this(defaultName);
  }

  public EquilibriumModelOnGrid(String name) {
    super(name);
    
      addConnectionPoint(new ConnectionPoint("pprime", ScalarFunction1D.class, false,getField("pprime")));
      addConnectionPoint(new ConnectionPoint("ffprime", ScalarFunction1D.class, false,getField("ffprime")));

      // One connection point accepts either type, filling whichever of the two fields matches.
      addConnectionPoint(new ConnectionPoint("toroidalCurrent", new Class[]{ToroidalCurrent.class,ScalarFunction2D.class}, false,new Field[]{getField("toroidalCurrent"),getField("toroidalCurrentScalar2D")}));
      addConnectionPoint(new ConnectionPoint("xPoint", DoubleArray.class, true,getField("xPoint")));
      addConnectionPoint(new ConnectionPoint("normalisedFlux", FluxCoordinateTransform.class, true,getField("normalisedFlux")));
      addConnectionPoint(new ConnectionPoint("absoluteFlux", ScalarFunction2D.class, true,getField("absoluteFlux")));
      addConnectionPoint(new ConnectionPoint("fluxDifferential", ScalarFunction2DDifferential.class, false,getField("fluxDifferential")));
  }
  
  /** Convenience method. 
   * Returns true iff an X point is known and the subsample point with the given index lies beyond the
   * X point in Z, on the side away from xPointUpperLowerBoundaryZ.
   * 
   * Note that the returned boolean should NOT be used to decide whether the point is in the SOL, only whether it
   * is in the private region or SOL */
  private final boolean pointInprivateRegionOrSOL( int subSampleR){
      // xCoords[1] is the X point Z. When the X point Z equals xPointUpperLowerBoundaryZ, this is
      // never true.
      if(xCoords!=null && 
              ((xCoords[1]  <xPointUpperLowerBoundaryZ && subSampleZ[subSampleR]<xCoords[1]) ||
              (xCoords[1]  >xPointUpperLowerBoundaryZ && subSampleZ[subSampleR]>xCoords[1])))return true;
      return false;
  }

  
  
  public void calcJEqui(){
      meanEquiDiff=new double[testR.length];
      sigma2EquiDiff=new double[testR.length];

      //Loop over the input grid points
      for(int i=0; i<testR.length; i++){

          //Variables to add the differences and sigmas to
          double testEquiDiffSum =0, testSigmaSum=0;

          //sum values for each of the samples nested in each grid square
          for(int j=0; j<subSampleNR*subSampleNZ; j++){
              int k = subSampleIdxs[i][j];
              //define pointEquiJ direct from ffP and pP
              double pointEquiJ = subSampleR[k] * pp[k]*ppUnit  + mu0/subSampleR[k] * ffp[k] * ffpUnit;
              double pointSigma,pointTestJ;
              
              //outside LCFS or beyond the X point: scatter around SOL sigma, otherwise around core sigma
              if(psiN[k]>=psiNLCFS || pointInprivateRegionOrSOL(k)){
                  // Outside the LCFS the sigma grows linearly in |psiN-1|. It equals
                  // solBaseCurrentSigma at psiN=1 and reaches separatrixCurrentSigma at
                  // psiN=1+solSigmaFalloff, then keeps rising. Example: base 0.1, separatrix 0.5,
                  // falloff 0.2, psiN 1.1 gives 0.1+0.4*0.1/0.2 = 0.3. A solSigmaFalloff of zero
                  // gives an infinite or NaN sigma.
                  pointSigma = solBaseCurrentSigma + (separatrixCurrentSigma-solBaseCurrentSigma)*Math.abs(psiN[k]-1)/solSigmaFalloff;
                  // forceSOLZeroCurrent zeroes every point in this branch.
                  // forcePrivateRegionZeroCurrent zeroes only the private region points, whose
                  // psiN was reflected above 1.
                  pointTestJ = (forceSOLZeroCurrent ||  (privateRegion[k] && forcePrivateRegionZeroCurrent)) ? 0 : pointEquiJ;
                  
              }else{
                  // Core sigma is equiCurrentSigma*(1 +
                  // coreSigmaRaiseMagnitude*exp(-psiN/coreSigmaRaiseScaleLength)). Example:
                  // magnitude 2, scale 0.1 gives 3x at psiN=0 and about 1.74x at psiN=0.1. With
                  // the default magnitude 0 it is just equiCurrentSigma.
                  pointSigma=equiCurrentSigma + coreSigmaRaiseMagnitude *equiCurrentSigma * Math.exp(-psiN[k]/coreSigmaRaiseScaleLength);
                  pointTestJ = pointEquiJ;
              }
              
              //calculate pointDiff = jtor - jEqui
              double pointDiff = jtor[k] * currentUnit - pointTestJ;
              
              if(diffAsForce){
                  // gradPsi is only filled when diffAsForce or a grad-para sigma is set;
                  // updateState throws before this if fluxDifferential is not connected.
                  double gradPsiMag = Math.sqrt(gradPsi[k][0] *gradPsi[k][0] + gradPsi[k][1] *gradPsi[k][1]); 
                  pointDiff = pointDiff*gradPsiMag;
              }

              //add pointDiff and pointSigma to sums
              testEquiDiffSum += pointDiff;
              testSigmaSum += pointSigma;
              
          }
          //assign mean difference for ith grid point
          meanEquiDiff[i] = testEquiDiffSum/(subSampleNR*subSampleNZ);
          //assign sigma2=sigma**2 for ith grid point
          sigma2EquiDiff[i] = testSigmaSum/(subSampleNR*subSampleNZ);
          // This is the square of the mean sigma, not the mean of the squared sigmas. Example:
          // sigmas 1 and 3 give 2^2 = 4, not 5.
          sigma2EquiDiff[i] *= sigma2EquiDiff[i];
      }  
  }

  
  public void calcJEquiGradPara(){
      meanEquiDiffGradPara=new double[testR.length];
      sigma2EquiDiffGradPara=new double[testR.length];

      //Loop over the input grid points
      for(int i=0; i<testR.length; i++){
          

          //diffs are the gradient of (jtor - jEqui) along the field direction

          double testEquiDiffGradParaSum=0, testSigmaGradParaSum=0;

          
          for(int j=0; j<subSampleNR*subSampleNZ; j++){
              int k = subSampleIdxs[i][j];
              
              //define pointEquiJ1/pointEquiJ2 direct from ffP and pP either side of the subsample point
              double pointEquiJ1 = RForDiffs[2*k] * pp[k] *ppUnit+ mu0/RForDiffs[2*k] * ffp[k] * ffpUnit;
              double pointEquiJ2 = RForDiffs[2*k+1] * pp[k] *ppUnit+ mu0/RForDiffs[2*k+1] * ffp[k] * ffpUnit;
              
              //this is just the jEqui at the two points either side of the subsample point
              double pointTestJ1, pointTestJ2;
              
              //outside LCFS or beyond the X point: apply SOL/private region model
              if(psiN[k]>=psiNLCFS || pointInprivateRegionOrSOL(k)){
                  pointTestJ1 = (forceSOLZeroCurrent ||  (privateRegion[k] && forcePrivateRegionZeroCurrent)) ? 0 : pointEquiJ1;
                  pointTestJ2 = (forceSOLZeroCurrent ||  (privateRegion[k] && forcePrivateRegionZeroCurrent)) ? 0 : pointEquiJ2;

              }else{
                  pointTestJ1 = pointEquiJ1;
                  pointTestJ2 = pointEquiJ2;
              }
              
              //calculate pointDiff = jtor - jEqui from toroidalCurrent
              double pointDiff = jtorForDiffs[2*k] * currentUnit - pointTestJ1 - (jtorForDiffs[2*k+1] * currentUnit - pointTestJ2) ;
              //divide by the separation 2*dPara of the two points
              pointDiff /= 2*dPara;

              //add diffs and sigmas to sums defined above 
              testEquiDiffGradParaSum += pointDiff;
              // The same sigma is added for every subsample, so sigma2EquiDiffGradPara is
              // equiDiffGradParaSigma squared at every test point.
              testSigmaGradParaSum += equiDiffGradParaSigma;
              
          }
          //assign mean gradient for ith grid point
          meanEquiDiffGradPara[i] = testEquiDiffGradParaSum /(subSampleNR*subSampleNZ);
          //assign sigma2=sigma**2 for ith grid point
          sigma2EquiDiffGradPara[i] =testSigmaGradParaSum /(subSampleNR*subSampleNZ);
          sigma2EquiDiffGradPara[i] *= sigma2EquiDiffGradPara[i];
      }  
  }
  
 @Override
 public void updateState(){
      //grid changed: everything on it must be reevaluated
      if(isPropertyChanged("grid")){
          // Nulling psiN cascades: psiN is recomputed, which nulls pp and ffp, which nulls
          // meanEquiDiff, so calcJEqui runs again.
          pp = null;ffp=null;psiN=null;jtor=null;gradPsi=null;jtorForDiffs=null;
      }
      
      // Must run before psiN is evaluated, because the reflection step calls
      // pointInprivateRegionOrSOL, which reads xCoords. A connected xPoint replaces xCoords only
      // when xCoords is null or the xPoint ancestor changed.
      if(xPoint!=null && (xCoords==null || isAncestorChanged("xPoint")))xCoords=xPoint.getDoubleArray();
      
      if(psiN==null  
              || (normalisedFlux != null && isAncestorChanged("normalisedFlux"))
              || (absoluteFlux!= null && (isAncestorChanged("absoluteFlux") || isPropertyChanged("psiNorms")))
              || isPropertyChanged("coreEvalPsiNCutoff")
              || isPropertyChanged("xCoords")
              || isPropertyChanged("xPointUpperLowerBoundaryZ")){
          //no normalised flux connected: normalise the absolute flux with the fixed axis and LCFS values
          if(normalisedFlux==null){
              psiN = absoluteFlux.eval(subSampleR,subSampleZ);
              // Maps the axis flux to 0 and the LCFS flux to 1. Example: axis -0.5, LCFS 0.1, psi
              // -0.2 gives 0.3/0.6 = 0.5. setFixedFluxNormalisation must be called first, since
              // both values start as NaN.
              for(int i=0;i<psiN.length;i++)psiN[i] = (psiN[i] - psiAbsAxs)/(psiAbsLCFS-psiAbsAxs); 
              
          }else {
              psiN = normalisedFlux.toFluxCoord(subSampleR,null, subSampleZ)[0];
          }
          // The clamp runs before the reflection, so a clamped value can still be reflected.
          // Example: psiN 0.9 beyond the X point becomes 1.1, so the profiles are evaluated at a
          // value above 1.
          privateRegion = new boolean[psiN.length];
          for(int i=0; i<psiN.length; i++){
              //raise values inside the cutoff to the cutoff
              if(psiN[i] < coreEvalPsiNCutoff) psiN[i] = coreEvalPsiNCutoff;
              //reflect about 1 if inside LCFS value but beyond the X point
              privateRegion[i] = psiN[i]<psiNLCFS  && pointInprivateRegionOrSOL(i);
              if(privateRegion[i])psiN[i] = 2 -psiN[i];
          }
          
          //Set pressure and ffp to null to force evaluation again
          pp = null;
          ffp = null;
      }
      //Eval pP (or reeval if psiN has been reevaluated)
      if(pp==null || isAncestorChanged("pprime")){
          pp = pprime.eval(psiN);
          // Nulling meanEquiDiff forces calcJEqui to run further down.
          meanEquiDiff=null;
          sigma2EquiDiff=null;
      }
      //Eval ffP (or reeval if psiN has been reevaluated)
      if(ffp==null || isAncestorChanged("ffprime")){
      ffp = ffprime.eval(psiN);
          meanEquiDiff=null;
          sigma2EquiDiff=null;
      }
      //Eval J (or reeval if the toroidal current has changed)
      if(jtor==null || isAncestorChanged("toroidalCurrent")){
          if(toroidalCurrent!=null){
              // A ToroidalCurrent connection takes precedence over a plain ScalarFunction2D on the
              // same connection point.
              jtor = toroidalCurrent.toroidalCurrentDensity(new double[][]{subSampleR, null, subSampleZ});
          }else{
              jtor = toroidalCurrentScalar2D.eval(subSampleR,subSampleZ);
          }
          meanEquiDiff=null;
          sigma2EquiDiff=null;
      }
      //Eval gradPsi for converting to force or for gradients along the field
      if((!Double.isNaN(equiDiffGradParaSigma) || diffAsForce) && (gradPsi==null || isAncestorChanged("fluxDifferential"))){
          if(fluxDifferential==null)throw new RuntimeException("fluxDifferential must be connected for equiDiffGradParaSigma!=NaN or diffAsForce == true");
          gradPsi = fluxDifferential.evalDiffs(subSampleR,subSampleZ);
          meanEquiDiff=null;
          sigma2EquiDiff=null;
      }
      
      //Calc meanEquiDiff & sigma2EquiDiff from jtor and jEqui at the subsample points
      boolean equiDiffChanged = meanEquiDiff==null 
              || isPropertyChanged("psiNLCFS")
              || isPropertyChanged("solBaseCurrentSigma")
              || isPropertyChanged("coreSigmaRaiseMagnitude")
              || isPropertyChanged("coreSigmaRaiseScaleLength")
              || isPropertyChanged("equiCurrentSigma")
              || isPropertyChanged("separatrixCurrentSigma")
              || isPropertyChanged("solSigmaFalloff")
              || isPropertyChanged("forceSOLZeroCurrent")
              || isPropertyChanged("forcePrivateRegionZeroCurrent")
              || isPropertyChanged("diffAsForce");
      if(equiDiffChanged){ 
          calcJEqui();
      }
      
      //calc [mean,sigma]EquiDiffGradPara iff equiDiffGradParaSigma is set
      if(!Double.isNaN(equiDiffGradParaSigma)){
          
          //points displaced by +/- dPara along the unit vector perpendicular to grad psi
          RForDiffs=new double[subSampleR.length*2];
          ZForDiffs=new double[subSampleZ.length*2];
          for(int i=0;i<subSampleR.length;i++){
              // The unit vector (dpsi[1], -dpsi[0])/|grad psi| is perpendicular to grad psi, i.e.
              // along the flux surface in the R,Z plane. A zero gradient gives NaN positions.
              double gradPsiMag = Math.sqrt(gradPsi[i][0] *gradPsi[i][0] + gradPsi[i][1] *gradPsi[i][1]); 
              double uParaR = gradPsi[i][1]/gradPsiMag;
              double uParaZ = -gradPsi[i][0]/gradPsiMag;
              
              // Interleaved layout: index 2i holds the point displaced by +dPara and 2i+1 the
              // point displaced by -dPara.
              RForDiffs[2*i] = subSampleR[i] + dPara * uParaR;
              ZForDiffs[2*i] = subSampleZ[i] + dPara * uParaZ;
              RForDiffs[2*i+1] = subSampleR[i] - dPara * uParaR;
              ZForDiffs[2*i+1] = subSampleZ[i] - dPara * uParaZ;
          }

          //toroidal current at the displaced points
          if(jtorForDiffs == null || isAncestorChanged("toroidalCurrent")){
              // This path uses only the ToroidalCurrent connection, not the ScalarFunction2D
              // alternative.
              jtorForDiffs = toroidalCurrent.toroidalCurrentDensity(new double[][]{RForDiffs, null, ZForDiffs});
              equiDiffChanged = true;
          }
          
          //Calc meanEquiDiffGradPara & sigma2EquiDiffGradPara from jtor and jEqui at the displaced points
          if(equiDiffChanged 
                  || isPropertyChanged("psiNLCFS") 
                  || isPropertyChanged("solBaseCurrentSigma")
                  || isPropertyChanged("coreSigmaRaiseMagnitude") 
                  || isPropertyChanged("coreSigmaRaiseScaleLength")
                  || isPropertyChanged("equiCurrentSigma")      
                  || isPropertyChanged("separatrixCurrentSigma")
                  || isPropertyChanged("solSigmaFalloff")){ 
              calcJEquiGradPara();
          }
  
      }
    }

  
 @Override
 public void tidyUpState(){
     super.tidyUpState();
     xCoords=null;
     meanEquiDiff=null;
     sigma2EquiDiff=null;
     meanEquiDiffGradPara=null;
     sigma2EquiDiffGradPara=null;
     
     jtor=null;
     ffp=null;
     pp=null;
     psiN=null;
 }

/**
 * Rows: R, Z, psiN, p', ff', jtor, R*p', mu0*ff'/R, mean difference, sigma squared.
 */
public double[][] getComponentsOnGrid(){
    update();
    double[][] out = new double[10][testR.length];
    for(int i=0;i<testR.length;i++){
        out[0][i]=testR[i];
        out[1][i]=testZ[i];
        
        out[2][i]=meanOverSubsamples(psiN,i);
        
        out[3][i]=meanOverSubsamples(pp,i)*ppUnit;   //add units
        out[4][i]=meanOverSubsamples(ffp,i)*ffpUnit;   //add units!
        out[5][i]=meanOverSubsamples(jtor,i)*currentUnit;  //add units
        
        //add both j comp
        out[6][i]=testR[i] * meanOverSubsamples(pp,i)*ppUnit;
        out[7][i]=mu0/testR[i] * meanOverSubsamples(ffp,i)*ffpUnit;
        
        // mean difference and sigma squared
        out[8][i] = meanEquiDiff[i];
        out[9][i] = sigma2EquiDiff[i];
        
    }
    return out;
}
  
/** Mean of a subsample-indexed array over the subsamples of test point i. */
private double meanOverSubsamples(double[] a, int i){
    double sum=0;
    for(int j=0;j<subSampleIdxs[i].length;j++)sum+=a[subSampleIdxs[i][j]];
    return sum/subSampleIdxs[i].length;
}

public double[] getEquiDiffMean(){
    update();
    return meanEquiDiff;
}

public double[] getEquiDiffSigma2(){
    update();
    return sigma2EquiDiff;
}

public double[] getEquiDiffGradParaMean(){
    update();
    return meanEquiDiffGradPara;
}

public double[] getEquiDiffGradParaSigma2(){
    update();
    return sigma2EquiDiffGradPara;
}


public double[] getTestR(){
    update();
    return testR;
}

public double[] getTestZ(){
    update();
    return testZ;
}

public double[] getTestW(){
    update();
    return testW;
}

public double[] getTestH(){
    update();
    return testH;
}

public double[] getSubSampleR(){
  update();
  return subSampleR;
}

public double[] getSubSampleZ(){
  update();
  return subSampleZ;
}

/**
 * Takes effect only when normalisedFlux is unconnected; it triggers psiN recomputation through
 * "psiNorms".
 */
public void setFixedFluxNormalisation(double psiMagAxis, double psiLCFS){
    psiAbsAxs=psiMagAxis;
    psiAbsLCFS=psiLCFS;
    //Tell the interface that normals have changed
    setChanged("psiNorms");
}
    
public double getPsiNLCFS(){update(); return psiNLCFS;}
public void setPsiNLCFS(double psiNLCFS){this.psiNLCFS=psiNLCFS;  setChanged("psiNLCFS");}

public double getEquiCurrentSigma() {return equiCurrentSigma;}
public void setEquiCurrentSigma(double equiCurrentSigma) {
  this.equiCurrentSigma = equiCurrentSigma;
  setChanged("equiCurrentSigma");
}

public double getCoreEvalPsiNCutoff() {return coreEvalPsiNCutoff;}
public void setCoreEvalPsiNCutoff(double coreEvalPsiNCutoff) {
  this.coreEvalPsiNCutoff = coreEvalPsiNCutoff;
  setChanged("coreEvalPsiNCutoff");
}

public double getCoreSigmaRaiseScaleLength() {return coreSigmaRaiseScaleLength;}
public void setCoreSigmaRaiseScaleLength(double coreSigmaRaiseScaleLength) {
  this.coreSigmaRaiseScaleLength = coreSigmaRaiseScaleLength;
  setChanged("coreSigmaRaiseScaleLength");
}

public double getCoreSigmaRaiseMagnitude() {return coreSigmaRaiseMagnitude;}
public void setCoreSigmaRaiseMagnitude(double coreSigmaRaiseMagnitude) {
  this.coreSigmaRaiseMagnitude = coreSigmaRaiseMagnitude;
  setChanged("coreSigmaRaiseMagnitude");
}

public double getSeparatrixCurrentSigma() {return separatrixCurrentSigma;}
public void setSeparatrixCurrentSigma(double separatrixCurrentSigma) {
  this.separatrixCurrentSigma = separatrixCurrentSigma;
  setChanged("separatrixCurrentSigma");
}

public double getSOLSigmaFalloff() {return solSigmaFalloff;}
public void setSOLSigmaFalloff(double solSigmaFalloff) {
  this.solSigmaFalloff = solSigmaFalloff;
  setChanged("solSigmaFalloff");
}

public double getSOLlBaseCurrentSigma() {return solBaseCurrentSigma;}
public void setSOLBaseCurrentSigma(double solBaseCurrentSigma) {
  this.solBaseCurrentSigma = solBaseCurrentSigma;
  setChanged("solBaseCurrentSigma");
}

public boolean getForceSOLZeroCurrent() {return forceSOLZeroCurrent;}
public void setForceSOLZeroCurrent(boolean forceSOLZeroCurrent) {
  this.forceSOLZeroCurrent = forceSOLZeroCurrent;
  setChanged("forceSOLZeroCurrent");
}

public double getXPointUpperLowerBoundaryZ() {return xPointUpperLowerBoundaryZ;}
public void setXPointUpperLowerBoundaryZ(double xPointUpperLowerBoundaryZ) {this.xPointUpperLowerBoundaryZ=xPointUpperLowerBoundaryZ; setChanged("xPointUpperLowerBoundaryZ");}

public boolean getForcePrivateRegionZeroCurrent() {return forcePrivateRegionZeroCurrent;}
public void setForcePrivateRegionZeroCurrent(boolean forcePrivateRegionZeroCurrent) {this.forcePrivateRegionZeroCurrent=forcePrivateRegionZeroCurrent; setChanged("forcePrivateRegionZeroCurrent");}

/**
 * tidyUpState clears xCoords, so an X point fixed here does not survive it.
 */
public void setFixedXPoint(double R, double Z){
    xCoords=new double[]{R,Z};
    setChanged("xCoords");
}
public void setDiffAsForce(boolean diffAsForce) {
  this.diffAsForce = diffAsForce;
  setChanged("diffAsForce");
}

/** this is internal routine only. 
 * Creates the grids on which the current density is to be evaluated.**/
private void setupSubsampleGrid(){
    //no subsampling: the subsample points are the test points
    if(subSampleNR<=1 && subSampleNZ<=1){
        // Separate copies, so the subsample arrays are distinct objects from testR and testZ.
        subSampleR=testR.clone();
        subSampleZ=testZ.clone();
        // Counts of -1 (from setGridInFirstwall without subsampling) or 0 are normalised to 1, so
        // the loops in calcJEqui cover exactly one point.
        subSampleNR=1;
        subSampleNZ=1;
        subSampleIdxs=new int[testR.length][1];
        for(int i=0;i<testR.length;i++)
            subSampleIdxs[i][0] = i;  
        //else, fill up grid around each grid square with sub grids
    }else{
        subSampleR=new double[testR.length*subSampleNR*subSampleNZ];
        subSampleZ=new double[testZ.length*subSampleNR*subSampleNZ];
        subSampleIdxs=new int[testR.length][subSampleNR*subSampleNZ];
        
        //fill up arrays
        int l=0;
        for(int i=0; i<testR.length; i++){
            for(int j=0; j<subSampleNR; j++)
                for(int k=0; k<subSampleNZ; k++){
                    // Sub-points span testR +/- width/2 evenly, with the end points on the edges.
                    // Example: testR 1.0, width 0.1, NR 3 gives 0.95, 1.0, 1.05.
                    subSampleR[l] = (testR[i] - 0.5*subSampleWidth  + (subSampleNR>1 ? (j*subSampleWidth)/(subSampleNR-1) : 0.5*subSampleWidth));
                    subSampleZ[l] = (testZ[i] - 0.5*subSampleHeight  + (subSampleNZ>1 ? (k*subSampleHeight)/(subSampleNZ-1) : 0.5*subSampleHeight));
                    // j*subSampleNZ+k equals the running offset of l within test point i, so each
                    // test point owns a contiguous block of subsamples.
                    subSampleIdxs[i][j*subSampleNZ + k] = l;
                    l++;
                }
        }
    }
   setChanged("grid");
}


//Grid set ups
//
/** initialise arrays across beam chords */
public void setGridOnBeams(FirstWall firstwall, double[] beamR, double[] beamZ, double[] beamW, double[] beamH, int nRTestPerBeam, int nZTestPerBeam){
    int nBeams = beamR.length;
    // Upper bound on the point count; only points inside the first wall are kept, and k counts
    // them.
    int nTestPointsGuess = nBeams*nRTestPerBeam*nZTestPerBeam;

    double[] goodR = new double[nTestPointsGuess];
    double[] goodZ = new double[nTestPointsGuess];
    double[] goodW = new double[nTestPointsGuess];
    double[] goodH = new double[nTestPointsGuess];
    
    //loop through all beams
    int k=0;
    for(int i=0; i<nBeams; i++){
        //sample spacing across the beam width
        double dR = beamW[i]/(nRTestPerBeam);
        //same for Z
        double dZ = beamH[i]/(nZTestPerBeam);
        for(int jR=0; jR<nRTestPerBeam;jR++){
            for(int jZ=0; jZ<nZTestPerBeam;jZ++){
                //define R/Z positions of each sample
                goodR[k] = beamR[i] - (beamW[i]/2) + (jR+0.5)*dR;
                goodZ[k] = beamZ[i] - (beamH[i]/2) + (jZ+0.5)*dZ;
                // Stored as half the beam width and height.
                goodW[k] = (beamW[i]/2);
                goodH[k] = (beamH[i]/2);
                //if the sample is inside first wall, keep it otherwise throw it away
                if (firstwall.isInside(goodR[k],goodZ[k])) k++;
            }
        }
    }

    //construct arrays sized to the accepted points
    testR = new double[k];
    testZ = new double[k];
    testW = new double[k];
    testH = new double[k];
    
    //now fill up these properly constructed arrays with good points
    System.arraycopy(goodR,0,testR,0,k);
    System.arraycopy(goodZ,0,testZ,0,k);
    System.arraycopy(goodW,0,testW,0,k);
    System.arraycopy(goodH,0,testH,0,k);
    
    // Uses the subSampleNR/NZ, width and height already held; this method does not change them.
    setupSubsampleGrid();
    
    
    //Tell the interface that the grid has changed
    setChanged("grid");
}

/** Initialise Grids across the whole firstwall. **/
public void setGridInFirstwall(FirstWall firstwall, int nR, int nZ){
    // -1 subsample counts switch subsampling off.
    setGridInFirstwall(firstwall, nR, nZ,-1,-1);
}

/** Initialise Grids across the whole firstwall. **/
public void setGridInFirstwall(FirstWall firstwall, int nR, int nZ , int subSampleNR, int subSampleNZ){
    this.subSampleNR = subSampleNR;
    this.subSampleNZ = subSampleNZ;
    
    //initialise local arrays to the maximum number of points: Temp arrays that be truncated down to properly sized ones later
    double[] goodR = new double[nR*nZ];
    double[] goodZ = new double[nR*nZ];
    
    double[] rangeR = OneLiners.getRange(firstwall.getR());
    double[] rangeZ = OneLiners.getRange(firstwall.getZ());
    
    
   // The grid includes both ends of the wall extent; nR and nZ must be at least 2, or the step
   // divides by zero.
   double dR = (rangeR[1]-rangeR[0])/((double)nR-1);
   double dZ = (rangeZ[1]-rangeZ[0])/((double)nZ-1);
   
   // The width dR*(1-1/NR) makes the sub-point spacing dR/NR, so the sub-points sit at the centres
   // of NR equal slices of the cell. Example: dR 0.1, NR 2 gives width 0.05 and points at R +/-
   // 0.025. With the -1 default the value is 2*dR but is not used, since subsampling is off.
   subSampleWidth = dR-(dR/subSampleNR);
   subSampleHeight = dZ-(dZ/subSampleNZ); 

    //loop over the R, Z grid
    int k=0;
    for(int i=0; i<nR; i++){
        double R = rangeR[0] + i * dR;
        for(int j=0; j<nZ; j++){
            double Z = rangeZ[0] + j * dZ;

            //if the sample is inside first wall, add to arrays otherwise throw it away
            if (firstwall.isInside(R,Z)){
                goodR[k] = R;
                goodZ[k] = Z;
                k++;
            }
        }
    }
    //construct arrays sized to the accepted points
    testR = new double[k];
    testZ = new double[k];
    testW = OneLiners.fillArray(dR,k);
    testH = OneLiners.fillArray(dZ,k);
    
    //now fill up these properly constructed arrays with good points
    System.arraycopy(goodR,0,testR,0,k);
    System.arraycopy(goodZ,0,testZ,0,k);
    
    setupSubsampleGrid();
    
    //Tell the interface that the grid has changed
    setChanged("grid");
}

/** set the width and height of the cell being sampled to evaluate test grid points 
 * expressed as equilibria j v fit diffs, and the degree of sub-sampling in Nr and Nz**/
public void setSubSampling(double width, double height, int nR, int nZ){
  subSampleNR = nR;
  subSampleNZ = nZ;
  subSampleWidth = width; 
  subSampleHeight = height;
  setupSubsampleGrid(); 
}
}
