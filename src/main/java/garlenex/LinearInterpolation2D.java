package garlenex;

import otherSupport.NotImplementedException;

/**
 * <p>
 * Fastest linear interpolation for cases, where the xp's and yp's are read from a table:
 * </p>
 */
public class LinearInterpolation2D implements Interpolation2D
{
	/*
		     --yp[1]--------------------------
		      	|	            		  	|
			    |xp[0]                	xp[1]|
		        |                           |
		        |   interpolation field     |
		        |                        		  |
		   x--> |    yp[0]					  |
		        -------------or---------------
		    <-- fp  --> 	<--or-- 
	 */


	double xp[], yp[], fp[][];

	int 	numx, 
	    	numy;

	double	minx,
		  	maxx,
		  	miny,
		  	maxy,
		  	dx,
		  	dy,
		  	dxdy;
	
	double extrapValue = Double.NaN;

	/**
	 * Constructor: Points outside the grid evaluate to NaN.
	 * @param xp grid, must be equally spaced ont the x-axis
	 * @param yp grid, must be equally spaced ont the y-axis
	 * @param fp array of function values on the grid points
	 */
	public LinearInterpolation2D(double xp[], double yp[], double fp[][])
	{
		this(xp, yp, fp, Double.NaN);
	}
	
	/**
	 * Every step must be within 1e-6 of the first step, relative to it, and each axis needs at
	 * least two points.
	 */
	public LinearInterpolation2D(double xp[], double yp[], double fp[][], double extrapValue)
	{
		/* test of uniformness */
		dx = xp[1] - xp[0];
		dy = yp[1] - yp[0];
		double eps = 0.000001;
		for (int i = 1; i < xp.length; i++) {
			double ratio = (xp[i]-xp[i-1])/dx;
			if (ratio>1.0+eps || ratio<1.0-eps)
				throw new RuntimeException("Interpolation grid in 2d must be monotonically increasing and uniformly spaced."); 
		}
		for (int i = 1; i < yp.length; i++) {
			double ratio = (yp[i]-yp[i-1])/dy;
			if (ratio>1.0+eps || ratio<1.0-eps)
				throw new RuntimeException("Interpolation grid in 2d must be monotonically increasing and uniformly spaced."); 
		}
			
		this.xp   = xp;
		this.yp   = yp;
		// fp is indexed fp[ix][iy], with the first index along x.
		this.fp   = fp;
		numx   = xp.length;
		numy   = yp.length;
		minx   = xp[0];
		maxx   = xp[numx-1];
		miny   = yp[0];
		maxy   = yp[numy-1];
		// On a uniform grid the cell area is the same for every cell.
		dxdy   = dx * dy;
		this.extrapValue = extrapValue;
	}

	public void setF(double fp[][])
	{
		this.fp = fp;
	}

	@Override
	public double[] eval(double x[], double y[])
	{
		double ret[] = new double[x.length];
		for(int i=0;i<x.length;i++)
		{
			ret[i]=eval(x[i], y[i]);
		}
		return ret;
	}

	@Override
	public double eval(double x, double y, double der[])
	{
		throw new NotImplementedException();
	}

	@Override
	public double[] eval(double x[], double y[], double der[][])
	{
		throw new NotImplementedException();
	}

	
	@Override
	public double eval(double x, double y)
	{
		// Example: xp={0,1,2} and x=1.5 give floor(2*1.5/2)=1.
		int	ix = (int)Math.floor((numx-1) * (x-minx) / (maxx - minx));
		int	iy = (int)Math.floor((numy-1) * (y-miny) / (maxy - miny));
		// x equal to maxx would give an index with no cell beyond it, so it is moved back into the
		// last cell.
		if (x==maxx) ix--;
		if (y==maxy) iy--;

		double ret;

		// There is no extrapolation mode here: any point outside the grid returns extrapValue.
		if (ix < numx-1 && ix >= 0 && iy < numy-1 && iy >= 0)
			ret = 	(1 / dxdy ) 
					*	(fp[ix][iy] 	* (xp[ix+1] - x) * (yp[iy+1] - y) + 
					     fp[ix+1][iy] 	* (x - xp[ix]) * (yp[iy+1] - y)   + 
					     fp[ix+1][iy+1] * (x - xp[ix]) * (y - yp[iy])     + 
					     fp[ix][iy+1]	* (xp[ix+1] - x) * (y - yp[iy])	);

		else
			// out of range
			ret = extrapValue;
		
		return ret;
	}

	/**
	 * Corners in fp are ordered (x1,y1), (x2,y1), (x2,y2), (x1,y2). At the cell midpoint the
	 * result is the average of all four.
	 */
	public static double eval(double x1, double x2, double y1, double y2, double fp[/*input array*/], double x, double y)
	{
		double	dxdy = (x2 - x1) * (y2 - y1);
		double	f = (1 / dxdy ) 
					*	(fp[0] 	* (x2 - x) * (y2 - y) + 
					     fp[1] 	* (x - x1) * (y2 - y)   + 
					     fp[2] * (x - x1) * (y - y1)     + 
					     fp[3]	* (x2 - x) * (y - y1)	);
		return f;  
	}
	
	public double[] getxp() {
		return xp;
	}

	public double[] getyp() {
		return yp;
	}
	
	public double[][] getfp() {
		return fp;
	}
}
