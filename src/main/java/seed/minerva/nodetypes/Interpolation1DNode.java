/*
 * Builds a linear or cubic interpolator over knot x and y arrays taken from two graph inputs, and
 * evaluates it at requested positions. updateState builds a new interpolator when none exists,
 * when the x knots change or when the interpolation mode changes; otherwise it only passes in new
 * y values. eval and dualDump call update() first, so they always use a current interpolator.
 */
package seed.minerva.nodetypes;

import garlenex.CubicInterpolation1D;
import garlenex.Interpolation1D;
import garlenex.LinearInterpolation1D;

import oneLiners.AsciiMatrixFile;
import oneLiners.BinaryMatrixFile;
import oneLiners.OneLiners;

import seed.minerva.ConnectionPoint;
import seed.minerva.StateFullNodeImpl;

/**
 * An interpolation knots. 'y' values are requested by 'x' coordinates.
 *
 */

public class Interpolation1DNode extends StateFullNodeImpl
	implements ScalarFunction1D
{
	public static final int INTERPOLATION_MODE_INVALID = 0;
	public static final int INTERPOLATION_MODE_LINEAR = 1;
	public static final int INTERPOLATION_MODE_CUBIC = 2;

	DoubleArray knotXs;
	DoubleArray knotYs;
	private Interpolation1D prof;
	/**
	 * Any value other than LINEAR or CUBIC, including INVALID, makes updateState throw when it has
	 * to build the interpolator.
	 */
	private int interpolationMode = 0;
	private int extrapolationMode = 4;
	private double extrapolationValue = Double.NaN;

	public int getExtrapolationMode() {
		return extrapolationMode;
	}

	public double getExtrapolationValue() {
		return extrapolationValue;
	}

	/**
	 * The new settings go straight to an existing interpolator without marking a change, and the
	 * fields keep them for any later rebuild.
	 */
	public void setExtrapolation(int extrapolationMode, double extrapolationValue) {
		this.extrapolationMode = extrapolationMode;
		this.extrapolationValue = extrapolationValue;
		if (prof != null) {
			prof.setExtrapolation(extrapolationMode, extrapolationValue);
		}
	}

	public int getInterpolation() {
		return interpolationMode;
	}

	public void setInterpolationMode(int interpolationMode) {
		this.interpolationMode = interpolationMode;
		setChanged("interpolationMode");
	}

	public Interpolation1DNode(String name, int interpolationMode, int extrapolationMode, double extrpolationValue) {
		super(name);
		this.extrapolationMode = extrapolationMode;
		this.extrapolationValue = extrpolationValue;
		this.interpolationMode = interpolationMode;
		addConnectionPoint(new ConnectionPoint("knotXs", DoubleArray.class, false, getField("knotXs")));
		addConnectionPoint(new ConnectionPoint("knotYs", DoubleArray.class, false, getField("knotYs")));
	}

	@Override
	public double[] eval(double[] pos) {
		update();
		return prof.eval(pos);
	}

	@Override
	public void updateState() {
		// y is read before the branch because both the rebuild path and the y-only path need it.
		double[] y = knotYs.getDoubleArray();
		if (prof == null || isAncestorChanged("knotXs") || isPropertyChanged("interpolationMode"))
		{
				switch (interpolationMode)
				{
				case (INTERPOLATION_MODE_LINEAR):
					prof = new LinearInterpolation1D(knotXs.getDoubleArray(), y, extrapolationMode, extrapolationValue);
					break;
				case (INTERPOLATION_MODE_CUBIC):
					prof = new CubicInterpolation1D(knotXs.getDoubleArray(), y, null, extrapolationMode, extrapolationValue);
					break;
				default:
					throw new IllegalArgumentException("Invalid interpolation mode");
				}
		}
		else if (isAncestorChanged("knotYs"))
		{
			// Only y changed, so the existing interpolator keeps its x knots and its mode and just
			// takes the new values.
			prof.setF(y);
		}
	}

	/**
	 * Sometimes you want to dump data into a file for visualization.
	 *
	 * @param filePrefix 'filePrefix'.bin or 'filePrefix'.txt will be the written, depending on 'binary' flag
	 * @param binary true for binary, false for ascii.
	 */
	public void dualDump(String filePrefix, boolean binary, double unit)
	{
		this.update();

		double[] x = knotXs.getDoubleArray();
		double[] y = knotYs.getDoubleArray().clone(); // clone to avoid changes in the graph

		// Samples 1000 evenly spaced points from the first knot to the last; knots from 0 to 2
		// give a step of 2/999.
		double[] highresX = OneLiners.linSpace(x[0], x[x.length-1], 1000);
		double[] highresY = this.prof.eval(highresX);

		for (int i=0; i<y.length; i++)
			y[i] *= unit;

		for (int i=0; i<highresY.length; i++)
			highresY[i] *= unit;

		if (binary)
		{
			// Each file holds two rows, x then y; the knots go into a separate file ending in
			// -knots.
			BinaryMatrixFile.mustWrite(filePrefix + ".bin", new double[][] {highresX, highresY}, true);
			BinaryMatrixFile.mustWrite(filePrefix + "-knots.bin", new double[][] {x, y}, true);
		} else {
			AsciiMatrixFile.mustWrite(filePrefix + ".txt", new double[][] {highresX, highresY}, true);
			AsciiMatrixFile.mustWrite(filePrefix + "-knots.txt", new double[][] {x, y}, true);
		}
	}
}
