/*
 * Stand-in: replaces the old native HDF5 Java API (ncsa.hdf.hdf5lib) with an adapter over the
 * pure-Java io.jhdf library, so no native library is needed. Only the calls base.DataMatrix uses
 * exist, with their old int-handle signatures. Files written are real HDF5 files that native HDF5
 * reads.
 */
package ncsa.hdf.hdf5lib;

import io.jhdf.HdfFile;
import io.jhdf.WritableHdfFile;
import io.jhdf.api.Dataset;
import io.jhdf.exceptions.HdfInvalidPathException;

import java.lang.reflect.Array;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import ncsa.hdf.hdf5lib.exceptions.HDF5Exception;
import ncsa.hdf.hdf5lib.exceptions.HDF5LibraryException;
import ncsa.hdf.hdf5lib.exceptions.HDF5SymbolTableException;

import oneLiners.DataConvertPureJava;

/**
 * The HDF5 calls over io.jhdf. Identifiers are keys into a table of objects.
 * A created file collects its datasets in memory, and H5Fclose writes them all.
 * Property lists carry nothing: chunking and deflate are accepted but not applied, so datasets are
 * stored uncompressed. Types are int[] {class, size}.
 */
public class H5 {

	private static final Map<Integer, Object> ids = new HashMap<>();
	private static int nextId = 1000;

	/** The predefined types H5T_NATIVE_INT8 .. H5T_C_S1, as {class, size}. */
	private static final int[][] NATIVE = { {HDF5Constants.H5T_INTEGER, 1}, {HDF5Constants.H5T_INTEGER, 2},
		{HDF5Constants.H5T_INTEGER, 4}, {HDF5Constants.H5T_INTEGER, 8}, {HDF5Constants.H5T_FLOAT, 4}, {HDF5Constants.H5T_FLOAT, 8},
		{HDF5Constants.H5T_STRING, 1} };

	/** A file being created: dataset name to data. */
	private static class NewFile extends LinkedHashMap<String, Object> {
		final String path;
		NewFile(String path) { this.path = path; }
	}

	/** A dataset being created. */
	private static class NewDataset {
		NewFile file;
		String name;
		int[] type;
		long[] dims;
	}

	private static int put(Object o) {
		ids.put(nextId, o);
		return nextId++;
	}

	private static Object get(int id) throws HDF5LibraryException {
		Object o = ids.get(id);
		if (o == null)
			throw new HDF5LibraryException("Invalid HDF5 identifier " + id);
		return o;
	}

	private static int[] type(int id) throws HDF5LibraryException {
		return (id >= HDF5Constants.H5T_NATIVE_INT8 && id <= HDF5Constants.H5T_C_S1)
				? NATIVE[id - HDF5Constants.H5T_NATIVE_INT8] : (int[])get(id);
	}

	public static synchronized int H5Fcreate(String name, int flags, int create_id, int access_id) throws HDF5LibraryException {
		return put(new NewFile(name));
	}

	public static synchronized int H5Fopen(String name, int flags, int access_id) throws HDF5LibraryException {
		try {
			return put(new HdfFile(Paths.get(name)));
		} catch (RuntimeException e) {
			throw new HDF5LibraryException("Cannot open HDF5 file '" + name + "': " + e.getMessage());
		}
	}

	public static synchronized int H5Fclose(int file_id) throws HDF5LibraryException {
		Object f = get(file_id);
		ids.remove(file_id);
		try {
			if (f instanceof HdfFile) {
				((HdfFile)f).close();
			} else {
				NewFile nf = (NewFile)f;
				try (WritableHdfFile w = HdfFile.write(Paths.get(nf.path))) {
					for (Map.Entry<String, Object> e : nf.entrySet())
						w.putDataset(e.getKey(), e.getValue());
				}
			}
		} catch (RuntimeException e) {
			throw new HDF5LibraryException("HDF5 file close failed: " + e.getMessage());
		}
		return 0;
	}

	public static synchronized int H5Screate_simple(int rank, long[] dims, long[] maxdims) throws HDF5LibraryException {
		return put(dims.clone());
	}

	public static synchronized int H5Sclose(int space_id) throws HDF5LibraryException {
		ids.remove(space_id);
		return 0;
	}

	public static synchronized int H5Sget_simple_extent_ndims(int space_id) throws HDF5LibraryException {
		return ((long[])get(space_id)).length;
	}

	public static synchronized int H5Sget_simple_extent_dims(int space_id, long[] dims, long[] maxdims) throws HDF5LibraryException {
		long[] d = (long[])get(space_id);
		System.arraycopy(d, 0, dims, 0, d.length);
		if (maxdims != null)
			System.arraycopy(d, 0, maxdims, 0, d.length);
		return d.length;
	}

	public static synchronized int H5Pcreate(int type) throws HDF5LibraryException {
		return HDF5Constants.H5P_DEFAULT;
	}

	public static synchronized int H5Pset_chunk(int plist, int ndims, long[] dim) throws HDF5LibraryException {
		return 0;
	}

	public static synchronized int H5Pset_deflate(int plist, int level) throws HDF5LibraryException {
		return 0;
	}

	public static synchronized int H5Pclose(int plist) throws HDF5LibraryException {
		return 0;
	}

	public static synchronized int H5Tcopy(int type_id) throws HDF5LibraryException {
		return put(type(type_id).clone());
	}

	/** Sets the size of a copied type; the predefined types cannot be changed. */
	public static synchronized int H5Tset_size(int type_id, int size) throws HDF5LibraryException {
		((int[])get(type_id))[1] = size;
		return 0;
	}

	public static synchronized int H5Tclose(int type_id) throws HDF5LibraryException {
		ids.remove(type_id);
		return 0;
	}

	public static synchronized int H5Tget_class(int type_id) throws HDF5LibraryException {
		return type(type_id)[0];
	}

	public static synchronized int H5Tget_size(int type_id) throws HDF5LibraryException {
		return type(type_id)[1];
	}

	public static synchronized int H5Dcreate(int loc_id, String name, int type_id, int space_id, int create_plist_id) throws HDF5LibraryException {
		NewDataset d = new NewDataset();
		d.file = (NewFile)get(loc_id);
		d.name = name.startsWith("/") ? name.substring(1) : name;
		d.type = type(type_id);
		d.dims = (long[])get(space_id);
		return put(d);
	}

	/** @throws HDF5SymbolTableException if the file has no dataset called name. */
	public static synchronized int H5Dopen(int loc_id, String name) throws HDF5LibraryException {
		HdfFile f = (HdfFile)get(loc_id);
		try {
			return put(f.getDatasetByPath(name));
		} catch (HdfInvalidPathException e) {
			throw new HDF5SymbolTableException("No dataset '" + name + "' in " + f.getFile());
		}
	}

	public static synchronized int H5Dclose(int dataset_id) throws HDF5LibraryException {
		ids.remove(dataset_id);
		return 0;
	}

	public static synchronized int H5Dget_space(int dataset_id) throws HDF5LibraryException {
		int[] d = ((Dataset)get(dataset_id)).getDimensions();
		long[] dims = new long[d.length];
		for (int i = 0; i < d.length; i++)
			dims[i] = d[i];
		return put(dims);
	}

	/** The type of a stored dataset. HDF5 class numbers are kept, so an unsupported class (e.g.
	 * compound or variable length) matches none of H5T_INTEGER, H5T_FLOAT or H5T_STRING. */
	public static synchronized int H5Dget_type(int dataset_id) throws HDF5LibraryException {
		io.jhdf.object.datatype.DataType t = ((Dataset)get(dataset_id)).getDataType();
		return put(new int[] { t.getDataClass(), t.getSize() });
	}

	/** Stores the data of a dataset being created. A string type takes a byte[] of NUL-padded
	 * entries of the type's size, as DataMatrix flattens them. */
	public static synchronized int H5Dwrite(int dataset_id, int mem_type_id, int mem_space_id, int file_space_id,
			int xfer_plist_id, Object buf) throws HDF5Exception {
		NewDataset d = (NewDataset)get(dataset_id);
		Object data = buf;
		if (d.type[0] == HDF5Constants.H5T_STRING) {
			int[] dims = new int[d.dims.length];
			for (int i = 0; i < dims.length; i++)
				dims[i] = (int)d.dims[i];
			data = Array.newInstance(String.class, dims);
			DataConvertPureJava.unflattenStrings((byte[])buf, 0, data, d.type[1]);
		}
		d.file.put(d.name, data);
		return 0;
	}

	/** Reads a whole dataset into buf, an array of its shape, or for strings a byte[] that takes
	 * NUL-padded entries of the stored size. */
	public static synchronized int H5Dread(int dataset_id, int mem_type_id, int mem_space_id, int file_space_id,
			int xfer_plist_id, Object buf) throws HDF5Exception {
		Dataset d = (Dataset)get(dataset_id);
		try {
			if (d.getDataType().getDataClass() == HDF5Constants.H5T_STRING)
				DataConvertPureJava.flattenAndNullPadStrings((byte[])buf, 0, d.getData(), d.getDataType().getSize());
			else
				copy(d.getData(), buf);
		} catch (RuntimeException e) {
			throw new HDF5LibraryException("Cannot read dataset " + d.getPath() + ": " + e);
		}
		return 0;
	}

	private static void copy(Object src, Object dst) {
		if (src instanceof Object[]) {
			Object[] s = (Object[])src;
			for (int i = 0; i < s.length; i++)
				copy(s[i], Array.get(dst, i));
		} else
			System.arraycopy(src, 0, dst, 0, Array.getLength(src));
	}
}
