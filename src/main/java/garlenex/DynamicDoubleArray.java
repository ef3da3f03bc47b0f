package garlenex;

/**
 * Growable buffer of doubles, for collecting values whose count is not known in advance.
 */
public class DynamicDoubleArray {
	private double[] data;
	private int size = 0;

	/** @param capacity initial capacity; the buffer doubles whenever it is full */
	public DynamicDoubleArray(int capacity) {
		data = new double[Math.max(capacity, 1)];
	}

	public void add(double v) {
		if (size == data.length) {
			double[] tmp = new double[2 * data.length];
			System.arraycopy(data, 0, tmp, 0, size);
			data = tmp;
		}
		data[size++] = v;
	}

	public int size() {
		return size;
	}

	/** The backing array itself; only the first size() entries are valid. */
	public double[] getArray() {
		return data;
	}

	/** A copy of the first size() entries. */
	public double[] getTrimmedArray() {
		double[] ret = new double[size];
		System.arraycopy(data, 0, ret, 0, size);
		return ret;
	}
}
