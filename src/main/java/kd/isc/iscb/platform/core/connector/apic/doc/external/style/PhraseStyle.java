/*
 * Creates bare iText phrases that carry no settings of their own, either empty or holding one text
 * in a given font. The child overload is rejected.
 */
package kd.isc.iscb.platform.core.connector.apic.doc.external.style;

import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Phrase;

public class PhraseStyle implements Style {

    @Override
    public Phrase buildElement() {
        Phrase phrase = new Phrase();
        return phrase;
    }

    @Override
    public Element buildElement(String text, Font font) {
        Phrase phrase = buildElement();
        // The font must be set before add, since the added string takes the phrase's current font.
        phrase.setFont(font);
        phrase.add(text);
        return phrase;
    }

    @Override
    public Element buildElement(Element child) {
        throw new UnsupportedOperationException();
    }
}
