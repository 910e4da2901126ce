/*
 * Shared base for API-document builders: it opens an A4 PDF that writes into a new temporary file,
 * and offers helpers that subclasses use to fill it. parseParam turns a parameter schema into a
 * nested sample map of default values. buildCells makes styled table cells from labels, and
 * translateType gives the display label for a field type code. The document is returned still
 * open, so the caller must add content and then close it.
 */
package kd.isc.iscb.platform.core.connector.apic.doc.external;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.lowagie.text.PageSize;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfWriter;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.platform.core.apic.ApicError;
import kd.isc.iscb.platform.core.apic.IscApiParam;
import kd.isc.iscb.platform.core.connector.apic.doc.DocFileUtil;
import kd.isc.iscb.platform.core.connector.apic.doc.external.style.CellStyle;

/**
 * @Description 输出文档的抽象类，所有拓展的文档均在此实现
 **/
public abstract class AbstractDocBuilder implements DocBuilder {


    @Override
    public Pdf preparePdf() {
        File file = DocFileUtil.newTempFile();
        String filePath = file.getAbsolutePath();
        try {
            // The PdfWriter is bound to the document before open(), so everything later added to
            // the returned Pdf goes into the temp file at filePath. IO or iText failures are
            // rethrown as PDF_WRITER_ERROR.
            OutputStream out = Files.newOutputStream(file.toPath());
            Document pdf = new Document(PageSize.A4);
            PdfWriter.getInstance(pdf, out);
            pdf.open();
            return Pdf.create(filePath, pdf);
        } catch (DocumentException | IOException e) {
            throw ApicError.PDF_WRITER_ERROR.wrap(e);

        }
    }

    /**
     * Returns one cell per text, in input order, all with the same style and font; an empty array
     * gives an empty list.
     */
    protected static List<PdfPCell> buildCells(String[] texts, CellStyle style, Font font) {
        List<PdfPCell> cells = new ArrayList<>(texts.length);
        for (String text : texts) {
            cells.add(style.buildElement(text, font));
        }
        return cells;
    }

    /**
     * Recurses into each field's schema, so nesting in the map mirrors nesting in the schema, and
     * LinkedHashMap keeps field order for the JSON sample. Example: an array field items whose
     * schema holds one int field id yields {items=[{id=0}]}. A later field with the same name
     * replaces the earlier one.
     */
    public Map<String, Object> parseParam(IscApiParam paramMeta) {
        Map<String, Object> ret = new LinkedHashMap<>();
        List<IscApiParam.Field> fields = paramMeta.getFields();
        if (fields.isEmpty()) {
            return ret;
        }
        for (IscApiParam.Field field : fields) {
            if (field.getSchema() != null) {
                Map<String, Object> innerMap = parseParam(field.getSchema());
                dealList(field, ret, innerMap);
            } else {
                dealList(field, ret, getDefaultValue(field));
            }
        }
        return ret;

    }

    /**
     * Array fields get a one-element list holding the sample value, so the sample shows the array
     * shape with a single entry.
     */
    private void dealList(IscApiParam.Field field, Map<String, Object> ret, Object obj) {
        if (field.isArray()) {
            List<Object> list = new ArrayList<>();
            list.add(obj);
            ret.put(field.getName(), list);
        } else {
            ret.put(field.getName(), obj);
        }
    }

    /**
     * Sample value per type code: int and long both give Integer 0, datetime gives a fixed epoch
     * string, ENUM and STRUCT give the field's own default, and unknown codes give null.
     */
    private Object getDefaultValue(IscApiParam.Field field) {
        switch (field.getDataType()) {
            case "string":
                return "";
            case "int":
            case "long":
                return 0;
            case "decimal":
                return BigDecimal.ZERO;
            case "datetime":
                return "1970-01-01 00:00:00";
            case "boolean":
                return Boolean.FALSE;
            case "ENUM":
                return field.getDefaultValue();
            case "STRUCT":
                return field.getDefaultValue();
            default:
                return null;
        }

    }

    /**
     * Maps a type code to its display label for the tables; an unknown code is shown unchanged.
     */
    protected String translateType(String type) {
        switch (type) {
            case "string":
                return "字符串";
            case "int":
                return "整数";
            case "decimal":
                return "小数";
            case "datetime":
                return "日期/时间";
            case "long":
                return "长整数";
            case "boolean":
                return "是/否";
            case "ENUM":
                return "枚举";
            case "STRUCT":
                return "结构";
            default:
                return type;
        }
    }

}
