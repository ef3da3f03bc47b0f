package garlenex;

import java.util.ArrayList;

/**
 * A collection of numerical and geometric algorithms.
 */
public class Algorithms {

    static double h = 1e-6;
    /**
     * Equals (3 - sqrt 5)/2, the fraction of the larger subinterval at which golden section search
     * places its probe.
     */
    static final double GSPROPORTION = 0.38196601125011;          // Golden section proportion
    
    /* 1st derivative forward  */
    public static double derf(double f0,double f1,double dx) {
        return (f1-f0)/dx;
    }
    
    /* 1st derivative central difference */
    public static double der(double f0, double f1, double dx) {
        // f0 and f1 are the values at x-dx and x+dx, hence the 2*dx.
        return (f1-f0)/(2*dx);
    }
    
    /* 2nd order derivative */
    public static double der2(double f0,double f1,double f2,double dx) {
        // f0, f1 and f2 are the values at x-dx, x and x+dx.
        return (f2-2*f1+f0)/(dx*dx);
    }
    
    /* Mixed second derivative */
    public static double der2m(double fll, double fhl, double flh,double fhh,double dx,double dy) {
        // dx and dy are half-steps: the corners lie at x±dx and y±dy.
        return (fhh-flh-fhl+fll)/(4*dx*dy);
    }
    public static double der2mf(double fll, double fhl, double fhh,double flh,double dx,double dy) {
        // The argument order differs from der2m: fhh comes before flh. dx and dy are full steps
        // here.
        return (fhh-flh-fhl+fll)/(dx*dy);
    }
    
    /* Differences between consecutive elements */
    public static double[] diff(double[] f) {
        // The result is one shorter than f. An empty f throws NegativeArraySizeException.
        double[] ret = new double[f.length - 1];
        for(int i=0;i<ret.length;i++)
            ret[i] = f[i+1]-f[i];
        return ret;
    }
    
    public static double[] der(double[] x,double[] f) {
        // Needs at least two points. Both ends use one-sided forward differences.
        double[] ret = new double[x.length];
        
        ret[0] = derf(f[0],f[1],x[1]-x[0]);
        ret[ret.length-1] = derf(f[ret.length-2],f[ret.length-1],x[ret.length-1]-x[ret.length-2]);
        // With two points there is no interior. Interior points take x[i+1]-x[i] as the step on
        // both sides, so spacing is expected to be uniform there.
        if (ret.length == 2) return ret;
        
        for(int i=1;i<ret.length-1;i++)                     // Central difference for the remaining points
            ret[i] = der(f[i-1],f[i+1],x[i+1]-x[i]);
        
        
        
        return ret;
    }
    
    
   
    /* dot product 3D */
    public static double dot(double[] a,double[] b) {
        return a[0]*b[0] + a[1]*b[1] + a[2]*b[2];
    }
    /* Cross product 3D */
    public static double[] cross(double[] a,double[] b) {
        // Right-handed: cross({1,0,0},{0,1,0}) = {0,0,1}.
        return new double[]{a[1]*b[2]-a[2]*b[1],a[2]*b[0]-a[0]*b[2],a[0]*b[1]-a[1]*b[0]};
    }
    
    /** Calculate distance of point c to line between a and b */
    public static double distLinePoint(double[] a,double[] b,double[] c) {
        
        
        
        // If a and b coincide, both squared lengths are zero and the result is NaN.
        double[] ab = new double[]{b[0]-a[0],b[1]-a[1],b[2]-a[2]}; // direction vector  from a to b
        double[] ac = new double[]{c[0]-a[0],c[1]-a[1],c[2]-a[2]}; // direction vector from a to c
        double[] abxac = cross(ab,ac);                               // Cross product is pependicular to ab and ac with length:
                                                        //    |abxac| = |ab| |ac| sin theta
                                                        // where theta is the angle between ab and ac.
                                                        // Since the height of the traingle spanned by a,b and c is:
                                                        //   h = sin theta |ac|
                                                        // the trianble also wiuld have an area given by:
                                                        //   A = 0.5 |ab| sin theta |ac| = 0.5 |ab| h
                                                        // by using the above equation for |abxac| we see that:
                                                        //   h = |abxac|/|ab|
                                                        // Using squared lengths, which are plain dot products:
                                                        //   h^2 = |abxac|^2/|ab|^2 = dot(abxac)/dot(ab)
        
        return Math.sqrt(dot(abxac,abxac)/dot(ab,ab));
    }
    
    public static double[] intersectionTwoLineSegments2D(double[] p1,double[] p2,double[] p3,double[] p4) {
        double[] ret = new double[2];
        double n,d;
        
        // d is the 2D cross product of the two directions. Zero means parallel or collinear lines,
        // so null is returned.
        d = (p4[1]-p3[1])*(p2[0]-p1[0]) - (p4[0]-p3[0])*(p2[1]-p1[1]);
        if(d==0) return null;
        
        n = (p4[0]-p3[0])*(p1[1]-p3[1]) - (p4[1]-p3[1])*(p1[0]-p3[0]);
        // ret holds parameters, not a point: ret[0] = ua along p1->p2 and ret[1] = ub along
        // p3->p4. The segments meet when both lie in [0,1].
        ret[0] = n/d;
        
        n = (p2[0]-p1[0])*(p1[1]-p3[1]) - (p2[1]-p1[1])*(p1[0]-p3[0]);
        ret[1] = n/d;
        
        return ret;
    }

    /**
     * 
     *  Intersection of two line segments in two dimensions. The intersection point of the two lines is written into the supplied array.
     * @param x1    x Coordinate of point 1
     * @param y1    y Coordinate of point 1
     * @param x2    x Coordinate of point 2
     * @param y2    y Coordinate of point 2
     * @param x3    x Coordinate of point 3
     * @param y3    y Coordinate of point 3
     * @param x4    x Coordinate of point 4
     * @param y4    y Coordinate of point 4
     * @param hitCoord    Receives the intersection coordinates (may be null)
     * @return True if the line segment is intersected.
     */
    public final static boolean intersectionTwoLineSegments2D(double x1,double y1,double x2,double y2, 
                                              double x3,double y3,double x4,double y4, double[] hitCoord) {
        
        // For parallel lines the denominators are zero, so ua and ub become infinite or NaN and
        // the range test below returns false.
        double ua = ((x4-x3)*(y1-y3)-(y4-y3)*(x1-x3))/((y4-y3)*(x2-x1)-(x4-x3)*(y2-y1));       // Distance between point a and intersection point relative to end points of first ray
        double ub = ((x2-x1)*(y3-y1)-(y2-y1)*(x3-x1))/((y2-y1)*(x4-x3)-(x2-x1)*(y4-y3));       // Same as above but for the second ray

        // First ray coordinate
        if(hitCoord!=null) 
        {
            // hitCoord is the crossing of the infinite lines and is written even when the segments
            // miss.
            hitCoord[0] = x1 + ua*(x2-x1);
            hitCoord[1] = y1 + ua*(y2-y1);
        }
        
        
        if( (ua>=0) && (ua<=1) && (ub>=0) && (ub<=1) )
            return true;
        else
            return false;
    }
    
    public static interface IFunction {
        double eval(double x);
    }
    
    /**
     * One-dimensional golden section search step. Searches f in interval x using golden section search. Assumes that the minimum interval is known
     * to be unimodal. 
     * @param xt        Current search interval.
     * @param ft        Current function values for search interval
     * @param f         Function.
     */
    public static void gssearch(double[] xt,double[] ft,IFunction f) {
        double a,b,x,fx,c;
        // xt must hold a < b < c with ft[1] below ft[0] and ft[2]. One probe goes into the larger
        // subinterval, and the bracket shrinks so the lowest known value stays in the middle.
        a = xt[0]; b = xt[1]; c = xt[2];
        
        if(b-a>c-b) {           // If lower interval is bigger   a-(x)-b-c
            x = b-GSPROPORTION*(b-a);
            fx = f.eval(x);
            // A tie with ft[1] counts as not lower, and the limit moves to the probe.
            if(fx<ft[1]) {
                xt[2] = xt[1]; ft[2] = ft[1];   // Rightmost point is now the middle point and the new x takes the place of the middle point
                xt[1] = x; ft[1] = fx;
            } else {
                xt[0] = x;                      // New point becomes the left limit
                ft[0] = fx;
            }
        } else {                // If upper interval is bigger   a-b-x-c
            // Example: xt = {0,1,3} has the larger upper part, so x = 1 + 0.382*2 = 1.764.
            x = b+GSPROPORTION*(c-b);
            fx = f.eval(x);
            if(fx<ft[1]) {
                xt[0] = xt[1];  ft[0] = ft[1];  // Leftmost point is now the middle point and the new x takes the place of the middle point
                xt[1] = x; ft[1] = fx;
            } else {
                xt[2] = x;                      // New point becomes the right limit
                ft[2] = fx;
            }
        }
    }
    
    /**
     * Parabolic search. Searches a function using quadratic approximation of f. Assumes that the minimum interval is 
     * known to be unimodal. Parabolic search is faster than golden section search when function is close to quadratic. 
     * 
     * Please note that the function must have a unimodal minimum in the specified interval.
     * 
     * @param xt    XT[0] is the left limit, XT[2] is the right limit and XT[1] is the center-point. XT[1] (and FT[1]) will be updated.
     * @param ft    FT[0] is the function value at the left limit, FT[2] is the function value at the right limit and FT[1] is the function value at 
     *              the center-point.
     * @return      Returns true if a point has been found with a lower value than FT[1]. False is returned if no lower point was found
     *              or if the function cannot be approximated.
     */
    public static boolean parabolicsearch(double[] xt,double[] ft,IFunction f) {
        double a,b,c,x,fx,fbc,fba;
        a = xt[0]; b = xt[1]; c = xt[2];
        
        fbc = (ft[1]-ft[2]);
        fba = (ft[1]-ft[0]);
        // denom is zero when the three points are collinear, in which case no parabola vertex
        // exists.
        double denom = ((b-a)*fbc - (b-c)*fba);
        if(denom==0) return false;
        // With ft[1] below both ends the parabola opens upward and its vertex lies between a and
        // c. Only the middle point is replaced; the limits stay.
        x = b-0.5*( (b-a)*(b-a)*fbc - (b-c)*(b-c)*fba )/denom; // Vertex of the interpolating parabola
        
        fx = f.eval(x);
        if(fx<ft[1]) {
            xt[1] = x;          // Replace measurement if new point is lower
            ft[1] = fx;
            return true;
        }
        return false;
    }
    
    
    /** Trapezoidal method for numerical integration */
    public static double trapz(double[] f,double dx) {
        int n = f.length;
        // Assumes uniform spacing dx; the two end values weigh half. Example: f = {1,2,3} and dx =
        // 1 give 0.5*(1+3) + 2 = 4.
        double sum = 0.5*(f[0]+f[n-1]);
        for(int i=1;i<n-1;i++) sum += f[i];
        sum *= dx;
        return sum;
    }
    
    /**
     * One-dimensional bisection step.
     * 
     * @param xv        Current interval point. XV[0] is the left limit, XV[1] the midpoint, and XV[2] the right limit.
     *                  The interval half that keeps the sign change is kept and the new midpoint is 
     *                  chosen halfway between the interval limits.
     * @param fv        Current function values (left limit is FV[0], midpoint is FV[1], right limit is FV[2]). Updated along with XV.
     * @param f         One-dimensional function.
     */
     public static void bisect(double[] xv, double[] fv,IFunction f) {
        // Needs a sign change between fv[0] and fv[2]. If left and middle differ in sign, the left
        // half is kept. Otherwise the right half is kept, including when fv[0] or fv[1] is zero.
        if(fv[0]*fv[1]<0) {
            xv[2] = xv[1];
            fv[2] = fv[1];
        } else {
            xv[0] = xv[1];
            fv[0] = fv[1];
        }
        xv[1] = (xv[0]+xv[2])/2;
        fv[1] = f.eval(xv[1]);
    }

    
    public static interface ODEFunction {
        void value(double[] xcur,double tcur,double[] x);
    }
    

    /**
     * One 4th order Runge-Kutta step.
     * 
     * @param f     Function evaluator.
     * @param h     Step size.
     * @param xcur  x of current values. will be overwritten
     * @param tcur  Current t. [0] is overwritten with the new parameter value
     * @param storage  Work space of size 5 x dim
     * 
     * Ret: the new x parameter point in xcur
     */
    public static void rungeKuttaStep(ODEFunction f,double h,double[] xcur,double[] tcur,double[][] storage) {
        
        int dim = xcur.length;
        
        // xcur is reused as the evaluation point of every stage, so the start values are saved in
        // storage[0]. storage needs at least 5 rows of length dim, and f.value writes the slope
        // into its third argument.
        for(int i=0;i<dim;i++) storage[0][i] = xcur[i];      // x backup vector
        
        double t = tcur[0];
        f.value(xcur,t,storage[1]);           // Get first slope
        
        for(int i=0;i<dim;i++) xcur[i] = storage[0][i] + h/2*(storage[1][i]);      // Make step
        f.value(xcur,t+h/2,storage[2]);       // Get second slope
        
        for(int i=0;i<dim;i++) xcur[i] = storage[0][i] + h/2*(storage[2][i]);      // Make step
        f.value(xcur,t+h/2,storage[3]);       // Get third slope
        
        for(int i=0;i<dim;i++) xcur[i] = storage[0][i] + h*(storage[3][i]);      // Make step
        f.value(xcur,t+h,storage[4]);         // Get fourth slope
        
        
        // Classic weights 1,2,2,1 over 6 are applied to the four slopes, always from the saved
        // start point.
        for(int i=0;i<dim;i++) xcur[i] = storage[0][i] + h/6*(storage[1][i] + 2*storage[2][i] + 2*storage[3][i] + storage[4][i]);      // Make step
        
        tcur[0] = t+h;                        // Store new parameter value
    }
    
    /**
     * 4th order Runge-Kutta.
     * 
     * @param f         Function.                                                                                                             
     * @param xinit     Initial value.
     * @param tinit     Initial parameter.
     * @param h         Delta variable paramater.
     * @param numPoints Numer of points.
     * @return          A (dim+1) x numPoints array where the first row is the parameter value and the subsequent rows are the x values. 
     */
    public static double[][] rungeKutta(ODEFunction f,double[] xinit,double tinit,double h,int numPoints) {
        int dim = xinit.length;
        
        // Column 0 holds the initial state, so numPoints counts it and numPoints-1 steps are
        // taken.
        double[][] ret = new double[dim+1][numPoints];
        double[][] storage = new double[5][dim];            // Backup vector and the four slopes
        
        // Allocate memory only ones
        double[] xcur = new double[dim];
        double[] tcur = new double[1];
        
        ret[0][0] = tinit;
        tcur[0] = tinit;
        for(int j=0;j<dim;j++) {
             ret[j+1][0] = xinit[j];
             xcur[j] = xinit[j];
        }
        
        
        for(int i=1;i<numPoints;i++) {
            // Time is recomputed from the index at each step, so rounding from repeated additions
            // of h does not build up. Example: tinit = 0, h = 0.1 and numPoints = 3 give times 0,
            // 0.1 and 0.2.
            tcur[0] = tinit + h*(i-1);
            rungeKuttaStep(f,h,xcur,tcur,storage);
            ret[0][i] = tcur[0];
            for(int j=0;j<dim;j++)
                ret[j+1][i] = xcur[j];
        }
        
        return ret;
    }
    
    /**
     * Creates a rotation matrix for a counterclockwise rotation about vector v with angle theta.
     * @param v
     * @param theta
     * @return  Rotation matrix
     */
    public static double[][] rotationMatrix(double[] v,double theta) {
        // Rotation about an axis through the origin. v must have unit length, since it is not
        // normalized here. Example: v = {0,0,1} with theta = pi/2 maps (1,0,0) to (0,1,0).
        double[][] ret = new double[3][3];
        
        double vx,vy,vz,c,s,ic;
        vx = v[0];
        vy = v[1];
        vz = v[2];
        
        
        c = Math.cos(theta);
        s = Math.sin(theta);
        
        ic = 1-c;
       
        ret[0][0] = c+ic*vx*vx;
        ret[0][1] = ic*vx*vy - s*vz;
        ret[0][2] = ic*vx*vz + s*vy;
        
        ret[1][0] = ic*vy*vx + s*vz;
        ret[1][1] = c+ic*vy*vy;
        ret[1][2] = ic*vy*vz - s*vx;

        ret[2][0] = ic*vz*vx - s*vy;
        ret[2][1] = ic*vz*vy + s*vx;
        ret[2][2] = c+ic*vz*vz;
        
        return ret;
    }
    
    
    /**
     * Creates a full rotation matrix based on the rotation angles about the x, y and z axes.
     * @param thetax
     * @param thetay
     * @param thetaz
     * @return Rotation matrix
     */
    public static double[][] rotationMatrix(double thetax,double thetay,double thetaz) {
        
        double cx,cy,cz,sx,sy,sz;
        double[][] ret = new double[3][3];
        
        cx = Math.cos(thetax);
        cy = Math.cos(thetay);
        cz = Math.cos(thetaz);
        
        sx = -Math.sin(thetax);         // Signs of the sines are switched
        sy = -Math.sin(thetay);
        sz = -Math.sin(thetaz);
        
        ret[0][0] = cz*cy + sz*sx*sy;
        ret[0][1] = sz*cx;
        ret[0][2] = -cz*sy+sz*sx*cy;
        
        ret[1][0] = -sz*cy + cz*sx*sy;
        ret[1][1] = cz*cx;
        ret[1][2] = sz*sy + cz*sx*cy;
        
        ret[2][0] = cx*sy;
        ret[2][1] = -sx;
        ret[2][2] = cx*cy;
        
        return ret;
    }

    /**
     * Creates a rotation matrix based on the axes (x,y,z).
     * The rotation angles are derived from the axes and passed on to rotationMatrix(thetax,thetay,thetaz).
     * @param axes
     * @return Rotation matrix
     */
    public static double[][] rotationMatrix(double[][] axes) {
        double thetax,thetay,thetaz;
        // asin limits thetax to [-pi/2, pi/2], while atan2 covers the full circle for thetay and
        // thetaz.
        thetax = Math.asin(axes[1][2]);
        thetay = -Math.atan2(axes[0][2],axes[2][2]);
        thetaz = -Math.atan2(axes[1][0],axes[1][1]);

        return rotationMatrix(thetax,thetay,thetaz);
    }
    
    
    /**
     * Rotate vector to new coordinate system
     * @param rot
     * @param r
     * @return   New vector
     */
    public static double[] rotateVector(double[][] rot,double[] r) {
        double[] ret = new double[3];
        ret[0] = rot[0][0]*r[0] + rot[0][1]*r[1] + rot[0][2]*r[2];
        ret[1] = rot[1][0]*r[0] + rot[1][1]*r[1] + rot[1][2]*r[2];
        ret[2] = rot[2][0]*r[0] + rot[2][1]*r[1] + rot[2][2]*r[2];
        
        return ret;
    }
    
    /**
     * Generate transformation matrix from global coordinates to local coordinates
     * @param axes
     * @return 
     */
    public static double[][] transformationMatrix(double[][] axes) {
        // The axes become the rows, so rotateVector dots r with each axis and yields local
        // coordinates. Rows are cloned, so later edits of axes do not change the matrix.
        double[][] ret = new double[3][];
        ret[0] = axes[0].clone();
        ret[1] = axes[1].clone();
        ret[2] = axes[2].clone();
        
        return ret;
    }
    
    /**
     * Transforms point rg to local coordinate frame.
     * @param trans
     * @param origo
     * @param rg
     * @return r_l = dot( transformation matrix (from global to local), (r_g-origo) )
     */
    public static double[] coordinateTransform(double[][] trans,double[] origo,double[] rg) {
        double[] rt = new double[]{rg[0]-origo[0],rg[1]-origo[1],rg[2]-origo[2]};
        return rotateVector(trans,rt);
    }
    
    /**
     * Transforms point r_l to world coordinate frame. This is the inverse of
     * coordinateTransform(). transinv is the inverse matrix of the "trans" parameter in
     * the corresponding coordinateTransform() call. origo is the origo of the local coordinate system
     * specified in the same coordinate system as the rg vector. 
     * 
     * @param transinv
     * @param origo
     * @param rl
     * @return r_g = dot( transformation matrix (from local to global), r_l ) + origo
     */
    public static double[] coordinateTransformInverse(double[][] transinv,double[] origo,double[] rl) {
        double[] ret;
        
        // For orthonormal axes transinv is the transpose of trans.
        ret = rotateVector(transinv,rl);
        ret[0] += origo[0];
        ret[1] += origo[1];
        ret[2] += origo[2];
        
        return ret;
    }
    
    /**
     * 3X3 Matrix inverse.
     * @param m
     * @return Inverse of M
     */
    public static double[][] inv3x3(double[][] m) {
        double[][] ret = new double[3][3];
        
        // A singular matrix makes deti infinite and the entries infinite or NaN.
        double deti = 1/det3x3(m);
        
        // Each entry is a cofactor of the adjugate, scaled by 1/det.
        ret[0][0] = deti*(m[1][1]*m[2][2] - m[1][2]*m[2][1]); 
        ret[0][1] = deti*(m[0][2]*m[2][1] - m[0][1]*m[2][2]);
        ret[0][2] = deti*(m[0][1]*m[1][2] - m[0][2]*m[1][1]);
        
        ret[1][0] = deti*(m[1][2]*m[2][0] - m[1][0]*m[2][2]);
        ret[1][1] = deti*(m[0][0]*m[2][2] - m[0][2]*m[2][0]); 
        ret[1][2] = deti*(m[0][2]*m[1][0] - m[0][0]*m[1][2]);

        ret[2][0] = deti*(m[1][0]*m[2][1] - m[1][1]*m[2][0]);
        ret[2][1] = deti*(m[0][1]*m[2][0] - m[0][0]*m[2][1]);
        ret[2][2] = deti*(m[0][0]*m[1][1] - m[0][1]*m[1][0]);
        
        return ret;
    }
    
    /**
     * Determinant of 3X3 Matrix.
     * @param m
     * @return 
     */
    public static double det3x3(double[][] m) {
        return m[0][0]*(m[1][1]*m[2][2]-m[2][1]*m[1][2])-
               m[0][1]*(m[1][0]*m[2][2]-m[2][0]*m[1][2])+
               m[0][2]*(m[1][0]*m[2][1]-m[2][0]*m[1][1]);
    }
    
    public static double asinh(double x) {
        return Math.log(x+Math.sqrt(1+x*x));
    }


    /** Elimitates discontinuities by adding or subtracting multiples of 2*Pi when there are jumps. 
    * @param phi
    * @return 
    */
    public static double[] unwrap(double[] phi) {
        double[] ret = new double[phi.length];
        double dphi;
        
        // An empty input throws ArrayIndexOutOfBoundsException.
        ret[0] = phi[0];
        for(int i=0;i<phi.length-1;i++) {
            // Each step is wrapped into [-pi, pi] before it is accumulated. Example: 3.1 followed
            // by -3.1 is a step of -6.2 + 2pi ≈ 0.083, so the output continues at about 3.183.
            dphi = phi[i+1]-phi[i];
            while(dphi>Math.PI) dphi-=2*Math.PI;
            while(dphi<-Math.PI) dphi+=2*Math.PI;
            ret[i+1] = ret[i] + dphi;
        }

        return ret;
        
    }
    /** Cumulative sum algorithm, for integration.
     * @param v
     * @return output[i] = sum(v[0:i])
     */
    public static double[] cumsum(double[] v) {
        double[] ret = new double[v.length];
        // An empty input throws ArrayIndexOutOfBoundsException.
        ret[0] = v[0];
        for(int i=1;i<ret.length;i++) ret[i] = ret[i-1] + v[i];
        
        return ret;
    }


    /** 
     * binarySearch function
     * @param x
     * @param xv    Value to be found in x.
     * @return Lower index of bracket in x.
     * Max index is n-2. 
     */
    public static int binarySearch(double[] x,double xv) {
        // x must be ascending. Returns x.length above the range, -1 below it, and otherwise jl
        // with x[jl] <= xv < x[jl+1]. Example: for x = {0,1,2,3}, xv = 1.5 gives 1, xv = 3 gives
        // 2, xv = 3.5 gives 4 and xv = -1 gives -1.
        int jl,ju,jm;
        int num = x.length;
        
        // Quick test if value is outside
        if(xv>x[num-1]) return x.length;
        if(xv<x[0]) return -1;

        // Sentinels just outside the array. The loop keeps x[jl] <= xv < x[ju], as if x[-1] were
        // minus infinity and x[num] plus infinity.
        jl = -1;
        ju = num;
        
        
        while(ju-jl>1) {
            jm = (ju+jl)>>1;

            if(xv>=x[jm])
                jl = jm;
            else
                ju = jm;
        }

        // Handle end points
        // Compares the value with the upper bound and the table length.
        if(xv>x[num-1]) return num;
        if (xv==x[0]) return 0;
        // A value equal to the last element would leave jl = num-1. Returning num-2 keeps the
        // bracket jl, jl+1 inside the array.
        if (xv==x[num-1]) return num-2;
        
        
        return jl;
    }
        
    
    /**
     * Matlab/octave like contour plotter. 
     * @param xp
     * @param yp
     * @param fp    (x,y) Function matrix dimension
     * @param cval  Contour value of interest
     * @return      Array of contour line segments. (segment number, point number 0-1, (x,y) ).
     */
    public static double[][][] contour(double[] xp,double[] yp,double[][] fp,double cval) {
        ArrayList<double[][]> lineSegs = new ArrayList<double[][]>();
        
        // Generate segments for each quad in x-y
        for(int i=0;i<xp.length-1;i++) {
            for(int j=0;j<yp.length-1;j++) {
                // Marching Squares algorithm
                double[][][] ret = contourSegment(xp[i],yp[j],xp[i+1]-xp[i],yp[j+1]-yp[j],fp[i][j],fp[i+1][j],fp[i+1][j+1],fp[i][j+1],cval,null);
                if(ret!=null) for(int k=0;k<ret.length;k++) lineSegs.add(ret[k]);
            }
        }
        
        return lineSegs.toArray(new double[lineSegs.size()][][]);
    }
    
    /**
     * Trace points on a specific level curve. First find points on the contour of interest. From this point find point on a single surface by
     * examining in order which of the unmarked surrounding segments is the first in the clockwise direction. The first trace in one direction,
     * and then go to the other "tip" of the contour and trace the contour in the other direction.
     * 
     * @param xp
     * @param yp
     * @param fp
     * @param ixstart  x index of the start quad
     * @param iystart  y index of the start quad
     * @param cval
     * @return  x and y coordinates of trace
     */
    public static double[][] contourTrace(double[] xp,double[] yp,double[][] fp,int ixstart,int iystart,double cval) {
        // Generate segments for each quad in x-y for the selected start point
        double[][][] firstLineSegs = contourSegment(xp[ixstart],yp[iystart],xp[ixstart+1]-xp[ixstart],yp[iystart+1]-yp[iystart],
                                          fp[ixstart][iystart],fp[ixstart+1][iystart],fp[ixstart+1][iystart+1],fp[ixstart][iystart+1],
                                          cval,null);        
        
        if(firstLineSegs==null) return null;
        
        DynamicDoubleArray x0 = new DynamicDoubleArray(100); 
        DynamicDoubleArray y0 = new DynamicDoubleArray(100);
        DynamicDoubleArray x1 = new DynamicDoubleArray(100); 
        DynamicDoubleArray y1 = new DynamicDoubleArray(100);
            // Start in one end and trace the segment
            
        boolean[][] visited = new boolean[fp.length][fp[0].length];   // Keep information on which segments should be visited. Already visited segments should be marked to avoid infinite loops.
        // Endpoints computed in neighbouring quads are compared with this tolerance rather than by
        // exact equality.
        double tol = 1e-12;
        
        double[] x=null,y=null;
        
        x0.add(firstLineSegs[0][0][0]);
        y0.add(firstLineSegs[0][0][1]);
        // visited is indexed [ix][iy] by the lower corner of each quad. Marking the start quad
        // makes the trace leave it through the neighbour that shares endpoint 0.
        visited[ixstart][iystart] = true;
        singleSidedContourTrace(xp,yp,fp,ixstart,iystart,visited,cval,x0,y0);
        
        
        
        // If the first trace ended at endpoint 1, it came back round to the start quad and the
        // contour is closed. Otherwise the other branch is traced from endpoint 1. visited is
        // shared, so the second trace cannot repeat the first.
        if(!((Math.abs(x0.getArray()[x0.size()-1]-firstLineSegs[0][1][0])<tol)&&(Math.abs(y0.getArray()[y0.size()-1]-firstLineSegs[0][1][1])<tol))) {
            x1.add(firstLineSegs[0][1][0]);
            y1.add(firstLineSegs[0][1][1]);
            singleSidedContourTrace(xp,yp,fp,ixstart,iystart,visited,cval,x1,y1);
            
            double[] xp0 = x0.getTrimmedArray();
            double[] yp0 = y0.getTrimmedArray();
            double[] xp1 = x1.getTrimmedArray();
            double[] yp1 = y1.getTrimmedArray();

            x = new double[xp0.length+xp1.length];
            y = new double[xp0.length+xp1.length];



            // The first branch is reversed so the result runs from its far tip through the start
            // segment into the second branch. Example: x0 = [p0,a,b] and x1 = [p1,c] give
            // [b,a,p0,p1,c].
            for(int i=0;i<xp0.length;i++) {
                x[i] = xp0[xp0.length-i-1];
                y[i] = yp0[yp0.length-i-1];
            }       
            for(int i=0;i<xp1.length;i++) {
                x[i+xp0.length] = xp1[i];
                y[i+yp0.length] = yp1[i];
            }  
        } else {
            // Closed contour: the starting point is appended again so the polyline ends where it
            // began.
            x0.add(firstLineSegs[0][0][0]);
            y0.add(firstLineSegs[0][0][1]);
            x = x0.getTrimmedArray();
            y = y0.getTrimmedArray();
        }
        
        
        return new double[][]{x,y};
    }
    
    // Follows the contour in one direction only, appending the points to x and y
    private static void singleSidedContourTrace(double[] xp,double[] yp,double[][] fp,int ix,int iy,boolean[][] visited,double cval,DynamicDoubleArray x,DynamicDoubleArray y) {
        int[] n = new int[1];
        double[][][] lineSegs;
        int[] ixv = new int[1];
        int[] iyv = new int[1];
        
        int iprevx = -1,iprevy = -1;
        // The caller must have put the starting point at index 0 of x and y.
        double cx = x.getArray()[0];
        double cy = y.getArray()[0];
        
        double tol = 1e-12;

        // Each pass moves to a quad whose segment touches the current point (cx,cy), steps to the
        // other end of that segment, appends it and marks the quad. The loop ends when no
        // unvisited neighbour touches the current point.
        while(true) {
            ixv[0] = ix;
            iyv[0] = iy;
            lineSegs = findSurrounding(xp,yp,fp,visited,cval,ixv,iyv,n,cx,cy);
            if(lineSegs==null) break;             // There is no defined function. Stop tracking
            iprevx = ix;
            iprevy = iy;
            // The search continues around the newest quad, not the start quad.
            ix = ixv[0];
            iy = iyv[0];
            
            if((Math.abs(cx-lineSegs[0][0][0])<tol)&&(Math.abs(cy-lineSegs[0][0][1])<tol)) {
                // Continue along second point
                cx = lineSegs[0][1][0];
                cy = lineSegs[0][1][1];
                
                x.add(cx);
                y.add(cy);
                visited[ix][iy] = true;
            } else if((Math.abs(cx-lineSegs[0][1][0])<tol)&&(Math.abs(cy-lineSegs[0][1][1])<tol)) {
                // Continue along first point
                cx = lineSegs[0][0][0];
                cy = lineSegs[0][0][1];
                
                x.add(cx);
                y.add(cy);
                visited[ix][iy] = true;
            } else {
                break;
            }
        }     
    }
    
    // Find segments around a segment. Search in clockwise direction.
    public static double[][][] findSurrounding(double[] xp,double[] yp,double[][] fp,boolean[][] visited,double cval,int[] icx,int[] icy,int[] n,double prevx,double prevy) {
        double[][][] lineSegs;
        int numx,numy;
        double tol = 1e-12;
        int ix,iy;
        
        numx = xp.length;
        numy = yp.length;
        
        
        // Neighbours are tried in the fixed order of corners. The first unvisited, in-range quad
        // whose segment 0 touches (prevx,prevy) is taken. icx and icy carry the current quad in
        // and the chosen quad out, and n is work space for the case number.
        for(int i=0;i<8;i++) {
            ix = icx[0]+corners[i][0];
            iy = icy[0]+corners[i][1];

            // Quad indices run 0..num-2 because each quad also reads the grid point at index+1.
            if((ix<0)||(ix>=(numx-1))||(iy<0)||(iy>=(numy-1))) continue; // Out of bounds - disregard point
            if(visited[ix][iy]) continue;                                // Already visited - disregard point


            lineSegs = contourSegment(xp[ix],yp[iy],xp[ix+1]-xp[ix],yp[iy+1]-yp[iy],fp[ix][iy],fp[ix+1][iy],fp[ix+1][iy+1],fp[ix][iy+1],cval,n);
            if((n[0]==0)||(n[0]==15)) {
                // Quads without a crossing are marked so later searches skip them at once.
                visited[ix][iy] = true;
                continue;
            }

            if((Math.abs(lineSegs[0][0][0]-prevx)<tol)&&(Math.abs(lineSegs[0][0][1]-prevy)<tol)) {
                icx[0] = ix;
                icy[0] = iy;
                return lineSegs;
            } else if((Math.abs(lineSegs[0][1][0]-prevx)<tol)&&(Math.abs(lineSegs[0][1][1]-prevy)<tol)) {
                icx[0] = ix;
                icy[0] = iy;
                return lineSegs;
            }
        }

        return null;
    }
    
    /**
     * Offsets of the eight neighbouring quads, in the search order used by findSurrounding.
     */
    private static final int[][] corners = new int[][]{{0,-1},{-1,-1},{-1,0},{-1,1},{0,1},{1,1},{1,0},{1,-1}};
    
    /**
     * Segment tracker. 
     * Contour map of quad. f00 is the value at (x00,y00), f10 at (x00+dx,y00), f11 at (x00+dx,y00+dy)
     * and f01 at (x00,y00+dy).
     * 
     * Use marching squares.
     * 
     * @param x00   Start x
     * @param y00   Start y
     * @param dx    Width of segment
     * @param dy    Height of segment
     * @param f00   Function value at (x00,y00)
     * @param f10   Function value at (x00+dx,y00)
     * @param f11   Function value at (x00+dx,y00+dy)
     * @param f01   Function value at (x00,y00+dy)
     * @param cval  Contour value of interest
     * 
     * @param nv    Receives the case index (range 0-15), may be null
     * @return   Array with point on countour line PI[linenumber][pointnumber 0-1][x0,y0]
     *           Returns null if no intersection with contour exists
     */
    public static double[][][] contourSegment(double x00,double y00,double dx,double dy,double f00,double f10,double f11,double f01,double cval,int[] nv) {
        
        double[][][] ret = null;
        
        // Case bits: f00 adds 1, f01 adds 2, f11 adds 4 and f10 adds 8. A corner equal to cval
        // counts as below. Complementary cases (n and 15-n) cross the same edges, so they share a
        // branch.
        int n = 0;          // Total Case number. Sum of the following case numbers:
        
        if(f00>cval) n+=1;
        if(f10>cval) n+=8;
        if(f11>cval) n+=4;
        if(f01>cval) n+=2;
        
        switch(n) {
            case 0:         // Inner+outside
            case 15:
                ret = null;
                break;
            case 1:
            case 14: 
                // Every edge interpolated below has one end above cval and the other not, so its
                // denominator is never zero. Example: f00=0, f01=2, cval=1, dy=1 puts the left
                // point at y00+0.5.
                ret = new double[1][2][2];

                // Find point on (x00-x01) (Left goint)
                ret[0][0][0] = x00;
                ret[0][0][1] = y00 + dy*(cval-f00)/(f01-f00);

                // Find point on (x00-x10) (Top point)
                ret[0][1][0] = x00 + dx*(cval-f00)/(f10-f00);
                ret[0][1][1] = y00;

                break;
            case 2:
            case 13:
                // Case 2 and 13
                ret = new double[1][2][2];

                // Find pointo on x00-x01 (left point)
                ret[0][0][0] = x00;
                ret[0][0][1] = y00 + dy*(cval-f00)/(f01-f00);

                // Find pointo on x01-x11 (bottom point)
                ret[0][1][0] = x00 + dx*(cval-f01)/(f11-f01);
                ret[0][1][1] = y00 + dy;
                break;
            case 3:
            case 12:
                // Cases 3 and 12
                ret = new double[1][2][2];

                // Find pointo on x00-x10 (top point)
                ret[0][0][0] = x00 + dx*(cval-f00)/(f10-f00);
                ret[0][0][1] = y00;
                
                // Find pointo on x01-x11 (bottom point)
                ret[0][1][0] = x00 + dx*(cval-f01)/(f11-f01);
                ret[0][1][1] = y00 + dy;
                break;
            case 4:
            case 11:
                // Cases 4 and 11
                ret = new double[1][2][2];

                // Find pointo on (x01-x11) bottom point
                ret[0][0][0] = x00 + dx*(cval-f01)/(f11-f01);
                ret[0][0][1] = y00 + dy;

                // Find point on x10-x11 (right point)
                ret[0][1][0] = x00 + dx;
                ret[0][1][1] = y00 + dy*(cval-f10)/(f11-f10);

                break;
            case 5:
                // Saddle case: the two segments are paired left-top and bottom-right by a fixed
                // rule, and the centre value of the quad is not consulted.
                ret = new double[2][2][2];
            
                // Find pointo on x00-x01 (left point)
                ret[0][0][0] = x00;
                ret[0][0][1] = y00+ dy*(cval-f00)/(f01-f00);
                
                // Find pointo on x00-x10 (top point)
                ret[0][1][0] = x00 + dx*(cval-f00)/(f10-f00);
                ret[0][1][1] = y00;
            
                // Find point on x01-x11 (bottom point)
                ret[1][0][0] = x00 + dx*(cval-f01)/(f11-f01);
                ret[1][0][1] = y00 + dy;
                
                // Find point on (x10-x11) (right point)
                ret[1][1][0] = x00 + dx;                    
                ret[1][1][1] = y00+dy*(cval-f10)/(f11-f10);
                
                
                break;
            case 7:
            case 8:
                // Case 7 and 8
                ret = new double[1][2][2];

                // Find pointo on x00-x10 (top point)
                ret[0][0][0] = x00 + dx*(cval-f00)/(f10-f00);
                ret[0][0][1] = y00;

                // Find point on (x10-x11) (right point)
                ret[0][1][0] = x00 + dx;
                ret[0][1][1] = y00+dy*(cval-f10)/(f11-f10);

                break;
            case 6:
            case 9:
                // Cases 6,9 (left edge to right edge)
                ret = new double[1][2][2];
                
                // Find pointo on x00-x01 (left point)
                ret[0][0][0] = x00;
                ret[0][0][1] = y00 + dy*(cval-f00)/(f01-f00);

                // Find point on x10-x11 (right point)
                ret[0][1][0] = x00 + dx;
                ret[0][1][1] = y00 + dy*(cval-f10)/(f11-f10);
                break;
            // Saddle case: paired left-bottom and top-right by a fixed rule.
            case 10:
                // Cases 10 (two line segments)
               ret = new double[2][2][2];

                // Find pointo on x00-x01 (left point)
                ret[0][0][0] = x00;
                ret[0][0][1] = y00 + dy*(cval-f00)/(f01-f00);

                // Find pointo on x01-x11 (bottom point)
                ret[0][1][0] = x00 + dx*(cval-f01)/(f11-f01);
                ret[0][1][1] = y00 + dy;
                
                // Find pointo on x00-x10 (top point)
                ret[1][0][0] = x00 + dx*(cval-f00)/(f10-f00);
                ret[1][0][1] = y00;
                
                // Find point on x10-x11 (right point)
                ret[1][1][0] = x00 + dx;
                ret[1][1][1] = y00 + dy*(cval-f10)/(f11-f10);
                break;
            
        }
        
        // nv is written even when null is returned. findSurrounding checks for cases 0 and 15 to
        // learn that the result is null before touching it.
        if(nv!=null) nv[0] = n;
        
        return ret;
    }
    
    
    /**
     * Quicksort inplace.
     * @param a     Unordered array to be sorted
     * @param ia    Receives the original indices of the sorted elements (may be null)
     */
    public static void quicksort(double[] a,int[] ia) {
        // Initialize indices
        if(ia!=null) for(int i=0;i<a.length;i++) ia[i] = i;
        // ia must be at least as long as a. It starts as 0,1,2,..., so after sorting ia[k] is the
        // original position of a[k].
        quicksortpart(a,0,a.length-1,ia);
    }
    
    /**
     * Reorders a so that a[i] becomes the old a[ia[i]], for example with the index array filled in
     * by quicksort.
     */
    public static void order(double[] a,int[] ia) {
        double[] ac = a.clone();
        // The copy is needed because reading from a while writing into it would pick up
        // overwritten values. Example: a = {30,10,20} and ia = {1,2,0} give {10,20,30}.
        for(int i=0;i<a.length;i++) a[i] = ac[ia[i]];
    }
    
    private static void quicksortpart(double[] a,int left,int right,int[] ia) {
        int i;
        // Ranges of zero or one element are already sorted.
        if(right<=left) return;       
        i = partition(a,left,right,ia);
        
        quicksortpart(a,left,i-1,ia);
        quicksortpart(a,i+1,right,ia);
    }
    
    /**
     * The pivot is a[right]. i scans up for an element not below the pivot and stops at right at
     * the latest. j scans down for one not above it and is stopped at left by the explicit check.
     * When the indices cross, the pivot is swapped to i, its final place.
     */
    private static int partition(double[] a,int left,int right,int[] ia) {
        double swap,d;
        int i,j,iswap;
        
        i = left-1;
        j = right;
        while(true) {
            
            while(a[++i]<a[right]);
            while((d=a[right])<a[--j]) if(j==left) break;
            
            if(i>=j) break;
            
            // Swap elements
            swap = a[i];
            a[i] = a[j];
            a[j] = swap;
            // ia gets the same swaps as a, so ia[k] stays the original index of the value now at
            // a[k].
            if(ia!=null) { iswap = ia[i]; ia[i] = ia[j]; ia[j] = iswap; }
        }
        
        // Swap range 
        swap = a[i];
        a[i] = a[right];
        a[right] = swap;
        if(ia!=null) { iswap = ia[i]; ia[i] = ia[right]; ia[right] = iswap; }
        
        
        return i;
    }
    

    
    /** 
     * Returns max value and index of maximum value in v.
     * @param v
     * @param index
     * @return Max value
     */
    public static double max(double[] v,int[] index) {
        double maxv = v[0];
        int iv = 0;
        
        // The strict comparison keeps the first index on ties.
        for(int i=1;i<v.length;i++)
            if(v[i]>maxv) { maxv=v[i]; iv=i; }
            
        if(index!=null) index[0] = iv;
        
        return maxv;
    }
    public static double min(double[] v,int[] index) {
        double minv = v[0];
        int iv = 0;
        
        // The strict comparison keeps the first index on ties.
        for(int i=1;i<v.length;i++)
            if(v[i]<minv) { minv=v[i]; iv=i; }
            
        if(index!=null) index[0] = iv;
        
        return minv;
    }
    /** 
     * Calculates mean of array
     * @param v Input aray
     * @return Mean of v
     */
    public static double mean(double[] v) {
        double ret = 0;
        for(int i=0;i< v.length;i++) ret+=v[i];
        // An empty array gives 0/0, which is NaN.
        return ret/v.length;
    }
    

    /** 
     * Calculates the (population) variance from the first and second moments.
     * @param x Data series to calculate var of.
     * @return Variance of x.
     */
    public static double var(double[] x) {
        double m = 0,m2 = 0;
        for(int i=0;i<x.length;i++) {
            m += x[i];              // Use first moment orig
            m2 += x[i]*x[i];        // Use second moment
        }
        double n = x.length;
        // var = (sum x^2 - (sum x)^2/n)/n. Example: x = {1,2,3} gives (14 - 36/3)/3 = 0.667.
        return 1/n*(m2-m*m/n);
    }
    /**
     * Calculates standard deviation of a function
     * @param x Data series to calculate std of
     * @return Standard deviation of x
     */
    public static double std(double[] x) {
        return Math.sqrt(var(x));
    }
    /**
     * Simple least square fit of y to x.
     * @param x
     * @param y
     * @return {intercept, slope}
     */
    public double[] lineFit(double[] x,double[] y) {
        // cov and var both divide by n, so n cancels in the slope. The intercept makes the line
        // pass through the two means.
        double b = cov(x,y)/var(x);
        double a = mean(y) - b*mean(x);
        return new double[]{a,b};
    }
    
    /**
     * One-dimensional correlation coefficient.
     * @param x
     * @param y
     * @return 
     */
    public static double corr(double[] x,double[] y) {
        double mx = 0,my = 0,mx2 = 0,my2 = 0,mxy = 0;
        for(int i=0;i<x.length;i++) {
            mx += x[i];
            my += y[i];
            mx2 += x[i]*x[i];
            my2 += y[i]*y[i];
            mxy += x[i]*y[i];
        }
        // Pearson coefficient from raw sums. The denominator is zero when either series is
        // constant.
        return (x.length*mxy-mx*my)/Math.sqrt((x.length*mx2-mx*mx)*(x.length*my2-my*my));
        
    }
    /**
     * One-dimensional covariance.
     * @param x
     * @param y
     * @return 
     */
    public static double cov(double[] x,double[] y) {
       double mx = 0,my = 0,mxy=0;
        for(int i=0;i<x.length;i++) {
            mx += x[i];              // Use first moment orig
            my += y[i];              // Use first moment
            mxy += x[i]*y[i];        // Use second moment
        }
        // E[xy] - E[x]E[y], the population covariance, matching var.
        return mxy/x.length - mx*my/(x.length*x.length);
    }

    /**
     * Twin of matlab meshgrid
     * @param x
     * @param y
     * @return 
     */
    public static double[][][] meshgrid(double[] x,double[] y) {
        // Rows follow y and columns follow x, as in Matlab.
        double[][] xgrid = new double[y.length][x.length];
        double[][] ygrid = new double[y.length][x.length];
        
        for(int i=0;i<y.length;i++) {
            for(int j=0;j<x.length;j++) {
                xgrid[i][j] = x[j];
                ygrid[i][j] = y[i];
            }
        }
        
        return new double[][][]{xgrid,ygrid};
    }
    
     /**
     * Is point within polygon. The polygon is expected to be closed (last vertex equal to the first).
     * @param x
     * @param y
     * @param bx
     * @param by
     * @return 
     */
    public static boolean isWithinPolygon(double x,double y,double[] bx,double[] by) {
        int i, j;
        boolean c = false;
        // The closing vertex repeats the first, so npol counts distinct vertices. A square passed
        // as 5 points gives npol = 4.
        int npol = bx.length-1;
        // Ray casting: j trails i, so each pass tests edge (j,i), starting with the closing edge
        // from vertex npol-1 to vertex 0. Each edge that straddles the horizontal line through y
        // and crosses it right of x flips c, so an odd count means inside. The half-open test (<=
        // at one end, < at the other) counts a vertex on that line once. It also makes sure
        // by[j]!=by[i] before the division runs.
        for (i = 0, j = npol-1; i < npol; j = i++) {
            if ((((by[i]<=y) && (y<by[j])) ||
                 ((by[j]<=y) && (y<by[i]))) &&
                (x<(bx[j]-bx[i])*(y-by[i])/(by[j]-by[i])+bx[i]))
                c = !c;
        }
        return c;
    }
    
    /**
     * Computes area of polygon
     * @param bx
     * @param by
     * @return 
     */
    public static double polygonArea(double[] bx,double[] by) {
        double area = 0;
        int n;
        // A closed input repeats the first vertex, so n counts distinct vertices and j = (i+1)%n
        // wraps the last edge back to vertex 0. Shoelace sum: the unit square
        // (0,0),(1,0),(1,1),(0,1) sums to 2, giving area 1.
        if (bx[0]==bx[bx.length-1] && by[0]==by[by.length-1]) n = bx.length-1; else n = bx.length;       // Check if last vertex is the same as the first
        
        for (int i=0;i<n;i++) {
            int j = (i + 1) % n;
            area += bx[i] * by[j];
            area -= by[i] * bx[j];
        }
        area /= (double)2.0;
        // The sign follows orientation (positive for counterclockwise), so it is removed.
        return (area < 0 ? -area : area);  
    }
    
   /**
    * Computes the length of a polygon. Loop is automatically closed if it is not already closed
    * @param bx
    * @param by
    * @return 
    */
    public static double polygonLength(double[] bx,double[] by) {
        double length = 0;
        int n;
        
        if (bx[0]==bx[bx.length-1] && by[0]==by[by.length-1]) n = bx.length-1; else n = bx.length;  // Check if last vertex is the same as the first
        
        for (int i=0;i<n-1;i++) 
            length += Math.sqrt((bx[i+1]-bx[i])*(bx[i+1]-bx[i])+(by[i+1]-by[i])*(by[i+1]-by[i]));
        // Closing edge from the last distinct vertex back to the first.
        length += Math.sqrt((bx[n-1]-bx[0])*(bx[n-1]-bx[0])+(by[n-1]-by[0])*(by[n-1]-by[0]));

        return length;
    }
    /**
     * Computes the centroid and area of a polygon
     * @param bx
     * @param by
     * @return Centroid  {cx,cy,area}
     */
    public static double[] polygonCentroid(double[] bx,double[] by) {
        int n;
        if (bx[0]==bx[bx.length-1] && by[0]==by[by.length-1]) n = bx.length-1; else n = bx.length;       // Check if last vertex is the same as the first
        
        double cx = 0,cy = 0,area = 0;
        double factor = 0;
        
        for (int i=0;i<n;i++) {
            int j = (i + 1) % n;
            factor = (bx[i] * by[j] - bx[j] * by[i]);
            cx += (bx[i] + bx[j])*factor;
            cy += (by[i] + by[j])*factor;
            area += bx[i] * by[j];
            area -= by[i] * bx[j];
        }
        area /= (double)2.0f;
        // Centroid = sum((xi+xj)*cross)/(6A) with the signed area, so orientation cancels. Only
        // the returned area is made positive. The unit square gives (0.5, 0.5, 1).
        factor = (double)1.0f / (6.0f * area);
        cx *= factor;
        cy *= factor;
        
        return new double[]{cx,cy,Math.abs(area)};
    }

}
