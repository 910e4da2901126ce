/*
 * Produces iText paragraphs with a fixed alignment and space after them, either empty or holding
 * one font-styled text. Building from a child element is rejected.
 */
package kd.isc.iscb.platform.core.connector.apic.doc.external.style;

import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Paragraph;

public class ParagraphStyle implements Style {
    private float spacingAfter;
    private int align;

    public Paragraph buildElement() {
        Paragraph p = new Paragraph();
        p.setSpacingAfter(spacingAfter);
        p.setAlignment(align);
        return p;
    }

    public Element buildElement(String text, Font font) {
        Paragraph p = buildElement();
        // The font is set before the text is added, so the chunk created for the string takes this
        // font.
        p.setFont(font);
        p.add(text);
        return p;
    }

    public ParagraphStyle(float spacingAfter, int align) {
        this.spacingAfter = spacingAfter;
        this.align = align;
    }

    @Override
    public Element buildElement(Element child) {
        throw new UnsupportedOperationException();
    }


}
