/*
 * Checks that the IDAM and JPF descriptor parsers throw IllegalArgumentException for truncated or
 * misspelt paths, and that well-formed paths print back in the expected form.
 */
package descriptors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import descriptors.JET.JPFDesc;
import descriptors.mast.IDAMDesc;

/** Descriptor paths that are cut short or misspelt are rejected with IllegalArgumentException. */
public class MalformedPathTest {

	/**
	 * Passes only when parse throws IllegalArgumentException. A normal return fails with the path
	 * in the message, and any other exception propagates.
	 */
	private static void rejected(Runnable parse, String path) {
		try {
			parse.run();
			fail("accepted '" + path + "'");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void idamPathsCutShortOrMisspeltAreRejected() {
		for (String p : new String[] { "/mas/1/idam/x", "/mast/123/ida/x", "/mast/123/id", "/mast/123", "/mast" })
			rejected(() -> new IDAMDesc(p), p);
		assertEquals("/mast/123/idam-ab/x#2#err", new IDAMDesc("/mast/123/idam-ab/x#2#err").toString());
	}

	@Test
	public void jpfPathsCutShortAreRejected() {
		for (String p : new String[] { "/jet/1/jpf/da/c2-x?start", "/jet/1/jpf/da", "/jet/1" })
			rejected(() -> new JPFDesc(p), p);
		// The expected text has a single hash before raw, although the input has two.
		assertEquals("/jet/1/jpf/da/c2-x#raw?start=3&end=5", new JPFDesc("/jet/1/jpf/da/c2-x##raw?start=3&end=5").toString());
	}
}
