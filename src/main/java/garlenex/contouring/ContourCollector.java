package garlenex.contouring;

import garlenex.DynamicDoubleArray;

import java.util.ArrayList;

/**
 * Helper class for collecting multiple contours during a single contouring run.
 * The format of storage is to break each contour into two arrays of points <x,y>
 * defining successive points on the curve of given value;
 * since, in general, contours can bifurcate, the entire full set of contours created during one
 * invokation of <code>Contourer</code>
 * is represented by a List (the <code>contours</code> field of variable size) 
 * of these 2xN point tables. 
 * <br><br>
 * Termination reasons: 0 closed, -1 aborted, -2 hit grid boundary, -3 failed (pathological data).
 */
public class ContourCollector implements ContourCallback{	
	
	public static class Contour{
	   public double[] x, y;
	   public double value;	   
	   public int terminationReason;
	   public Contour(double[] x, double[] y, double value, int terminationReason){
		   this.x = x;
		   this.y = y;
		   this.value = value;
		   this.terminationReason = terminationReason;
	   }
	   /** Return whether this contour completed all the way around, <br>
	    *  ie by approaching the starting point (termination reason 0).
	    */	   
	   public boolean isClosed(){
		   if(terminationReason == 0) return true;
		   else return false;
	   }
	   /** Return whether this contour closed or terminated by hitting the grid boundary,
	    *  ie it was neither aborted nor resulted from irregular (pathological) data.
	    */
	   public boolean isComplete(){
		   if(terminationReason == 0 || terminationReason == -2) return true;
		   else return false;
	   }
	}

	
   /** Broken up, individual contours in the order they are encountered.*/    
    ArrayList<Contour> contours;
    
   int nPointsTotal, nPointsClosed, nPointsAborted, nPointsHitGridBoundary, nPointsFailed;
   int nContoursTotal, nContoursClosed, nContoursAborted, nContoursHitGridBoundary, nContoursFailed;
   DynamicDoubleArray currentX;
   DynamicDoubleArray currentY;
    
    private int nExpectedContours, nExpectedPoints; 
    
    public ContourCollector(){
    	// The defaults of 100 contours and 1000 points are only initial capacities, not limits.
    	this(100,1000);
    }
    /**    
     * @param nExpectedContours approximate number of contours to be collected
     *  during one contouring run, used to allocate contour table space in advance
     * @param nExpectedPoints approximate number of contour points found on an
     *  individual contour, used to allocate point table space in advance.
     */
    public ContourCollector(int nExpectedContours, int nExpectedPoints){
        this.nExpectedPoints = nExpectedPoints;
        this.nExpectedContours = nExpectedContours;
        clear();
    }
    
    public void clear(){
        // New objects are created here rather than emptied, so a list returned earlier by
        // getContours keeps its old contours after clearing.
        contours = new ArrayList<>(nExpectedContours);
        currentX = new DynamicDoubleArray(nExpectedPoints);
        currentY = new DynamicDoubleArray(nExpectedPoints);
        nPointsTotal = 0;
        nPointsClosed=0;
        nPointsAborted=0;
        nPointsHitGridBoundary=0;
        nPointsFailed=0;
        nContoursTotal=0;
        nContoursClosed=0;
        nContoursAborted=0;
        nContoursHitGridBoundary=0;
        nContoursFailed=0;
    }
    
    @Override
    public boolean contourPoint(double contourValue, double x, double y){
    	currentX .add(x);
    	currentY .add(y);
        return true;
    }

    @Override
    public boolean contourEnd(double contourValue, int terminationReason){
    	// Both coordinate arrays were filled together by contourPoint, so x and y have the same
    	// length. The x length is used as the point count for both.
    	double[] x = currentX.getTrimmedArray();
    	double[] y = currentY.getTrimmedArray();    
    	Contour lastContour = new Contour(x, y,contourValue, terminationReason);
        contours.add(lastContour);            
        int nPoints = x.length;
        nContoursTotal++;
        nPointsTotal += nPoints;
        // Any other termination reason is counted only in the totals and in no per-reason counter.
        switch(terminationReason){            
            case(0):
                nContoursClosed++;
                nPointsClosed += nPoints;
            break;
            case(-2):
                nContoursHitGridBoundary++;
                nPointsHitGridBoundary+=nPoints;
            break;
            case(-1):
                nContoursAborted++;
                nPointsAborted+=nPoints;
            break;
            case(-3):
                nContoursFailed++;
                nPointsFailed+=nPoints;
            break;            
        }
        // Fresh buffers make the next contour's points start from empty, instead of being added to
        // the points already stored.
        currentX = new DynamicDoubleArray(nExpectedPoints);
        currentY = new DynamicDoubleArray(nExpectedPoints);
        return true;
    }
    
    /**
     * This returns the collector's own list, so changes to it are seen by every later query. The
     * counters are not updated by such changes.
     */
    public ArrayList<Contour> getContours(){
        return contours;
    }

    /** 
     * Return an array of arrays containing all contours found,
     *  one contour after the other, each preceded by the marker points
     *  described in getPackedArrays. 
     */ 
    public double[][] getPackedArraysAllContours(){
    	return getPackedArrays(Integer.MIN_VALUE);
    }
    
    /** 
     * Return an array of arrays containing all contours found of the given reason,
     *  one contour (array of points) after the other, each preceded by two
     *  marker points: (NaN, contour value) and (nPointsThisContour, terminationReason).
     *  Integer.MIN_VALUE selects all contours.
     */ 
    public double[][] getPackedArrays(int terminationReason){
    	boolean anyTerm = (terminationReason == Integer.MIN_VALUE);
        // Each selected contour takes its points plus two marker columns, so two contours of 5 and
        // 3 points need 8 + 2*2 = 12 columns. The size comes from the counters kept in contourEnd,
        // so those counters must stay in step with the contours list. Integer.MIN_VALUE reaches
        // the default branch of getNPoints and getNContours, which gives the totals.
        int n = getNPoints(terminationReason) + 2 * getNContours(terminationReason);
        double[][] dataOut = new double[2][n];
        int j = 0;
        for(Contour c: contours){
        	if(!anyTerm && terminationReason != c.terminationReason) continue;
       		// The first marker column holds NaN for x, which marks where each contour starts in
       		// the packed arrays. Its y holds the contour value.
       		dataOut[0][j] = Double.NaN; 
       		dataOut[1][j++] = c.value;
       		// The second marker column holds the point count in x and the termination reason in y.
       		// A reader skips that many columns to reach the next marker.
       		dataOut[0][j] = c.x.length; 
       		dataOut[1][j++] = c.terminationReason;
       		System.arraycopy(c.x, 0, dataOut[0], j, c.x.length);
       		System.arraycopy(c.y, 0, dataOut[1], j, c.x.length);
       		j += c.x.length;       		       		
        }
        return dataOut;
    }
    
    /** 
     * Return an array of arrays containing all contours found,
     *  one contour immediately after the other, with no discriminatory marker back to the
     *  original contour structure. 
     */ 
    public double[][] getPointsArraysAllContours(){
    	return getPointsArrays(Integer.MIN_VALUE);
    }
    
    /** 
     * Return an array of arrays containing all contours found of the given reason,
     *  one contour (array of points) immediately after the other, with no discriminatory 
     *  marker back to the
     *  original contour structure as in getPackedArrays. 
     */ 
    public double[][] getPointsArrays(int terminationReason){
    	boolean anyTerm = (terminationReason == Integer.MIN_VALUE);
        // The size is the point count alone, since no marker columns are written here.
        int n = getNPoints(terminationReason);
        double[][] dataOut = new double[2][n];
        int j = 0;
        for(Contour c: contours){
        	if(!anyTerm && terminationReason != c.terminationReason) continue;
       		System.arraycopy(c.x, 0, dataOut[0], j, c.x.length);
       		System.arraycopy(c.y, 0, dataOut[1], j, c.x.length);
       		j += c.x.length;       		       		
        }
        return dataOut;
    }
    
    /**
     * The returned rows are the contour's stored arrays themselves, so writing into them changes
     * the stored contour.
     */
    public double[][] getContourPoints(int index){
       Contour c= contours.get(index);
       return new double[][]{c.x, c.y};
    }
    
    /** 
     * @return an array of arrays with first dimension length 2 (x, y) holding, for all
     * successive contours, the start point followed by the end point. Useful if you merely
     * need to enumerate the start and end points of all contours.
     */ 
    public double[][] getContourEnds(){
    	return getContourEnds(Integer.MIN_VALUE);
    }
    
    /** 
     * @return an array of arrays with first dimension length 2 (x, y) holding, for all
     * successive contours of the given termination reason, the start point followed by
     * the end point. Integer.MIN_VALUE selects all contours.
     */ 
    public double[][] getContourEnds(int terminationReason){
    	boolean anyTerm = (terminationReason == Integer.MIN_VALUE);
        int n = getNContours(terminationReason);
        // There are two columns per contour: the start point, then the end point. Every selected
        // contour must hold at least one point, or c.x[0] throws. A one-point contour gives the
        // same point twice.
        double[][] dataOut = new double[2][2*n];
        int j = 0;
        for(Contour c: contours){
        	if(!anyTerm && terminationReason != c.terminationReason) continue;
        	dataOut[0][j] = c.x[0]; 
        	dataOut[1][j++] = c.y[0];
        	dataOut[0][j] = c.x[c.x.length-1]; 
        	dataOut[1][j++] = c.y[c.y.length-1];        	
        }
        return dataOut;
    }
    
    public void writeSVGAllContours(String fileName, double[] bbox, boolean colourByTerm){
        SVGLineWriter svg = new SVGLineWriter(fileName, bbox);

        for(Contour c: contours){
            String colour;
            // When colouring by termination, closed contours are drawn blue, aborted ones red,
            // boundary hits black and failed ones gray. Any other reason is drawn green.
            switch(c.terminationReason){
                case 0:
                    colour = "blue";
                    break;
                case -1:
                    colour = "red";
                    break;
                case -2:
                    colour = "black";
                    break;
                case -3:
                    colour = "gray";
                    break;
                default:
                    colour="green";
            }            
            if(colourByTerm) svg.addLine(c.x, c.y, colour);
            else svg.addLine(c.x, c.y);
        }
        svg.destroy();
    }
    

    
	/** As writeSVGAllContours but writes only the contours of the 
	* indicated termination type. If the parameter is equal to the
	* most negative integer then writes all contours.
	*/	  
    public void writeSVGByTerm(String fileName, double[] bbox, int terminationReason){
        // As in the array getters, Integer.MIN_VALUE selects every contour.
        boolean anyTerm = (terminationReason == Integer.MIN_VALUE);
        SVGLineWriter svg = new SVGLineWriter(fileName, bbox);
        for(Contour c: contours){
        	if(!anyTerm && terminationReason != c.terminationReason) continue;        	            
            svg.addLine(c.x, c.y);
        }
        svg.destroy();
    }

    /**
     * Integer.MIN_VALUE, and any reason other than 0, -1, -2 or -3, returns the total over all
     * contours.
     */
    public final int getNPoints(int terminationReason){
       switch(terminationReason){
                case 0:
                    return nPointsClosed;
                case -1:
                    return nPointsAborted;
                case -2:
                    return nPointsHitGridBoundary;
                case -3:
                    return nPointsFailed;
                default:
                    return nPointsTotal;
       }       
    }
    
    public final int getNContours(int terminationReason){
       switch(terminationReason){
                case 0:
                    return nContoursClosed;
                case -1:
                    return nContoursAborted;
                case -2:
                    return nContoursHitGridBoundary;
                case -3:
                    return nContoursFailed;
                default:
                    return nContoursTotal;
       }       
    }
    
   public final int getNPointsTotal(){return nPointsTotal;}
   public final int getNPointsClosed(){return nPointsClosed;}
   public final int getNPointsAborted(){return nPointsAborted;}
   public final int getNPointsHitGridBoundary(){return nPointsHitGridBoundary;}
   public final int getNPointsFailed(){return nPointsFailed;}
   public final int getNContoursTotal(){return nContoursTotal;}
   public final int getNContoursClosed(){return nContoursClosed;}
   public final int getNContoursAborted(){return nContoursAborted;}
   public final int getNContoursHitGridBoundary(){return nContoursHitGridBoundary;}
   public final int getNContoursPathological(){return nContoursFailed;}   
    
   @Override
   public final String toString(){
     StringBuilder sb = new StringBuilder("Collection of: ");
     sb.append("Contours: ").append(nContoursClosed).append(" closed, ");
     sb.append(nContoursHitGridBoundary).append(" hit boundary, ");
     sb.append(nContoursAborted).append(" aborted, ");
     sb.append(nContoursFailed).append(" failed, ");
     sb.append(nContoursTotal).append(" total; ");
     sb.append("with points: ").append(nPointsClosed).append(" closed, ");
     sb.append(nPointsHitGridBoundary).append(" hit boundary, ");
     sb.append(nPointsAborted).append(" aborted, ");
     sb.append(nPointsFailed).append(" failed, ");
     sb.append(nPointsTotal).append("total.");
     return sb.toString();
   }
    
    
}
