/*
 * Unchecked exception thrown by the settings and node code, with or without a wrapped cause.
 */
package seed.minerva;

public class MinervaRuntimeException extends RuntimeException {

	public MinervaRuntimeException(String message) {
		super(message);
	}

	public MinervaRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}
}
