package mds;

/**
 * Unchecked, so callers need not declare it; doMDSGetSignal wraps it with the signal name.
 */
public class MdsPlusException extends RuntimeException
{
	/**
	 * UID so this doesn't complain
	 */
	public static final long serialVersionUID = 1L;
	
	MdsPlusException(String s)
	{
		super(s);
	}
	public MdsPlusException(Exception e)
	{
		super(e);
	}
}
