package seed.digeom;

/**
 * Function utilities.
 */
public final class Util
{
	private Util()
	{
	}

	/**
	 * @return g(t) = f(start + t * dir); start and dir are copied
	 */
	public static LineSliceFunction sliceAlongLine(Function f, double[] start, double[] dir)
	{
		return new LineSliceFunction(f, start, dir);
	}

	/**
	 * The function f restricted to the line start + t * dir.
	 */
	public static class LineSliceFunction extends Function1D
	{
		Function f;
		double[] start, dir;

		public LineSliceFunction(Function f, double[] start, double[] dir)
		{
			this.f = f;
			this.start = start.clone();
			this.dir = dir.clone();
		}

		@Override
		public double eval(double t)
		{
			double[] x = new double[start.length];
			for (int i = 0; i < x.length; i++)
				x[i] = start[i] + t * dir[i];
			return f.eval(x);
		}

		public Function getSlicedFunction()
		{
			return f;
		}

		public double[] getLineStartPos()
		{
			return start;
		}

		public double[] getLineDirection()
		{
			return dir;
		}
	}
}
