import java.awt.Point;
import java.util.Arrays;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A PetriNet transition, which remembers its id, its positions and its
 * connected places (which are referenced by ids).
 * 
 *
 */
public class PNTransition {
	/** The transition's XML id. */
	public final String Id;
	/**
	 * Never null: a missing list becomes an empty array. The simulation never fires a transition
	 * with no inputs.
	 */
	public final String[] InputIds;
	public final String[] OutputIds;

	public final Point Position;
	/**
	 * Fixed size; drawTrans and isClick both center it on Position using Width/2 = 4 and Height/2
	 * = 15.
	 */
	public final int Width = 8;
	public final int Height = 30;
	
	/**
	 * Null means firing sends no message. updateOnFire writes changes to this back to the file.
	 */
	public KeyValueList OnFire = null;
	private final Element domElem;
	private Element msgElem = null;
	
	/**
	 * Create a PNTransition object from the <transition> XML data element.
	 * @param xmlDomElement <transition> XML DOM element.
	 */
	public PNTransition(Element xmlDomElement, String[] inputPlaceIds, String[] outputPlaceIds) {
		domElem = xmlDomElement;
		
		if(!domElem.getNodeName().equals("transition"))
			throw new RuntimeException("PNPlace constructor called, but not a <place> element: " + domElem);
		
		if (inputPlaceIds == null)
			InputIds = new String[0];
		else
			InputIds = inputPlaceIds;
		if (outputPlaceIds == null)
			OutputIds = new String[0];
		else
			OutputIds = outputPlaceIds;
		
		
		Id = domElem.getAttribute("id");
		
		Element gfx = null;
		try {

			
			NodeList ch = domElem.getChildNodes();
			// If a tag repeats, the last one wins.
			for (int i = 0; i < ch.getLength(); i++)
				if ("graphics".equals(ch.item(i).getNodeName()))
					gfx = ((Element) ch.item(i));
				else if ("Msg".equals(ch.item(i).getNodeName()))
					msgElem = ((Element) ch.item(i));
			
			if (gfx == null)
				throw new Exception();

			if (msgElem != null)
				OnFire = parseXmlMsg(elementToString(msgElem));
		} catch (Throwable t) {
			throw new RuntimeException("Required tag <graphics> not found.");
		}
		
		// Only the first point of <graphics> is used.
		Position = PnmlData.getPointsFromGraphics(gfx)[0];
	}
	
	/**
	 * Check if the given position is within the bounds of this transition.
	 * @param pos
	 * @return
	 */
	public boolean isClick(Point pos){
		// Bounds are inclusive, so the hit area reaches one pixel past the right and bottom edges
		// of the filled rectangle.
		if(pos.x>= Position.x-Width/2 && pos.x <= Position.x+Width/2)
			if(pos.y>= Position.y-Height/2 && pos.y <= Position.y+Height/2)
				return true;
		return false;
	}
	
	@Override
	public String toString() {
		return "PNTransition [Id=" + Id + ", InputIds=" + Arrays.toString(InputIds) + ", OutputIds=" + Arrays.toString(OutputIds) + ", Position="
				+ Position + "]";
	}

	/**
	 * Remove msgElem child element from DOM tree in toUpdate, add updated msgElem.
	 * @param toUpdate the PnmlData being updated.
	 */
	public void updateOnFire(PnmlData toUpdate){
		// Removes any existing <Msg> and appends a new one built from OnFire. The file is saved on
		// every call except when neither exists.
		if(msgElem == null){
			if(OnFire == null)
				return; // nothing to do
			
			String msgToAdd = createXmlMsg();			
			msgElem = PnmlData.appendXmlFragment(toUpdate.getDocBuilder(), domElem, msgToAdd);
		}else{
			msgElem.getParentNode().removeChild(msgElem);
			msgElem = null;
			if(OnFire != null){
				String msgToAdd = createXmlMsg();			
				msgElem = PnmlData.appendXmlFragment(toUpdate.getDocBuilder(), domElem, msgToAdd);
			}
		}
		toUpdate.saveToFile();
	}
	
	/**
	 * Produce a new pseudo-XML string from the current OnFire KeyValueList.
	 * @return
	 */
	private String createXmlMsg(){
		StringBuilder ret = new StringBuilder();
		
		ret.append("<Msg>\n");
		
		// build head
		ret.append("<Head>");
		// MsgID and Description go in Head and are skipped in Body, matching how parseXmlMsg reads
		// them. Text is escaped, so that '&' and '<' parse as text.
		ret.append("<MsgID>").append(escapeXml(OnFire.getValue("MsgID"))).append("</MsgID>\n");
		if(OnFire.lookupKey("Description") >= 0)
			ret.append("<Description>").append(escapeXml(OnFire.getValue("Description"))).append("</Description>");
		ret.append("</Head>\n");

		// build body list of <item> entries
		ret.append("<Body>");
		for(int i=0;i<OnFire.size();i++){
			String k = OnFire.keyAt(i);
			String v = OnFire.getValue(k);
			if(k.equals("MsgID") || k.equals("Description"))
				continue;
			ret.append("<Item><Key>").append(escapeXml(k)).append("</Key><Value>").append(escapeXml(v)).append("</Value></Item>\n");
		}
		ret.append("</Body>\n");
		
		ret.append("</Msg>");
		
		return ret.toString();
	}
	
	/** Escape '&' and '<' in text written into the XML message. */
	private static String escapeXml(String text){
		return text.replace("&", "&amp;").replace("<", "&lt;");
	}
	
	/**
	 * Read a KeyValueList from a String containing XML data.
	 * Ignores all < and > to do this.
	 * Things must be in order to work.
	 * @param line
	 * @return
	 */
	static KeyValueList parseXmlMsg(String line) {
		
		KeyValueList ret = new KeyValueList();
		int // XML scanning indices
				msgid_s,
				msgid_e; // MsgID: Begin, End
		// Assumes <MsgID> is present; without it the search begins at index -1, so the text after
		// the first '>' in the string is taken.
		msgid_s = line.indexOf(">", line.indexOf("<MsgID>")) + 1;
		msgid_e = line.indexOf("<", msgid_s);
		ret.addPair("MsgID", line.substring(msgid_s, msgid_e).trim());
		
		int 
				desc_s, desc_e, // Description: Begin, End
				des;
		// "<Description" and "<Value" also find an empty <Description/> or <Value/>.
		des = line.indexOf("<Description", msgid_e);
		
		// Description is searched only after the MsgID value.
		if (des > 0) {
			desc_s = line.indexOf(">", des) + 1;
			desc_e = line.indexOf("<", desc_s);
			ret.addPair("Description", line.substring(desc_s, desc_e).trim());
		}

		int key_s = msgid_e;
		int key_e = msgid_e;
		int value_s = msgid_e;
		int value_e = msgid_e;
		// Each <Key> is searched after the previous value, and each key or value ends at the next
		// '<'. Example: "<Key> a </Key><Value> 5 </Value>" adds (a, 5). A <Key> with no later
		// <Value> ends the loop and is dropped.
		while ( true ) {
			key_s = line.indexOf("<Key>", value_e);
			if (key_s == -1)
				break;
			key_s = line.indexOf(">", key_s) + 1;
			key_e = line.indexOf("<", key_s);
			String k = line.substring(key_s, key_e).trim();
			
			value_s = line.indexOf("<Value", key_e);
			if (value_s == -1)
				break;
			value_s = line.indexOf(">", value_s) + 1;
			value_e = line.indexOf("<", value_s);
			ret.addPair(k, line.substring(value_s, value_e).trim());
		}

		return ret;
	}
	
	/**
	 * Recursively convert an org.w3c.dom.Node to an XML string.
	 * Non-element nodes are returned as their text content.
	 * @param n
	 *  Node to convert.
	 * @return
	 *  String representation of the current node. Useful for recursive
	 *  calls, for handling children.
	 **/
	static String elementToString(org.w3c.dom.Node n) {
		String name = n.getNodeName();
	
		short type = n.getNodeType();
		// Text, comment and other non-element nodes become their bare text, whitespace included,
		// without escaping.
		if (org.w3c.dom.Node.ELEMENT_NODE != type) {
			return n.getTextContent();
		}

		StringBuffer sb = new StringBuffer();
		sb.append('<').append(name);

		// attributes
		org.w3c.dom.NamedNodeMap attrs = n.getAttributes();
		if (attrs != null) {
			for (int i = 0; i < attrs.getLength(); i++) {
				org.w3c.dom.Node attr = attrs.item(i);
				sb.append(' ').append(attr.getNodeName()).append("=\"").append(attr.getNodeValue()).append("\"");
			}
		}
		String textContent = null;
		// children
		org.w3c.dom.NodeList children = n.getChildNodes();
		// An element without children has empty text content, so it is written as a self-closing
		// tag.
		if (children.getLength() == 0) {
			if ((textContent = n.getTextContent()) != null && !"".equals(textContent)) {
				sb.append(textContent).append("</").append(name).append('>');
			} else {
				sb.append("/>");
			}
			return sb.toString();
		}

		boolean hasValidChildren = false;
		sb.append('>');
		for (int i = 0; i < children.getLength(); i++) {
			String childToString = elementToString(children.item(i));

			if (!"".equals(childToString)) {
				sb.append(childToString);
				hasValidChildren = true;
			}
		}
		if (!hasValidChildren && (textContent = n.getTextContent()) != null) {
			sb.append(textContent);
		}
		sb.append("</").append(name).append('>');
		return sb.toString();
	}
}
