package seed.mcmc;

/**
 * An exception type for the MCMC classes.
 * 
 */
public class MCMCException extends RuntimeException
{
	/**
	 * @param message the message explaining why this exception was thrown
	 */
	public MCMCException(String message)
	{
		// Unchecked, so callers need not declare or catch it.
		super(message);
	}
}
