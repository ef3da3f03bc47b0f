package seed.minerva.diagnostics;

import garlenex.Algorithms;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import seed.minerva.ConnectionPoint;
import seed.minerva.MinervaRuntimeException;
import seed.minerva.StateFullNodeImpl;
import seed.minerva.nodetypes.IntegerValue;
import seed.ws.math.types.Points;
import seed.ws.xbase.server.XBase_PortType;
import seed.ws.xbase.types.Token;

/**
 * Wall geometry fetched from xbase whenever the pulse input changes. Each accessor calls update()
 * first, so a pending reload happens before data is returned.
 */
public class FirstWallJET extends StateFullNodeImpl implements FirstWall
{
  IntegerValue pulse;

  /**
   * R/Z coordinates.
   */
  double[][] firstwall;

  /**
   * s coordinates.
   */
  double[] s;

  /**
   * R coordinates.
   */
  double[] sr;

  /**
   * Z coordinates.
   */
  double[] sz;

  /**
   * The start of the s-coordinate.
   */
  int startScoord;

  String firstWallId = "jet.geometry.firstwall";

  /**
   * Wall vertex taken as s = 0; it is matched to a loaded vertex within 1e-4 in both R and Z.
   */
  double sCoordRStart = 2.295;
  double sCoordZStart = -1.334;
  double sCoordREnd = Double.NaN;
  double sCoordZEnd = Double.NaN;

  public FirstWallJET()
  {
    this("First Wall");
  }

  /**
   * @param friendlyName
   */
  public FirstWallJET(String friendlyName)
  {
    super(friendlyName);

    // Changes on this input drive reloads through updateState.
    addConnectionPoint(new ConnectionPoint("pulse", IntegerValue.class, false,
        getField("pulse")));
  }

  @Override
  public double[] getR()
  {
    update();
    return firstwall[0];
  }

  @Override
  public double[] getZ()
  {
    update();
    return firstwall[1];
  }

  @Override
  public double[] getS()
  {
    update();
    return s;
  }

  @Override
  public double[] getSR()
  {
    update();
    return sr;
  }

  @Override
  public double[] getSZ()
  {
    update();
    return sz;
  }

  @Override
  public double[][] getRZ()
  {
    update();
    return firstwall;
  }

  private void loadFirstWall()
  {
    XBase_PortType xbase = ServiceManager.getInstance().getXBase();
    Token token = getToken();
    try
    {
      Points points = (Points) xbase.getEntity(token, firstWallId, null);

      // The X coordinates of the points are used as R.
      firstwall = new double[][]
        { points.getX(), points.getZ() };
    }
    catch ( Exception ex )
    {
      ex.printStackTrace();
      throw new MinervaRuntimeException(
          "Error connecting to xbase: " + ex.getMessage());
    }

    /*
     * Configure the s-coordinate. The s-coordinate starts at (sCoordRStart,
     * sCoordZStart) and continues till it comes around to (sCoordRStart,
     * sCoordZStart) again.
     */
    double eps = 1e-4;
    // The loaded wall must contain a vertex within eps of the start point, since the arrays below
    // are indexed by it.
    int firstPoint = -1;
    for ( int i = 0; i < firstwall[0].length; i++ )
    {
      if ( ( Math.abs(firstwall[0][i] - sCoordRStart) < eps )
          && ( Math.abs(firstwall[1][i] - sCoordZStart) < eps ) )
      {
        firstPoint = i;
        break;
      }
    }

    // One extra slot, because the start vertex is repeated at the end to close the loop. For
    // example, 4 vertices with firstPoint 2 are visited in the order 2, 3, 0, 1, 2.
    s = new double[firstwall[0].length + 1];
    sr = new double[firstwall[0].length + 1];
    sz = new double[firstwall[0].length + 1];

    s[0] = 0.0;
    sr[0] = firstwall[0][firstPoint];
    sz[0] = firstwall[1][firstPoint];

    int index = 1;
    for ( int i = firstPoint + 1; i < firstwall[0].length; i++ )
    {
      sr[index] = firstwall[0][i];
      sz[index] = firstwall[1][i];
      // s is cumulative straight-line distance; a step from (0,0) to (3,4) adds 5.
      s[index] = s[index - 1] + Math.sqrt(
          ( ( sr[index] - sr[index - 1] ) * ( sr[index] - sr[index - 1] ) )
              + ( ( sz[index] - sz[index - 1] )
                  * ( sz[index] - sz[index - 1] ) ) );
      index++;
    }
    // Wraps from vertex 0 up to and including firstPoint, so the last entry equals the first and
    // the last s is the full perimeter.
    for ( int i = 0; i <= firstPoint; i++ )
    {
      sr[index] = firstwall[0][i];
      sz[index] = firstwall[1][i];
      s[index] = s[index - 1] + Math.sqrt(
          ( ( sr[index] - sr[index - 1] ) * ( sr[index] - sr[index - 1] ) )
              + ( ( sz[index] - sz[index - 1] )
                  * ( sz[index] - sz[index - 1] ) ) );
      index++;
    }
  }

  private Token getToken()
  {
    return ServiceManager.getInstance().getXBaseToken(null, null, null, null);
  }

  /**
   * Matches segment i when the point coincides with its start within eps, or lies along its
   * direction with cosine within eps of 1. The result is then s[i] plus the distance from that
   * start. For example, with a segment from (0,0) toward (1,0) and s[i] = 2, point (0.5,0) gives
   * 2.5.
   */
  public double toS(double R, double Z)
  {
    update();

    // Find line segment intersection points.
    ArrayList<double[]> matches = new ArrayList<double[]>();
    double eps = 1e-4;
    double delta_s;
    double[] dir = new double[]
      { sr[1] - sr[0], sz[1] - sz[0] };

    delta_s = Math
        .sqrt(( ( R - sr[0] ) * ( R - sr[0] ) + ( Z - sz[0] ) * ( Z - sz[0] ) ));
    // Segment 0 gets the same test as the loop below, which starts at 1.
    if ( Math.abs(delta_s) < eps )
    {
      // We are at the start of the line segment
      matches.add(new double[]
        { 0.0, sr[0], sz[0], delta_s });
    }
    else
    {
      // delta_s is non-zero here, since the near-zero case took the branch above.
      double costheta = ( ( R - sr[0] ) * dir[0] + ( Z - sz[0] ) * dir[1] )
          / ( delta_s * ( s[1] - s[0] ) );
      if ( Math.abs(costheta - 1.0) < eps )
      {
        // Yes, the vector is aligned with the first line segment
        // so we also include that.
        matches.add(new double[]
          { 0.0, sr[0], sz[0], delta_s });
      }
    }

    // Stops one short of the end because each segment needs point i + 1.
    for ( int i = 1; i < sr.length - 1; i++ )
    {
      dir[0] = sr[i + 1] - sr[i];
      dir[1] = sz[i + 1] - sz[i];

      delta_s = Math.sqrt(
          ( ( R - sr[i] ) * ( R - sr[i] ) + ( Z - sz[i] ) * ( Z - sz[i] ) ));
      if ( Math.abs(delta_s) < eps )
      {
        // We are at the start of the line segment
        matches.add(new double[]
          { i, sr[i], sz[i], delta_s });
      }
      else
      {

        double costheta = ( ( R - sr[i] ) * dir[0] + ( Z - sz[i] ) * dir[1] )
            / ( delta_s * ( s[i + 1] - s[i] ) );
        if ( Math.abs(costheta - 1.0) < eps )
        {
          // Yes, the vector is aligned with the i'th line segment
          // so we also include that.
          matches.add(new double[]
            { i, sr[i], sz[i], delta_s });
        }
      }
    }

    // We do not allow for the start/end of the line to coincide...
    if ( matches.size() == 0 )
      return Double.NaN;
    if ( matches.size() == 1 )
    {
      // The segment index is stored as a double in the match array and rounded back to int.
      int i = (int) Math.round(matches.get(0)[0]);
      return matches.get(0)[3] + s[i];
    }

    // We have more than 1 match, and we choose the closest...
    double min_s = 1e23;
    double nearest_s = Double.NaN;
    for ( double[] point : matches )
    {
      if ( point[3] < min_s )
      {
        int i = (int) Math.round(point[0]);
        min_s = point[3];
        nearest_s = point[3] + s[i];
      }
    }
    return nearest_s;
  }

  public boolean isInside(double R, double Z)
  {
    update();
    // Uses the raw wall vertices, not the s-ordered ones.
    return Algorithms.isWithinPolygon(R, Z, firstwall[0], firstwall[1]);
  }

  /**
   * Get all the intersections of the wire with the first wall, given two points
   * on the wire. The intersections looked for are between the wire segment
   * between the two points and the finite wall line segments.
   * 
   * @return A 2d vector of this form all = {{R},{Z},{fraction along wire}}.
   */
  public double[][] getIntersections(double R0, double Z0, double R1, double Z1)
  {
    // Keeps only crossings that lie within both the wire segment and the wall segment, with both
    // parameters in [0,1]. ds[0] is the fraction along the wire; for a wire from (0,0) to (2,0),
    // ds[0] = 0.25 gives (0.5,0).
    update();

    /*
     * Simply test the pairs in the first wall.
     */
    ArrayList<double[]> points = new ArrayList<double[]>();
    for ( int i = 1; i < firstwall[0].length; i++ )
    {
      double[] ds = Algorithms.intersectionTwoLineSegments2D(
          new double[]
            { R0, Z0 }, new double[]
            { R1, Z1 }, new double[]
            { firstwall[0][i - 1], firstwall[1][i - 1] }, new double[]
            { firstwall[0][i], firstwall[1][i] });
      // Null results from the intersection routine are skipped.
      if ( ( ds != null ) && ( ds[0] >= 0.0 ) && ( ds[0] <= 1.0 ) &&
          ( ds[1] >= 0.0 ) && ( ds[1] <= 1.0 ) )
      {
        points.add(new double[]
          { R0 + ds[0] * ( R1 - R0 ), Z0 + ds[0] * ( Z1 - Z0 ), ds[0] });
      }
    }

    // Closing segment from the last vertex back to the first.
    double[] ds = Algorithms.intersectionTwoLineSegments2D(
        new double[]
          { R0, Z0 }, new double[]
          { R1, Z1 }, new double[]
          { firstwall[0][firstwall[0].length - 1],
          firstwall[1][firstwall[0].length - 1] }, new double[]
          { firstwall[0][0], firstwall[1][0] });
    if ( ( ds != null ) && ( ds[0] >= 0.0 ) && ( ds[0] <= 1.0 ) &&
        ( ds[1] >= 0.0 ) && ( ds[1] <= 1.0 ) )
    {
      points.add(new double[]
        { R0 + ds[0] * ( R1 - R0 ), Z0 + ds[0] * ( Z1 - Z0 ), ds[0] });
    }

    /*
     * Sort to be in increasing order with the line length.
     */
    Collections.sort(points, new Comparator<double[]>()
    {
      public int compare(double[] o1, double[] o2)
      {
        return Double.compare(o1[2], o2[2]);
      }
    });

    /*
     * Create the output array in the right form.
     */
    double[][] all = new double[3][points.size()];
    for ( int i = 0; i < points.size(); i++ )
    {
      double[] r = points.get(i);
      all[0][i] = r[0];
      all[1][i] = r[1];
      all[2][i] = r[2];
    }
    return all;
  }

  /**
   * Get the first intersection of the wire with the first wall, given two
   * points on the wire.
   * 
   * @return An array of this form first = {R,Z,fraction along wire}, or null
   *         if there is no intersection.
   */
  public double[] getFirstIntersection(double R0, double Z0, double R1,
      double Z1)
  {
    double[][] intersects = getIntersections(R0, Z0, R1, Z1);
    // Empty rows map to null.
    if ( ( intersects == null ) || ( intersects[0].length <= 0 ) )
      return null;
    return new double[]
      { intersects[0][0], intersects[1][0], intersects[2][0] };
  }

  public double getMinR()
  {
    // Calls update() first, so these read the wall for the current pulse.
    update();
    return Algorithms.min(firstwall[0], null);
  }

  public double getMaxR()
  {
    update();
    return Algorithms.max(firstwall[0], null);
  }

  public double getMinZ()
  {
    update();
    return Algorithms.min(firstwall[1], null);
  }

  public double getMaxZ()
  {
    update();
    return Algorithms.max(firstwall[1], null);
  }

  @Override
  public void updateState()
  {
    // Reloads only when the pulse changed.
    if ( isAncestorChanged("pulse") )
    {
      loadFirstWall();
    }
  }

}
