package garlenex.contouring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;

/** Contour extraction on f = x^2 + y^2 over [-2,2]^2. */
public class ContouringTest {
	static final int N = 100;
	static final double[] F = new double[N * N]; // indexed [N*j+i]
	static {
		for (int j = 0; j < N; j++)
			for (int i = 0; i < N; i++)
				F[N * j + i] = sq(-2 + 4.0 * i / (N - 1)) + sq(-2 + 4.0 * j / (N - 1));
	}

	static double sq(double v) {
		return v * v;
	}

	/** One closed contour of radius 1 within the grid's interpolation error. */
	static void assertUnitCircle(ContourCollector c) {
		assertEquals(1, c.getNContoursTotal());
		ContourCollector.Contour k = c.getContours().get(0);
		assertTrue(k.isClosed());
		assertTrue(k.x.length > 100);
		for (int i = 0; i < k.x.length; i++)
			assertEquals(1.0, Math.hypot(k.x[i], k.y[i]), 1e-3);
	}

	@Test
	public void unitCircleByQuadContouring() throws Exception {
		ContourCollector c = new ContourCollector();
		new Contouring(c, -2, 2, N, -2, 2, N, F).getAllContours(new double[] { 1 });
		assertUnitCircle(c);

		File svg = File.createTempFile("contour", ".svg");
		svg.deleteOnExit();
		c.writeSVGAllContours(svg.getPath(), new double[] { -2, -2, 2, 2 }, true);
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(svg);
		assertEquals("svg", doc.getDocumentElement().getTagName());
		assertEquals(1, doc.getElementsByTagName("polyline").getLength());
	}

	@Test
	public void unitCircleByTriangularContouring() {
		ContourCollector c = new ContourCollector();
		new ContouringTriangularScilab(c, -2, 2, N, -2, 2, N, F).getAllContours(new double[] { 1 });
		assertUnitCircle(c);
	}

	/** In each of the four triangles the corner weights sum to 1 and reproduce f = x and f = y. */
	@Test
	public void triangleCoefficientsInterpolateLinearFunctions() {
		double[][] points = { { 0.5, 0.2 }, { 0.2, 0.5 }, { 0.8, 0.5 }, { 0.5, 0.8 } };
		for (double[] p : points) {
			double[] c = ContouringTriangularScilab.getInterpolationCoefficients(p[0], p[1]);
			assertEquals(1.0, c[0] + c[1] + c[2] + c[3], 1e-12);
			assertEquals(p[0], c[1] + c[3], 1e-12);
			assertEquals(p[1], c[2] + c[3], 1e-12);
		}
	}

	/**
	 * Inside the wall -1.21 < x < 1.8, |y| < 1.5 the last closed contour is the circle touching
	 * the wall at x = -1.21, level 1.4641; the first open one is traced in both directions from
	 * the ray (towards +x) to that wall.
	 */
	@Test
	public void lastClosedContourInsideWall() {
		double[] bx = { -1.21, 1.8, 1.8, -1.21 }, by = { -1.5, -1.5, 1.5, 1.5 };
		ContourCollector c = new ContourCollector();
		BoundedContouring bc = new BoundedContouring(c, -2, 2, N, -2, 2, N,
				(i, j) -> F[N * j + i], bx, by);
		double[] psi = bc.getLastClosedContour(0.03, -0.01, 50, 1e-6, false);
		assertEquals(1.4641, psi[0], 1e-3);
		assertTrue(psi[1] > psi[0] && psi[1] - psi[0] < 1e-6);
		assertEquals(1, c.getNContoursTotal());
		ContourCollector.Contour lcfs = c.getContours().get(0);
		assertTrue(lcfs.isClosed());
		for (int i = 0; i < lcfs.x.length; i++)
			assertTrue(lcfs.x[i] >= -1.21 && Math.abs(lcfs.y[i]) < 1.5);

		c.clear();
		bc.traceFirstOpenContourComplete();
		assertEquals(2, c.getNContoursTotal());
		double[][] ends = c.getContourEnds();
		assertEquals(-1.21, ends[0][1], 1e-9);
		assertEquals(-1.21, ends[0][3], 1e-9);
		assertTrue(ends[1][1] * ends[1][3] < 0);
	}
}
