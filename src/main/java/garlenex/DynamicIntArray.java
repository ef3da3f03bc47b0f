package garlenex;

/**
 * Growable buffer of ints, the int twin of {@link DynamicDoubleArray}.
 */
public class DynamicIntArray {
	private int[] data;
	private int size = 0;

	public DynamicIntArray(int capacity) {
		data = new int[Math.max(capacity, 1)];
	}

	public void add(int v) {
		if (size == data.length) {
			int[] tmp = new int[2 * data.length];
			System.arraycopy(data, 0, tmp, 0, size);
			data = tmp;
		}
		data[size++] = v;
	}

	/** A copy of the values added so far. */
	public int[] getTrimmedArray() {
		int[] ret = new int[size];
		System.arraycopy(data, 0, ret, 0, size);
		return ret;
	}
}
