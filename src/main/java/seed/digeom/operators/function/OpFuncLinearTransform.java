package seed.digeom.operators.function;

import java.util.ArrayList;

import seed.digeom.Function;
import seed.digeom.FunctionND;
import seed.digeom.FunctionWithDryEval;
import seed.digeom.IDomain;
import seed.digeom.INode;
import seed.digeom.RectangularDomain;

/**
 * Affine re-parametrisation of a function: with real = offset + scale * u (element-wise),
 * eval(u) = parent.eval(transformBack(u)). The domain is the parent's, with the bounds mapped to
 * u coordinates (swapped where scale is negative) and the same variable names. dryEval is passed
 * on to the parent (as eval if the parent has no dryEval).
 */
public class OpFuncLinearTransform extends FunctionND implements FunctionWithDryEval
{
	Function parent;
	double[] offset, scale;

	/**
	 * @param parent the function of the real coordinates; its domain must be set
	 * @param offset the real position of u = 0
	 * @param scale the real length of a unit step of u, per variable (non-zero)
	 */
	public OpFuncLinearTransform(Function parent, double[] offset, double[] scale)
	{
		this.parent = parent;
		this.offset = offset;
		this.scale = scale;
		IDomain pd = parent.getDomain();
		double[][] pb = pd.getRectangularBounds();
		double[][] b = new double[pb.length][];
		String[] names = new String[pb.length];
		for (int i = 0; i < pb.length; i++)
		{
			names[i] = pd.getType(i).getName();
			if (pb[i] == null)
				continue;
			double lo = (pb[i][0] - offset[i]) / scale[i], hi = (pb[i][1] - offset[i]) / scale[i];
			b[i] = scale[i] < 0 ? new double[] { hi, lo } : new double[] { lo, hi };
		}
		setDomain(new RectangularDomain(b, names));
	}

	/** @return u = (real - offset) / scale */
	public double[] transform(double[] real)
	{
		double[] u = new double[real.length];
		for (int i = 0; i < u.length; i++)
			u[i] = (real[i] - offset[i]) / scale[i];
		return u;
	}

	/** @return real = offset + scale * u */
	public double[] transformBack(double[] u)
	{
		double[] real = new double[u.length];
		for (int i = 0; i < real.length; i++)
			real[i] = offset[i] + scale[i] * u[i];
		return real;
	}

	@Override
	public double eval(double[] u)
	{
		return parent.eval(transformBack(u));
	}

	@Override
	public void dryEval(double[] u)
	{
		if (parent instanceof FunctionWithDryEval)
			((FunctionWithDryEval) parent).dryEval(transformBack(u));
		else
			parent.eval(transformBack(u));
	}

	/** @return a list holding only the parent */
	@Override
	public ArrayList<INode> parents()
	{
		ArrayList<INode> p = new ArrayList<INode>();
		p.add(parent);
		return p;
	}
}
