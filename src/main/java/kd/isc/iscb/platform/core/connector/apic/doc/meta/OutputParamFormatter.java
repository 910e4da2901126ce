/*
 * Singleton formatter whose header has four columns, with relative widths 4, 20, 15 and 15 in
 * insertion order.
 */
package kd.isc.iscb.platform.core.connector.apic.doc.meta;

import com.lowagie.text.pdf.PdfPTable;

import java.util.LinkedHashMap;
import java.util.Map;

public class OutputParamFormatter extends AbstractPdfTableFormatter {
    /**
     * Widths total 54, so the second column takes 20/54, about 37 percent of the page-wide table.
     */
    private Map<String, Float> header = new LinkedHashMap<>();

    private OutputParamFormatter() {
        header.put("序号", 4.0f);
        header.put("名称", 20.0f);
        header.put("标题", 15.0f);
        header.put("数据类型", 15.0f);
    }

    @Override
    public Map<String, Float> getHeaderInfo() {
        return this.header;
    }

    public final static OutputParamFormatter INSTANCE = new OutputParamFormatter();

    @Override
    public PdfPTable getTableWithHeader() {
        return createTableWithHeader();
    }
}
