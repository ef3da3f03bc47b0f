package seed.minerva.cache;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;

/** An in-memory key/value cache; see {@link CacheFile} for the persistent one. */
public class Cache implements Serializable {

	protected HashMap<Object, Object> map = new HashMap<Object, Object>();

	public void put(Object key, Object value) {
		map.put(key, value);
	}

	/** The value stored for key, or null. */
	public Object get(Object key) {
		return map.get(key);
	}

	public Object[] getAllValues() {
		return map.values().toArray();
	}

	/** The live map. */
	public HashMap getMap() {
		return map;
	}

	public void clear() {
		map.clear();
	}

	/**
	 * A key made of several objects, compared by content: arrays (also nested ones) are equal
	 * when their elements are.
	 */
	public static class Key implements Serializable {

		private Object[] objects;

		public Key(Object... objects) {
			this.objects = objects;
		}

		public Object[] getObjects() {
			return objects;
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof Key && Arrays.deepEquals(objects, ((Key) o).objects);
		}

		@Override
		public int hashCode() {
			return Arrays.deepHashCode(objects);
		}
	}
}
