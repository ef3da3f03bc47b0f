package signals.mast;

import descriptors.mast.IDAMDesc;

import java.io.IOException;

import ncsa.hdf.hdf5lib.exceptions.HDF5Exception;

import signals.Signal;

/**
 * IDAM class which may contain an object representation of an IDAM signal.
 *
 */
public class IDAM extends Signal {

	private IDAMDesc desc;

	/**
	 * Create an IDAM by reading it from the cache
	 */
	public IDAM(String cacheRoot, IDAMDesc desc)
	throws IOException {
		// cacheRoot is joined to the path without a separator, so it must end with one to match
		// the names writeToCache and writeToCacheE build.
		super(cacheRoot + desc.path() + ".hdf");
		this.desc = desc;
	}

	/**
	 * Create an IDAM by reading the "E" cache file; the int argument only selects this constructor.
	 */
	public IDAM(String cacheRoot, IDAMDesc desc, int variant)
	throws IOException {
		// Reads the file named with the "E.hdf" suffix, the same suffix writeToCacheE uses.
		super(cacheRoot + desc.path() + "E.hdf");
		this.desc = desc;
	}

	/**
	 * Create a 2D IDAM by providing X, T vectors and data.
	 * @param desc
	 * @param data
	 * @param xVec
	 * @param tVec
	 */
	public IDAM(IDAMDesc desc, Object data, Object xVec, Object tVec) {
		// For 2D, X is axis 0 and time is axis 1. Unlike JPF, the ignore-mismatch flag is not
		// passed, so lengths go through the default check.
		super(data, new Object[]{xVec, tVec});
		this.desc = desc;
	}

	/**
	 * Create a 1D IDAM by providing a time vector and data
	 * @param desc IDAM Descriptor
	 * @param data Data to put into the object.
	 * @param tVec Time vector which must match data dimensionality.
	 */
	public IDAM(IDAMDesc desc, Object data, Object tVec) {
		super(data, new Object[]{tVec});
		this.desc = desc;
	}

	/**
	 * Get the IDAMDesc describing this IDAM
	 */
	@Override
	final public IDAMDesc getDescriptor() {
		return desc;
	}

	/**
	 * Get the time vector, as Object.
	 * @return Object
	 */
	final public Object getTVector() {
		// Time is the last axis: index 0 for 1D, index 1 for 2D. For rank 1 this and getXVector
		// return the same vector.
		return getCoords(getRank() - 1);
	}

	/**
	 * Get the X vector, as Object.
	 * @return Object
	 */
	final public Object getXVector() {
		return getCoords(0);
	}

	/**
	 * Get the time vector, with it cast as a particular type.
	 * @return Object
	 */
	final public Object getTVectorAsType(Class<?> type) {
		return getCoordsAsType(getRank() - 1, type);
	}

	/**
	 * Get the X vector, with it cast as a particular type.
	 * @return Object
	 */
	final public Object getXVectorAsType(Class<?> type) {
		return getCoordsAsType(0, type);
	}

	/**
	 * Get the data from a 1D IDAM, as Object.  Note that this should
	 * be cast to something like (double[]) in order to use it.
	 * @return (Object) double[].
	 */
	final public Object get1DData() {
		// Only rank 1 is accepted; any other rank throws an unchecked exception.
		if (getRank() == 1)
			return getData();
		throw new RuntimeException("Not a 1D PPF!");
	}

	/**
	 * Get the data from a 2D IDAM, as Object.  Note that this should
	 * be cast to something like (double[][]) in order to use it.
	 * @return (Object) double[][].
	 */
	final public Object get2DData() {
		if (getRank() == 2)
			return getData();
		throw new RuntimeException("Not a 2D PPF!");
	}

	/**
	 * These overrides only delegate, so an IDAM file holds just the base content and no extra
	 * datasets.
	 */
	@Override
	protected void writeExtraToHDF5(int file_id)
	throws IOException, HDF5Exception {
		super.writeExtraToHDF5(file_id);
	}

	@Override
	protected void readExtraFromHDF5(int file_id)
	throws IOException, HDF5Exception {
		super.readExtraFromHDF5(file_id);
	}

	@Override
	public String toString() {
		return "IDAM from '" + desc.toString() + "': " + super.toString();
	}

}
