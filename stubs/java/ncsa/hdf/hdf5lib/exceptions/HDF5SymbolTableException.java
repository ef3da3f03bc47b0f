/*
 * Stand-in: replaces the old native HDF5 Java API (ncsa.hdf.hdf5lib) with an adapter over the
 * pure-Java io.jhdf library.
 */
package ncsa.hdf.hdf5lib.exceptions;

/** A named object (dataset) is not in the file. */
public class HDF5SymbolTableException extends HDF5LibraryException {
	public HDF5SymbolTableException(String message) {
		super(message);
	}
}
