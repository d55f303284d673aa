import java.awt.Point;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A PetriNet place, which remembers its id, its position and whether it holds a token.
 */
public class PNPlace {
	/** The place's XML id. */
	public final String Id;
	public final Point Position;
	/** Tokens are boolean; the simulation sets and clears this as transitions fire. */
	public boolean HasToken = false;
	/** Fixed size of the circle that drawPlace and isClick center on Position. */
	public final int Radius = 15;

	/**
	 * Create a PNPlace object from the <place> XML data element.
	 * @param xmlDomElement <place> XML DOM element.
	 */
	public PNPlace(Element xmlDomElement) {
		if (!xmlDomElement.getNodeName().equals("place"))
			throw new RuntimeException("PNPlace constructor called, but not a <place> element: " + xmlDomElement);

		Id = xmlDomElement.getAttribute("id");

		Element gfx = null;
		NodeList ch = xmlDomElement.getChildNodes();
		for (int i = 0; i < ch.getLength(); i++)
			if ("graphics".equals(ch.item(i).getNodeName()))
				gfx = (Element) ch.item(i);
			else if ("initialMarking".equals(ch.item(i).getNodeName()))
				HasToken = Integer.parseInt(((Element) ch.item(i)).getElementsByTagName("text").item(0).getTextContent().trim()) > 0;

		if (gfx == null)
			throw new RuntimeException("Required tag <graphics> not found.");
		// Only the first point of <graphics> is used.
		Position = PnmlData.getPointsFromGraphics(gfx)[0];
	}

	/**
	 * Check if the given position is within Radius of this place's center.
	 * @param pos
	 * @return
	 */
	public boolean isClick(Point pos) {
		return pos.distance(Position) <= Radius;
	}

	@Override
	public String toString() {
		return "PNPlace [Id=" + Id + ", HasToken=" + HasToken + ", Position=" + Position + "]";
	}
}
