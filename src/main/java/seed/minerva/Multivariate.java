package seed.minerva;

import java.util.Arrays;

import seed.minerva.nodetypes.BooleanArray;
import seed.minerva.nodetypes.DoubleArray;

/**
 * Superclass of multivariate probability nodes: the vector counterpart of {@link Univariate}.
 * The value can be set directly or copied from a parent on "value". An optional "enable" parent
 * selects the entries in use; the value, dim() and the moments then cover only the enabled
 * entries, packed in order, while the *Raw methods give the full length with disabled entries
 * set to the disable replacement value.
 */
public abstract class Multivariate extends ProbabilityNodeImpl implements DoubleArray {

	public static final String VALUE = "value";
	public static final String ENABLE = "enable";

	protected DoubleArray valueDataSource;
	protected BooleanArray enable;

	/** The enabled entries of the value. */
	protected double[] value;
	/** Full-length indices of the enabled entries; null when "enable" is not connected. */
	protected int[] enableIndicies;
	protected double disableReplacementValue = Double.NaN;

	public Multivariate(String name) {
		super(name);
		addConnectionPoint(new ConnectionPoint(VALUE, DoubleArray.class, true, getField("valueDataSource")));
		addConnectionPoint(new ConnectionPoint(ENABLE, BooleanArray.class, true, getField("enable")));
	}

	/** The internal array itself: after editing it in place, call setChanged(). */
	public double[] getDoubleArray() {
		update();
		return value;
	}

	/** Keeps the given array (enabled entries only) and fires a change. */
	public void setDoubleArray(double[] value) {
		this.value = value;
		setChanged();
	}

	/** The full-length value, disabled entries set to the disable replacement value. */
	public double[] getDoubleArrayRaw() {
		update();
		if (enableIndicies == null)
			return value;
		return unshuffleArray(value, enableIndicies, enable.getBooleanArray().length, disableReplacementValue);
	}

	/** Sets the value from a full-length array, keeping the enabled entries. */
	public void setDoubleArrayRaw(double[] raw) {
		update();
		setDoubleArray(enableIndicies == null ? raw : shuffleArray(raw, enableIndicies, null));
	}

	/** Full-length enable flags; all true when "enable" is not connected. */
	public boolean[] getEnable() {
		update();
		if (enable != null)
			return enable.getBooleanArray();
		boolean[] all = new boolean[value == null ? 0 : value.length];
		Arrays.fill(all, true);
		return all;
	}

	public void setDisableReplacementValue(double disableReplacementValue) {
		this.disableReplacementValue = disableReplacementValue;
		setChanged();
	}

	@Override
	public int dim() {
		update();
		return value == null ? 0 : value.length;
	}

	@Override
	public boolean isUnivariate() {
		return false;
	}

	public abstract double logPdf(double[] x);

	public abstract double[] sample();

	@Override
	public double logpdf() {
		update();
		return logPdf(value);
	}

	/** Sample the distribution and set the value, firing the change. */
	public void sampleAndSet() {
		setDoubleArray(sample());
	}

	/**
	 * Recomputes the enabled indices when "enable" changed (re-packing a value that is not
	 * copied from a parent), then copies the "value" parent if that or the enable changed.
	 */
	@Override
	public void updateState() {
		boolean enableChanged = isAncestorChanged(ENABLE);
		if (enableChanged) {
			int[] old = enableIndicies;
			enableIndicies = null;
			if (enable != null) {
				boolean[] en = enable.getBooleanArray();
				int n = 0;
				for (boolean b : en)
					if (b)
						n++;
				enableIndicies = new int[n];
				for (int i = 0, j = 0; i < en.length; i++)
					if (en[i])
						enableIndicies[j++] = i;
				if (value != null && valueDataSource == null) {
					double[] raw = old == null ? value : unshuffleArray(value, old, en.length, disableReplacementValue);
					if (raw.length == en.length)
						value = shuffleArray(raw, enableIndicies, null);
				}
			}
		}
		if ((isAncestorChanged(VALUE) || enableChanged) && valueDataSource != null) {
			double[] v = valueDataSource.getDoubleArray();
			double[] r = reduce(v);
			value = r == v ? v.clone() : r;
		}
	}

	/** The enabled entries of a full-length input; inputs of the reduced length are returned as they are. */
	protected double[] reduce(double[] a) {
		return enableIndicies != null && a.length != enableIndicies.length ? shuffleArray(a, enableIndicies, null) : a;
	}

	/** target[i] = full[idx[i]]; target is allocated if null. */
	protected double[] shuffleArray(double[] full, int[] idx, double[] target) {
		if (target == null)
			target = new double[idx.length];
		for (int i = 0; i < idx.length; i++)
			target[i] = full[idx[i]];
		return target;
	}

	/** target[i][j] = full[idx[i]][idx[j]]; target is allocated if null. */
	protected double[][] shuffleSquareMatrix(double[][] full, int[] idx, double[][] target) {
		if (target == null)
			target = new double[idx.length][idx.length];
		for (int i = 0; i < idx.length; i++)
			for (int j = 0; j < idx.length; j++)
				target[i][j] = full[idx[i]][idx[j]];
		return target;
	}

	/** The inverse of shuffleArray: a fullLen array of fill with reduced[i] at idx[i]. */
	protected double[] unshuffleArray(double[] reduced, int[] idx, int fullLen, double fill) {
		double[] full = new double[fullLen];
		Arrays.fill(full, fill);
		for (int i = 0; i < idx.length; i++)
			full[idx[i]] = reduced[i];
		return full;
	}

	/** The inverse of shuffleSquareMatrix, with fill in every row and column not in idx. */
	protected double[][] unshuffleSquareMatrix(double[][] reduced, int[] idx, int fullLen, double fill) {
		double[][] full = new double[fullLen][fullLen];
		for (double[] row : full)
			Arrays.fill(row, fill);
		for (int i = 0; i < idx.length; i++)
			for (int j = 0; j < idx.length; j++)
				full[idx[i]][idx[j]] = reduced[i][j];
		return full;
	}
}
