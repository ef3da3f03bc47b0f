package otherSupport;

/**
 * Thrown by code paths that are not implemented. Takes the place of the JDK-internal
 * sun.reflect.generics.reflectiveObjects.NotImplementedException, which Java 17 does not export.
 */
public class NotImplementedException extends UnsupportedOperationException {
	public NotImplementedException() {
		super("Not implemented");
	}
}
