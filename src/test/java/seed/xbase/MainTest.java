/*
 * Runs Main.main against a WsStandInServer that is started once for the class, with guest
 * credentials and an entity id. The first test swaps System.out for a UTF-8 buffer and parses what
 * Main prints as an XML document. It then checks that the document's x and z elements match, in
 * count, order and exact value, the rows of stubs/data/xbase/points.csv for that id. The second
 * test expects an unknown id to surface as an AxisFault carrying the service's message.
 */
package seed.xbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.axis.AxisFault;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import standin.ws.WsStandInServer;

/** seed.xbase.Main against the XBase stand-in on a free loopback port. */
public class MainTest {
	private static WsStandInServer server;

	@BeforeClass
	public static void start() throws Exception {
		server = new WsStandInServer(0, "stubs/data/xbase");
	}

	@AfterClass
	public static void stop() {
		server.stop();
	}

	@Test(timeout = 60000)
	public void printsTheEntityXmlOfTheStoredFirstWall() throws Exception {
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// The stream autoflushes and writes UTF-8, the same charset used to decode the buffer
		// below.
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			Main.main(new String[] { "guest", "guest", "jet.geometry.firstwall", server.url("XBase") });
		} finally {
			// Restored in finally so a failing main does not leave stdout captured for later
			// tests.
			System.setOut(stdout);
		}
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(printed.toString("UTF-8"))));
		List<String[]> rows = new ArrayList<String[]>();
		// The relative path needs the project root as working directory; fields 1 and 2 of each
		// matching row are x and z.
		for (String line : Files.readAllLines(Paths.get("stubs/data/xbase/points.csv")))
			if (line.startsWith("jet.geometry.firstwall,"))
				rows.add(line.split(","));
		assertEquals(rows.size(), doc.getElementsByTagName("x").getLength());
		assertEquals(rows.size(), doc.getElementsByTagName("z").getLength());
		for (int i = 0; i < rows.size(); i++) {
			// Compared with tolerance 0, so the printed text must parse back to exactly the stored
			// double.
			assertEquals(Double.parseDouble(rows.get(i)[1]), Double.parseDouble(doc.getElementsByTagName("x").item(i).getTextContent()), 0);
			assertEquals(Double.parseDouble(rows.get(i)[2]), Double.parseDouble(doc.getElementsByTagName("z").item(i).getTextContent()), 0);
		}
	}

	@Test(timeout = 60000)
	public void unknownIdEndsInTheServiceFault() throws Exception {
		try {
			Main.main(new String[] { "guest", "guest", "jet.no.such.entity", server.url("XBase") });
			fail("no fault");
		} catch (AxisFault fault) {
			// The fault string must match exactly, including the quoted id.
			assertEquals("No entity with id 'jet.no.such.entity'", fault.getFaultString());
		}
	}
}
