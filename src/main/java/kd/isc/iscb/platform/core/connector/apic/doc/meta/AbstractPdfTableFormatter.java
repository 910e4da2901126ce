/*
 * Builds the header row of a PDF table from an ordered map supplied by subclasses. Each key in the
 * map is a column title, and each value is that column's relative width. createTableWithHeader
 * sizes the table by the map and sets the widths in map order. It spans the full page width, adds
 * one bold centered cell per title, and marks that first row as a repeating header.
 */
package kd.isc.iscb.platform.core.connector.apic.doc.meta;

import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;

import java.util.Iterator;
import java.util.Map;

import kd.isc.iscb.platform.core.apic.ApicError;
import kd.isc.iscb.platform.core.connector.apic.doc.DocFileUtil;

public abstract  class AbstractPdfTableFormatter {


    protected PdfPTable createTableWithHeader () {
        Map<String,Float> header = getHeaderInfo();
        // Titles and widths are read in separate passes over the map, so it must iterate in a
        // stable order for titles to line up with their widths; the subclasses use LinkedHashMap.
        PdfPTable table = new PdfPTable(header.size());
        setWidths(table,header);
        table.setWidthPercentage(100.0f);

        // 添加表头
        Font font = DocFileUtil.getSpecificFont( 12 , Font.BOLD);
        for (String key : header.keySet()) {
            addCell(table, font , key);
        }
        // One header row matches the single row of title cells added above, and that row repeats
        // on each new page.
        table.setHeaderRows(1);
        return table;
    }

    private void setWidths(PdfPTable table, Map<String, Float> header) {
        try {
            float[] widths = new float[header.size()];
            int i = 0 ;
            for (Iterator<Float> iter = header.values().iterator() ; iter.hasNext() ; ) {
                widths[i++]=iter.next();
            }
            table.setWidths(widths);
        } catch (DocumentException e) {
            throw ApicError.PDF_WRITER_ERROR.wrap(e);
        }
    }
    protected abstract Map<String, Float> getHeaderInfo();

    public abstract PdfPTable getTableWithHeader();
    private void addCell( PdfPTable table, Font font,  String key) {
        PdfPCell cell = new PdfPCell();
        // Fixed thin border and padding give header cells the same look in every subclass table.
        cell.setBorderWidth(0.25f);
        cell.setPadding(3);
        cell.setRowspan(1);
        cell.setColspan(1);
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        Phrase phrase = new Phrase();
        phrase.setFont(font);
        phrase.add(key);
        cell.setPhrase(phrase);
        table.addCell(cell);
    }
}
