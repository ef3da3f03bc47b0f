package base;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Array;

import ncsa.hdf.hdf5lib.H5;
import ncsa.hdf.hdf5lib.HDF5Constants;
import ncsa.hdf.hdf5lib.exceptions.HDF5Exception;
import ncsa.hdf.hdf5lib.exceptions.HDF5LibraryException;
import ncsa.hdf.hdf5lib.exceptions.HDF5SymbolTableException;

import oneLiners.DataConvertPureJava;

/** Code representing a multi-dimensional matrix of data. The following
 * data types are supported: signed byte, short, integer, long, float, double and String.
 * 
 * This class also provides the ability to write to and read off disk (in an HDF5 file format).
 */

public class DataMatrix {
	
	/** Threshold for when to produce a warning if string data is marshalled 
	 * into a monolithic byte array. 
	 */
	public static final long DATA_LENGTH_WARNING = 128*1024*1024;

	/**
	 * These values index toHDF5Class, toHDF5Size, toHDF5Native, toJavaClass and toString, so their
	 * order must match every lookup table.
	 */
	public static final int TYPE_INVALID = 0, TYPE_BYTE = 1,TYPE_SHORT = 2,TYPE_INT = 3, 
		TYPE_LONG = 4, TYPE_FLOAT = 5, TYPE_DOUBLE = 6, TYPE_STRING = 7;
	
	/** If set, then compression will be performed when the dataset is written. */
	protected boolean enableCompression = true;
    
    /** Look up table converting the DataType to the HDF5 type class */
    private final int[] toHDF5Class = new int[] { -1,
            HDF5Constants.H5T_INTEGER, HDF5Constants.H5T_INTEGER,HDF5Constants.H5T_INTEGER,
    		HDF5Constants.H5T_INTEGER,HDF5Constants.H5T_FLOAT,HDF5Constants.H5T_FLOAT,-1
    };

    /** Look up table converting the DataType to the HDF5 type size in bytes */
    private final int[] toHDF5Size = new int[] { -1, 1, 2,4,8,4,8,-1 };
    
    /** Look up table converting DataType to HDF5 NATIVE dtype */
    private final int[] toHDF5Native = new int[] { -1,
    		HDF5Constants.H5T_NATIVE_INT8, HDF5Constants.H5T_NATIVE_INT16,
    		HDF5Constants.H5T_NATIVE_INT32,HDF5Constants.H5T_NATIVE_INT64,
    		HDF5Constants.H5T_NATIVE_FLOAT,HDF5Constants.H5T_NATIVE_DOUBLE,-1
        };
    
    /** Look up table converting DataType to Java class */
    private final Class<?>[] toJavaClass = new Class[] { null,byte.class,short.class,int.class,long.class,float.class,double.class,String.class };
    
    /** Look up table converting from datatype to textual description for debugging */
	private final String[] toString = new String[] {
			"Invalid/Untyped", "Byte(8-bit)", "Short(16-bit)", "Int(32-bit)", "Long(64-bit)", "Float(32-bit)", "Double(64-bit)", "String"
		};
	
	/** The rank (i.e. number of dimensions) of this DataMatrix. Set to -1 while loading from a file. */
	private int rank;
	
	/** The size of each dimension */
	private long dims[];
	
	/** The actual data in the matrix, could be 1, 2, or n dimensional. Use getRank() to find dimensionality */
	private Object data;

	/** The coordinates, one element for each dimension. If no coordinate system is set, coord[i] is null */
	private Object coords[];
	
	/** Indicates the real data type of the data array. One of the type constants TYPE_* */
	private int dataType;

	/** Coordinate types. One of the type constants TYPE_* */
	private int[] coordTypes;
	
	/** Construct an empty DataMatrix. */
	public DataMatrix() {
		// The no-argument form leaves rank 0 and data, dims, coords and coordTypes all null.
		dataType = TYPE_INVALID;
	}
	
	
	/** Create a string description of this datamatrix */
	public String toString() {
		// The toString table is indexed by dataType. During a load, rank is -1.
		String str = rank+"D Data Matrix of type "+toString[dataType]; 
		if (data==null)
			str+=", Null Data";
		if (dims!=null) {
			str+=" ("+dims[0];
			for (int i=1;i<rank;i++)
				str+="x"+dims[i];
			str+=")";
		} else
			str+=", No dims";
		if (coordTypes!=null && coords!=null) {
			str+=", coords:";
			for (int i=0;i<rank;i++)
				if (coords[i]!=null)
					str+=" "+i+"="+toString[coordTypes[i]]+"("+Array.getLength(coords[i])+")";
		} else {
			str+=", Null coords/coordTypes";
		}
		return str;		
	}
	
	/** Construct A data matrix with given rank */
	public DataMatrix(int rank) {
		dataType = TYPE_INVALID;
		// Only the arrays are sized here. dims stays all zeros and dataType invalid until data is
		// attached.
		this.rank = rank;
		dims = new long[rank];
		coords = new Object[rank];
		coordTypes = new int[rank];
	}
	
	/** Construct a DataMatrix using the given data and coordinate arrays.
	 * No defensive copy is made, so any subsequent modifications to the data or
	 * coords arrays will break the consistency of this DataMatrix.
	 * @param data The multi-dimensional data array. Represented as an Object, because 
	 * it is typical that the caller will pass [][], or [][][] etc. These will be implicitly cast to Object.
	 * @param coords The coordinates in an object array. For a 1D array, this can be coords[0]=[0,1,2,3,4] or
	 * Object[1].coords[0] = [0,1,2,3,4]. However, you need to pass something for each dimension. 
	 * If you leave coords[i]=null, then you need to pass null for coords[i]. 
	 */
	public DataMatrix(Object data, Object coords[]) {
		dataType = TYPE_INVALID;
		initFromDataAndCoords(data,coords);
	}
	
	/** An equivalent constructor to DataMatrix(Object, Object[]), but with an additional flag 
	 * for the length mismatch suppression feature. See initFromDataAndCoords */
	public DataMatrix(Object data, Object coords[], boolean ignoreLengthMismatch) {
		dataType = TYPE_INVALID;
		initFromDataAndCoords(data,coords,ignoreLengthMismatch);		
	}	
	
	/** Initialise a datamatrix from the given data and coordinates arrays.
	 * No defensive copy is made, so any subsequent modifications to the data or
	 * coords arrays will break the consistency of this DataMatrix.
	 * @param data The multi-dimensional data array. Represented as an Object because it is typical that
	 * the caller will pass [][] or [][][] etc. implicitly cast to Object.
	 * @param coords The coordinates in an object array. For a 1D array, this can be coords[0]=[0,1,2,3,4] or
	 * Object[1].coords[0] = [0,1,2,3,4].
	 */
	public void initFromDataAndCoords(Object data, Object coords[]) {
		initFromDataAndCoords(data,coords,false);
	}


	/** Initialise a datamatrix from the given data and coordinates arrays.
	 * No defensive copy is made, so any subsequent modifications to the data or
	 * coords arrays will break the consistency of this DataMatrix.
	 * @param data The multi-dimensional data array. Represented as an Object because it is typical that
	 * the caller will pass [][] or [][][] etc. implicitly cast to Object. 
	 * @param coords The coordinates in an object array. For a 1D array, this can be coords[0]=[0,1,2,3,4] or
	 * Object[1].coords[0] = [0,1,2,3,4]. However, you need to pass something for each dimension: 
	 * even if coords[i] is null, you must pass null for coords[i].
	 * @param ignoreLengthMismatch If this is set, then coordinate array lengths are permitted
	 * to differ from the data dimension size.
	 * 
	 */
	public void initFromDataAndCoords(Object data, Object coords[], boolean ignoreLengthMismatch) {
		this.data = data;
		
		int[] ret = getObjectRankAndType(this.data);
		this.rank = ret[0];
		this.dataType = ret[1];
		
		// One entry per dimension is required, with null where a dimension has no coordinates.
		if (coords.length != this.rank)
			throw new IllegalArgumentException("Expecting coords[] to have same number of elements as rank of data");

		this.coords = new Object[this.rank];
		this.coordTypes = new int[this.rank];
		this.dims = new long[this.rank];
		// dims must be filled before the setCoords loop, since setCoords checks each coordinate
		// length against dims[dim].
		getObjectDims(data, this.dims);
		
		for (int i=0;i<this.rank;i++) {		
			setCoords(i,coords[i],ignoreLengthMismatch);
		}
	}
	
	/** Create a new DataMatrix from the given data (coordinates unknown). 
	 * No defensive copy is made, so any subsequent modifications to the data array	
	 * will break the consistency of this DataMatrix.
	 */
	public DataMatrix(Object data) {
		dataType = TYPE_INVALID;
		initFromData(data);
	}
	

	/** Create a new datamatrix from the given data (coordinates unknown)
	 * No defensive copy is made, so any subsequent modifications to the data array	
	 * will break the consistency of this DataMatrix.
	 */
	public void initFromData(Object data) {
		int noDims[];
		
		noDims = DataMatrix.getObjectRankAndType(data);
		this.data = data;
		
		this.rank = noDims[0];
		this.dataType = noDims[1];
		this.coords = new Object[this.rank];
		this.coordTypes = new int[this.rank];
		this.dims = new long[this.rank];
		DataMatrix.getObjectDims(data,dims);
	}
	
	/** Load the DataMatrix from an HDF5 disk file.
	 * @param fileName The file name to read a DataMatrix from.
	 * @throws IOException should the file not be readable or not be a valid DataMatrix file.
	 */
	public DataMatrix(String fileName) throws IOException {
		dataType = TYPE_INVALID;
		loadFromHD5(fileName);
	}
	/** Get the rank of this DataMatrix */
	public final int getRank() {
		return rank;
	}
	
	/** Get the dimensions of the data matrix, i.e. the size of each dimension, an array rank
	 * elements long
	 */
	public final long[] getDims() {
		return dims;
	}
	
	/** Get the coordinates of all the data, this is an array rank elements long. Some entries can be null,
	 * indicating there is no coordinates on this data (i.e. given by index). Do not modify these, or the result is 
	 * undefined.
	 * @see getCoords(int) for a faster method if only one dimension's coordinates are required.
	 */
	public final Object[] getAllCoords() {
		return coords;
	}
	
	/** Get the coordinates for the specified dimension. May return null
	 * if this dimension does not have any coordinate system. Do not modify the results.
	 * @param dim Value in the range 0..rank-1
	 * @see getAllCoords() for the whole lot.
	 */
	public final Object getCoords(int dim) {
		return coords[dim];
	}
	
	/** This method returns the actual data array in this block. It is returned as a plain object,
	 * because it is not possible in Java to use any more advanced type. If you know it is a specific 
	 * type, you (the caller) can cast it to (double[][]) or (byte[][]) etc. 
	 * <br>
	 * Each additional dimension Dim[i] represents an array of Dim[i-1]'s, the same way
	 * Java multi-dimensional arrays are represented. So the length of the array "data"
	 * is the length of the first dimension. data[0].length is the length of the second dimension.
	 *
	 * @return The actual data array, e.g. double[][][] for a 3D matrix.
	 */
	public final Object getData() {
		return data;
	}
	
	/** Although the DataMatrix stores data of various native types, it is often more useful to 
	 * force the data into a standardised type, e.g. double.
	 * You can force it to a new type with this call.
	 * @param type The element class of the returned array, e.g. double.class
	 * @return A converted copy of the data array, e.g. double[][][] for a 3D matrix.
	 */	
	public final Object getDataAsType(Class<?> type) {
		// Array.newInstance takes int sizes, so each long dimension is narrowed.
		int iDims[] = new int[rank];
		for(int i=0;i<rank;i++)
			iDims[i] = (int)dims[i];

		// This is always a new array of the requested element class; the stored data is not
		// changed.
		Object dest = Array.newInstance(type, iDims);
		DataConvertPureJava.convertMultiDimArray(data, dest);
	
		return dest;
		
	}
	
	/** Get the coordinates array for the specified dimension, as a 1D array of the specified type.
	 * This makes a copy of the 1D coordinates array.
	 * @param dim Value in the range 0..rank-1
	 * @param type The element class of the returned array, e.g. double.class
	 * @see getAllCoords() for the whole lot.
	 */
	public final Object getCoordsAsType(int dim, Class<?> type) {
		// coords[dim] must be non-null for this dimension.
		Object dest = Array.newInstance(type,Array.getLength(coords[dim]));
		DataConvertPureJava.convert1DArray(coords[dim],dest);
		return dest;
	}
	
	
	/** Attaches, or updates, the coordinate system for this DataMatrix 
	 * No defensive copy is made, so any subsequent modifications to the coords
	 * will break the consistency of this DataMatrix
	 */
	public final void setCoords(int dim, Object coords) {
		setCoords(dim, coords, false);
	}

	public final void setCoords(int dim, Object coords, boolean ignoreLengthMismatch) {
		long coordLen=0;
		
		// Null checks
		if (coords == null) {
			coordTypes[dim] = TYPE_INVALID;
			return;
		}
		
		if ((coords instanceof byte[])) {
			coordTypes[dim] = TYPE_BYTE;
		} else
		if ((coords instanceof int[])) {
			coordTypes[dim] = TYPE_INT;
		} else
		if ((coords instanceof short[])) {
			coordTypes[dim] = TYPE_SHORT;
		} else
		if ((coords instanceof long[])) {
			coordTypes[dim] = TYPE_LONG;
		} else
		if ((coords instanceof float[])) {
			coordTypes[dim] = TYPE_FLOAT;
		} else
		if ((coords instanceof double[])) {
			coordTypes[dim] = TYPE_DOUBLE;
		}
		else if ((coords instanceof String[])) {
			coordTypes[dim] = TYPE_STRING;
		}
		else {
			throw new java.lang.IllegalArgumentException("Unsupported type");
		}
		coordLen = Array.getLength(coords);
			
		// A coordinate array must have exactly dims[dim] entries unless ignoreLengthMismatch is
		// set.
		if (coordLen != dims[dim] && !ignoreLengthMismatch) {
			throw new java.lang.IllegalArgumentException("Length of coords array ("+coordLen+
					")for dimension "+dim+" does not match dimension size "+dims[dim]);
		}
		this.coords[dim] = coords;
	}
	

	/** Work out the type and rank of the given data array.
	 * This is useful for the boilerplate code in class constructors.
	 * @param obj The object to describe, e.g. int[][]
	 * @return int[] {rank,datatype}
	 * @see DataMatrix.TYPE_*
	 */
	public static final int[] getObjectRankAndType(Object obj) {
		Object nextLevel;
		int type, rank;
		//Find out if the object is a multidimensional array of type T_*
		nextLevel = obj;
		rank = 1;
		type = TYPE_INVALID;
		// Descends through element [0] of each level, so an empty outer array throws and a ragged
		// array is described by its first row only. Rank starts at 1 because the innermost
		// primitive array is itself one level.
		while (nextLevel instanceof Object[]) {
			nextLevel = ((Object[])nextLevel)[0];
			rank++;
		}

		if ( nextLevel instanceof String )
			{
				type = TYPE_STRING;
				// A String is an Object, not an array, so String[2][3] counts three levels before
				// reaching a String. Dropping one gives rank 2, matching the primitive case.
				rank--;  // We have to make a special 'ignore string' exception.
			}
			else if (nextLevel instanceof byte[]) {
				type = TYPE_BYTE;
		} else if (nextLevel instanceof short[]) {
			type = TYPE_SHORT;
		} else if (nextLevel instanceof int[]) {
			type = TYPE_INT;
		} else if (nextLevel instanceof long[]) {
				type = TYPE_LONG;
		} else if (nextLevel instanceof float[]) {
				type = TYPE_FLOAT;
		} else if (nextLevel instanceof double[]) {
				type = TYPE_DOUBLE;
		}
		else {
			throw new java.lang.IllegalArgumentException("Unsupported type");
		}
		return new int[]{rank,type};
	}
	
	/** Work out the dimensions of the array and pass them back in dims[] and as a function return value.
	 * You should call getObjectRankAndType first, in order to make sure you can safely cast the 
	 * result.
	 * It is up to the caller to ensure that dims and obj.rank are consistent
	 * @return Total number of elements in this multi-dimensional array
	 */
	public static final long getObjectDims(Object obj, long[] dims) {
		Object nextLevel;
		int rank;
		long nEntries=1;

		nextLevel = obj;
		rank = dims.length;
		
		// Like the rank probe, each level is measured through element [0], so the matrix is
		// assumed rectangular. A 2x3 int[][] gives dims {2,3} and returns 6, while any zero-length
		// level, even the innermost, makes Array.get(...,0) throw.
		for (int i=0;i<rank;i++) {
			dims[i] = Array.getLength(nextLevel);
			// On the last level this reads an element of the innermost array, and that value is
			// discarded.
			nextLevel = Array.get(nextLevel,0);
			nEntries*=dims[i];
		}
		
		return nEntries;
	}
	
	
	// Loading/save functions
	
	/** Subclasses can override this to write out extra information
	 * to the file specified by the file_id variable.
	 * @param file_id The ID of an open HDF5 file
	 */
	protected void writeExtraToHDF5(int file_id) throws HDF5LibraryException,IOException,HDF5Exception {
		// Do nothing
	}

	/** Subclasses can override this to load extra information.
	 */
	protected void readExtraFromHDF5(int file_id) throws HDF5LibraryException,IOException,HDF5Exception {
		// Do nothing
	}
	
	/** HDF5 requires paths to be present before attempting to write a file to that path. This function will
	 * create the given paths. The fileName argument should contain the desired local filename. It must not be a directory. If you
	 * pass in some filename "test.mat" with no path, then, this function will have no action.
	 */
	private static void makePath(String fileName) {
		// Only '/' is split on, because fileNameFixup has already turned '\' into '/'. For
		// "out/run1/x.h5" the directory "out/run1" is created. An absolute "/a/b.h5" yields a
		// leading empty piece, so "/a" is created.
		String bits[] = fileName.split("\\/"); // Recall splits take regex expressions. [/] also works.		
		int i;
		if (bits.length<=1) // is it path/to/filename or just filename?
			return;
		StringBuffer dir = new StringBuffer("");
		for (i=0;i<bits.length-1;i++) // Ignore filename at end: Just want path.
		{
			if (i>0)
				dir.append("/");
			dir.append(bits[i]);
		}
		// The boolean result of mkdirs is ignored, so an existing directory is not an error here.
		new File(dir.toString()).mkdirs(); // Synchronous, will block until completed
	}
	
	/** Write the data matrix to a disk file in HDF5 format.
	 * It will be compressed if compression is enabled.
	 * @param fileName The name of the file to create.
	 * Note that you cannot pass a file handle to this routine.
	 * @throws IOException If anything went wrong. In this event, the state of the fileName's contents are undefined.
	 * @see loadFromHD5(String).
	 */
	public final void writeToHD5(String fileName) throws IOException
	{
		// Normalising first lets makePath split on '/' alone. loadFromHD5 applies the same fixup,
		// so a given name maps to the same file for both writing and reading.
		fileName = fileNameFixup(fileName);

		int file_id;
		
		makePath(fileName);
		
		// Do the write. We create datasets in the format
		// /data -> main data array
		// /coord<dim> -> coordinates array[s] for each data dimension.
		try {
			// H5F_ACC_TRUNC would overwrite an existing file anyway; the delete result is ignored.
			new File(fileName).delete(); // ignore the return result
			file_id = H5.H5Fcreate (fileName, HDF5Constants.H5F_ACC_TRUNC, HDF5Constants.H5P_DEFAULT, HDF5Constants.H5P_DEFAULT);
			try {
			
			// The dataset names "/data" and "/coord<i>" must match the names loadFromHD5 reads
			// back.
			writeHD5DataSpace(file_id, "/data", rank, dims, data, dataType);

			for (int i=0;i<rank;i++) {
				if (coords[i] != null) {
					// Dimensions without coordinates get no dataset; loading treats a missing
					// "/coord<i>" as no coordinates.
					writeHD5DataSpace(file_id, "/coord"+i, 1, new long[]{Array.getLength(coords[i])}, coords[i], coordTypes[i]);
				}
			}
						
			// Called while the file is still open, after the base datasets are written.
			writeExtraToHDF5(file_id);
			
			} finally {
			H5.H5Fclose (file_id);
			}
		}
		catch (HDF5Exception e) // Convert this to the more common java I/O exception for client handling.
		{
			throw new IOException(e);
		}
		
	}	
	
	/** Write out the dataSpace as name in the file for file_id. */
	protected final void writeHD5DataSpace(int file_id, String name, int rank, long[] dims, Object data, int dataType) throws IOException
	{
		int dataspace_id=-1;
		int dataset_id=-1;
		int type_id=-1;
		int plist_id = HDF5Constants.H5P_DEFAULT;
		
		// Null data writes nothing and creates no dataset.
		if (data==null)
			return;
		
		if (dataType==TYPE_INVALID) {
			throw new java.lang.IllegalArgumentException("No data type for non-null data");
		}
		
		try {
			Object dataToWrite;
			
			// Special mangling for string data
			if (dataType == TYPE_STRING) {
				// Strings are stored as one fixed-width C string type, every entry null-padded to
				// the longest. A 10x20 array whose longest string is 8 characters needs 8*10*20 =
				// 1600 bytes.
				int maxLen = DataConvertPureJava.getMaxStringLength(data);
				// Allocate a big byte array to hold all of this data in "flattened and null padded" mode
				long totalBytes = maxLen;
				for (int i=0;i<rank;i++)
					totalBytes*=dims[i];
				
				// Only warns: 128 MiB is 134,217,728 bytes, and the allocation still goes ahead.
				if (totalBytes > DATA_LENGTH_WARNING) {
					System.err.println("WARNING: DataMatrix is attempting to build "+totalBytes+" bytes of string data!!");
				}
				byte[] stringData = new byte[(int)totalBytes];
				
				int bytesDone = DataConvertPureJava.flattenAndNullPadStrings(stringData, 0, data, maxLen);
				// The flattened buffer must be filled exactly, otherwise the bytes would not line
				// up with rank, dims and maxLen.
				if (bytesDone != totalBytes) {
					throw new RuntimeException("Byte count mismatch when flattening strings. Total size should be "+
							totalBytes+" but "+bytesDone+" bytes were encoded.");
				}
				// H5T_C_S1 is copied before resizing, so the predefined type itself is not
				// altered.
				type_id = H5.H5Tcopy (HDF5Constants.H5T_C_S1);
				H5.H5Tset_size (type_id, maxLen);
				dataToWrite = stringData;
			} else {
				type_id = toHDF5Native[dataType];
				dataToWrite = data;				
			}
			
			// Create the dataspace
			dataspace_id = H5.H5Screate_simple(rank, dims, null);
			
			
			// Create the data set

			if (enableCompression) {
				plist_id = H5.H5Pcreate (HDF5Constants.H5P_DATASET_CREATE);
				// The chunk size equals the full dims, so the whole dataset is one chunk, deflated
				// at level 6.
				H5.H5Pset_chunk (plist_id, rank, dims);
				H5.H5Pset_deflate (plist_id, 6);
			} else {
				plist_id = HDF5Constants.H5P_DEFAULT;
			}
						
			dataset_id = H5.H5Dcreate (file_id, name, type_id, dataspace_id, plist_id);
			
			// Write the data
			try {

				// Write the data. No interesting data transfer options are defined.
				H5.H5Dwrite(dataset_id,
						type_id,
						HDF5Constants.H5S_ALL, HDF5Constants.H5S_ALL,
						HDF5Constants.H5P_DEFAULT, dataToWrite);
			} catch (HDF5Exception e) {
				throw new IOException(e);
			}
		} catch (HDF5Exception e) { 
			throw new IOException(e);
		}
		finally {
			try {
				// Close failures are only reported, so an error from the write itself is what
				// reaches the caller.
				if (dataType == TYPE_STRING && type_id >= 0)
					H5.H5Tclose (type_id);
				if (plist_id != HDF5Constants.H5P_DEFAULT)
					H5.H5Pclose (plist_id);
				H5.H5Dclose (dataset_id);
				H5.H5Sclose (dataspace_id);
			} catch (HDF5LibraryException e) {
				System.err.println("WARNING: HDF5 Dataspace/Dataset close failed");
			}
		}	

	}
	

	/** Read the dataSpace as name in the file for file_id. 
	 * @return Object[] {DataMatrix.TYPE_* , long[] dims, data array }
	 */
	protected final Object[] readHD5DataSpace(int file_id, String name) throws IOException,HDF5Exception
	{
		Object data;
		int dataspace_id=-1;
		int dataset_id=-1;
		long[] dims;
		int rank;
		Integer dataType = TYPE_INVALID;
		int type_id = -1;
		
		try {
			
			dataset_id = H5.H5Dopen (file_id, name);
			dataspace_id = H5.H5Dget_space(dataset_id);

			// Find out about this data set
			rank = H5.H5Sget_simple_extent_ndims(dataspace_id);			
			
			dims = new long[rank];
			H5.H5Sget_simple_extent_dims (dataspace_id, dims, null);
			// Find the type_id for this extent.
			type_id = H5.H5Dget_type(dataset_id);
			int type_class = H5.H5Tget_class(type_id);
			int type_size = H5.H5Tget_size(type_id);

			if (type_class == HDF5Constants.H5T_STRING)
			{
				// type_size is the fixed width of each stored string, so the buffer is that width
				// times the element count, mirroring the write side.
				long totalBytes = type_size;
				for (int i=0;i<rank;i++)
					totalBytes*=dims[i];
				
				if (totalBytes > DATA_LENGTH_WARNING) {
					System.err.println("WARNING: DataMatrix is attempting to build "+totalBytes+" bytes of string data!!");
				}
				byte[] stringData = new byte[(int)totalBytes];
				
				H5.H5Dread(dataset_id, type_id, HDF5Constants.H5S_ALL, HDF5Constants.H5S_ALL,
						HDF5Constants.H5P_DEFAULT, stringData);
				int iDims[] = new int[rank];
				for(int i=0;i<rank;i++)
					iDims[i] = (int)dims[i];

				data = Array.newInstance(String.class, iDims);

				// Every byte of the buffer must be consumed; a different count means the widths
				// and dims disagree.
				int bytesDone = DataConvertPureJava.unflattenStrings(stringData, 0, data, type_size);
				if (bytesDone != totalBytes) {
					throw new RuntimeException("Byte count mismatch when unflattening strings. Total size was "+
							totalBytes+" but "+bytesDone+" bytes were extracted.");
				}
				dataType = TYPE_STRING;
			} else // as opposed to strings
			{
				
				// Work out if it is short/int/float etc. by matching type class and size.
				for(dataType=0;dataType<toHDF5Class.length;dataType++)
				{
					if (type_class == toHDF5Class[dataType] && type_size == toHDF5Size[dataType])
						break;
				}
				// Falling out of the loop leaves dataType equal to the table length (8), meaning
				// no entry matched.
				if (dataType>=toHDF5Class.length)
				{
					dataType = TYPE_INVALID;
					throw new java.lang.RuntimeException("Unknown data type "+type_id+" in HDF5 file.");
				}
				
				int iDims[] = new int[rank];
				for(int i=0;i<rank;i++)
					iDims[i] = (int)dims[i];

				data = Array.newInstance(toJavaClass[dataType], iDims);
				H5.H5Dread(dataset_id,
						type_id,
						HDF5Constants.H5S_ALL, HDF5Constants.H5S_ALL,
						HDF5Constants.H5P_DEFAULT, data);
			}
		} finally
		{
			try {
				if (type_id >= 0)
					H5.H5Tclose (type_id);
				H5.H5Dclose (dataset_id);
				H5.H5Sclose (dataspace_id);
			} catch(HDF5Exception e)
			{
				System.err.println("WARNING: HDF5 dataspace/dataset close failed");
			}
		}
		// Return Object[] {DataMatrix.TYPE_* INTEGER,dims as long[] array, data as real data type[]}		
		return new Object[] { dataType, dims, data};
	}
	
	/**
	 * Read a single string from an HDF5 file. The HDF file must contain either a string
	 * or a string[1] at the path 'name'. 
	 * @return The String property
	 * @throws IOException File read problems
	 * @throws HDF5Exception */
	protected String readHDF5SingleString(int file_id, String name) throws IOException, HDF5Exception
	{
		Object[] ret = this.readHD5DataSpace(file_id, name);
		// Accepts either a bare String or a one-element String[]; anything else throws.
		if (ret[2] instanceof String)
			return (String)ret[2];
		else if (ret[2] instanceof String[] && ((String[])ret[2]).length == 1)
			return ((String[])ret[2])[0];
		else
			throw new java.lang.RuntimeException("HDF5 dataset '"+name+"' isn't a String or String[1]");
	}

	/**
	 * Read a single integer from an HDF5 file. The HDF file must contain either a int
	 * or a int[1] at the path 'name'. 
	 * @return The int property
	 * @throws IOException File read problems
	 * @throws HDF5Exception */
	protected int readHDF5SingleInt(int file_id, String name) throws IOException, HDF5Exception {
		Object[] ret = this.readHD5DataSpace(file_id, name);
		if (ret[2] instanceof Integer)
			return (Integer)ret[2];
		else if (ret[2] instanceof int[] && ((int[])ret[2]).length == 1)
			return ((int[])ret[2])[0];
		else
			throw new java.lang.RuntimeException("HDF5 dataset '"+name+"' isn't int or int[1]");
	}
	
	/** Fix up a filename, i.e. replace \ with / and other such things.
	 * Bear in mind, \ is a java escape character: If you use \\ in a java string, it unpacks to \, 
	 * which you can pass into regex expressions to represent a literal \
	 * @param in The filename to sanitise
	 * @return The fixed up sanitised file name
	 */
	private static String fileNameFixup(String in) {		
		String tmp;
		
		// Normalise paths to / separators and collapse repeated separators
		in = in.replaceAll("\\\\","/");
		// One pass only halves a run of separators ("////" becomes "//"), so this repeats until
		// the length stops shrinking.
		do {
			tmp = in;
			in = tmp.replaceAll("//","/");
		} while (in.length()<tmp.length()); // keep going until can't get smaller.
			
		// Replace characters that are awkward in file names
		in = in.replaceAll("\\<","_lt_");
		in = in.replaceAll("\\>","_gt_");
		in = in.replaceAll("\\?","_qm_");
		in = in.replaceAll("\\&","_amp_");

		return in;
	}
	
	/** Read a datamatrix from a local HDF5 disk file named fileName.
	 * This routine will clear the DataMatrix on entry to ensure any previous data/coords cannot persist.
	 * @param fileName The file to open.
	 * Note that you cannot pass a file handle to this routine.
	 * @throws IOException should something go wrong, be it permissions, fileNotFound or data corruption
	 */
	public final void loadFromHD5(String fileName) throws IOException
	{
		Object ret[];
		int file_id = -1;
		
		// Clear out current data
		data = null;
		dims = null;
		coords = null;
		coordTypes = null;
		rank = -1;
		dataType = TYPE_INVALID;
		
		fileName = fileNameFixup(fileName);
		
		// A missing or unreadable file is reported as FileNotFoundException before HDF5 is
		// touched.
		if (new File(fileName).canRead() == false)
			throw new FileNotFoundException("Precheck failed: Cannot read HDF5 file '"+fileName+"'.");

		try {
			file_id = H5.H5Fopen (fileName, HDF5Constants.H5F_ACC_RDONLY, HDF5Constants.H5P_DEFAULT);
			
			// Load the data
			try {
			ret = readHD5DataSpace(file_id, "/data");
			} catch (HDF5SymbolTableException err) {
				// A file without "/data" is rejected with IllegalArgumentException rather than
				// IOException.
				throw new IllegalArgumentException("'data' entry in HDF5 file "+fileName+" not found.");
			}				
			
			dataType = (Integer)ret[0];
			dims = (long[]) ret[1];
			rank = dims.length;
			data = ret[2];
			coordTypes = new int[rank];
			coords = new Object[rank];
			
			for (int dim=0;dim<rank;dim++) {
				try {
					ret = readHD5DataSpace(file_id, "/coord"+dim);
					coordTypes[dim] = (Integer)ret[0];
					
					long coordDims[] = (long[])(ret[1]);
					int coordRank = coordDims.length;
					
					if (coordRank!=1)
						throw new IllegalArgumentException("Coordinates array for dimension "+dim+" in HDF5 file "+fileName+" doesn't have rank 1");

					coords[dim] = ret[2];
										
				} catch (HDF5SymbolTableException err) { // To be expected, datasets may not be present.
					coordTypes[dim] = TYPE_INVALID;
					coords[dim] = null;
				} catch (HDF5LibraryException err) {
					coordTypes[dim] = TYPE_INVALID;
					coords[dim] = null;
				}
			}
						
			// The subclass hook runs after the base fields are set and before the file is closed.
			readExtraFromHDF5(file_id);
		}
		catch (HDF5Exception e) {
			throw new IOException(e);
		}
		finally {
		try {
			// A failed close only prints a warning, and the loaded data is kept.
			if (file_id >= 0)
			H5.H5Fclose(file_id); // close the file
		} catch (HDF5Exception e)
		{
			System.err.println("WARNING: HDF5 Close failed.");
		}
		}
	}

	/** Gets the currently used compression preference state.
	 * @see enableCompression()
	 * @see disableCompression() */
	public final boolean isEnableCompression() {
		return enableCompression;
	}

	/** When saving, the data matrix will be compressed (deflate).
	 * This saves disk space, at the cost of extra CPU time. Compression is enabled by default.
	 * @see disableCompression
	 */
	public final void enableCompression() {
		enableCompression = true;
	}

	/** Disable compression, see enableCompression() for more details.
	 * @see enableCompression
	 */
	public final void disableCompression() {
		enableCompression = false;
	}

}
