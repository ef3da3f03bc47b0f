package oneLiners;

import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Conversions between Java arrays of different element types, and between arrays and raw bytes,
 * done in plain Java (java.nio and reflection). Strings are encoded as UTF-8 bytes.
 */
public final class DataConvertPureJava {

	private DataConvertPureJava() { }

	/** Copies src into the preallocated dest of the same shape, converting each element to
	 * dest's primitive type (widening or narrowing as a Java cast would). */
	public static void convertMultiDimArray(Object src, Object dest) {
		if (src instanceof Object[] && !(src instanceof String[])) {
			Object[] s = (Object[])src;
			for (int i = 0; i < s.length; i++)
				convertMultiDimArray(s[i], Array.get(dest, i));
		} else
			convert1DArray(src, dest);
	}

	/** Copies the 1D array src into the preallocated dest, converting each element to dest's type.
	 * @return dest */
	public static Object convert1DArray(Object src, Object dest) {
		int n = Array.getLength(src);
		if (src.getClass() == dest.getClass()) {
			System.arraycopy(src, 0, dest, 0, n);
			return dest;
		}
		Class<?> t = dest.getClass().getComponentType();
		for (int i = 0; i < n; i++) {
			Number v = (Number)Array.get(src, i);
			if (t == double.class) Array.setDouble(dest, i, v.doubleValue());
			else if (t == float.class) Array.setFloat(dest, i, v.floatValue());
			else if (t == long.class) Array.setLong(dest, i, v.longValue());
			else if (t == int.class) Array.setInt(dest, i, v.intValue());
			else if (t == short.class) Array.setShort(dest, i, v.shortValue());
			else if (t == byte.class) Array.setByte(dest, i, v.byteValue());
			else throw new IllegalArgumentException("Cannot convert to " + t);
		}
		return dest;
	}

	/** The longest encoded length, in bytes, of the Strings in a String or N-D String array. */
	public static int getMaxStringLength(Object strings) {
		if (strings instanceof String)
			return ((String)strings).getBytes(StandardCharsets.UTF_8).length;
		int max = 0;
		for (Object o : (Object[])strings)
			max = Math.max(max, getMaxStringLength(o));
		return max;
	}

	/** Writes each String of a String or N-D String array into dst from off, in width bytes each,
	 * NUL-padded (longer strings are cut).
	 * @return The number of bytes written */
	public static int flattenAndNullPadStrings(byte[] dst, int off, Object strings, int width) {
		if (strings instanceof String) {
			byte[] b = ((String)strings).getBytes(StandardCharsets.UTF_8);
			int n = Math.min(b.length, width);
			System.arraycopy(b, 0, dst, off, n);
			Arrays.fill(dst, off + n, off + width, (byte)0);
			return width;
		}
		int done = 0;
		for (Object o : (Object[])strings)
			done += flattenAndNullPadStrings(dst, off + done, o, width);
		return done;
	}

	/** The inverse of flattenAndNullPadStrings: fills the preallocated N-D String array dest from
	 * width-byte NUL-padded entries of src starting at off.
	 * @return The number of bytes consumed */
	public static int unflattenStrings(byte[] src, int off, Object dest, int width) {
		Object[] d = (Object[])dest;
		int done = 0;
		for (int i = 0; i < d.length; i++) {
			if (d instanceof String[]) {
				int n = 0;
				while (n < width && src[off + done + n] != 0)
					n++;
				d[i] = new String(src, off + done, n, StandardCharsets.UTF_8);
				done += width;
			} else
				done += unflattenStrings(src, off + done, d[i], width);
		}
		return done;
	}

	/** Builds an N-D array of the primitive type elemType from raw bytes.
	 * @param dims Dimensions, slowest first (Java order). Rank 0 gives a one-element 1D array.
	 * Bytes beyond the product of dims are ignored. */
	public static Object arrayFromData(byte[] data, Class<?> elemType, int[] dims, ByteOrder order) {
		Object out = Array.newInstance(elemType, dims.length == 0 ? new int[]{1} : dims);
		fill(out, ByteBuffer.wrap(data).order(order));
		return out;
	}

	private static void fill(Object a, ByteBuffer b) {
		if (a instanceof Object[]) {
			for (Object o : (Object[])a)
				fill(o, b);
			return;
		}
		int p = b.position(), n = Array.getLength(a);
		if (a instanceof byte[]) b.get((byte[])a);
		else if (a instanceof short[]) { b.asShortBuffer().get((short[])a); b.position(p + 2 * n); }
		else if (a instanceof int[]) { b.asIntBuffer().get((int[])a); b.position(p + 4 * n); }
		else if (a instanceof long[]) { b.asLongBuffer().get((long[])a); b.position(p + 8 * n); }
		else if (a instanceof float[]) { b.asFloatBuffer().get((float[])a); b.position(p + 4 * n); }
		else if (a instanceof double[]) { b.asDoubleBuffer().get((double[])a); b.position(p + 8 * n); }
		else throw new IllegalArgumentException("Unsupported element type " + a.getClass().getComponentType());
	}

	/** Encodes a 1D numeric array as raw bytes, each element converted to elemType. */
	public static byte[] arrayToData1D(Object array, Class<?> elemType, ByteOrder order) {
		int n = Array.getLength(array);
		Object conv = convert1DArray(array, Array.newInstance(elemType, n));
		int size = elemType == byte.class ? 1 : elemType == short.class ? 2
				: (elemType == int.class || elemType == float.class) ? 4 : 8;
		ByteBuffer b = ByteBuffer.allocate(n * size).order(order);
		if (conv instanceof byte[]) b.put((byte[])conv);
		else if (conv instanceof short[]) b.asShortBuffer().put((short[])conv);
		else if (conv instanceof int[]) b.asIntBuffer().put((int[])conv);
		else if (conv instanceof long[]) b.asLongBuffer().put((long[])conv);
		else if (conv instanceof float[]) b.asFloatBuffer().put((float[])conv);
		else b.asDoubleBuffer().put((double[])conv);
		return b.array();
	}

	/** Concatenates the rows of a 2D array. */
	public static double[] doubleFlatten2DTo1D(double[][] a) {
		int n = 0;
		for (double[] row : a)
			n += row.length;
		double[] out = new double[n];
		n = 0;
		for (double[] row : a) {
			System.arraycopy(row, 0, out, n, row.length);
			n += row.length;
		}
		return out;
	}

	/** Element-wise int to double. */
	public static double[] intToDouble1D(int[] a) {
		double[] out = new double[a.length];
		for (int i = 0; i < a.length; i++)
			out[i] = a[i];
		return out;
	}
}
