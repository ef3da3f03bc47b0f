/*
 * Maps (R,Z) points to a profile value built from node values on spokes cast from a centre point
 * to a wall polyline. updateState caches the six connected inputs and rebuilds derived geometry
 * only when needed: first the wall hit of every spoke, then the node positions on the
 * parameterised spokes. In the linear path, eval turns each point into an angle and a fraction of
 * the local edge radius, interpolates along the two neighbouring parameterised spokes, and then
 * interpolates in angle between them. toFluxCoord and toroidalCurrentDensity both call update
 * before eval; eval itself does not, so direct callers need update first.
 */
package seed.minerva.toBeGeneral;

import garlenex.CubicInterpolation2D;

import oneLiners.OneLiners;

import seed.minerva.ConnectionPoint;
import seed.minerva.StateFullNodeImpl;
import seed.minerva.nodetypes.DoubleArray;
import seed.minerva.nodetypes.DoubleMatrix;
import seed.minerva.nodetypes.IntegerArray;
import seed.minerva.physics.FluxCoordinateTransform;
import seed.minerva.physics.ToroidalCurrent;

/** A magnetics-flux coordinate transformation.<p>
 * Based on a series of spokes drawn from the O-point to the firstwall.<br>
 * Profile parameter values are specified at points on (some of) those spokes.<br>
 * The profile parameter at other (R,Z) positions is found with piece-wise linear<br>
 * or cubic interpolation between the spoke profiles.  On each spoke, the value of<br>
 * the profile parameter is given by linear interpolation between node points.<br>
 * */
public class SpokeParameterisedFunction extends StateFullNodeImpl implements FluxCoordinateTransform, ToroidalCurrent {
	
	 //////////////////////////////////////////
	
	public static final String defaultName = "SpokeParameterisedFunction";
	
	 //////////////////////////////////////////
    
    private DoubleMatrix boundary;
    private DoubleArray centrePosition;
    private DoubleArray spokeAngles;
    private DoubleArray spokeEdgePositions;
    private IntegerArray paramedSpokeIndecies;
    private DoubleArray paramNodes;
    
    private int nSpokes, nParamedSpokes, nParamsPerSpoke;
    private double[] centrePos, spokeAngs, spokeEdgePos;
    private double[][] fwall;
    private int[] spokeIdxs;
    /**
     * Flat node values, spoke by spoke: entry psIdx*nParamsPerSpoke + j is node j of parameterised
     * spoke psIdx.
     */
    private double[] paramNodeVals;
    /**
     * Row 0 holds R and row 1 holds Z of each spoke's wall hit; updateState sets it to null to
     * force recomputation.
     */
    private double[][] spokeFirstWallCoords;
    private double[][][] paramNodePos;
    /**
     * Node fractions along a spoke, (j+1)/n for n nodes, so the outermost node sits at 1.
     */
    private double[] paramNodeRho;
    
    /**
     * Must reach past the wall from the centre; it is read only when updateState recomputes the
     * wall hits after a boundary, centre or angle change.
     */
    public double firstWallSearchLen = 10d;
    
    public boolean cubicInterpolation = false;
    /** Option to make node positions a fraction of the edge radius.<br>
     *  In this case, spoke-edge positions have to be calculated instead of read-in*/
    public boolean paramWithinEdge = true;
    
    ///////////////////////////////////////////////////////////////////////////
    
    public SpokeParameterisedFunction(){
    	this(defaultName);
    }
    
    public SpokeParameterisedFunction(String name){
    	super(name);
    	addConnectionPoint(new ConnectionPoint("boundary", DoubleMatrix.class, false, this.getField("boundary")));
    	addConnectionPoint(new ConnectionPoint("centrePosition", DoubleArray.class, false, this.getField("centrePosition")));
    	addConnectionPoint(new ConnectionPoint("spokeAngles", DoubleArray.class, false, this.getField("spokeAngles")));
    	addConnectionPoint(new ConnectionPoint("spokeEdgePositions", DoubleArray.class, false, this.getField("spokeEdgePositions")));
    	addConnectionPoint(new ConnectionPoint("paramedSpokeIndecies", IntegerArray.class, false, this.getField("paramedSpokeIndecies")));
    	addConnectionPoint(new ConnectionPoint("paramNodes", DoubleArray.class, false, this.getField("paramNodes")));
    }
    
    ///////////////////////////////////////////////////////////////////////////
    
    private void calcFirstwallHitCoords(){
    	// Segments join consecutive wall points; no segment runs from the last point back to the
    	// first.
    	int nFirstwallSegs = fwall[0].length - 1;
    	spokeFirstWallCoords = new double[2][nSpokes];
    	for(int i=0;i<nSpokes;i++){
    		double R = centrePos[0] + firstWallSearchLen * Math.cos(spokeAngs[i]);
    		double Z = centrePos[1] + firstWallSearchLen * Math.sin(spokeAngs[i]);
    		double[] hitCoord = new double[]{Double.NaN, Double.NaN}; 
    		double[] segHit = new double[2];
    		// The first crossing segment in wall point order is used, not necessarily the nearest;
    		// intersects writes segHit even on a miss, so hitCoord is pointed at it only on a hit.
    		for(int j=0;j<nFirstwallSegs;j++){
    			if(intersects(fwall[0][j], fwall[1][j], fwall[0][j+1], fwall[1][j+1]
    				, centrePos[0], centrePos[1], R, Z, segHit)){ hitCoord = segHit; break; }
    		}
    		if(Double.isNaN(hitCoord[0])) throw new RuntimeException("Spoke didn't hit firstwall. Try increasing firstWallSearchLen");
    		spokeFirstWallCoords[0][i] = hitCoord[0];
    		spokeFirstWallCoords[1][i] = hitCoord[1];
    	}
    }
    
    public void calcParamNodeCoords(){
    	paramNodePos = new double[nParamedSpokes][2][nParamsPerSpoke];
    	for(int i=0;i<nParamedSpokes;i++){
    		int si = spokeIdxs[i];
    		// Centre-to-wall vector, scaled by spokeEdgePos when paramWithinEdge is set; edge
    		// fraction 0.8 and node fraction 0.5 put a node 0.4 of the way to the wall.
    		double spokeLR = (paramWithinEdge ?  spokeEdgePos[si] : 1) * (spokeFirstWallCoords[0][si] - centrePos[0]);
    		double spokeLZ = (paramWithinEdge ?  spokeEdgePos[si] : 1) * (spokeFirstWallCoords[1][si] - centrePos[1]);
    		for(int j=0;j<nParamsPerSpoke;j++){
    			paramNodePos[i][0][j] = centrePos[0] + spokeLR * paramNodeRho[j];
    			paramNodePos[i][1][j] = centrePos[1] + spokeLZ * paramNodeRho[j];
    		}
    	}
    }
    
    @Override
    public double[] toroidalCurrentDensity(double[][] pos){
    	// Row 0 of pos is read as R and row 2 as Z; row 1 is not read.
    	update();
    	return eval(pos[0], pos[2]);
    }
    
    ///////////////////////////////////////////////////////////////////////////
    
	@Override
	public double[][] toFluxCoord(double[] x, double[] y, double[] z){
		update();
		return new double[][]{eval(x, z)};
	}
    
    ///////////////////////////////////////////////////////////////////////////
    
	public double[] eval(double[] R, double[] Z) {
		double[] psiN = new double[R.length];
		if(cubicInterpolation){
			// grid of node values, wrapped by one spoke at each end
			double[][] psiNCubicGrid = new double[nParamedSpokes+2][nParamsPerSpoke];
			for(int i=-1; i<=nParamedSpokes; i++){
				int ii = i < 0 ? nParamedSpokes-1 : i >= nParamedSpokes ? 0 : i;
				int k = ii*nParamsPerSpoke;
				for(int j=0; j<nParamsPerSpoke; j++) psiNCubicGrid[i+1][j] = paramNodeVals[k + j];
			}
			new CubicInterpolation2D(spokeAngs, paramNodeRho, psiNCubicGrid);
		}
		for(int i=0;i<R.length;i++){
			double ang = Math.atan2(Z[i]-centrePos[1], R[i]-centrePos[0]);
			// atan2 gives values in (-π, π]; shifting the negatives gives [0, 2π), matching the
			// shift updateState applies to negative spoke angles.
			if(ang < 0){
				ang = ang + (2*Math.PI);
			}

			// find spokes surrounding point on firstwall
			int sIdx0 = OneLiners.getNearestLowerIndex(spokeAngs, ang);
			int sIdx1 = sIdx0 == (nSpokes - 1) ? 0 : sIdx0 + 1;
			// Edge points of the two neighbouring spokes: the centre plus spokeEdgePos times the
			// centre-to-wall vector.
			double edgeRS0 = centrePos[0] + spokeEdgePos[sIdx0] * (spokeFirstWallCoords[0][sIdx0]-centrePos[0]);
			double edgeZS0 = centrePos[1] + spokeEdgePos[sIdx0] * (spokeFirstWallCoords[1][sIdx0]-centrePos[1]);
			double edgeRS1 = centrePos[0] + spokeEdgePos[sIdx1] * (spokeFirstWallCoords[0][sIdx1]-centrePos[0]);
			double edgeZS1 = centrePos[1] + spokeEdgePos[sIdx1] * (spokeFirstWallCoords[1][sIdx1]-centrePos[1]);

			// find (rho,Z) position on first-wall using spokes
			double[] edgePos = new double[2];
			// The boolean result is ignored; edgePos receives the point where the line through the
			// two edge points meets the line from the centre through the point, even outside
			// either segment.
			intersects(edgeRS0, edgeZS0, edgeRS1, edgeZS1, centrePos[0], centrePos[1], R[i], Z[i], edgePos);
			// Ratio of the point's offset to the edge point's offset, using Z when the ray is
			// vertical so no division by zero occurs; centre (0,0), point (1,0) and edge (2,0)
			// give 0.5.
			double rhoEdge = edgePos[0] == centrePos[0] ? ((Z[i]-centrePos[1])/(edgePos[1]-centrePos[1])) : ((R[i]-centrePos[0])/(edgePos[0]-centrePos[0]));

			// find used spokes' for parameterisation surrounding point on firstwall
			int psIdx0 = OneLiners.getNearestLowerIndex(spokeIdxs, sIdx0);
			int psIdx1 = psIdx0 == (nParamedSpokes - 1) ? 0 : psIdx0 + 1;
			if(!(cubicInterpolation)){
				//then linear interpolation
				double psiParamed0 = getParamedSpokeValFromRhoEdge(psIdx0, rhoEdge);
				double psiParamed1 = getParamedSpokeValFromRhoEdge(psIdx1, rhoEdge);

				// interpolate paramed value of spokes surrounding point on firstwall
				double ang1 = psIdx1 == 0 ? 2*Math.PI + spokeAngs[spokeIdxs[0]] : spokeAngs[spokeIdxs[psIdx1]];
				psiN[i] = psiParamed0 + ((ang - spokeAngs[spokeIdxs[psIdx0]]) * (psiParamed1 - psiParamed0) / (ang1 - spokeAngs[spokeIdxs[psIdx0]]) );
			}
		}
		return psiN;
	}
	
	private double getParamedSpokeValFromRhoEdge(int psIdx, double rhoEdge){
		// Nodes sit at fractions of the edge radius, or of the wall radius without
		// paramWithinEdge, so in that case rhoEdge is rescaled by the spoke's edge fraction.
		double rho = paramWithinEdge ? rhoEdge : rhoEdge*spokeEdgePos[spokeIdxs[psIdx]];
		if(rho < paramNodeRho[0]){
			double f = rho/paramNodeRho[0];
			return ((1 - f) * paramNodeVals[paramNodeVals.length - 1]) + f * paramNodeVals[psIdx*nParamsPerSpoke];
		}else if(rho >= paramNodeRho[nParamsPerSpoke-1]){
			return 0;
		}else{
			int i = OneLiners.getNearestLowerIndex(paramNodeRho, rho);
			// With nodes at 0.25, 0.5, 0.75 and 1, and rho 0.6 lying between nodes 1 and 2, f is
			// 0.4, which mixes 0.6 of node 1 with 0.4 of node 2.
			double f = (rho - paramNodeRho[i]) / (paramNodeRho[i+1] - paramNodeRho[i]);
			return ((1 - f) * paramNodeVals[(psIdx*nParamsPerSpoke) + i]) + f * paramNodeVals[(psIdx*nParamsPerSpoke) + i + 1];
		}
	}
	
	public double[][] getEdge(){
		update();
		double[][] edge = new double[2][nSpokes];
		for(int i=0;i<nSpokes;i++){
			edge[0][i] = centrePos[0] + spokeEdgePos[i]*(spokeFirstWallCoords[0][i]-centrePos[0]);
			edge[1][i] = centrePos[1] + spokeEdgePos[i]*(spokeFirstWallCoords[1][i]-centrePos[1]);
		}
		return edge;
	}
    
    ///////////////////////////////////////////////////////////////////////////
	
	@Override
	public void updateState(){
		// Order matters: wall hits must be recomputed before node positions, and paramNodes is
		// read after paramedSpokeIndecies because it divides by nParamedSpokes.
		if(isAncestorChanged("boundary")){
			fwall = boundary.getDoubleMatrix();
			spokeFirstWallCoords = null;
		}
		if(isAncestorChanged("centrePosition")){
			centrePos = centrePosition.getDoubleArray();
			spokeFirstWallCoords = null;
		}
		if(isAncestorChanged("spokeAngles")){
			spokeAngs = spokeAngles.getDoubleArray().clone();
			nSpokes = spokeAngs.length;
			for(int i=0;i<nSpokes;i++) if(spokeAngs[i]<0) spokeAngs[i] = spokeAngs[i]+(2*Math.PI); //make sure all angles greater than zero
			spokeFirstWallCoords = null;
		}
		if(spokeFirstWallCoords == null){
			calcFirstwallHitCoords();
			paramNodePos = null;
		}
		if(isAncestorChanged("spokeEdgePositions")){
			spokeEdgePos = spokeEdgePositions.getDoubleArray();
			if(paramWithinEdge){
				paramNodePos = null;
			}
		}
		if(isAncestorChanged("paramedSpokeIndecies")){
			spokeIdxs = paramedSpokeIndecies.getIntegerArray();
			nParamedSpokes = spokeIdxs.length;
			paramNodePos = null;
		}
		if(isAncestorChanged("paramNodes")){
			paramNodeVals = paramNodes.getDoubleArray();
			// Integer division: 12 values over 3 spokes gives 4 nodes per spoke.
			int n = paramNodeVals.length / nParamedSpokes;
			if(nParamsPerSpoke != n || paramNodeRho == null){
				paramNodeRho = new double[n];
				// The expression reduces to (j+1)/n; for n = 4 the fractions are 0.25, 0.5, 0.75
				// and 1.
				for(int j=0;j<n;j++) paramNodeRho[j] = (j+1)/(double)(n+1 - 1);
				paramNodePos = null;
			}
			nParamsPerSpoke = n;
		}
		if(paramNodePos == null) calcParamNodeCoords();
	}
	
	///////////////////////////////////////////////////////////////////////////
	
	/**
	 * Tests whether segment (x1,y1)-(x2,y2) intersects segment (x3,y3)-(x4,y4).
	 * If hitCoord is given, it receives the intersection point of the two lines.
	 */
	public static final boolean intersects(double x1, double y1, double x2, double y2,
			double x3, double y3, double x4, double y4, double[] hitCoord)
			{
		// ua and ub are the fractional positions of the crossing along the first and second
		// segment; for (0,0)-(2,0) and (1,-1)-(1,1) both are 0.5, giving the hit (1,0).
		final double ua = ((x4 - x3) * (y1 - y3) - (y4 - y3) * (x1 - x3))
		/ ((y4 - y3) * (x2 - x1) - (x4 - x3) * (y2 - y1));
		final double ub = ((x2 - x1) * (y3 - y1) - (y2 - y1) * (x3 - x1))
		/ ((y2 - y1) * (x4 - x3) - (x2 - x1) * (y4 - y3));
		
		if(hitCoord != null) {
			hitCoord[0] = x1 + ua * (x2 - x1);
			hitCoord[1] = y1 + ua * (y2 - y1);
		}
		
		// For parallel segments both denominators are zero, so ua and ub are infinite or NaN and
		// the test returns false.
		if ((ua >= 0) && (ua <= 1) && (ub >= 0) && (ub <= 1)) {
			return true;
		}
		else
			return false;
			}
	
	///////////////////////////////////////////////////////////////////////////
	
	public double[][] getSpokeFirstWallCoords(){
		update();
		return spokeFirstWallCoords;
	}
	
	public double[][] getParamNodeCoords(){
		update();
		// Flattened spoke by spoke, the same order as paramNodeVals.
		double[][] flatNodePos = new double[2][nParamedSpokes*nParamsPerSpoke];
		int k=0;
		for(int i=0;i<nParamedSpokes;i++){
    		for(int j=0;j<nParamsPerSpoke;j++){
    			flatNodePos[0][k] = paramNodePos[i][0][j];
    			flatNodePos[1][k] = paramNodePos[i][1][j];
    			k++;
    		}
		}
		return flatNodePos;
	}
	
	///////////////////////////////////////////////////////////////////////////
}
