/*
 * Stand-in: replaces the old native HDF5 Java API (ncsa.hdf.hdf5lib) with an adapter over the
 * pure-Java io.jhdf library.
 */
package ncsa.hdf.hdf5lib.exceptions;

/** An error reported by the HDF5 library, e.g. a bad identifier or an unreadable file. */
public class HDF5LibraryException extends HDF5Exception {
	public HDF5LibraryException(String message) {
		super(message);
	}
}
