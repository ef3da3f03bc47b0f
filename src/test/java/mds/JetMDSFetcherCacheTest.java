/*
 * Checks that a PPF written into a temporary cache directory is read back through JetMDSFetcher
 * with no server host given, and that a signal never written is reported as an error. The write
 * comes first. The fetch path is built from the same pulse number and the two descriptor names in
 * lower case.
 */
package mds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import descriptors.JET.PPFDesc;
import signals.JET.PPF;

/** The HDF5 signal cache served with no server: a PPF written by writeToCache is what getSig returns. */
public class JetMDSFetcherCacheTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void ppfFromCacheWithoutServer() throws Exception {
		String cacheRoot = tmp.getRoot().getPath();
		// With a zero delta, assertArrayEquals counts NaN equal to NaN. The cache must therefore
		// return these exact floats, including the NaN and the large 3e6f.
		float[] data = { 1.5f, -2.25f, 3e6f, Float.NaN };
		float[] time = { 40.0f, 40.5f, 41.0f, 41.5f };
		new PPF(new PPFDesc(70545, "MAGN", "IPLA"), data, time).writeToCache(cacheRoot);

		JetMDSFetcher fetcher = new JetMDSFetcher(null, -1, cacheRoot); // no host: no connection
		PPF ppf = (PPF)fetcher.getSig("jet/70545/ppf/magn/ipla");
		assertArrayEquals(data, (float[])ppf.get1DData(), 0f);
		assertArrayEquals(time, (float[])ppf.getTVector(), 0f);

		try {
			// No signal under this name was written for the pulse, so the lookup must fail in
			// every source it tries and throw.
			fetcher.getSig("jet/70545/ppf/magn/bvac");
			fail("a signal absent from the cache was returned");
		} catch (RuntimeException e) {
			// Only the start of the message is checked. The message is also passed as the
			// assertion text, so a failure shows what was actually thrown.
			assertTrue(e.getMessage(), e.getMessage().startsWith("Failed to get data from memory, disk or MDSPlus"));
		}
	}
}
