/*
 * Provides a machine wall outline as a graph node. When the pulse input has changed, updateState
 * fetches the R/Z point list from the XBase service and builds an arc-length s coordinate that
 * runs once around the outline from a fixed start point. The public accessors call update() before
 * reading these arrays. toS maps a point lying on the outline to its distance along the contour,
 * and isInside tests a point against the outline polygon.
 */
package seed.minerva.diagnostics;

import garlenex.Algorithms;

import java.util.ArrayList;

import seed.minerva.ConnectionPoint;
import seed.minerva.MinervaRuntimeException;
import seed.minerva.StateFullNodeImpl;
import seed.minerva.nodetypes.IntegerValue;
import seed.ws.math.types.Points;
import seed.ws.xbase.server.XBase_PortType;
import seed.ws.xbase.types.Token;

public class FirstWallMast extends StateFullNodeImpl implements FirstWall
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

  String firstWallId = "mast.geometry.firstwall";

  /**
   * Start point of the s coordinate; loadFirstWall looks for an outline point within 1e-4 of it in
   * both R and Z.
   */
  double sCoordRStart = 0.28;
  double sCoordZStart = -1.6835001;
  double sCoordREnd = Double.NaN;
  double sCoordZEnd = Double.NaN;

  public FirstWallMast()
  {
    this("First Wall");
  }

  /**
   * @param friendlyName
   */
  public FirstWallMast(String friendlyName)
  {
    super(friendlyName);

    // Exposes pulse as an IntegerValue connection point bound to the pulse field; updateState
    // checks it for changes.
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

      // Row 0 holds R, taken from the points' x values, and row 1 holds Z.
      firstwall = new double[][]
        { points.getX(), points.getZ() };
    }
    catch ( Exception ex )
    {
      // Any failure inside the try, including a ClassCastException if the entity is not Points, is
      // rethrown as a MinervaRuntimeException with the original message.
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
    // If no point matches, firstPoint stays -1, and reading firstwall[0][-1] below throws
    // ArrayIndexOutOfBoundsException.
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

    // The arrays have one extra slot because the start point appears both at index 0 and at the
    // last index, which closes the contour. For example, 4 points with the start at index 2 are
    // stored in the order 2,3,0,1,2, and the last s equals the full perimeter.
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
      // s accumulates the Euclidean lengths of the segments walked so far.
      s[index] = s[index - 1] + Math.sqrt(
          ( ( sr[index] - sr[index - 1] ) * ( sr[index] - sr[index - 1] ) )
              + ( ( sz[index] - sz[index - 1] )
                  * ( sz[index] - sz[index - 1] ) ) );
      index++;
    }
    // Wraps from the start of the list up to and including the start point, which adds the closing
    // segment.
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

  public double toS(double R, double Z)
  {
    update();

    // Find line segment intersection points.
    ArrayList<double[]> matches = new ArrayList<double[]>();
    double eps = 1e-4;
    double delta_s;
    // Segment 0 gets the same test as the loop below.
    double[] dir = new double[]
      { sr[1] - sr[0], sz[1] - sz[0] };

    delta_s = Math
        .sqrt(( ( R - sr[0] ) * ( R - sr[0] ) + ( Z - sz[0] ) * ( Z - sz[0] ) ));
    if ( Math.abs(delta_s) < eps )
    {
      // We are at the start of the line segment
      matches.add(new double[]
        { 0.0, sr[0], sz[0], delta_s });
    }
    else
    {
      // costheta is the cosine between the vector from the segment start to (R,Z) and the segment
      // direction. A value within 1e-4 of 1 means the point lies on the ray along this segment.
      // The distance is not checked against the segment length, so a point beyond the segment end
      // also matches.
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

    // Stops at sr.length - 2 so each segment i has an end point i+1. The closing segment is still
    // covered because the start point is repeated at the end.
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
      int i = (int) Math.round(matches.get(0)[0]);
      // The result is s at the segment start plus the straight distance along it; for example, a
      // point 0.3 along a segment starting at s = 1.2 gives 1.5.
      return matches.get(0)[3] + s[i];
    }

    // We have more than 1 match, and we choose the closest...
    double min_s = 1e23;
    double nearest_s = Double.NaN;
    // With several matches, the one with the smallest delta_s wins, which is the segment whose
    // start lies nearest the point. On a tie, the earlier match is kept.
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
    // The polygon is the outline as fetched, not the reordered sr/sz arrays.
    return Algorithms.isWithinPolygon(R, Z, firstwall[0], firstwall[1]);
  }

  @Override
  public void updateState()
  {
    // The outline and s arrays are rebuilt only when the pulse ancestor has changed, so repeated
    // accessor calls for the same pulse reuse them.
    if ( isAncestorChanged("pulse") )
    {
      loadFirstWall();
    }
  }

}
