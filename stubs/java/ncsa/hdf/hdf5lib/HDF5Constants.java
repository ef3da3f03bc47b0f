/*
 * Stand-in: replaces the old native HDF5 Java API (ncsa.hdf.hdf5lib) with an adapter over the
 * pure-Java io.jhdf library. Only the constants the project uses exist. They are compile-time ints,
 * so nothing is loaded when DataMatrix initialises its lookup tables.
 */
package ncsa.hdf.hdf5lib;

/** HDF5 constants. The type classes keep their HDF5 values; the others are identifiers of this adapter. */
public class HDF5Constants {
	public static final int H5T_INTEGER = 0, H5T_FLOAT = 1, H5T_STRING = 3;
	public static final int H5T_NATIVE_INT8 = 10, H5T_NATIVE_INT16 = 11, H5T_NATIVE_INT32 = 12,
		H5T_NATIVE_INT64 = 13, H5T_NATIVE_FLOAT = 14, H5T_NATIVE_DOUBLE = 15, H5T_C_S1 = 16;
	public static final int H5P_DEFAULT = 0, H5P_DATASET_CREATE = 20, H5S_ALL = 0;
	public static final int H5F_ACC_RDONLY = 0, H5F_ACC_TRUNC = 2;
}
