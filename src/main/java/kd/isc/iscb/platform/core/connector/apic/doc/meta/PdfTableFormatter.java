/*
 * Declares one method for obtaining a PDF table with its header row already in place.
 */
package kd.isc.iscb.platform.core.connector.apic.doc.meta;

import com.lowagie.text.pdf.PdfPTable;

public interface PdfTableFormatter {
    PdfPTable createTableWithHeader () ;
}
