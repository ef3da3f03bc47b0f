package signals.JET;

import descriptors.JET.JPFDesc;

import java.io.IOException;

import signals.Signal;

/**
 * JPF class which may contain an object representation of a JPF signal from MDSPlus.
 *
 */
public class JPF extends Signal {

	private JPFDesc desc;

	/**
	 * Create a JPF with only data, the time vector will be unset.
	 * @param desc The descriptor of the JPF signal.
	 * @param data The data to set, this should be a 1-dimensional array of something.
	 */
	public JPF(JPFDesc desc, Object data) {
		super(data);
		this.desc = desc;
	}

	/**
	 * Create a JPF with a time vector
	 * @param desc The descriptor of the JPF signal.
	 * @param data The data to set, this should be a 1-dimensional array of something.
	 * @param tVec The time vector corresponding to the data.
	 */
	public JPF(JPFDesc desc, Object data, Object tVec) {
		// Passing true allows a time vector whose length differs from the data, so this
		// constructor accepts it rather than rejecting it.
		super(data, new Object[]{tVec}, true);
		this.desc = desc;
	}

	/**
	 * Create a JPF by pulling from the cache
	 * @param cacheRoot The path to the root of the cache.
	 * @param desc The descriptor of the JPF signal.
	 * @throws IOException
	 */
	public JPF(String cacheRoot, JPFDesc desc)
	throws IOException {
		// cacheRoot is joined to the path without a separator, so it must end with one to match
		// the name writeToCache builds.
		super(cacheRoot + desc.path() + ".hdf");
		this.desc = desc;
	}

	/**
	 * Create a blank 1D JPF; the rank argument is ignored.
	 */
	public JPF(int rank) {
		// The rank is always 1 whatever is passed. desc is left null, so getDescriptor() returns
		// null for an object made this way.
		super(1);
	}

	/**
	 * Get the time vector, as Object.
	 * @return Object
	 */
	final public Object getTVector() {
		// A JPF has a single axis, so time is always coordinate 0.
		return getCoords(0);
	}

	/**
	 * Get the time vector, with it cast as a particular type.
	 * @return Object
	 */
	final public Object getTVectorAsType(Class<?> type) {
		return getCoordsAsType(0, type);
	}

	/**
	 * Get the JPFDesc descriptor for this JPF
	 */
	@Override
	public JPFDesc getDescriptor() {
		return desc;
	}

	/**
	 * Get a description of this object
	 */
	@Override
	public String toString() {
		return "JPF from '" + desc + "': " + super.toString();
	}

}
