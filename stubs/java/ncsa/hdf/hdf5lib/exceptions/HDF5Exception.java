/*
 * Stand-in: replaces the old native HDF5 Java API (ncsa.hdf.hdf5lib) with an adapter over the
 * pure-Java io.jhdf library.
 */
package ncsa.hdf.hdf5lib.exceptions;

/** Base of the HDF5 errors. */
public class HDF5Exception extends Exception {
	public HDF5Exception(String message) {
		super(message);
	}
}
