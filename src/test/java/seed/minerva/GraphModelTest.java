/*
 * Builds a toy model with a Uniform(0,2) prior on mu and a Normal(mu, 0.5) observing 1.3, both in
 * code and from XML, and checks logPdf against the analytic value. LogPdfFunction is then tested
 * for parameter names, domain, a linear transform over the typical prior range, clipping into
 * limits, and the bracket search where logP falls by 0.5. A dot/SVG image of the graph must be
 * written, and an inactive observed node must be drawn with one combined style attribute.
 */
package seed.minerva;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import seed.digeom.operators.function.OpFuncLinearTransform;

/** A toy model (Uniform(0,2) prior on mu, Normal(mu, 0.5) observing 1.3) built in code and from XML. */
public class GraphModelTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Each node element gives an id, a name, a Java class and its connections. The XML holds no
	 * numbers, so every value is set after deserialising.
	 */
	static final String XML = "<graphicalModel xmlns=\"http://www.seed-escience.org/ns/minerva\">"
			+ "<name>toy</name><javaclass>seed.minerva.GraphicalModel</javaclass>"
			+ node("lo", "seed.minerva.DoubleImpl", "") + node("hi", "seed.minerva.DoubleImpl", "")
			+ node("sigma", "seed.minerva.DoubleImpl", "")
			+ node("mu", "seed.minerva.Uniform", conn("low", "lo", "") + conn("high", "hi", ""))
			// the mean is bound to a getter of mu
			+ node("obs", "seed.minerva.Normal", conn("mean", "mu", "getDouble") + conn("sigma", "sigma", ""))
			+ "</graphicalModel>";

	static String node(String id, String cls, String conns) {
		return "<nodes id=\"" + id + "\"><name>" + id + "</name><javaclass>" + cls + "</javaclass>" + conns + "</nodes>";
	}

	static String conn(String name, String parent, String method) {
		// The parentMethod element is written only when a method name is given. Otherwise the
		// connection binds the parent node itself.
		return "<connection><name>" + name + "</name><parent>" + parent + "</parent>" + (method.isEmpty() ? "" : "<parentMethod>" + method + "</parentMethod>") + "</connection>";
	}

	static GraphicalModel toyModel(double mu, double observed) {
		GraphicalModel g = new GraphicalModel("toy");
		Uniform u = new Uniform(g, "mu", new DoubleImpl(g, "lo", 0), new DoubleImpl(g, "hi", 2), mu, 2);
		new Normal(g, "obs", u, new DoubleImpl(g, "sigma", 0.5), observed, 1);
		return g;
	}

	static double analyticLogPdf(double mu, double observed) {
		// The first two terms are the Uniform's -log 2 and the Normal's exponent; the last two are
		// the Normal's normaliser. For mu = 1 and observed = 1.3, d = 0.6, so the result is -log 2
		// - 0.18 + log 2 - 0.919 = -1.099.
		double d = (observed - mu) / 0.5;
		return -Math.log(2) - 0.5 * d * d - Math.log(0.5) - 0.5 * Math.log(2 * Math.PI);
	}

	@Test
	public void logPdfOfCodeAndXmlModelsIsAnalytic() throws Exception {
		GraphicalModel g = toyModel(1.0, 1.3);
		assertEquals(analyticLogPdf(1.0, 1.3), g.logPdf(), 1e-12);
		// 2.5 is outside the prior's [0,2], so the density is zero.
		g.setFreeParameters(new double[] {2.5});
		assertEquals(Double.NEGATIVE_INFINITY, g.logPdf(), 0);

		// the XML format carries no values: set them on the deserialised nodes
		Graph x = XMLDeserializer.instance().deserialize(new ByteArrayInputStream(XML.getBytes(StandardCharsets.UTF_8)));
		// lo is never set below, so the expected value assumes it is 0 after deserialising.
		assertTrue(x instanceof GraphicalModel);
		((DoubleImpl) x.getNode("hi")).setDouble(2);
		((DoubleImpl) x.getNode("sigma")).setDouble(0.5);
		((Uniform) x.getNode("mu")).setDouble(1.0);
		Normal obs = (Normal) x.getNode("obs");
		obs.setDouble(1.3);
		// Marking obs observed makes it contribute its density at 1.3 and not count as a free
		// parameter.
		obs.setObserved(true);
		assertEquals(analyticLogPdf(1.0, 1.3), ((GraphicalModel) x).logPdf(), 1e-12);
	}

	@Test
	public void logPdfFunctionDomainTransformAndLimits() {
		GraphicalModel g = toyModel(1.0, 1.3);
		LogPdfFunction f = new LogPdfFunction(g);
		// Only mu is free, and its name is qualified by the graph name.
		assertArrayEquals(new String[] {"toy/mu"}, f.getParameterNames());
		assertArrayEquals(new double[] {0, 2}, f.getDomain().getRectangularBounds()[0], 0);
		// eval also leaves the model at the point it evaluated, as the next assert shows.
		assertEquals(analyticLogPdf(0.7, 1.3), f.eval(new double[] {0.7}), 1e-12);
		assertEquals(0.7, g.getFreeParameters()[0], 0);

		// typical range of a Uniform is mean -/+ 3 sigma: 1 -/+ 3*2/sqrt(12)
		OpFuncLinearTransform tf = f.getTransformedFunction();
		// The Uniform's standard deviation is 2/sqrt(12) = 0.577, so 3 sigma is sqrt(3) = 1.732
		// and the range is [-0.732, 2.732]. Normalised 0.25 maps back to -0.732 + 0.25 * 3.464 =
		// 0.134.
		double lo = 1 - Math.sqrt(3), hi = 1 + Math.sqrt(3);
		assertEquals(lo + 0.25 * (hi - lo), tf.transformBack(new double[] {0.25})[0], 1e-12);

		double[] real = {2.5};
		// With no transform, the real value 2.5 is clipped to the upper bound 2.
		f.forceIntoLimits(null, real, false);
		assertEquals(2.0, real[0], 0);
		double[] u = {-1};
		// With the transform, -1 is clipped to the image of the real lower bound 0, which is (0 +
		// 0.732) / 3.464 = 0.211, plus the margin 0.01.
		f.forceIntoLimits(tf, u, false, 0.01);
		assertEquals(tf.transform(new double[] {0})[0] + 0.01, u[0], 1e-12);

		// logP falls by 0.5 at mu = 1.3 -/+ 0.5, in a bracket of at most 1e-4 (normalised)
		double w = hi - lo;
		// mu's posterior has sigma 0.5 around 1.3, and logP drops by 0.5 at one sigma. The two
		// points are expected at 0.8 and 1.8.
		double[] r = f.getConditionalRangeInfo(new double[] {1.3}, analyticLogPdf(1.3, 1.3), 0, -2, 2, 60, 1e-4);
		// A bracket of 1e-4 in normalised units is 1e-4 * w in mu, and the tolerance allows twice
		// that.
		assertEquals(0.8, r[0], 2e-4 * w);
		assertEquals(1.8, r[3], 2e-4 * w);
		// r[1] is r[0] expressed in the transformed, normalised coordinate.
		assertEquals((r[0] - lo) / w, r[1], 1e-12);
		assertTrue(r[2] < analyticLogPdf(1.3, 1.3) - 0.5 && r[6] > 0);
	}

	@Test
	public void graphImageIsWritten() throws Exception {
		File out = new File(tmp.getRoot(), "sub/toy.svg");
		// The sub directory does not exist yet. The .dot source is kept next to the image, as
		// checked below.
		GraphUtil.mustCreateDotImageFile(toyModel(1.0, 1.3), true, "svg", "-Grankdir=LR ", out.getPath(), true);
		String svg = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
		assertTrue(svg.contains("<svg") && svg.contains("obs") && svg.contains("mean"));
		assertTrue(new File(out.getPath() + ".dot").exists());

		// an observed node that is switched off is drawn both filled and dashed, in one style attribute
		GraphicalModel g = toyModel(1.0, 1.3);
		((ProbabilityNode) g.getNode("obs")).setActive(false);
		String obs = null;
		// The node's label contains the name followed by an escaped newline, which picks out the
		// obs node line.
		for (String line : GraphUtil.dotDescription(g, false).split("\n"))
			if (line.contains("obs\\n"))
				obs = line;
		// A split into exactly two parts means exactly one style= attribute, so filled and dashed
		// must share it.
		assertTrue(obs, obs.split("style=").length == 2 && obs.contains("filled") && obs.contains("dashed"));
	}
}
