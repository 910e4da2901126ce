/*
 * Singleton formatter whose header has five columns, with relative widths 4, 30, 14, 20 and 4 in
 * insertion order.
 */
package kd.isc.iscb.platform.core.connector.apic.doc.meta;

import com.lowagie.text.pdf.PdfPTable;

import java.util.LinkedHashMap;
import java.util.Map;

public class QueryInputParamFormatter extends AbstractPdfTableFormatter {
    /**
     * Widths total 72, so the 30-wide second column takes about 42 percent of the table, and each
     * 4-wide column about 6 percent.
     */
    private Map<String, Float> header = new LinkedHashMap<>();

    private QueryInputParamFormatter() {
        header.put("序号", 4.0f);
        header.put("名称", 30.0f);
        header.put("标题", 14.0f);
        header.put("数据类型", 20.0f);
        header.put("主键", 4.0f);
    }

    public final static QueryInputParamFormatter INSTANCE = new QueryInputParamFormatter();

    @Override
    protected Map<String, Float> getHeaderInfo() {
        return this.header;
    }

    @Override
    public PdfPTable getTableWithHeader() {
        return createTableWithHeader();
    }
}
