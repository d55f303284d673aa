import java.awt.Point;
import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The places, transitions and arcs of a Petri net, read from a PNML file, which
 * saveToFile writes back to.
 */
public class PnmlData {
	/** An arc of the net, which references its source and target nodes by ids. */
	public static class ArcData {
		public final String SourceId;
		public final String TargetId;

		public ArcData(Element xmlDomElement) {
			SourceId = xmlDomElement.getAttribute("source");
			TargetId = xmlDomElement.getAttribute("target");
		}
	}

	public final ArrayList<PNPlace> Places = new ArrayList<PNPlace>();
	public final ArrayList<PNTransition> Transitions = new ArrayList<PNTransition>();
	public final ArrayList<ArcData> Arcs = new ArrayList<ArcData>();

	private final File file;
	private final DocumentBuilder docBuilder;
	private final Document doc;

	/**
	 * Load a net from a PNML file. Places, transitions and arcs are found wherever they stand in
	 * the document.
	 * @param path the PNML file, which saveToFile writes back to.
	 */
	public PnmlData(String path) throws Exception {
		file = new File(path);
		docBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		doc = docBuilder.parse(file);

		NodeList nl = doc.getElementsByTagName("arc");
		for (int i = 0; i < nl.getLength(); i++)
			Arcs.add(new ArcData((Element) nl.item(i)));
		nl = doc.getElementsByTagName("place");
		for (int i = 0; i < nl.getLength(); i++)
			Places.add(new PNPlace((Element) nl.item(i)));
		nl = doc.getElementsByTagName("transition");
		for (int i = 0; i < nl.getLength(); i++) {
			Element e = (Element) nl.item(i);
			String id = e.getAttribute("id");
			// Inputs are the sources of the arcs that end at the transition, outputs the targets of
			// the arcs that start at it.
			ArrayList<String> inputs = new ArrayList<String>();
			ArrayList<String> outputs = new ArrayList<String>();
			for (ArcData ad : Arcs) {
				if (ad.TargetId.equals(id))
					inputs.add(ad.SourceId);
				if (ad.SourceId.equals(id))
					outputs.add(ad.TargetId);
			}
			Transitions.add(new PNTransition(e, inputs.toArray(new String[0]), outputs.toArray(new String[0])));
		}
	}

	public DocumentBuilder getDocBuilder() {
		return docBuilder;
	}

	/** @return the id of the <net> element. */
	public String getNetId() {
		return ((Element) doc.getElementsByTagName("net").item(0)).getAttribute("id");
	}

	/**
	 * @param id
	 * @return the PNPlace or PNTransition with this id, or null.
	 */
	public Object getNodeById(String id) {
		for (PNPlace p : Places)
			if (p.Id.equals(id))
				return p;
		for (PNTransition t : Transitions)
			if (t.Id.equals(id))
				return t;
		return null;
	}

	/**
	 * Read the points of a <graphics> element, one per <position x="…" y="…">, in order.
	 * Coordinates may be written as decimals ("120.0"); the fraction is dropped.
	 */
	public static Point[] getPointsFromGraphics(Element graphics) {
		NodeList nl = graphics.getElementsByTagName("position");
		Point[] ret = new Point[nl.getLength()];
		for (int i = 0; i < ret.length; i++) {
			Element pos = (Element) nl.item(i);
			ret[i] = new Point((int) Double.parseDouble(pos.getAttribute("x")), (int) Double.parseDouble(pos.getAttribute("y")));
		}
		return ret;
	}

	/**
	 * Parse an XML fragment and append it to parent, in parent's document.
	 * @return the appended element.
	 */
	public static Element appendXmlFragment(DocumentBuilder builder, Element parent, String xml) {
		try {
			Element frag = builder.parse(new InputSource(new StringReader(xml))).getDocumentElement();
			return (Element) parent.appendChild(parent.getOwnerDocument().importNode(frag, true));
		} catch (Exception e) {
			throw new RuntimeException("Could not parse the XML fragment: " + e);
		}
	}

	/** Write the document back to the file that it was loaded from. */
	public void saveToFile() {
		try {
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(file));
		} catch (Exception e) {
			throw new RuntimeException("Could not save " + file + ": " + e);
		}
	}
}
