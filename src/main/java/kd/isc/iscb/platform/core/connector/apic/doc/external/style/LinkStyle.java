/*
 * Builds a single iText Chunk showing the text given at construction. The two-argument overload
 * turns that chunk into a hyperlink, and the child overload is not supported.
 */
package kd.isc.iscb.platform.core.connector.apic.doc.external.style;

import com.lowagie.text.Chunk;
import com.lowagie.text.Element;
import com.lowagie.text.Font;

public class LinkStyle implements Style {
    private String text;

    @Override
    public Chunk buildElement() {
        Chunk chunk = new Chunk(text);
        return chunk;
    }

    @Override
    public Element buildElement(String url, Font font) {
        Chunk chunk =  buildElement();
        chunk.setFont(font);
        chunk.setAnchor(url);
        return chunk;
    }

    @Override
    public Element buildElement(Element child) {
        throw new UnsupportedOperationException();
    }

    public LinkStyle(String text) {
        this.text=text;
    }
}
