/*
 * Builds iText PdfPCell objects that share one set of alignment, border, padding and span values
 * fixed at construction. The no-argument buildElement applies those values to a fresh cell. The
 * other two overloads start from that cell and then fill it with either one font-styled text
 * phrase or any child element.
 */
package kd.isc.iscb.platform.core.connector.apic.doc.external.style;

import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.PdfPCell;

public class CellStyle implements Style {
    private int horizontalAlign;
    private int verticalAlign;
    private float borderWidth;
    private float padding;
    private int rowSpan;
    private int colSpan;

    public PdfPCell buildElement() {
        PdfPCell cell = new PdfPCell();
        cell.setBorderWidth(borderWidth);
        cell.setPadding(padding);
        cell.setRowspan(rowSpan);
        cell.setColspan(colSpan);
        cell.setHorizontalAlignment(horizontalAlign);
        cell.setVerticalAlignment(verticalAlign);
        return cell;
    }

    @Override
    public PdfPCell buildElement(String text, Font font) {
        // Each call starts from a new cell, so one CellStyle can produce many cells with identical
        // layout without them sharing state.
        PdfPCell cell = buildElement();
        Phrase phrase = new Phrase();
        phrase.setFont(font);
        phrase.add(text);
        cell.setPhrase(phrase);
        return cell;
    }

    public PdfPCell buildElement(Element child) {
        PdfPCell cell = buildElement();
        // The child is added after the layout settings, so border, padding and spans set above
        // still hold for the cell.
        cell.addElement(child);
        return cell;
    }

    public CellStyle(int horizontalAlign, int verticalAlign, float borderWidth, float padding, int rowSpan, int colSpan) {
        this.horizontalAlign = horizontalAlign;
        this.verticalAlign = verticalAlign;
        this.borderWidth = borderWidth;
        this.padding = padding;
        this.rowSpan = rowSpan;
        this.colSpan = colSpan;
    }
}
