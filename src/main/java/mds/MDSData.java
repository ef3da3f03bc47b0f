package mds;

import java.nio.ByteOrder;

import oneLiners.DataConvertPureJava;

/**
 * A class representing an MDS data descriptor. Very basically wraps some of the data types of the
 * ancient native mdslib MDSPlus Java library, but this new pure-java version is also compatible.
 * @see MastMDSFetcher
 */
public class MDSData
{

	/**
	 * Unsigned char DTYPE code
	 */
	public static final byte DTYPE_UCHAR = 2;

	/**
	 * Unsigned short/word DTYPE code
	 */
	public static final byte DTYPE_USHORT = 3;

	/**
	 * Unsigned int DTYPE code
	 */
	public static final byte DTYPE_UINT = 4;

	/**
	 * Signed char DTYPE code
	 */
	public static final byte DTYPE_CHAR = 6;

	/**
	 * Signed short DTYPE code
	 */
	public static final byte DTYPE_SHORT = 7;

	/**
	 * Signed int DTYPE code
	 */
	public static final byte DTYPE_INT = 8;

	/**
	 * IEEE single precision floating point DTYPE code
	 */
	public static final byte DTYPE_FLOAT = 10;

	/**
	 * IEEE double precision floating point DTYPE code
	 */
	public static final byte DTYPE_DOUBLE = 11;

	/**
	 * Complex number DTYPE code. **Not currently implemented in this library.**
	 */
	public static final byte DTYPE_COMPLEX = 12;

	/**
	 * C string (char *) DTYPE code
	 */
	public static final byte DTYPE_CSTRING = 14;

	static final byte DTYPE_EVENT = 99;

	/**
	 * The data type as per 'DTYPE_' constants from this class (mds.MDSData)
	 *
	 */
	public byte dtype;

	/**
	 * Dimensions of the data. Fastest-increasing first.
	 */
	public int [] dims;

	/**
	 * The actual data - it is the users responsibility to figure out how to interpret it...
	 * e.g. using {@link oneLiners.DataConvert}
	 *
	 */
	public byte [] data;

	static final int STATUS_OK = 1;
	/**
	 * The status code of an MDSPlus request. The lowest bit is set if the request was successful.
	 */
	public int status;


	/**
	 * Get a byte code of the DTYPE of this descriptor
	 * @see MDSData
	 * @return the byte code from the list of 'DTYPE_' constants in this class (mds.MDSData)
	 */
	public byte getDataType()
	{
		return dtype;
	}

	/**
	 * Utility function to transpose a 2D array in the data field, swapping the two dimensions.
	 */
	public void rotate2DData()
	{
		// Fails before anything is read or replaced, so a non-2D descriptor is left unchanged.
		if(dims.length != 2) throw new IllegalArgumentException("MDS descriptor is not 2D");
		int ny = dims[1];
		int nx = dims[0];
		// Unsupported dtypes throw here, before any copy, leaving data and dims as they were.
		int size = getTypeSizeInBytes();

		byte [] newData = new byte[data.length];
		for (int i = 0; i < ny; i++)
		{
			for (int j = 0; j < nx; j++)
			{
				// Moves whole elements, so byte offsets scale by the element size. With nx=3, ny=2
				// the element at row 0, column 1 (index 1) moves to index 1*2+0 = 2.
				System.arraycopy(data, (i * nx + j) * size, newData, (j * ny + i) * size, size);
			}
		}
		data = newData;
		// Swapped so dims stays fastest-first for the new layout.
		dims = new int[] {ny, nx};
	}

	/**
	 * Get the rank (number of dimensions). Just a shorthand for dims.length
	 * @return Number of dimensions (rank). 0 for a scalar value.
	 */
	public int getRank()
	{
		return dims.length;
	}

	/**
	 * Get the data as a multi-dimensional array with dimensions fastest increasing last.
	 * String descriptors are returned as a String.
	 *
	 * @return The data array
	 */
	public Object getArray()
	{
		// Strings skip the numeric conversion, so this can return null when the status is not OK
		// or the string is empty.
		if(this.dtype == DTYPE_CSTRING) return String();

		// Payload bytes are decoded as little-endian, the same order GetMsg undoes for the header
		// fields.
		return DataConvertPureJava.arrayFromData(data, getJavaType(), getDimsFastestLast(), ByteOrder.LITTLE_ENDIAN);
	}
	
    /**
     * Get the real dimensions of the data member, fastest-increasing first. This is
     * not like the usual Java array arrangement where the slowest increasing first,
     * and can be confusing to work with.
     *
     * @return Dimensions of the data array, fastest-increasing first
     */
    public int[] getDimsFastestFirst()
    {
    	 return dims.clone();
    }

    /**
     * Arrange the descriptors dimension in order, fastest-increasing dimension last,
     * which is not the usual MDSplus sense but is the same sense as Java.
     *
     * @return Dimensions of the data array, fastest-increasing last
     */
    public int[] getDimsFastestLast()
    {
    	int n = dims.length;
    	int [] invDims = new int[n];
        for (int i = 0; i < n; i++)
        {
           // Plain reversal, e.g. {100, 3} becomes {3, 100}.
           invDims[i] = dims[n - i - 1];
        }
        return invDims;
    }
	
	/**
	 * The java class matching the data type in the descriptor, suitable for using with
	 * the {@link oneLiners} conversion methods
	 * @see oneLiners.DataConvert
	 *
	 * @return The relevant primitive datatype
	 */
	public final Class<?> getJavaType()
	{
		switch (dtype)
		{
			case DTYPE_CSTRING : return String.class;

			// Unsigned codes map to the signed Java type of the same width, so values above the
			// signed maximum come out negative.
			case DTYPE_UCHAR   : return byte.class;
			case DTYPE_CHAR    : return byte.class;

			case DTYPE_USHORT   : return short.class;
			case DTYPE_SHORT    : return short.class;

			case DTYPE_UINT   : return int.class;
			case DTYPE_INT    : return int.class;

			case DTYPE_FLOAT : return float.class;

			case DTYPE_DOUBLE : return double.class;

			default:
				throw new IllegalArgumentException("Unsupported type "+dtype);
		}
	}

	public final int getTypeSizeInBytes()
	{
		switch (dtype)
		{
			// For strings the whole byte array counts as one element.
			case DTYPE_CSTRING : return data.length;

			case DTYPE_UCHAR   : return 1;
			case DTYPE_CHAR    : return 1;

			case DTYPE_USHORT   : return 2;
			case DTYPE_SHORT    : return 2;

			case DTYPE_UINT   : return 4;
			case DTYPE_INT    : return 4;

			case DTYPE_FLOAT : return 4;

			case DTYPE_DOUBLE : return 8;

			default:
				throw new IllegalArgumentException("Unsupported type "+dtype);
		}
	}

	/**
	 * New blank descriptor
	 */
	public MDSData()
	{
		this.dims = new int[0];
		this.data = new byte[0];
	}
	

	/**
	 * Create a new String descriptor with the relevant data type, from
	 * the passed String arg.
	 * @param s
	 */
	public MDSData(String s)
	{
		this.dtype = DTYPE_CSTRING;
		this.dims = new int[0];
		// Uses the platform default charset; String() and GetErrorString decode the same way.
		this.data = s.getBytes();
	}

	/**
	 * Is the status OK? i.e. does it have the correct status bit set?
	 * @return True if the data is OK as far as MDS is concerned
	 */
	public final boolean isStatusOK()
	{
		// Only the lowest bit counts; a blank descriptor has status 0 and so reads as failed.
		if((this.status & MDSData.STATUS_OK) != 0) return true;
		return false;
	}

	/**
	 * Get a usable form of the error string. Valid if its a string and has the error bit set,
	 * or possibly if the status is missing
	 * @return
	 */
	public String GetErrorString()
	{
		String ans = null;
		if(this.dtype != DTYPE_CSTRING) return ans;

		// Text is only returned when the status bit is clear; a string with a good status gives
		// null here.
		if(!this.isStatusOK() && data.length > 0)
		{
			ans = new String(data);
		}
		return ans;
	}
	
	/**
	 * Is the descriptor a string?
	 * @return
	 */
	public boolean isString()
	{
		if(this.dtype != DTYPE_CSTRING) return false;
		return true;
	}

	/**
	 * Get the string content of the descriptor. null if it's not a string or the status isn't good
	 * @return The string value of the descriptor, null if it's not a string or the status isn't good
	 */
	public String String()
	{
		String ans = null;
		if(this.dtype != DTYPE_CSTRING) return ans;

		// Empty data gives null, not "".
		if(this.isStatusOK() && data.length > 0)
		{
			ans = new String(data);
		}
		return ans;
	}
}
