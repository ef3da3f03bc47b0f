package seed.minerva.lidar.dataProvision;

import seed.minerva.ConnectionPoint;
import seed.minerva.NodeImpl;
import seed.minerva.nodetypes.DoubleMatrix;
import seed.minerva.nodetypes.DoubleValue;

/**
 * Takes a line of sight given as [2][3] with rows [R; Z] and columns start, end and back wall,
 * and truncates the line so that it only spans between minimumR and maximumR, which must both lie along the line.
 * Throws exceptions, for example if both ends of the line are below minimumR or above maximumR.
 */
public class LineOfSightSlicer extends NodeImpl implements DoubleMatrix {
	
	public static final String defaultName = "LineOfSightSlicer";

	DoubleMatrix lineOfSightCoords;
	DoubleValue minimumR;	// can be null
	DoubleValue maximumR;	// can be null

	public LineOfSightSlicer() {
    	this(defaultName);
    }

    public LineOfSightSlicer(String name) {
        super(name);
        
        // The third argument marks only the two bounds as optional, matching the null checks in
        // getDoubleMatrix.
        addConnectionPoint(new ConnectionPoint("lineOfSightCoords", DoubleMatrix.class, false, getField("lineOfSightCoords") ));
        addConnectionPoint(new ConnectionPoint("minimumR", DoubleValue.class, true, getField("minimumR") ));
        addConnectionPoint(new ConnectionPoint("maximumR", DoubleValue.class, true, getField("maximumR") ));
    }
	
	@Override
	public double[][] getDoubleMatrix() {
		// Equal bounds are rejected too, as they would leave no span.
		if (minimumR != null && maximumR != null && minimumR.getDouble() >= maximumR.getDouble())
			throw new IllegalArgumentException("minimumR >= maximumR ("+minimumR.getDouble()+" >= "+maximumR.getDouble()+").");
		double[][] los = lineOfSightCoords.getDoubleMatrix();
		// Row 0 holds R and row 1 Z; columns 0 and 1 are start and end, and column 2, the back
		// wall, is passed through unchanged.
		double R0 = los[0][0];
		double Z0 = los[1][0];
		double R1 = los[0][1];
		double Z1 = los[1][1];
		double Rbackwall = los[0][2];
		double Zbackwall = los[1][2];
		if (minimumR != null){
			double minR = minimumR.getDouble();
			// If the starting point is < minR, we need to interpolate.
			if (R0 < minR){
				if (R1 < minR)	// both less than minR
					throw new IllegalArgumentException("Both ends of LOS R=("+R0+", "+R1+") are < minimumR ("+minR+").");
				// Linear interpolation along the line: R0=1, Z0=0, R1=3, Z1=2 with minR=2 gives
				// Z0=1. The denominator is nonzero because R1 >= minR > R0.
				Z0 = Z0 + (minR - R0) * (Z1 - Z0) / (R1 - R0);
				R0 = minR;
			}
			else if (R1 < minR){	// R0 not < minR, but R1 is, so interpolate.
				// The denominator is nonzero because R0 >= minR > R1.
				Z1 = Z1 + (minR - R1) * (Z0 - Z1) / (R0 - R1);
				R1 = minR;
			}
		}
		
		// Runs on the points already clipped to minR, so both bounds apply together.
		if (maximumR != null){
			double maxR = maximumR.getDouble();
			if (R0 > maxR){
				if (R1 > maxR)	// both greater than maxR
					throw new IllegalArgumentException("Both ends of LOS R=("+R0+", "+R1+") are > maximumR ("+maxR+").");
				Z0 = Z0 + (maxR - R0) * (Z1 - Z0) / (R1 - R0);
				R0 = maxR;
			}
			else if (R1 > maxR){	// R0 not > maxR, but R1 is, so interpolate.
				Z1 = Z1 + (maxR - R1) * (Z0 - Z1) / (R0 - R1);
				R1 = maxR;
			}
		}
		
		// Works on local copies of the values and returns a new array, leaving the input matrix
		// unchanged.
		return new double[][]{{R0,R1,Rbackwall},{Z0,Z1,Zbackwall}};
	}

}
