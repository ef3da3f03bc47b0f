package signals.JET;

import descriptors.JET.PPFDesc;

import java.io.IOException;

import ncsa.hdf.hdf5lib.exceptions.HDF5Exception;

import signals.Signal;

/**
 * PPF class which may contain an object representation of a PPF signal from MDSPlus.
 *
 */
public class PPF extends Signal {

	private PPFDesc desc;

	/**
	 * Comment and units may be null; the status flags default to 0 until set or read.
	 */
	private String dataUnits;
	private String comment;
	private int systemStatus;
	private int userStatus;

	/**
	 * Create a PPF by reading it from the cache
	 */
	public PPF(String cacheRoot, PPFDesc desc)
	throws IOException {
		// cacheRoot is joined to the path without a separator, so it must end with one to match
		// the name writeToCache builds.
		super(cacheRoot + desc.path() + ".hdf");
		this.desc = desc;
	}

	/**
	 * Create a 2D PPF by providing X, T vectors and data.
	 * @param desc
	 * @param data
	 * @param xVec
	 * @param tVec
	 */
	public PPF(PPFDesc desc, Object data, Object xVec, Object tVec) {
		// For 2D, X is axis 0 and time is axis 1, so time is always the last axis.
		super(data, new Object[]{xVec, tVec});
		this.desc = desc;
	}

	/**
	 * Create a 1D PPF by providing a time vector and data
	 * @param desc PPF Descriptor
	 * @param data Data to put into the object.
	 * @param tVec Time vector which must match data dimensionality.
	 */
	public PPF(PPFDesc desc, Object data, Object tVec) {
		super(data, new Object[]{tVec});
		this.desc = desc;
	}
	
	/**
	 * Get the PPFDesc descriptor for this PPF
	 */
	@Override
	final public PPFDesc getDescriptor() {
		return desc;
	}

	/**
	 * Get the time vector, as Object.
	 * @return Object
	 */
	final public Object getTVector() {
		// Time is the last axis: index 0 for a 1D PPF, index 1 for a 2D one. For rank 1 this and
		// getXVector return the same vector.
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
	 * Get the data from a 1D PPF, as Object.  Note that this should
	 * be cast to something like (double[]) in order to use it.
	 * @return (Object) double[].
	 */
	final public Object get1DData() {
		// Only rank 1 is accepted here; any other rank throws an unchecked exception rather than
		// returning data of another shape.
		if (getRank() == 1)
			return getData();
		throw new RuntimeException("Not a 1D PPF!");
	}

	/**
	 * Get the data from a 2D PPF, as Object.  Note that this should
	 * be cast to something like (double[][]) in order to use it.
	 * @return (Object) double[][].
	 */
	final public Object get2DData() {
		if (getRank() == 2)
			return getData();
		throw new RuntimeException("Not a 2D PPF!");
	}
	
	@Override
	protected void writeExtraToHDF5(int file_id)
	throws IOException, HDF5Exception {
		super.writeExtraToHDF5(file_id);

		// Comment and Units are written only when non-null. The two status flags are always
		// written, so every PPF file carries them.
		if (comment != null)
			writeHD5DataSpace(file_id, "Comment", 1, new long[]{1}, comment, 7);
		if (dataUnits != null)
			writeHD5DataSpace(file_id, "Units", 1, new long[]{1}, dataUnits, 7);
		writeHD5DataSpace(file_id, "SystemStatus", 1, new long[]{1}, new int[]{systemStatus},
				3);
		writeHD5DataSpace(file_id, "UserStatus", 1, new long[]{1}, new int[]{userStatus},
				3);
	}

	@Override
	protected void readExtraFromHDF5(int file_id)
	throws IOException, HDF5Exception {
		super.readExtraFromHDF5(file_id);
		// A missing Comment or Units dataset reads back as null, mirroring the write side, which
		// skips null values.
		try {
			comment = readHDF5SingleString(file_id, "Comment");
		} catch (HDF5Exception e) {
			comment = null;
		}
		try {
			dataUnits = readHDF5SingleString(file_id, "Units");
		} catch (HDF5Exception e) {
			dataUnits = null;
		}
		// The status reads have no fallback, so a file lacking either dataset makes the whole read
		// fail with HDF5Exception.
		systemStatus = readHDF5SingleInt(file_id, "SystemStatus");
		userStatus = readHDF5SingleInt(file_id, "UserStatus");
	}

	@Override
	public String toString() {
		return "PPF from '" + desc.toString() + "': " + super.toString() + "; " +
				"dataUnits='" + dataUnits + "'; " + 
				"sysStat=" + systemStatus + "; " +
				"usrStat=" + userStatus + "; " +
				"comment = '" + comment + "';";
	}

	final public int getSystemStatusFlag() {
		return systemStatus;
	}

	final public void setSystemStatusFlag(int status) {
		this.systemStatus = status;
	}

	final public int getUserStatusFlag() {
		return userStatus;
	}

	final public void setUserStatusFlag(int status) {
		this.userStatus = status;
	}

	final public String getDataUnits() {
		return dataUnits;
	}

	final public void setDataUnits(String dataUnits) {
		this.dataUnits = dataUnits;
	}

	final public String getComment() {
		return comment;
	}

	final public void setComment(String comment) {
		this.comment = comment;
	}

}
