/*
 * Divides one node's double value, array or matrix by another's, letting a scalar broadcast
 * against an array or matrix. Each argument connection fills whichever of its three typed fields
 * matches the parent. parentReplaced turns the filled fields into a bitmask in mode and exposes
 * one output interface. Each getter accepts only the exact mask combinations it handles and throws
 * otherwise.
 */
package seed.minerva.nodetypes;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import seed.minerva.ConnectionPoint;
import seed.minerva.Graph;
import seed.minerva.MinervaRuntimeException;
import seed.minerva.Node;

public class Divide extends BinaryOperator
	implements DoubleValue, DoubleArray, DoubleMatrix
{
	DoubleValue ds_arg1;
	DoubleValue ds_arg2;
	DoubleArray dv_arg1;
	DoubleArray dv_arg2;
	DoubleMatrix dm_arg1;
	DoubleMatrix dm_arg2;
	
	/**
	 * One bit flag for each argument kind in each position; a vector divided by a scalar gives
	 * V1|D2 = 2|8 = 10.
	 */
	final int D1 = 1;
	final int V1 = 2;
	final int M1 = 4;
	final int D2 = 8;
	final int V2 = 16;
	final int M2 = 32;
	
	int mode; // depending on argument types this determines the operation

	public Divide() {
		this(null, "/");
	}

	public Divide(String name)
	{
		this(null, name);
	}

	public Divide(Graph g, String name)
	{
		super(g, name);
		addConnectionPoint(
			new ConnectionPoint("arg1", new Class[] {DoubleValue.class, DoubleArray.class, DoubleMatrix.class},
				false, new Field[] {getField("ds_arg1"), getField("dv_arg1"), getField("dm_arg1")}));
		addConnectionPoint(
			new ConnectionPoint("arg2", new Class[] {DoubleValue.class, DoubleArray.class, DoubleMatrix.class},
				false, new Field[] {getField("ds_arg2"), getField("dv_arg2"), getField("dm_arg2")}));
	}

	@Override
	public void parentReplaced(ConnectionPoint connectionPoint, Node oldParent, Node newParent, Method newMethod)
	{
		super.parentReplaced(connectionPoint, oldParent, newParent, newMethod);
		// The mask is rebuilt from scratch on every reconnection, so a flag from an earlier parent
		// does not remain.
		mode = 0;
		if (ds_arg1 != null)
			mode |= D1;
		if (dv_arg1 != null)
			mode |= V1;
		if (dm_arg1 != null)
			mode |= M1;
		if (ds_arg2 != null)
			mode |= D2;
		if (dv_arg2 != null)
			mode |= V2;
		if (dm_arg2 != null)
			mode |= M2;
		// Two scalars give a scalar; otherwise any vector argument makes the node an array and,
		// failing that, any matrix argument makes it a matrix.
		if ((mode & D1) != 0 && (mode & D2) != 0)
			setVisibleInterfaces(new Class[] {DoubleValue.class});
		else if ((mode & V1) != 0 || (mode & V2) != 0)
			setVisibleInterfaces(new Class[] {DoubleArray.class});
		else if ((mode & M1) != 0 || (mode & M2) != 0)
			setVisibleInterfaces(new Class[] {DoubleMatrix.class});
	}

	public double getDouble()
	{
		// Only mode 9 (D1|D2) passes here; dividing by zero follows Java double rules and gives
		// infinity or NaN instead of throwing.
		if (mode == (D1|D2))
			return ds_arg1.getDouble() / ds_arg2.getDouble();
		throw new MinervaRuntimeException("This operator can not return a scalar value.");
	}

	public double[] getDoubleArray()
	{
		// The result length comes from d1, so d2 must be at least as long as d1.
		if (mode == (V1|V2)) { // Elementwise division
			double[] d1 = dv_arg1.getDoubleArray();
			double[] d2 = dv_arg2.getDoubleArray();
			double[] ret = new double[d1.length];
			for (int i=0; i<ret.length; i++)
				ret[i] = d1[i] / d2[i];
			return ret;
		}
		if (mode == (V1|D2)) {
			double[] d1 = dv_arg1.getDoubleArray();
			double d2 = ds_arg2.getDouble();
			double[] ret = new double[d1.length];
			for (int i=0; i<ret.length; i++)
				ret[i] = d1[i] / d2;
			return ret;
		}
		if (mode == (D1|V2)) {
			double d1 = ds_arg1.getDouble();
			double[] d2 = dv_arg2.getDoubleArray();
			double[] ret = new double[d2.length];
			for (int i=0; i<ret.length; i++)
				ret[i] = d1 / d2[i];
			return ret;
		}
		throw new MinervaRuntimeException("This operator can not return a scalar value.");
	}

	public double[][] getDoubleMatrix()
	{
		// Sizes are compared only by row count and first-row length, and every row is then walked
		// to ret[0].length.
		if (mode == (M1|M2)) { // Elementwise division of matrices
			double[][] d1 = dm_arg1.getDoubleMatrix();
			double[][] d2 = dm_arg2.getDoubleMatrix();
			if (d1.length != d2.length || d1[0].length != d2[0].length)
				throw new MinervaRuntimeException("Matrices must be of the same size for elementwise multiplication");
			double[][] ret = new double[d1.length][d1[0].length];
			for (int i=0; i<ret.length; i++)
				for (int j=0; j<ret[0].length; j++)
					ret[i][j] = d1[i][j] / d2[i][j];
			return ret;
		}
		if (mode == (M2|D1)) { // Scalar divided elementwise by matrix
			double d1 = ds_arg1.getDouble();
			double[][] d2 = dm_arg2.getDoubleMatrix();
			double[][] ret = new double[d2.length][d2[0].length];
			for (int i=0; i<ret.length; i++)
				for (int j=0; j<ret[0].length; j++)
					ret[i][j] = d1 / d2[i][j];
			return ret;
		}
		if (mode == (M1|D2)) { // Matrix divided elementwise by scalar
			double[][] d1 = dm_arg1.getDoubleMatrix();
			double d2 = ds_arg2.getDouble();
			double[][] ret = new double[d1.length][d1[0].length];
			for (int i=0; i<ret.length; i++)
				for (int j=0; j<ret[0].length; j++)
					ret[i][j] = d1[i][j] / d2;
			return ret;
		}
		throw new MinervaRuntimeException("This operator can not return a scalar value.");
	}
}
