/*
 * Assembles an iText PdfPTable from ready-made cells, relative column widths, a page width
 * percentage and a header row count. The column count is the length of the widths array, and cells
 * are added in list order, filling rows left to right. The text and child overloads are not
 * supported.
 */
package kd.isc.iscb.platform.core.connector.apic.doc.external.style;

import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;

import java.util.List;

import kd.isc.iscb.platform.core.apic.ApicError;

public class TableStyle implements Style {
    private List<PdfPCell> cells;
    private float[] widths;
    private float widthPercentage;
    private int headerRows;

    public PdfPTable buildElement() {
        PdfPTable table = new PdfPTable(widths.length);
        setWidths(table);
        table.setWidthPercentage(widthPercentage);
        // Cells fill rows of widths.length columns, so three widths and seven cells complete two
        // rows and start a third.
        cells.forEach(table::addCell);
        // The first headerRows rows are repeated at the top of each page when the table runs
        // across pages.
        table.setHeaderRows(headerRows);
        return table;
    }

    private void setWidths(PdfPTable table) {
        try {
            table.setWidths(widths);
        } catch (DocumentException e) {
            throw ApicError.PDF_WRITER_ERROR.wrap(e);
        }
    }

    @Override
    public Element buildElement(String text, Font font) {
        throw new UnsupportedOperationException();
    }

    public TableStyle(List<PdfPCell> cells, float[] widths, float widthPercentage, int headerRows) {
        this.cells = cells;
        this.widths = widths;
        this.widthPercentage = widthPercentage;
        this.headerRows = headerRows;
    }

    @Override
    public Element buildElement(Element child) {
        throw new UnsupportedOperationException();
    }
}
