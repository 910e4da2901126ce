package kd.isc.iscb.util.misc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Turns XML (web service payloads) into values: elements with child elements become maps (a repeated
 * name becomes a list), elements with only text become their text, empty ones null.
 */
public final class WebServiceStub {

	private WebServiceStub() {
	}

	/** The value of a list of nodes: a map of the elements, or the text when there are none (null if blank). */
	@SuppressWarnings("unchecked")
	public static Object wrap(NodeList nodes) {
		Map<String, Object> map = null;
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node n = nodes.item(i);
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				if (map == null) {
					map = new LinkedHashMap<String, Object>();
				}
				String name = n.getLocalName() == null ? n.getNodeName() : n.getLocalName();
				Object value = wrap(n.getChildNodes());
				if (map.containsKey(name)) {
					Object old = map.get(name);
					List<Object> list;
					if (old instanceof RepeatedList) {
						list = (List<Object>) old;
					} else {
						list = new RepeatedList();
						list.add(old);
						map.put(name, list);
					}
					list.add(value);
				} else {
					map.put(name, value);
				}
			} else if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
				text.append(n.getNodeValue());
			}
		}
		if (map != null) {
			return map;
		}
		String s = text.toString();
		return s.trim().isEmpty() ? null : s;
	}

	/** The list made for a repeated element name. */
	private static final class RepeatedList extends ArrayList<Object> {
		private static final long serialVersionUID = 1L;
	}
}
