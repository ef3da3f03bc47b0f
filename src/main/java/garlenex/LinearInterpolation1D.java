package garlenex;

/**
 * <p>
 * Fastest linear interpolation for cases, where the xp's are read from a table:
 *
 *   a)	x is watched to be within the xps range (safe)
 *   c)	on search information within the search interval (accelerated) 
 *   
 * </p>
 */


public class LinearInterpolation1D implements Interpolation1D
{
	/**
	 *    expl: xp.length=5
	 	 fp.length=5
	     xp[0]---------------------xp[1]
		 <-1 a ->      <b=0> <-1 c->
		 <-x    xp[0]	 xp[nump-1] x->
		 <--Extrapol.¬   ¬Extrapol. -->
	*/

	double  xp[], fp[];
	/**
	 * At least two points are required, because xp[1] is read below.
	 */
	int nump; //array length of xp and fp
	double minx, maxx, dx;
	boolean equallySpaced;

	private double extrapValue = Double.NaN;
	/**
	 * 1 returns extrapValue, 2 returns the edge value of fp, and 3 extrapolates linearly. Any
	 * other mode throws, but only when x falls outside the table.
	 */
	private int extrapolationMode = 0;

	public LinearInterpolation1D(double xp[], double fp[])
	{
		// Linear extrapolation by default.
		this(xp,fp,3,Double.NaN);
	}
	
	public LinearInterpolation1D(double xp[], double fp[], double extrapValue)
	{
		// Outside the table this returns extrapValue.
		this(xp,fp,1, extrapValue);
	}
	
	/**
	 * @see Interpolation1D#getExtrapolationMode()
	 */
	@Override
	public int getExtrapolationMode()
	{
		return extrapolationMode;
	}
	
	@Override
	public double getExtrapolationValue()
	{
		return extrapValue;
	}
	
	@Override
	public void setExtrapolation(int extrapolationMode, double extrapolationValue)
	{
		this.extrapolationMode = extrapolationMode;
		this.extrapValue = extrapolationValue;
	}

	public LinearInterpolation1D(double xp[], double fp[], int extrapolationMode, double extrapValue)
	{
		this.xp = xp;
		this.fp = fp;
		this.nump = xp.length;
		this.minx = xp[0];
		this.maxx = xp[nump-1];
		// dx is the width of the first interval, the divisor for linear extrapolation below xp[0].
		this.dx = xp[1]-xp[0];

		// determine of  grid is uniformly spaced
		double dist2 = (xp[1]-xp[0])*(xp[1]-xp[0]);
		this.equallySpaced = true;
		for (int i = 2; i < xp.length ; i++) {
			double d2 = (xp[i]-xp[i-1])*(xp[i]-xp[i-1]);
			if ((dist2-d2)*(dist2-d2)>1e-10*d2*d2) {
				this.equallySpaced = false;
			}
		}
		
		this.extrapValue = extrapValue;
		this.extrapolationMode = extrapolationMode;
	}

	@Override
	public void setF(double fp[])
	{
		// The new values must have the same length as xp.
		this.fp = fp;
	}

	@Override
	public boolean isEquallySpaced() {
		return equallySpaced;
	}
	
	@Override
	public double[] getX()
	{
		return xp;
	}
	
	@Override
	public double[] getF()
	{
		return fp;
	}

	@Override
	public double[] eval(double x[])
	{
		return eval(x, null);
	}

	@Override
	public double[] eval(double x[], double der[])
	{
		double ret[] = new double[x.length];
		int left;
		
		for(int i=0;i<x.length;i++)
		{
			
			// Direct index on a uniform grid. Example: xp=0..4 and x=2.5 give floor(4*2.5/4)=2.
			// Rounding can be off by one, which is corrected below.
			if (equallySpaced)
				left = x[i]==maxx ? nump-2 : (int)Math.floor((nump-1)*(x[i]-minx)/(maxx-minx));
			else
				left = binarySearch(xp, x[i]);
			
			// The loop lets a corrected index pass through the range checks again. The final break
			// leaves after one result.
			while (true)
			{
				// On a uniform grid, x equal to maxx is mapped to the last interval and does not land here.
				if(left>=nump-1) // out of range (after)
				{
					switch(extrapolationMode)
					{
						case 1: // constant value
							ret[i] = extrapValue;
							if (der != null) der[i] = 0;
							break;
						case 2: // constant extremal value
							ret[i] = fp[nump-1];
							if (der != null) der[i] = 0;
							break;
						case 3: // linear
							ret[i] = fp[nump-1]+(fp[nump-1]-fp[nump-2])/(xp[nump-1]-xp[nump-2])*(x[i]-xp[nump-1]);
							if (der != null) der[i] = (fp[nump-1]-fp[nump-2])/(xp[nump-1]-xp[nump-2]);
							break;
						default:
							throw new IllegalArgumentException("Extrapolation with invalid or no extrapolation mode (" +extrapolationMode +").");
						
					}
				}
				else if(left<0) // out of range (before)
				{
					switch(extrapolationMode)
					{
						case 1: // constant value
							ret[i] = extrapValue;
							if (der != null) der[i] = 0;
							break;
						case 2: // constant extremal value
							ret[i] = fp[0];
							if (der != null) der[i] = 0;
							break;
						case 3: // linear
							ret[i] = fp[0]+(fp[1]-fp[0])/dx*(x[i]-xp[0]);
							if (der != null) der[i] = (fp[1]-fp[0])/dx;
							break;
						default:
							throw new IllegalArgumentException("Extrapolation with invalid or no extrapolation mode (" +extrapolationMode +".");
					}
						
				}
				else
				{
					// step to the neighbouring interval and check the range again
					if(equallySpaced) {
						if(x[i]<xp[left]) {
							left--;
							continue;
						}
						if(x[i]>xp[left+1]) {
							left++;
							continue;
						}
					}
					// now test again and verify if left is the right index
					if (left<0||left>=xp.length-1) throw new RuntimeException("Internal error: binary search failed, are the Xs in order?");
					if (x[i]<xp[left]||x[i]>xp[left+1]) throw new RuntimeException("Internal error: binary search failed, are the Xs in order?");
					
					ret[i] = fp[left]+(fp[left+1]-fp[left])*(x[i]-xp[left])/(xp[left+1]-xp[left]);
					if (der != null) der[i] = (fp[left+1]-fp[left])/(xp[left+1]-xp[left]);
				}
				break;
			}
		}
		
		return ret;
	}

	@Override
	public double eval(double x)
	{
		int left;

		if (equallySpaced)
			left = x==maxx ? nump-2 : (int)Math.floor((nump-1)*(x-minx)/(maxx-minx));
		else
			left = binarySearch(xp, x);
		double ret;

		if(left>=nump-1) // out of range (after)
		{
			switch(extrapolationMode)
			{
				case 1: // constant value
					ret = extrapValue;
					break;
				case 2: // constant extremal value
					ret = fp[nump-1];
					break;
				case 3: // linear
					ret = fp[nump-1]+(fp[nump-1]-fp[nump-2])/(xp[nump-1]-xp[nump-2])*(x-xp[nump-1]);
					break;
				default:
					throw new IllegalArgumentException("Extrapolation with invalid or no extrapolation mode (" +extrapolationMode +".");
			}
		}
		else if(left<0) // out of range (before)
		{
			switch(extrapolationMode)
			{
				case 1: // constant value
					ret = extrapValue;
					break;
				case 2: // constant extremal value
					ret = fp[0];
					break;
				case 3: // linear
					ret = fp[0]+(fp[1]-fp[0])/dx*(x-xp[0]);
					break;
				default:
					throw new IllegalArgumentException("Extrapolation with invalid or no extrapolation mode (" +extrapolationMode +".");
			}
		}
		else
		{
			// Unlike the array version, this corrects the index by only one step and does not
			// recheck the range.
			if(equallySpaced)
			{
				if(x<xp[left])
					left--;
				if(x>xp[left+1])
					left++;
			}
			else // not equally spaced axis
			{
				// now verify if left is the right index
				if (x<xp[left]||x>xp[left+1]) throw new RuntimeException("Internal error: binary search failed, are the Xs in order?");
			}
			
			ret = fp[left]+(fp[left+1]-fp[left])*(x-xp[left])/(xp[left+1]-xp[left]);
		}
		
		return ret;
	}

	/**
	 * Linear interpolation through the points (xa, fa) and (xb, fb).
	 */
	public static double eval(double xa, double fa, double xb, double fb, double x)
	{
		return fa + (fb-fa)/(xb-xa)*(x-xa);
	}

	/**
	 * xp must be ascending. Returns -1 below the table, x.length above it, and otherwise jl with
	 * x[jl] <= xv < x[jl+1]. Example: {0,1,2} with xv=1 gives 1.
	 */
	public static int binarySearch(double x[], final double xv)
	{
		int ju,jm,jl;
		int num = x.length;
		
		// out or before or after table
		if (xv > x[num-1]) return x.length;
		if (xv < x[0]) return -1;
		
		// in table
		jl = -1;
		ju = num;
		while(ju-jl>1)
		{
			jm = (ju+jl)>>1;
			if(xv>=x[jm])
				jl = jm;
			else
				ju = jm;
		}
		
		// adjust edges
		if (xv > x[num-1]) return num;
		if (xv == x[0]) return 0;
		// The last point maps to the final interval so that left+1 stays inside the table.
		// Example: {0,1,2} with xv=2 gives 1.
		if (xv == x[num-1]) return num-2;
		return jl;
	}
	
}
