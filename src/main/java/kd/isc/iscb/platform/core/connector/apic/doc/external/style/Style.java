/*
 * Common contract for the builders here: an empty element, one built from text and a font, or one
 * wrapping a child.
 */
package kd.isc.iscb.platform.core.connector.apic.doc.external.style;

import com.lowagie.text.Element;
import com.lowagie.text.Font;

public interface Style {
     Element buildElement();
     Element buildElement(String text, Font font);
     Element buildElement(Element child);
}
