/*
 * Covers the graph core. A Counter node records how often it recomputes and whether its "in" input
 * changed, so tests can check that recomputation follows changes exactly. A small model (a free
 * Uniform between lo=0 and hi=4 with value 1) feeds one Counter directly and another through a
 * getter. The tests cover change propagation, rebinding, a serialise/deserialise round trip,
 * settings read from a file with system-property overrides, and a file-backed cache read by a
 * second instance.
 */
package seed.minerva;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import seed.minerva.cache.Cache;
import seed.minerva.cache.CacheFile;
import seed.minerva.nodetypes.DoubleArray;
import seed.minerva.nodetypes.DoubleValue;

/** Binding, change propagation, serialisation, settings and the file cache of the graph core. */
public class CoreGraphTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Doubles its input ("in" takes a DoubleArray (first element) or a DoubleValue) and counts recomputations. */
	public static class Counter extends StateFullNodeImpl implements DoubleValue {
		DoubleArray arr;
		private DoubleValue in;
		int count;
		boolean inChanged, unknownChanged;
		double value;

		public Counter(String name) {
			super(name);
			// One connection point accepts either input type and names one field per type. The
			// field that matches the parent's type is filled, which is why c2.arr stays null when
			// a getter is bound.
			addConnectionPoint(new ConnectionPoint("in", new Class[] {DoubleArray.class, DoubleValue.class}, false,
					new Field[] {getField("arr"), getField("in")}));
		}

		public void updateState() {
			count++;
			// Asking about a connection point that does not exist must report no change, not
			// throw.
			inChanged = isAncestorChanged("in");
			unknownChanged = isAncestorChanged("noSuchPoint");
			// in is preferred over arr. With neither bound, the value is NaN.
			value = 2 * (in != null ? in.getDouble() : arr != null ? arr.getDoubleArray()[0] : Double.NaN);
		}

		public double getDouble() {
			// update() runs updateState only when something the node depends on has changed.
			// Reading the value twice must therefore leave count unchanged.
			update();
			return value;
		}
	}

	/** lo=0, hi=4 bound the free Uniform u (value 1); c reads u, c2 reads u.getUpper(). */
	private static GraphicalModel model() {
		// lo and hi feed the Uniform's bounds. The Counters depend on hi only through u, which
		// lets the test check changes that reach a node from two levels up.
		GraphicalModel g = new GraphicalModel("m");
		DoubleImpl lo = new DoubleImpl(g, "lo", 0);
		DoubleImpl hi = new DoubleImpl(g, "hi", 4);
		Uniform u = new Uniform(g, "u", lo, hi, 1, 2);
		Counter c = new Counter("c");
		Counter c2 = new Counter("c2");
		g.add(c, c2);
		g.connect(c, "in", u);
		// A method name in the binding makes c2 read u.getUpper() instead of u itself.
		c2.setConnection("in", u, "getUpper");
		return g;
	}

	@Test
	public void recomputesExactlyWhenAnAncestorChanges() {
		GraphicalModel g = model();
		Counter c = (Counter) g.getNode("c"), c2 = (Counter) g.getNode("c2");
		DoubleImpl hi = (DoubleImpl) g.getNode("hi");

		// c = 2 * 1 (u's value) and c2 = 2 * 4 (u's upper bound).
		assertEquals(2.0, c.getDouble(), 0);
		assertEquals(8.0, c2.getDouble(), 0);
		assertTrue(c.inChanged);
		assertFalse(c.unknownChanged);
		assertEquals(1, c.count);
		assertEquals(2.0, c.getDouble(), 0);
		hi.setDouble(4); // same value: no change
		assertEquals(1, c.count);
		assertEquals(1, c2.count);

		hi.setDouble(6); // grandparent of c and c2, no broadcast
		// hi is an ancestor of c through u, so c recomputes (count 2) even though its value stays
		// 2. c2 becomes 2 * 6 = 12.
		assertEquals(2.0, c.getDouble(), 0);
		assertEquals(12.0, c2.getDouble(), 0);
		assertEquals(2, c.count);
		assertTrue(c.inChanged);
		assertEquals(2, c2.count);

		// the getter binding went through an adapter; the array slot stays empty
		assertNotSame(c2.getConnection("in").getParent(), c2.getConnection("in").getParentImplementingObject());
		assertNull(c2.arr);

		// Marking c changed under a name other than "in" forces one recompute (count 3) while
		// isAncestorChanged("in") stays false.
		c.setChanged("x");
		c.getDouble();
		assertEquals(3, c.count);
		assertFalse(c.inChanged);

		// Unbinding counts as a change of "in" (count 4). With neither field set, the value falls
		// back to NaN.
		c.setConnection("in", null);
		assertTrue(Double.isNaN(c.getDouble()));
		assertTrue(c.inChanged);
		// A DoubleArray parent fills arr, giving 2 * 5 = 10 on the fifth recompute.
		c.setConnection("in", new DoubleArrayImpl(g, "a", new double[] {5}));
		assertEquals(10.0, c.getDouble(), 0);
		assertEquals(5, c.count);
	}

	@Test
	public void serialisationRoundTripKeepsState() throws Exception {
		GraphicalModel g = model();
		// u is the only free parameter, and its value is 1.
		assertArrayEquals(new double[] {1}, g.getFreeParameters(), 0);
		g.setFreeParameters(new double[] {3});
		// At 3, the Uniform density on [0,4] is 1/4, so logPdf = -log 4.
		assertEquals(-Math.log(4), g.logPdf(), 1e-15);
		g.tidyUp();

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		g.serializeState(out, true, false);
		// The copy is checked against the original and then changed. The last assert of the test
		// shows the original is unaffected, so the two do not share state.
		GraphicalModel copy = (GraphicalModel) GraphicalModel.deserializeState(new ByteArrayInputStream(out.toByteArray()), true, false);

		assertArrayEquals(g.getFreeParameters(), copy.getFreeParameters(), 0);
		assertEquals(g.logPdf(), copy.logPdf(), 0);
		// 5 is outside [0,4], so the density is zero and logPdf is negative infinity.
		copy.setFreeParameters(new double[] {5});
		assertEquals(Double.NEGATIVE_INFINITY, copy.logPdf(), 0);
		((DoubleImpl) copy.getNode("hi")).setDouble(8);
		assertEquals(-Math.log(8), copy.logPdf(), 1e-15);
		// After hi = 8, c2 = 2 * 8 = 16, so the getter binding to getUpper was restored by
		// deserialisation.
		assertEquals(16.0, ((Counter) copy.getNode("c2")).getDouble(), 0); // adapter survived
		assertEquals(-Math.log(4), g.logPdf(), 1e-15);
	}

	@Test
	public void settingsFromFileOverriddenBySystemProperty() throws Exception {
		File f = File.createTempFile("core1-settings", ".properties");
		try (FileWriter w = new FileWriter(f)) {
			w.write("core1.key=fromFile\nminerva.mds.server=10.1.2.3:99\n");
		}
		try {
			// The file is chosen through a system property and reloaded. A system property with
			// the same key then takes precedence over the file value.
			System.setProperty("minerva.settings", f.getPath());
			MinervaSettings.instance().reload();
			assertEquals("fromFile", MinervaSettings.instance().getProperty("core1.key"));
			assertEquals("10.1.2.3:99", MinervaSettings.getMDSServer());
			System.setProperty("core1.key", "fromSystem");
			assertEquals("fromSystem", MinervaSettings.instance().getProperty("core1.key", "default"));
		} finally {
			System.clearProperty("core1.key");
			System.clearProperty("minerva.settings");
			f.delete();
		}
		MinervaSettings.instance().reload();
		assertEquals("127.0.0.1:8765", MinervaSettings.getMDSServer());
		// After the reload without the file, its key is gone, so reload drops values it read
		// earlier.
		assertNull(MinervaSettings.instance().getProperty("core1.key"));
	}

	@Test
	public void cacheFileEntryIsSeenByANewInstance() throws Exception {
		File dir = tmp.newFolder();
		String name = dir + "/a/b/index.bin";
		// The key combines a 2-D array, a string and an int. The a/b directories do not exist yet,
		// so put must create them.
		new CacheFile(name).put(new Cache.Key(new double[][] {{1, 2}}, "id", 3), 42);
		CacheFile again = new CacheFile(name, true);
		assertEquals(42, again.get(new Cache.Key(new double[][] {{1, 2}}, "id", 3)));
		// A key that differs only in one array element must miss.
		assertNull(again.get(new Cache.Key(new double[][] {{1, 2.5}}, "id", 3)));
		again.put("k", 1); // read-only: memory only
		// A fresh instance does not see "k", which shows the put on the read-only instance never
		// reached the file.
		assertNull(new CacheFile(name).get("k"));
	}
}
