/*
 * Loads the example net and checks its counts, markings, decimal coordinates, inputs and outputs
 * derived from arcs, and transition messages; saves edited messages through updateOnFire into a
 * copy and reloads it; and checks that the node constructors refuse elements without graphics or
 * with the wrong name. Each reload builds a fresh PnmlData from the file, so assertions see what
 * was written to disk, not the objects in memory.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Point;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/** Loading the README's example net, saving an edited message into it, and malformed nodes. */
class PnmlDataTest {
	static final String ExampleNet = "../examples/net.pnml";

	@Test
	void loadsExampleNet() throws Exception {
		PnmlData net = new PnmlData(ExampleNet);
		assertEquals("example-net", net.getNetId());
		assertEquals(3, net.Places.size());
		assertEquals(2, net.Transitions.size());
		assertEquals(4, net.Arcs.size());
		assertTrue(((PNPlace) net.getNodeById("p1")).HasToken);
		// p2 has no marking and its position is written "260.0"; p3's marking is 0.
		PNPlace p2 = (PNPlace) net.getNodeById("p2");
		assertFalse(p2.HasToken);
		assertEquals(new Point(260, 150), p2.Position);
		assertFalse(((PNPlace) net.getNodeById("p3")).HasToken);

		PNTransition t1 = (PNTransition) net.getNodeById("t1");
		// The arc p1 to t1 makes p1 an input, the arc t1 to p2 makes p2 an output.
		assertArrayEquals(new String[] { "p1" }, t1.InputIds);
		assertArrayEquals(new String[] { "p2" }, t1.OutputIds);
		assertEquals("101", t1.OnFire.getValue("MsgID"));
		assertEquals("p2", t1.OnFire.getValue("To"));
		// A transition without a message has OnFire null.
		assertNull(((PNTransition) net.getNodeById("t2")).OnFire);
	}

	@Test
	void savesEditedMessage(@TempDir Path dir) throws Exception {
		Path copy = dir.resolve("net.pnml");
		// Saving rewrites the file it loaded, so the test edits a copy and the example stays
		// unchanged for other tests.
		Files.copy(Paths.get(ExampleNet), copy);
		PnmlData net = new PnmlData(copy.toString());
		PNTransition t1 = (PNTransition) net.getNodeById("t1");
		// setValue takes the index that lookupKey finds for the key.
		t1.OnFire.setValue(t1.OnFire.lookupKey("To"), "p3");
		// An empty value is saved as <Value/>, and must not take the next pair's value.
		t1.OnFire.setValue(t1.OnFire.lookupKey("From"), "");
		t1.updateOnFire(net);
		// Rereading the copy shows that updateOnFire wrote the file.
		KeyValueList saved = ((PNTransition) new PnmlData(copy.toString()).getNodeById("t1")).OnFire;
		assertEquals("p3", saved.getValue("To"));
		assertEquals("", saved.getValue("From"));

		// A second save replaces the <Msg> that the first one wrote.
		t1.OnFire = null;
		// With OnFire null, the reload finds no message for t1.
		t1.updateOnFire(net);
		assertNull(((PNTransition) new PnmlData(copy.toString()).getNodeById("t1")).OnFire);
	}

	@Test
	void refusesMalformedNodes() throws Exception {
		// Neither element has a graphics child.
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader("<page><transition id='t'/><place id='p'/></page>")));
		Element trans = (Element) doc.getElementsByTagName("transition").item(0);
		Element place = (Element) doc.getElementsByTagName("place").item(0);
		// Even with null id arrays, the failure is the one for the absent graphics tag.
		assertEquals("Required tag <graphics> not found.",
				assertThrows(RuntimeException.class, () -> new PNTransition(trans, null, null)).getMessage());
		assertThrows(RuntimeException.class, () -> new PNPlace(place));
		// A transition element passed to PNPlace fails on its name.
		assertThrows(RuntimeException.class, () -> new PNPlace(trans));
	}
}
