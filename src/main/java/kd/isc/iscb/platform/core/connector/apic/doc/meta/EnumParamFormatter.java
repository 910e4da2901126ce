/*
 * Singleton formatter whose header has four columns with relative widths 4, 15, 15 and 22,
 * inserted in display order.
 */
package kd.isc.iscb.platform.core.connector.apic.doc.meta;

import com.lowagie.text.pdf.PdfPTable;

import java.util.LinkedHashMap;
import java.util.Map;

public class EnumParamFormatter extends AbstractPdfTableFormatter{
    /**
     * Widths sum to 56, so the first column gets 4/56, about 7 percent of the page-wide table, and
     * the last gets about 39 percent.
     */
    private Map<String,Float> header = new LinkedHashMap<>();

    private EnumParamFormatter() {
        header.put( "序号" , 4.0f);
        header.put( "值" , 15.0f);
        header.put( "标题" , 15.0f);
        header.put( "备注" , 22.0f);
    }
    public final static EnumParamFormatter INSTANCE = new EnumParamFormatter();

    @Override
    protected Map<String, Float> getHeaderInfo() {
        return this.header;
    }

    @Override
    public PdfPTable getTableWithHeader() {
        return createTableWithHeader();
    }

}
