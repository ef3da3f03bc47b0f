package seed.minerva.magnetics.mast;

import garlenex.Algorithms;
import garlenex.CubicInterpolation1D;
import garlenex.CubicInterpolation2D;
import garlenex.contouring.BoundedContouring;
import garlenex.contouring.ContourCollector;
import garlenex.contouring.Contouring;

import java.util.ArrayList;

import oneLiners.OneLiners;

import seed.digeom.FunctionND;
import seed.digeom.InfiniteDomain;
import seed.minerva.ConnectionPoint;
import seed.minerva.MinervaRuntimeException;
import seed.minerva.MinervaSettings;
import seed.minerva.StateFullNodeImpl;
import seed.minerva.diagnostics.FirstWall;
import seed.minerva.nodetypes.DoubleValue;
import seed.minerva.nodetypes.IntegerValue;
import seed.minerva.physics.FluxCoordinateTransform;
import seed.minerva.physics.VectorPotential;
import seed.optimization.ConjugateGradientDirectionFR;
import seed.optimization.ISearchDirectionMethod;
import seed.optimization.IStoppingCondition;
import seed.optimization.LineSearchOptimizer;
import seed.optimization.MaxIterCondition;
import seed.optimization.NewtonsMethod1D;
import seed.optimization.Optimizer;
import seed.optimization.StoppingOr;
import seed.optimization.WolfeCondition;

/**
 * Class for finding poloidal flux, LCFS, FOFS, strike point positions etc.
 */
public class FluxCalculation3 extends StateFullNodeImpl implements FluxCoordinateTransform
{
  
  // Connection points
  
  VectorPotential vectorPotential;
  DoubleValue grid_minr;
  DoubleValue grid_maxr;
  DoubleValue grid_minz;
  DoubleValue grid_maxz;
  IntegerValue grid_numr; 
  IntegerValue grid_numz; 
  FirstWall firstwall;
  
  
  // Settings 
  
  int contourNR = 60; // Contour this many times across R
  int contourNZ = 100; // Contour this many times up Z
  int lcfsNumBisects = 50; 
  double targetPsiLCFSToFOFS = 1e-4; // We're trying to reach this fraction of closeness. 
  
  
  // Calculated quantities.
  
  double psiMagneticAxis; // Psi at (R_ma, Z_ma)
  double psiLCFS = Double.NaN; // Last closed flux surface
  double psiFOFS = Double.NaN; // First open flux surface
  int magneticAxisGridI;
  int magneticAxisGridJ; 
  double magneticAxisAccurateR; // R, Z position and flux of magnetic axis
  double magneticAxisAccurateZ;
  double[][] FOFSEnds; // First open flux surface strike point positions
  
  
  // Dynamic settings
  
  double R0; // Interpolation/contour range
  double Z0;
  double R1;
  double Z1;
  private int interpNR;
  private int interpNZ; // Grid size, taken from data.
  private double[] interpR; // The coordinate values of our interpolation grid.
  private double[] interpZ; 
  private double[] interpRR; // Interpolation coordinates as flattened 1D arrays
  private double[] interpZZ; 
  private CubicInterpolation2D psiInterp; // Provides interpolated psi.
  private CubicInterpolation2D ArInterp;
  private CubicInterpolation2D AzInterp;
  
  private CubicInterpolation2D ArInterpTweek;
  private CubicInterpolation2D AzInterpTweek;
  
  private double[] contourR;
  private double[] contourZ;
  private Contouring.GridFunction psiContour; // Makes values from psiInterp.
  private BoundedContouring bCntr;
  
  public static final int FIELD_ZERO_MAXIMUM_PSI = 0;
  public static final int FIELD_ZERO_MINIMUM_PSI = 1;
  public static final int FIELD_ZERO_SADDLE_PSI = 2;
  private ArrayList<int[]> fieldZeroPoints; // Grid i, grid j and type.
  double[][] lcfsContour;
  
  
  public FluxCalculation3()
  {
    this("Flux calculations");
  }
  
  
  public FluxCalculation3(String name)
  {
    super(name);
    
    fieldZeroPoints = new ArrayList<int[]>();
    
    addConnectionPoint(new ConnectionPoint("Afield", VectorPotential.class, false, getField("vectorPotential")));
    
    addConnectionPoint(new ConnectionPoint("grid_minr", DoubleValue.class, false, getField("grid_minr")));
    addConnectionPoint(new ConnectionPoint("grid_maxr", DoubleValue.class, false, getField("grid_maxr")));

    addConnectionPoint(new ConnectionPoint("grid_numr", IntegerValue.class, false, getField("grid_numr"))); 

    addConnectionPoint(new ConnectionPoint("grid_minz", DoubleValue.class, false, getField("grid_minz")));
    addConnectionPoint(new ConnectionPoint("grid_maxz", DoubleValue.class, false, getField("grid_maxz")));

    addConnectionPoint(new ConnectionPoint("grid_numz", IntegerValue.class, false, getField("grid_numz"))); 
    
    addConnectionPoint(new ConnectionPoint("firstwall", FirstWall.class, false, getField("firstwall")));    
  }
  
  
  public void calcFieldZeroPoints()
  {
    fieldZeroPoints.clear();
    
    // Walk around the 8 neighbours, ending back at the first one.
    final int[] scanDi = new int[] { -1, -1, -1, 0, 1, 1, 1, 0, -1 };
    final int[] scanDj = new int[] { -1, 0, 1, 1, 1, 0, -1, -1, -1 };
    
    double[][] psi = psiInterp.getfp();
    
    // Centres run from 1 to interpNR - 2 and from 1 to interpNZ - 2, so every neighbour index
    // stays inside the grid.
    for (int i = 1; i < interpNR - 1; i++)
      for (int j = 1; j < interpNZ - 1; j++)
      {
        // Crossings around a closed ring come in pairs, so the count is 0, 2, 4 and so on.
        double crossCount = 0; // No crossings means a maximum or minimum, more than 2 means a
                               // saddle point.
        
        boolean peri1IsHigher = false;
        boolean peri2IsHigher = false;
        
        for (int k = 0; k < 8; k++)
        {
          double peri1DPsi = psi[i + scanDi[k]][j + scanDj[k]] - psi[i][j];
          double peri2DPsi = psi[i + scanDi[k + 1]][j + scanDj[k + 1]] - psi[i][j];
            
          // Higher or equal between corners avoids double crossing stuff in flat areas,
          // including flat maxs and mins.
          // Edges aren't counted as crossings. A crossing can occur either side though.
          peri1IsHigher = peri1DPsi > 0 || (peri1DPsi == 0 && (k >= 3 && k <= 6));
          // peri2 looks at neighbour k + 1, so its tie range 2..5 covers the same neighbours 3..6
          // as peri1's range. Each neighbour equal to the centre is classed the same way in either
          // slot, which keeps the crossing count even.
          peri2IsHigher = peri2DPsi > 0 || (peri2DPsi == 0 && (k >= 2 && k <= 5));
            
          if (peri1IsHigher ^ peri2IsHigher)
            crossCount++;
        }
        // With no crossings all neighbours share one class, so the last peri1IsHigher stands for
        // the whole ring: all higher means a minimum. Exactly two crossings is a plain slope and
        // is not recorded.
        if (crossCount == 0)
          fieldZeroPoints.add(new int[] {i, j, peri1IsHigher ? FIELD_ZERO_MINIMUM_PSI : FIELD_ZERO_MAXIMUM_PSI });
        else if (crossCount > 2)
          fieldZeroPoints.add(new int[] {i, j, FIELD_ZERO_SADDLE_PSI });
      }
  }
  
  
  /**
   * @return Field zero points as grid coordinates, (n, 3).
   */
  public double[][] getFieldZeroGridCoords()
  {
    update();
    double[][] ret = new double[fieldZeroPoints.size()][3];
    
    for (int i = 0; i < fieldZeroPoints.size(); i++)
    {
      int[] point = fieldZeroPoints.get(i);
      
      ret[i][0] = interpR[point[0]];
      ret[i][1] = interpZ[point[1]];
      // Type is stored as 0, 1 or 2 per the FIELD_ZERO constants. Columns 0 and 1 are R and Z
      // values, not grid indices.
      ret[i][2] = point[2];
    }
    
    return ret;
  }
  
  
  /**
   * Coordinate transform into 'psi N'.
   */
  @Override
  public double[][] toFluxCoord(double[] x, double y[], double[] z)
  {
    update();
    // psiN is 0 on the axis and 1 on the LCFS. For example axis -0.5, LCFS 0.1 and psi -0.2 give
    // 0.5. With no LCFS found every value is NaN. y is ignored.
    double[] flux = psiInterp.eval(x, z);
    
    // Normalise.
    for (int i = 0; i < flux.length; i++)
      flux[i] = (flux[i] - psiMagneticAxis) / (psiLCFS - psiMagneticAxis);
    
    return new double[][] { flux };
  }
  
  
  /**
   * @return The interpolated value of psi, in SI units, at position R, Z.
   */
  public double[] poloidalFlux(double[] x, double[] y, double[] z)
  {
    update();
    return psiInterp.eval(x, z);
  }
  
  
  /**
   * @return The grid values of psi, in SI units.
   */
  public double[][] getPoloidalFluxGrid()
  {
    update();
    return psiInterp.getfp();
  }
  
  
  public double[] getRGrid()
  {
    update();
    return psiInterp.getxp();
  }
  
  public double[] getZGrid()
  {
    update();
    return psiInterp.getyp();
  }
  
  
  /**
   * @return The last closed flux surface. (2, v).
   */
  public double[][] getLCFS()
  {
    update();
    if (Double.isNaN(psiLCFS))
      return null;
    
    return lcfsContour;
  }
  
  
  /**
   * Note that the contour doesn't connect back in on itself, since it's open.
   * @return The first open flux surface. (2, v) positions.
   */
  public double[][] getFOFS()
  {
    update();

    if (Double.isNaN(psiFOFS))
      return null;
    
    // Need to get separate contours for each end.
    ContourCollector contours = new ContourCollector(5 /* Arbitrary */, 1000 /* Arbitrary */);
    // Replaces whatever callbacks bCntr held before.
    bCntr.setCallbacks(contours);
    bCntr.traceFirstOpenContourComplete();
    
    double[][] cntr1 = contours.getContourPoints(0);
    double[][] cntr2 = contours.getContourPoints(1);
    
    // Join cntr2 to the end of cntr1. Also reverse 1, so that it's in a sensible order.
    int n1 = cntr1[0].length;
    int n2 = cntr2[0].length;
    
    double[][] fofs = new double[2][n1 + n2];
    
    // cntr1 is reversed so the joined line runs from the far end of cntr1 through to the far end
    // of cntr2. For n1 = 3, cntr1[.][2] comes first. Needs at least two collected contours.
    for (int i = 0; i < n1; i++)
    {
      fofs[0][i] = cntr1[0][(n1 - i) - 1];
      fofs[1][i] = cntr1[1][(n1 - i) - 1];
    }
    
    System.arraycopy(cntr2[0], 0, fofs[0], n1, n2);
    System.arraycopy(cntr2[1], 0, fofs[1], n1, n2);
    
    return fofs;
  }
  
  
  /**
   * @return True if a last closed flux surface contour was found.
   */
  public boolean nestedFluxSurfaces()
  {
    update();
    return lcfsContour != null;
  }
  
  
  public double getPsiMagneticAxis()
  {
    update();
    return psiMagneticAxis;
  }
  

  public double getPsiLCFS()
  {
    update();
    return psiLCFS;
  }
  
  
  public double getPsiFOFS()
  {
    update();
    return psiFOFS;
  }
  
  
  /**
   * @return The end points of the first open contour. (2, 2)
   */
  public double[][] getFOFSEnds()
  {
    update();
    return FOFSEnds;
  }
  
  
  /**
   * @return The position of the outermost strike point, in the firstwall s coordinate, so 0 to 1
   *         around from bottom-left. NaN if there isn't one, e.g. there aren't any field lines
   *         which touch the inside of the vessel.
   */
  public double getOuterStrikePoint()
  {
    // Ends are compared by R (row 0); on a tie the second end is used.
    update();
    
    if (FOFSEnds == null)
      return Double.NaN;

    // Outer is the most positive.
    if (FOFSEnds[0][0] > FOFSEnds[0][1])
      return firstwall.toS(FOFSEnds[0][0], FOFSEnds[1][0]);
    else
      return firstwall.toS(FOFSEnds[0][1], FOFSEnds[1][1]);
  }


  /**
   * @return The position of the innermost strike point, in the firstwall s coordinate, so 0 to 1
   *         around from bottom-left. NaN if there isn't one, e.g. there aren't any field lines
   *         which touch the inside of the vessel.
   */
  public double getInnerStrikePoint()
  {
    update();
    
    if (FOFSEnds == null)
      return Double.NaN;

    // Inner is the least positive.
    if (FOFSEnds[0][0] < FOFSEnds[0][1])
      return firstwall.toS(FOFSEnds[0][0], FOFSEnds[1][0]);
    else
      return firstwall.toS(FOFSEnds[0][1], FOFSEnds[1][1]);
  }
  
  
  /**
   * @return An array of booleans which are true if the corresponding r-z position is inside the
   *         LCFS.
   */
  public boolean[] insideLCFS(double[] r, double[] z)
  {
    update();
    
    boolean[] ret = new boolean[r.length];
    
    // With no LCFS every point is reported outside.
    if (lcfsContour == null)
      return ret;
    
    for (int i = 0; i < ret.length; i++)
    {
      if (Algorithms.isWithinPolygon(r[i], z[i], lcfsContour[0], lcfsContour[1]))
        ret[i] = true;
      else
        ret[i] = false;
    }
    
    return ret;
  }
  
  
  /**
   * @return An array of booleans which are true if the corresponding r-z position is inside the
   *         first wall.
   */
  public boolean[] insideFirstwall(double[] r, double[] z)
  {
    update();
    
    double[][] fw = firstwall.getRZ();
    
    boolean[] ret = new boolean[r.length];
    
    for (int i = 0; i < ret.length; i++)
    {
      if (Algorithms.isWithinPolygon(r[i], z[i], fw[0], fw[1]))
        ret[i] = true;
      else
        ret[i] = false;
    }
    
    return ret;
  }
  
  
  public double getMagneticAxisR()
  {
    update();
    // NaN means not yet refined or refinement failed. Either way refinement runs here.
    if (Double.isNaN(magneticAxisAccurateR))
      findMagAxisAccurate();
    
    return magneticAxisAccurateR;
  }
  
  
  public double getMagneticAxisZ()
  {
    update();
    if (Double.isNaN(magneticAxisAccurateZ))
      findMagAxisAccurate();
    
    return magneticAxisAccurateZ;
  }
  
  
  private void fillInterpCoords()
  {
    // Simple regular grid.
    interpR = OneLiners.linSpace(R0, R1, interpNR);
    interpZ = OneLiners.linSpace(Z0, Z1, interpNZ);
    
    // Back to 1D
    interpRR = new double[interpNR * interpNZ];
    interpZZ = new double[interpNR * interpNZ];
    
    for (int i = 0; i < interpNR; i++)
      for (int j = 0; j < interpNZ; j++)
      {
        // The flattened index is i * interpNZ + j. For interpNZ = 4, (i = 2, j = 1) sits at 9.
        // fillPsiGrid reads afield with the same layout.
        interpZZ[i * interpNZ + j] = interpZ[j];
        interpRR[i * interpNZ + j] = interpR[i];
      }
  }
  
  
  private void fillPsiGrid()
  {
    // The approach is as follows; get Ar and Az, then compute psi for the actual grid points, then
    // set up interpolation.
    
    double afield[][] = vectorPotential.vectorPotential(new double[][] { interpRR, 
                                                                        new double[interpRR.length],
                                                                        interpZZ });
    
    // Form grid and calculate psi.
    
    double[][] psi = new double[interpNR][interpNZ];
    double[][] Ar = new double[interpNR][interpNZ];
    double[][] Az = new double[interpNR][interpNZ];
    
    for (int i = 0; i < interpNR; i++)
      for (int j = 0; j < interpNZ; j++)
      {
        // Poloidal flux is 2 pi R times the toroidal component (row 1) of A. For example R = 1.0
        // and A_phi = 0.1 give psi = 0.628. Rows 0 and 2 are kept as Ar and Az for qProfile.
        psi[i][j] = 2.0 * Math.PI * interpRR[i * interpNZ + j] * afield[1][i * interpNZ + j];
        Ar[i][j] = afield[0][i * interpNZ + j];
        Az[i][j] = afield[2][i * interpNZ + j];
      }
    
    // Set up interps.
    
    psiInterp = new CubicInterpolation2D(interpR, interpZ, psi);
    ArInterp = new CubicInterpolation2D(interpR, interpZ, Ar);
    AzInterp = new CubicInterpolation2D(interpR, interpZ, Az);
    
    
  }
  
  
  /**
   * Contouring grid that evaluates func2d at (x[i], y[j]) only when first asked, and keeps the
   * result.
   */
  static class CachedContourGridFromCubicInterp implements Contouring.GridFunction
  {

    public double[] x, y;
    public double[][] data;
    public CubicInterpolation2D func2d;
    
    
    public CachedContourGridFromCubicInterp(double[] x, double[] y, CubicInterpolation2D func2d)
    {
      this.x = x;
      this.y = y;
      
      this.func2d = func2d;
      
      data = new double[x.length][y.length];
      
      for (int i = 0; i < x.length; i++)
        for (int j = 0; j < y.length; j++)
          data[i][j] = Double.NaN; 
    }
    
    
    @Override
    public double eval(int i, int j)
    {
      if (Double.isNaN(data[i][j]))
      {
        data[i][j] = func2d.eval(x[i], y[j]);
      }
      
      return data[i][j];
    }

  }
  
  
  private void fillContourGrid()
  {
    psiContour = new CachedContourGridFromCubicInterp(contourR, contourZ, psiInterp);
  }
  
  
  /**
   * Static, so the limit of 1000 messages is shared by all instances and never resets.
   */
  private static int magAxisWarningCount = 0;
  
  /**
   * Sets magneticAxisGridI, J, etc quantities.
   */
  public void findMagAxisApprox()
  {
    // First A_phi maximum/mimimum closest to vessel centre.
    
    double vesselCentreR = 1.0; // 1m used as vessel centre.
    double vesselCentreZ = 0.0;
    
    // Mag axis might not always be found.
    magneticAxisGridI = -1;
    magneticAxisGridJ = -1;
    
    double minDist2 = Double.POSITIVE_INFINITY;
    
    for (int[] fzp : fieldZeroPoints)
    {
      if (fzp[2] == FIELD_ZERO_MINIMUM_PSI || fzp[2] == FIELD_ZERO_MAXIMUM_PSI)
      {
        // Squared distance is enough for ranking.
        double dist2 =   Math.pow(interpR[fzp[0]] - vesselCentreR, 2.0)
                       + Math.pow(interpZ[fzp[1]] - vesselCentreZ, 2.0);
        
        if (dist2 < minDist2)
        {
          minDist2 = dist2;
          magneticAxisGridI = fzp[0];
          magneticAxisGridJ = fzp[1];
          // Grid value only; findMagAxisAccurate overwrites it with the refined value.
          psiMagneticAxis = psiInterp.getfp()[fzp[0]][fzp[1]];
        }
      }
    }
    
    if (magneticAxisGridI < 0)
    {
      System.err.println("No minimums in psi found.");
      return;
    }
    
    // An additional check is that the axis is actually inside the vessel.

    double magAxR = interpR[magneticAxisGridI];
    double magAxZ = interpZ[magneticAxisGridJ];
    
    if (!bCntr.boundary.isInside(magAxR, magAxZ))
    {
      if (magAxisWarningCount < 1000)
      {
        System.err.println("No magnetic axis. Closest minium psi to vessel centre found at (" +
                           magneticAxisGridI + ", " + magneticAxisGridJ + ") " +
                           "( " + magAxR + ", " + magAxZ + ") which isn't inside firstwall. ");
        magAxisWarningCount++;
        if (magAxisWarningCount == 1000)
          System.err.println("Surpressing this warning from now on.");
      }
          
      // Failure is signalled by -1, which makes updateState skip the LCFS and FOFS search.
      magneticAxisGridI = -1;
      magneticAxisGridJ = -1;
      return;
    }
    
    // Unset Accurate Mag axis stuff.
    magneticAxisAccurateR = Double.NaN;
    magneticAxisAccurateZ = Double.NaN;
  }
  
  
  /**
   * Refines the magnetic axis position and psi by optimisation from the grid estimate.
   */
  public void findMagAxisAccurate()
  {
    if (magneticAxisGridI < 0)
    {
      findMagAxisApprox();
      if (magneticAxisGridI < 0)  // Still didn't find anything.
        return;
    }
    
    // The optimizer minimises, so a psi maximum at the axis is searched on -psi.
    double axisSign = 1.0;
    for (int[] fzp : fieldZeroPoints)
      if (fzp[0] == magneticAxisGridI && fzp[1] == magneticAxisGridJ && fzp[2] == FIELD_ZERO_MAXIMUM_PSI)
        axisSign = -1.0;
    final double sign = axisSign;
    
    ISearchDirectionMethod directionMethod = new ConjugateGradientDirectionFR();
    IStoppingCondition stoppingConditionInner = new StoppingOr(
                                                              new IStoppingCondition[] {
                                                                                        new WolfeCondition(),
                                                                                        new MaxIterCondition(
                                                                                                             100L) });
    
    Optimizer lineOptimizer = new NewtonsMethod1D(stoppingConditionInner);
    Optimizer optimizer = new LineSearchOptimizer(new FunctionND()
                                                  {
                                                    {
                                                      setDomain(new InfiniteDomain(2));
                                                    }

                                                    @Override
                                                    public double eval(double[] x)
                                                    {
                                                      return sign * psiInterp.eval(x[0], x[1]);
                                                    }
                                                  }, directionMethod, lineOptimizer);
    
    
    optimizer.init(new double[] { interpR[magneticAxisGridI], interpZ[magneticAxisGridJ] });
    
    // A fixed ten refinement steps from the grid estimate, with no other convergence test here.
    for (int i = 0; i < 10; i++)
    {
      optimizer.refine();
    }
    
    magneticAxisAccurateR = optimizer.getCurrentPos()[0];
    magneticAxisAccurateZ = optimizer.getCurrentPos()[1];
    psiMagneticAxis = sign * optimizer.getCurrentValue();
    
    // Check that the mag axis turned out to be inside the firstwall. If not, then finding failed.
    if (!bCntr.boundary.isInside(magneticAxisAccurateR, magneticAxisAccurateZ))
    {
      // Assume bCntr is all set up per the firstwall etc.
      String outFile = MinervaSettings.getTestsOutputPath() + "/psi-mag-axis-find-fail.svg";
      
      double[] psiRange = OneLiners.getRange(psiInterp.getfp());
      ContourCollector c = new ContourCollector();
      bCntr.setCallbacks(c);
      bCntr.getAllGridContours(OneLiners.linSpace(psiRange[0], psiRange[1], 50));
      // Detach the collector so later contouring doesn't feed it.
      bCntr.setCallbacks(null);
      c.writeSVGAllContours(outFile, new double[] { R0, Z0, R1, Z1 }, true);
      
      System.err.println("Magnetic axis found at (" + magneticAxisAccurateR + ", " +
                         magneticAxisAccurateZ + ") which isn't inside firstwall. " + 
                         "Dumping psi contours to '" + outFile + "'\n");
      
      System.err.println("The approx mag axis was (" + interpR[magneticAxisGridI] + ", " +
                         interpZ[magneticAxisGridJ]);
      System.err.println("Crossings:");
      System.err.println("Optimsied = " + 
                         bCntr.boundary.countCrossings(magneticAxisAccurateR,
                                                       magneticAxisAccurateZ));
      System.err.println("BruteForce = " +
                         bCntr.boundary.
                                countCrossingsBruteForce(magneticAxisAccurateR,
                                                         magneticAxisAccurateZ));
      // With R and Z left NaN, the getters retry refinement on every call.
      magneticAxisAccurateR = Double.NaN;
      magneticAxisAccurateZ = Double.NaN;
      psiMagneticAxis = psiInterp.getfp()[magneticAxisGridI][magneticAxisGridJ];
      
      return;
    }
  }
  
  
  /**
   * Find the last closed flux surface.
   */
  private void findLCFS()
  {    
    ContourCollector collector = new ContourCollector();
    bCntr.setCallbacks(collector);
    
    double[] ret;
    try
    {
      // Starts from the axis grid point, so magneticAxisGridI must be >= 0.
      ret = bCntr.getLastClosedContour(interpR[magneticAxisGridI],
                                       interpZ[magneticAxisGridJ],
                                       lcfsNumBisects,
                                       targetPsiLCFSToFOFS,
                                       false);
    }
    catch (ArithmeticException err)
    {
      // No last closed contour could be found.
      lcfsContour = null;
      psiLCFS = Double.NaN;
      psiFOFS = Double.NaN;
      return;
    }
    
    // The first collected contour is taken as the LCFS.
    if (collector.getNContoursTotal() >= 1)
      lcfsContour = collector.getContourPoints(0);
    else
      lcfsContour = null;
    
    // ret[0] is the LCFS psi and ret[1] the FOFS psi.
    psiLCFS = ret[0];
    psiFOFS = ret[1];
  }
  
  
  /**
   * Setup FOFSEnds.
   */
  private void findFOFSEnds()
  {
    try
    {
      if (Double.isNaN(psiFOFS))
      {
        FOFSEnds = null;
        return;
      }
      
      ContourCollector contours = new ContourCollector(5 /* Arbitrary */, 1000 /* Arbitrary */);
      bCntr.setCallbacks(contours);
      bCntr.traceFirstOpenContourComplete();
      
      double[][] ends = contours.getContourEnds();
      
      // Takes columns 1 and 3 of the contour ends. Row 0 holds R and row 1 holds Z, giving the (2,
      // 2) layout with one end per column.
      FOFSEnds = new double[][] { { ends[0][1], ends[0][3]}, { ends[1][1], ends[1][3] } };
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
      // Any failure gives NaN ends rather than null, so the strike-point getters still call
      // firstwall.toS.
      FOFSEnds = new double[][] { {Double.NaN, Double.NaN }, { Double.NaN, Double.NaN } };
    }
  }
  
  
  public void dumpContoursToSVG(String fileName, double[] psi)
  {
    update();
    ContourCollector contours = new ContourCollector(5 /* Arbitrary */, 1000 /* Arbitrary */);
    bCntr.setCallbacks(contours);
    bCntr.getAllGridContours(psi);
    
    contours.writeSVGAllContours(fileName, new double[] { R0, Z0, R1, Z1}, true);
  }
  
  
  /**
   * @param psi The desired flux surfaces.
   * @return Contour points, (psi, (2,n)) such that each contour has the same value of poloidal 
   *         flux as psi. Only closed contours inside the first wall are returned.
   */
  public double[][][] getContours(double[] psi)
  {
    update();
    
    ContourCollector contours = new ContourCollector(5 /* Arbitrary */, 1000 /* Arbitrary */);
    bCntr.setCallbacks(contours);
    bCntr.getAllGridContours(psi);
    
    ArrayList<ContourCollector.Contour> cs = contours.getContours();
    // TODO: psi order may be importance.
    
    double[][][] ret = new double[psi.length][2][];
    
    for (ContourCollector.Contour c : cs)
    {
      // The inside-wall test uses only the contour's middle point.
      if (c.isClosed() && 
          bCntr.boundary.isInside(c.x[c.x.length / 2], c.y[c.x.length / 2]))
      { 
        for (int i = 0; i < psi.length; i++)
        {
          // Matching uses exact double equality, so a contour is placed only when its value equals
          // the requested psi. Entries without a match stay null. For duplicate psi values only
          // the first index is filled, and a later closed contour at the same value overwrites an
          // earlier one.
          if (c.value == psi[i])
          {
            ret[i][0] = c.x;
            ret[i][1] = c.y;
            break;
          }
        }
      }
    }
    
    return ret;
  }
  
  
  /**
   * @param psi The desired flux surfaces, normalised to axis=0, lcfs=1.
   * @return Contour points, (psi, (2,n)) such that each contour has the same value of poloidal 
   *         flux as psi. Only closed contours inside the first wall are returned.
   */
  public double[][][] getContoursNormPsi(double[] psi)
  {
    update();
    
    // Convert to absolute psi values.
    double[] psiN = new double[psi.length];
    
    ContourCollector contours = new ContourCollector(5 /* Arbitrary */, 1000 /* Arbitrary */);
    
    // Inverse of toFluxCoord: with axis -0.5 and LCFS 0.1, psiN 0.5 gives -0.2.
    for (int i = 0; i < psi.length; i++)
      psiN[i] = (psi[i] * (psiLCFS - psiMagneticAxis)) + psiMagneticAxis;
    
    bCntr.setCallbacks(contours);
    bCntr.getAllGridContours(psiN);
    
    ArrayList<ContourCollector.Contour> cs = contours.getContours();
    // TODO: psi order may be importance.
    
    double[][][] ret = new double[psiN.length][2][];
    
    for (ContourCollector.Contour c : cs)
    {
      if (c.isClosed() && 
          bCntr.boundary.isInside(c.x[c.x.length / 2], c.y[c.x.length / 2]))
      { 
        for (int i = 0; i < psiN.length; i++)
        {
          if (c.value == psiN[i])
          {
            ret[i][0] = c.x;
            ret[i][1] = c.y;
            break;
          }
        }
      }
    }
    
    return ret;
  }
  
  
  /**
   * @param psinFrom The normalised poloidal flux to start from (e.g. 0).
   * @param psinTo The normalised poloidal flux to end at (e.g. LCFS 1).
   * @param numFluxSurfaces The number of values to get.
   * @return double array of {psiN; q}
   */
  public double[][] qProfile(double psinFrom, double psinTo, int numFluxSurfaces)
  {
    update();
    
    // Only the outer bounds are checked. psinFrom > psinTo is not rejected.
    if (psinFrom < 0 || psinTo > 1)
      throw new MinervaRuntimeException("Normalised psi outside range.");
    
    double[][] ret = new double[2][numFluxSurfaces];
    // Fixed at 50 surfaces however many values are asked for; the output is interpolated from
    // these.
    int numInternalFluxSurfaces = 50;
    
    double[] psin = OneLiners.linSpace(psinFrom, psinTo, numInternalFluxSurfaces);
    
    double[] psi = 
      OneLiners.linSpace(
                psinFrom * (psiLCFS - psiMagneticAxis) + psiMagneticAxis,
                psinTo   * (psiLCFS - psiMagneticAxis) + psiMagneticAxis,
                numInternalFluxSurfaces
               );
    
    double[][][] contours = getContours(psi);
    
    // For each contour, take the line integral of (Ar, Az) around it.
    
    double[] phi = new double[numInternalFluxSurfaces]; // Magnitude of the integral for each contour.
    
    for (int i = 0; i < numInternalFluxSurfaces; i++)
    {
      // A surface with no closed contour inside the wall gets NaN phi, except the axis itself,
      // which encloses no flux.
      if (contours[i] != null && contours[i][0] != null)
      {
        int numPoints = contours[i][0].length;
        
        double[] Ar = ArInterp.eval(contours[i][0], contours[i][1]);
        // Az is then scaled by a factor falling linearly from 1.22 at psiN 0 to 1.0 at psiN 1,
        // e.g. 1.11 at psiN 0.5.
        double[] Az = AzInterp.eval(contours[i][0], contours[i][1]);
        // Scale Az by a psiN dependent factor.
        for (int j = 0; j < Az.length; j++)
          Az[j] = (1.22 - 0.22 * psin[i]) * Az[j];
        
        double sum = 0;
        
        // Midpoint sum over consecutive points. No segment from the last point back to the first
        // is added.
        for (int j = 0; j < numPoints - 1; j++)
        {
          // Mid point values along each segment.
          double Arj = (Ar[j] + Ar[j + 1]) / 2.0;
          double Azj = (Az[j] + Az[j + 1]) / 2.0;
          
          sum +=   Arj * (contours[i][0][j + 1] - contours[i][0][j])
                 + Azj * (contours[i][1][j + 1] - contours[i][1][j]);
        }
        
        // By Stokes' theorem, the magnitude of the loop integral of A in the R-Z plane is the
        // toroidal flux through the contour.
        phi[i] = Math.abs(sum);
      }
      else
        phi[i] = (psin[i] == 0) ? 0.0 : Double.NaN;
    }
    
    // Finite differences to calculate q.
    
    double[] qval = new double[numInternalFluxSurfaces - 1];
    double[] qpsin = new double[numInternalFluxSurfaces - 1];
    
    for (int i = 0; i < numInternalFluxSurfaces - 1; i++)
    {
      // For 0 to 1 with 50 surfaces the step is 1/49, so qpsin runs from about 0.0102 to 0.9898.
      // The requested end points therefore lie half a step outside it.
      qpsin[i] = (psin[i] + psin[i + 1]) / 2.0; // Use mid-points of fluxes.
      // q = d(phi)/d(psi) by forward difference. The abs keeps q positive whichever way psi runs.
      // A NaN phi on either side makes this q NaN.
      qval[i] = (phi[i + 1] - phi[i]) / Math.abs(psi[i + 1] - psi[i]);
    }
    
    // Load q into a spline thingy.
    CubicInterpolation1D q = new CubicInterpolation1D(qpsin, qval);
    
    // Take numFluxSurfaces queries of q, which is the same as psin, as requested.
    
    ret[0] = OneLiners.linSpace(psinFrom, psinTo, numFluxSurfaces);
    
    for (int i = 0; i < numFluxSurfaces; i++)
      ret[1][i] = q.eval(ret[0][i]);
    
    return ret;
  }
  
 
  @Override
  public void updateState()
  {
    double t0 = System.nanoTime();
    
    // Dynamic settings, (partially) derived from connections/parameters
    
    if (isAncestorChanged("grid_minr") || isAncestorChanged("grid_maxr") ||
        isAncestorChanged("grid_minz") || isAncestorChanged("grid_maxz"))
    {
      R0 = grid_minr.getDouble(); // Interpolation/contour range
      R1 = grid_maxr.getDouble();
      Z0 = grid_minz.getDouble();
      Z1 = grid_maxz.getDouble();
      
      interpR = null;
      contourR = null;
    }
    
    // Nulling interpR above forces this branch after a range change. Clearing psiInterp here
    // forces fillPsiGrid onto the new coordinates.
    if (interpR == null || isAncestorChanged("grid_numr") || isAncestorChanged("grid_numz"))
    {
      interpNR = grid_numr.getInteger();
      interpNZ = grid_numz.getInteger(); // Intepolant grid sizes.
      fillInterpCoords();
      psiInterp = null;
      psiContour = null;
    }
    
    // Spline creation. The ordering of these calls is important.
    
    if (bCntr == null || contourR == null || isAncestorChanged("firstwall") || 
        isPropertyChanged("contourNR") || isPropertyChanged("contourNZ"))
    {
      // The contour grid is contourNR x contourNZ, independent of grid_numr and grid_numz, but
      // spans the same R0..R1, Z0..Z1 range.
      contourR = OneLiners.linSpace(R0, R1, contourNR); // Also do contouring settings here.
      contourZ = OneLiners.linSpace(Z0, Z1, contourNZ);
      psiContour = null;

      double[][] fw = firstwall.getRZ();
      // psiContour is null at this point. The grid function is attached later by bCntr.setF, once
      // psiInterp exists.
      bCntr = new BoundedContouring(
                                    null, 
                                    R0, R1, contourNR, Z0, Z1, contourNZ, psiContour, fw[0], 
                                    fw[1]);
    }
    
    // Main calculations, things depending on settings and split into functions. Set calculated
    // values as -1 or NaN if the calculation
    // needs to be performed.
    
    if (psiInterp == null || isAncestorChanged("Afield"))
    {
      fillPsiGrid();
    }
    
    // Runs on every update and reads psiInterp, so it must follow fillPsiGrid. findMagAxisApprox
    // reads its result.
    calcFieldZeroPoints();

    if (psiContour == null || isAncestorChanged("Afield"))
    {
      fillContourGrid();
      bCntr.setF(psiContour);
      
      // Clearing these makes the block below re-find the axis, the LCFS and the FOFS ends for the
      // new field.
      psiLCFS = Double.NaN;
      psiFOFS = Double.NaN;
      FOFSEnds = null;
      lcfsContour = null;
      magneticAxisGridI = -1; 
      magneticAxisAccurateR = Double.NaN;
    }
    
    // findLCFS indexes interpR with the axis grid index, so it only runs once an axis inside the
    // first wall was found.
    if (Double.isNaN(psiLCFS) || magneticAxisGridI < 0)
    {
      findMagAxisApprox();
      if (magneticAxisGridI >= 0)
      {
        findLCFS();
        findFOFSEnds();
      }
    }
  }

}
