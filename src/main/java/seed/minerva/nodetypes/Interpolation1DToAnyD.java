/*
 * Evaluates a linear interpolation along one chosen coordinate of multi-dimensional positions,
 * passing row pos[multiDimSelect] to the one-dimensional eval.
 */
package seed.minerva.nodetypes;

public class Interpolation1DToAnyD extends Interpolation1DNode  implements ScalarND {

	public int multiDimSelect = 0;

	public Interpolation1DToAnyD(String name, int multiDimSelect, int extrapolationMode, double extrpolationValue) {
		super(name, INTERPOLATION_MODE_LINEAR, extrapolationMode, extrpolationValue);
		this.multiDimSelect = multiDimSelect;
	}

	@Override
	public double[] eval(double[][] pos) {
		return eval(pos[multiDimSelect]);
	}
}
