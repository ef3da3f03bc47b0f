/*
 * Builds rectangular toroidal filament grids in the (r, z) plane and turns them into axisymmetric
 * circuits that each carry a current. The grid builders return a BeamDef, a set of parallel arrays
 * for centre r, centre z, width dr, height dz and current. Some builders keep only cells whose
 * corners lie inside a boundary polygon, and some subdivide cells near the boundary or near a
 * given line. Builders that go through a list of double[] rows leave current unset, so an array
 * must be assigned to it before the result is passed to generateSerialCircuitSet.
 */
package seed.minerva.magnetics.jet;

import garlenex.Algorithms;

import java.util.ArrayList;

import seed.ws.magnetics.types.CircuitElement;
import seed.ws.magnetics.types.SerialCircuit;
import seed.ws.magnetics.types.SerialCircuitHolder;
import seed.ws.magnetics.types.SerialCircuitSet;
import seed.ws.magnetics.types.SolidCircularArc;
import seed.ws.math.types.Vector;

/**
 * The methods are static and share no state, so instances carry nothing.
 */
public class PlasmaModelGenerator {

    public PlasmaModelGenerator(){

    }

    /**
     * Each filament becomes one SerialCircuit holding a single solid arc: a full 2π turn about the
     * z axis at height z[i], radius r[i], cross-section dr[i] by dz[i], carrying current[i]. All
     * arrays are indexed by the position in r, so each must be at least as long as r.
     */
    public static SerialCircuitSet generateSerialCircuitSet(double[] r, double[] z, double[] dr, double[] dz, double[] current){
        SerialCircuitSet plasmaCircuits = new SerialCircuitSet();
        SerialCircuitHolder[] circuits = new SerialCircuitHolder[r.length];

        for(int i=0;i<r.length;i++){
            SerialCircuit circuit = new SerialCircuit();
            SolidCircularArc beam = new SolidCircularArc();
            beam.setCentre(new Vector(0.0, 0.0, z[i]));
            beam.setNormal(new Vector(0.0, 0.0, 1.0));
            beam.setR0(new Vector(r[i], 0.0, z[i]));
            beam.setArcangle(2.0 * Math.PI);
            beam.setWidth(dr[i]);
            beam.setHeight(dz[i]);

            circuit.setCircuitElement(new CircuitElement[] { beam });
            circuit.setCurrent(current[i]);

            circuits[i] = circuit;
        }
        plasmaCircuits.setSerialCircuit(circuits);

        return plasmaCircuits;
    }

    public static SerialCircuitSet generateSerialCircuitSet(BeamDef beamDef){
        // The current field must be non-null here; BeamDef's list constructor leaves it null.
        return generateSerialCircuitSet(beamDef.r, beamDef.z, beamDef.dr, beamDef.dz, beamDef.current);
    }

    public static BeamDef generateGridInsideBoundary(double[][] boundary, double minr, double maxr, int numr, double minz, double maxz, int numz){
        BeamDef beams = generateNormalGrid(minr, maxr, numr, minz, maxz, numz);

        // A cell from the regular grid survives only if all four of its corners are inside the
        // boundary, so cells straddling the edge are dropped rather than trimmed.
        return rejectBeamsPartlyOutsideBoundary(beams, boundary);
    }

    /**
     * boundary[0] holds the polygon's r coordinates and boundary[1] its z coordinates, in the
     * closed form isWithinPolygon expects. The input set is copied into a list and is not altered.
     */
    public static BeamDef rejectBeamsPartlyOutsideBoundary(BeamDef initSet, double[][] boundary){
        ArrayList<double[]> beams =  initSet.toArrayList();

        for(int i=0;i<beams.size();i++){
            double[] beamInfo = beams.get(i);
            double r = beamInfo[0];
            double z = beamInfo[1];
            double dr = beamInfo[2];
            double dz = beamInfo[3];

            //Test if all 4 corners are inside the bounday.
            double r1 = r - dr/2.0;
            double z1 = z - dz/2.0;

            double r2 = r + dr/2.0;
            double z2 = z - dz/2.0;

            double r3 = r + dr/2.0;
            double z3 = z + dz/2.0;

            double r4 = r - dr/2.0;
            double z4 = z + dz/2.0;

            boolean isOK = false;


            double[] d = beams.get(i);

            if (isWithinPolygon(r1, z1, boundary[0], boundary[1]) && isWithinPolygon(r2, z2, boundary[0], boundary[1]) && isWithinPolygon(r3, z3, boundary[0], boundary[1]) && isWithinPolygon(r4, z4, boundary[0], boundary[1])) {
                isOK = true;
            }

            if(!isOK){
                beams.remove(i);
                // Removing shifts the next beam into index i, so i is stepped back to test it on
                // the next iteration instead of skipping it.
                i--;
            }
        }

        return new BeamDef(beams);
    }



    //Generate a grid within boundary, and subdivide each grid point that is NOT within boundary up to a max depth
    public static BeamDef generateGridInsideBoundarySubdivide(double[][] boundary, double minr, double maxr, int numr, double minz, double maxz, int numz, int maxDepth){
        ArrayList<double[]> beams = new ArrayList<double[]>();
        // Unlike in rejectBeamsPartlyOutsideBoundary, r and z here are the lower-left corner of
        // each cell, and the centre is added only when a cell is stored.
        double dr = (maxr - minr) / numr;
        double dz = (maxz - minz) / numz;

        for(int i=0;i<numr;i++){
            double r = minr + (double)i * dr;
            for(int j=0;j<numz;j++){
                double z = minz + (double)j * dz;

                if(isWithinPolygon(r, z, boundary[0], boundary[1]) && isWithinPolygon(r+dr, z, boundary[0], boundary[1]) && isWithinPolygon(r, z+dz, boundary[0], boundary[1]) && isWithinPolygon(r+dr, z+dz, boundary[0], boundary[1])){
                    beams.add(new double[]{r+dr/2.0, z+dz/2.0, dr, dz});
                } else {
                    // With maxDepth 0, cells crossing the boundary are simply dropped. With dr =
                    // 0.1 and maxDepth 2, the smallest pieces are 0.025 wide.
                    if(maxDepth > 0){
                        insideBoundarySubDivideBeam(beams, boundary, r, z, dr, dz, maxDepth, 1);
                    }
                }
            }
        }
        return new BeamDef(beams);
    }


    /**
     * Splits the cell with lower-left corner (r, z) and size dr by dz into four quadrants. Each
     * quadrant is stored if its four corners are inside the boundary, recursed into while depth <
     * maxDepth, and otherwise dropped. Results are appended to the shared beams list, so the
     * output order follows the recursion.
     */
    private static void insideBoundarySubDivideBeam(ArrayList<double[]> beams, double[][] boundary, double r, double z, double dr, double dz, int maxDepth, int depth) {
        double subDr = dr/2.0;
        double subDz = dz/2.0;

        //point 1 [-1, -1]
        if(isWithinPolygon(r, z, boundary[0], boundary[1]) && isWithinPolygon(r+subDr, z, boundary[0], boundary[1]) && isWithinPolygon(r, z+subDz, boundary[0], boundary[1]) && isWithinPolygon(r+subDr, z+subDz, boundary[0], boundary[1])) {
            beams.add(new double[]{r + subDr/2.0, z + subDz/2.0, subDr, subDz});
        } else if(depth < maxDepth) {//recursive call again to subdivide further
            insideBoundarySubDivideBeam(beams, boundary, r, z, subDr, subDz, maxDepth, depth+1);
        }

        //point 2 [1, -1]
        if(isWithinPolygon(r+subDr, z, boundary[0], boundary[1]) && isWithinPolygon(r+2.0*subDr, z, boundary[0], boundary[1]) && isWithinPolygon(r+subDr, z+subDz, boundary[0], boundary[1]) && isWithinPolygon(r+2.0*subDr, z+subDz, boundary[0], boundary[1])) {
            beams.add(new double[]{r + 3.0 * subDr / 2.0, z + subDz/2.0, subDr, subDz});
        } else if(depth < maxDepth) {//recursive call again to subdivide further
            insideBoundarySubDivideBeam(beams, boundary, r+subDr, z, subDr, subDz, maxDepth, depth+1);
        }

        //point 3 [-1, 1]
        if(isWithinPolygon(r, z+subDz, boundary[0], boundary[1]) && isWithinPolygon(r+subDr, z+subDz, boundary[0], boundary[1]) && isWithinPolygon(r, z+2.0*subDz, boundary[0], boundary[1]) && isWithinPolygon(r+subDr, z+2.0*subDz, boundary[0], boundary[1])) {
            beams.add(new double[]{r + subDr/2.0, z + 3.0 * subDz/2.0, subDr, subDz});
        } else if(depth < maxDepth) {//recursive call again to subdivide further
            insideBoundarySubDivideBeam(beams, boundary, r, z+subDz, subDr, subDz, maxDepth, depth+1);
        }

        //point 4 [1, 1]
        if(isWithinPolygon(r+subDr, z+subDz, boundary[0], boundary[1]) && isWithinPolygon(r+2.0*subDr, z+subDz, boundary[0], boundary[1]) && isWithinPolygon(r+subDr, z+2.0*subDz, boundary[0], boundary[1]) && isWithinPolygon(r+2.0*subDr, z+2.0*subDz, boundary[0], boundary[1])) {
            beams.add(new double[]{r + 3.0 * subDr / 2.0, z + 3.0 * subDz/2.0, subDr, subDz});
        } else if(depth < maxDepth) {//recursive call again to subdivide further
            insideBoundarySubDivideBeam(beams, boundary, r+subDr, z+subDz, subDr, subDz, maxDepth, depth+1);
        }
    }


    /**
     * Repeatedly quarters every beam that touches or lies near the polyline highresLine (row 0 r,
     * row 1 z) until no beam is divided in a full pass. Rows from toArrayList carry a fifth entry
     * counting divisions. That count is not kept in the returned BeamDef, which also has a null
     * current.
     */
    public static BeamDef generateHighResolutionEdgeGrid(BeamDef initSet, double[][] highresLine, double highresMarginLHS, double highresMarginRHS, double highresMaxWidth) {

        ArrayList<double[]> beams = initSet.toArrayList();
        
        int nLine = highresLine[0].length;

        //Repeat passes until no beam is divided any more
        do {

            //For each beam, check each line segment to see if it is close to beam
            //TODO: NEED TO CHECK IF LINE SEGMENT ENDS WITHIN BEAM

            int nBeamsThisPass = beams.size();
            boolean anyDivided = false;

            for(int i = 0; i < nBeamsThisPass; i++){

                double[] beamInfo = beams.get(i);
                double r = beamInfo[0];
                double z = beamInfo[1];
                double dr = beamInfo[2];
                double dz = beamInfo[3];
                // The division count starts at 0 from toArrayList and rises by one for each
                // quartering.
                int divCount = (int)beamInfo[4];


                // Because each division halves dr, this test ends the passes. For example, with dr
                // = 0.08 and highresMaxWidth = 0.02, widths go 0.08, 0.04, 0.02 (not below the
                // limit, so still divided), 0.01, and then stop.
                if(dr < highresMaxWidth) continue;

                //Corners of the beam.
                double r1 = r - dr/2.0;
                double z1 = z - dz/2.0;

                double r2 = r + dr/2.0;
                double z2 = z - dz/2.0;

                double r3 = r + dr/2.0;
                double z3 = z + dz/2.0;

                double r4 = r - dr/2.0;
                double z4 = z + dz/2.0;

                
                boolean isInRange = false;

                // Segment j runs from point j to point j+1, so a line of n points gives n-1
                // segments. A single hit in any test is enough to mark the beam and stop scanning.
                for(int j = 0; j < nLine-1; j++){

                    double[] p1 = new double[] {highresLine[0][j], highresLine[1][j]};
                    double[] p2 = new double[] {highresLine[0][j+1], highresLine[1][j+1]};

                    // The first test is whether the segment crosses any of the beam's four edges.
                    if(Algorithms.intersectionTwoLineSegments2D(
                        highresLine[0][j], highresLine[1][j],
                        highresLine[0][j+1], highresLine[1][j+1],
                        r1, z1,
                        r2, z2,
                        null) ||
                        Algorithms.intersectionTwoLineSegments2D(
                        highresLine[0][j], highresLine[1][j],
                        highresLine[0][j+1], highresLine[1][j+1],
                        r2, z2,
                        r3, z3,
                        null) ||
                        Algorithms.intersectionTwoLineSegments2D(
                        highresLine[0][j], highresLine[1][j],
                        highresLine[0][j+1], highresLine[1][j+1],
                        r3, z3,
                        r4, z4,
                        null) ||
                        Algorithms.intersectionTwoLineSegments2D(
                        highresLine[0][j], highresLine[1][j],
                        highresLine[0][j+1], highresLine[1][j+1],
                        r4, z4,
                        r1, z1,
                        null))
                    {
                        isInRange = true;
                        break;
                    }

                    double d = pointLineDist2DSigned(
                        highresLine[0][j], highresLine[1][j],
                        highresLine[0][j+1], highresLine[1][j+1],
                        r1, z1
                    );
                    // Otherwise a corner counts as near if its signed distance is non-negative and
                    // under highresMarginLHS, or negative and within highresMarginRHS. This lets
                    // the margin differ on the two sides of the line.
                    if((d >= 0.0 & d < highresMarginLHS) || (d < 0.0 && d > -highresMarginRHS)){
                        isInRange = true;
                        break;
                    }

                    d = pointLineDist2DSigned(
                        highresLine[0][j], highresLine[1][j],
                        highresLine[0][j+1], highresLine[1][j+1],
                        r2, z2
                    );
                    if((d >= 0.0 & d < highresMarginLHS) || (d < 0.0 && d > -highresMarginRHS)){
                        isInRange = true;
                        break;
                    }


                    d = pointLineDist2DSigned(
                        highresLine[0][j], highresLine[1][j],
                        highresLine[0][j+1], highresLine[1][j+1],
                        r3, z3
                    );
                    if((d >= 0.0 & d < highresMarginLHS) || (d < 0.0 && d > -highresMarginRHS)){
                        isInRange = true;
                        break;
                    }


                    d = pointLineDist2DSigned(
                        highresLine[0][j], highresLine[1][j],
                        highresLine[0][j+1], highresLine[1][j+1],
                        r4, z4
                    );
                    if((d >= 0.0 & d < highresMarginLHS) || (d < 0.0 && d > -highresMarginRHS)){
                        isInRange = true;
                        break;
                    }
                }

                if(isInRange){

                    // The beam is replaced by four half-size children centred a quarter width and
                    // height from the old centre, appended at the end of the list.
                    beams.remove(i);

                    beams.add(new double[]{r - dr/4.0, z - dz/4.0, dr/2.0, dz/2.0, divCount+1});
                    beams.add(new double[]{r + dr/4.0, z - dz/4.0, dr/2.0, dz/2.0, divCount+1});
                    beams.add(new double[]{r + dr/4.0, z + dz/4.0, dr/2.0, dz/2.0, divCount+1});
                    beams.add(new double[]{r - dr/4.0, z + dz/4.0, dr/2.0, dz/2.0, divCount+1});

                    anyDivided = true;
                }
                
            }

            // Passes continue until one pass divides nothing.
            if(!anyDivided) break;

        } while(true);

        return new BeamDef(beams);
    }

    //calculates the distance from C to line AB
    public static double pointLineDist2DSigned(double ax, double ay, double bx, double by, double cx, double cy){

        //assumes line is a line segment

        double magAB2 = (bx - ax)*(bx - ax) + (by - ay)*(by - ay);

        // ABdotAC / magAB2 is the projection parameter t of C onto AB, where t=0 is at A and t=1
        // is at B.
        double ABdotAC = (bx - ax)*(cx - ax) + (by - ay)*(cy - ay);

        double ABxAC = (bx - ax)*(ay - cy) - (by - ay)*(ax - cx);

        //determine if AC lies between A and B.
        double fracDist = ABdotAC / magAB2;

        // Beyond an end, the distance is to the nearer endpoint and only the side sign comes from
        // the cross term. When the cross term is exactly 0, the sign is negative.
        if(fracDist < 0.0){
            //C is "off the end of AB" at A.
            return (ABxAC > 0.0 ? 1 : -1) * Math.sqrt((cx - ax)*(cx - ax) + (cy - ay)*(cy - ay));
        } else if(fracDist > 1.0) {
            //C is "off the end of AB" at B
            return (ABxAC > 0.0 ? 1 : -1) * Math.sqrt((cx - bx)*(cx - bx) + (cy - by)*(cy - by));
        } else {
            // Dividing the cross product by |AB| gives the perpendicular distance, keeping its
            // sign.
            return ABxAC / Math.sqrt(magAB2);
        }
    }

    /**
     * Splits [minr, maxr] by [minz, maxz] into numr by numz equal cells that tile the box and
     * stores their centres. For example, minr=1, maxr=2 and numr=4 give dr=0.25 and centres 1.125,
     * 1.375, 1.625 and 1.875.
     */
    public static BeamDef generateNormalGrid(double minr, double maxr, int numr, double minz, double maxz, int numz) {
        double dr = (maxr - minr) / numr;
        double dz = (maxz - minz) / numz;

        ArrayList<double[]> beams = new ArrayList<double[]>();

        for(int i=0;i<numr;i++){
            double r = minr + (double)i * dr;
            for(int j=0;j<numz;j++){
                double z = minz + (double)j * dz;
                beams.add(new double[]{r+dr/2.0, z+dz/2.0, dr, dz});
            }
        }
        return new BeamDef(beams);
    }

    public static BeamDef generateGridRectangular(double minr, double maxr, int numr, double minz, double maxz, int numz) {
        // Points are spaced so the first and last sit exactly on minr and maxr, which needs numr
        // and numz of at least 2. With minr=1, maxr=2 and numr=3, dr=0.5 and the centres are 1,
        // 1.5 and 2, so the outer cells reach half a step past the box.
        double dr = (maxr - minr) / (numr-1);
        double dz = (maxz - minz) / (numz-1);

        ArrayList<double[]> beams = new ArrayList<double[]>();

        for(int i=0;i<numr;i++){
            double r = minr + (double)i * dr;
            for(int j=0;j<numz;j++){
                double z = minz + (double)j * dz;
                beams.add(new double[]{r, z, dr, dz});
            }
        }
        return new BeamDef(beams);
    }

    //Generate grid of rectangular filaments given two corners on each rectangular filament
    public static BeamDef generateGrid(double[] rmin, double[] zmin, double[] rmax, double[] zmax){
        int num = rmin.length;
        double[] r = new double[num];
        double[] z = new double[num];
        double[] dr = new double[num];
        double[] dz = new double[num];

        for(int i=0;i<num;i++){
            dr[i] = rmax[i] - rmin[i];
            dz[i] = zmax[i] - zmin[i];

            r[i] = (rmin[i] + dr[i]/2.0);
            z[i] = (zmin[i] + dz[i]/2.0);
        }

        return new BeamDef(r, z, dr, dz, new double[num]);
    }

    //Set class for passing beam definitions
    public static class BeamDef{
        public double[] r;
        public double[] z;
        public double[] dr;
        public double[] dz;
        public double[] current;

        /**
         * Each row is read as {r, z, dr, dz, ...}; any fifth entry, such as the division count, is
         * ignored. current is not assigned and stays null.
         */
        public BeamDef(ArrayList<double[]> beams) {
            int num = beams.size();
            dr = new double[num];
            dz = new double[num];
            r = new double[num];
            z = new double[num];
            for (int i = 0; i < num; i++) {
                double[] beam = beams.get(i);
                r[i] = beam[0];
                z[i] = beam[1];
                dr[i] = beam[2];
                dz[i] = beam[3];
            }
        }

        /**
         * The given arrays are stored as they are, so later changes to them show up in this
         * BeamDef.
         */
        public BeamDef(double[] r, double[] z, double[] dr, double[] dz, double[] current){
            this.r = r;
            this.z = z;
            this.dr = dr;
            this.dz = dz;
            this.current = current;
        }

        /**
         * Rows are new arrays with a fifth entry of 0, the starting division count used by
         * generateHighResolutionEdgeGrid. Editing the list does not change this BeamDef.
         */
        public ArrayList<double[]> toArrayList(){

            ArrayList<double[]> beams = new ArrayList<double[]>();
            double[] initR = r;
            double[] initZ = z;
            double[] initDr = dr;
            double[] initDz = dz;

            for (int i = 0; i < initR.length; i++) {
                beams.add(new double[]{initR[i], initZ[i], initDr[i], initDz[i], 0});
            }

            return beams;

        }

    }


    /**
     * Even-odd ray test: it counts polygon edges crossed by a ray running from (x, y) towards
     * increasing x, and an odd count means inside. Only bx.length-1 points are used as vertices,
     * so the last point should repeat the first, as in a closed boundary trace.
     */
    public static boolean isWithinPolygon(double x, double y, double[] bx, double[] by)
    {
        boolean c = false;
        int npol = bx.length - 1;
        // j trails i by one vertex and starts at the last distinct vertex, so the first edge
        // closes the polygon from it back to vertex 0.
        for (int i = 0, j = npol - 1; i < npol; j = i++)
        {
            // The half-open y test counts a vertex on the ray once and never passes for a
            // horizontal edge, which also keeps its zero denominator out of play. The x test
            // checks whether the edge's crossing point lies to the right of the point.
            if ((by[i] <= y && y < by[j] || by[j] <= y && y < by[i]) &&
                    (x < (bx[j] - bx[i]) * (y - by[i]) / (by[j] - by[i]) + bx[i]))
                c = !c;
        }
        return c;
    }

}
