/*
 * Singleton formatter whose header has seven columns, with relative widths 4, 20, 10, 10, 4, 4 and
 * 4 in insertion order.
 */
package kd.isc.iscb.platform.core.connector.apic.doc.meta;

import com.lowagie.text.pdf.PdfPTable;

import java.util.LinkedHashMap;
import java.util.Map;

public class InputParamFormatter extends AbstractPdfTableFormatter {

    /**
     * Widths total 56, so the 20-wide second column takes about 36 percent of the table, and each
     * 4-wide column about 7 percent.
     */
    private Map<String, Float> header = new LinkedHashMap<>();

    private InputParamFormatter() {
        header.put("序号", 4.0f);
        header.put("名称", 20.0f);
        header.put("标题", 10.0f);
        header.put("数据类型", 10.0f);
        header.put("主键", 4.0f);
        header.put("必需", 4.0f);
        header.put("候选键", 4.0f);
    }

    public final static InputParamFormatter INSTANCE = new InputParamFormatter();

    public Map<String, Float> getHeaderInfo() {
        return this.header;
    }

    @Override
    public PdfPTable getTableWithHeader() {
        return createTableWithHeader();
    }

}
