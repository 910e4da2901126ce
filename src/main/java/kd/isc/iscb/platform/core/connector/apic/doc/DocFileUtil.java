/*
 * Supplies shared helpers for the PDF API documents: one lazily created PDF base font reused by
 * every Font it hands out, fresh UUID-named file paths in an api_doc folder under the user's home
 * directory, and a prebuilt three-column request header table. The font is created once by
 * double-checked locking: getBaseFont reads the volatile field without a lock and falls through to
 * the synchronized createBaseFont, which checks again, only while the field is still null.
 */
package kd.isc.iscb.platform.core.connector.apic.doc;

import com.kingdee.bos.ctrl.print.io.KDFontMapper;
import com.kingdee.bos.ctrl.swing.KDFont;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;

import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import kd.isc.iscb.platform.core.connector.apic.doc.external.style.CellStyle;
import kd.isc.iscb.platform.core.connector.apic.doc.external.style.TableStyle;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.FileUtil;

/**集成平台工具类*/
public class DocFileUtil {
    public static final String USER_HOME = System.getProperty("user.home");
    /**
     * Written only inside createBaseFont under the class lock; volatile so that a thread on the
     * unlocked path in getBaseFont sees a fully built font once the field is non-null.
     */
    private static volatile BaseFont baseFont;
    /**表格列宽，长度个数需要与列个数一致*/
    private static final float[] TABLE_WIDTHS = {4, 18, 18};

    public static BaseFont getBaseFont(){
        // Reads the volatile field once into a local so the null check and the return see the same
        // value.
        BaseFont font = baseFont;
        if (font != null) {
            return font;
        }
        return createBaseFont();
    }
    public static Font getSpecificFont(float size,int style){
        return getSpecificFont(size,style,null);
    }
    public static Font getSpecificFont(float size,int style,Color color){
        return new Font(getBaseFont(),size,style,color);
    }

    private static synchronized BaseFont createBaseFont(){
        // Second check under the lock: a thread that waited here while another created the font
        // returns that font instead of loading it again.
        if (baseFont!=null){
            return baseFont;
        }
        String fontf = "宋体";
        //KDFont 从 jar 包加载宋体
        java.awt.Font kf = KDFont.loadFontFromJAR(fontf, 0 , 12);
        // The AWT font is mapped to a PDF BaseFont first and only then stored, so the field never
        // holds a partly built value.
        baseFont = new KDFontMapper().awtToPdf(kf);
        return baseFont;
    }

    /**
     * 在用户目录下创建 PDF 临时文件
     **/
    public static File newTempFile() {
        return newTempFileByType("pdf");
    }

    /**
     * 在用户目录下创建指定类型的临时文件
     **/
    private static File newTempFileByType(String type) {
        // Each call yields a new random name, so exports running at the same time get separate
        // paths; the file itself is not created here and comes into being when the caller opens a
        // stream on it.
        String parentPath = USER_HOME + File.separator + "api_doc";
        FileUtil.checkFilePath(parentPath);
        File file = new File(parentPath, UUID.randomUUID() + "." + type);

        File dir = file.getParentFile();
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IscBizException("无法创建临时文件夹：" + dir);
        }
        return file;
    }

    public static File newTempXmlFile() {
        return newTempFileByType("xml");
    }

    /**获取标准的 PDF 表头，这里默认是 请求头*/
    public static Element getRequestHeaderTable(float headerFontSize,float contentFontSize){
        CellStyle cellHeaderStyle = new CellStyle(Element.ALIGN_CENTER, Element.ALIGN_MIDDLE,0.25f, 3f, 1, 1);
        CellStyle cellContentStyle = new CellStyle(Element.ALIGN_LEFT, Element.ALIGN_MIDDLE,0.25f, 3f, 1, 1);
        CellStyle cellCenterStyle = new CellStyle(Element.ALIGN_CENTER, Element.ALIGN_MIDDLE,0.25f, 3f, 1, 1);
        // The three header texts match the three entries of TABLE_WIDTHS, whose 4:18:18 ratio
        // gives the index column a narrow share.
        List<PdfPCell> icells = buildCells(new String[]{"序号", "key", "value"}, cellHeaderStyle, getSpecificFont(headerFontSize, Font.BOLD));
        TableStyle requestStyle = new TableStyle(icells, DocFileUtil.TABLE_WIDTHS, 100, 1);
        PdfPTable iTable = requestStyle.buildElement();
        Font tableContentFont = getSpecificFont(contentFontSize,Font.NORMAL);
        // The table fills cells left to right and wraps after three, so these six calls make two
        // rows: 1, Content-Type, application/json; charset=UTF-8, then 2, access_token and a
        // placeholder text for the token value.
        addCell(iTable, cellHeaderStyle, "1", tableContentFont);
        addCell(iTable, cellCenterStyle, "Content-Type", tableContentFont);
        addCell(iTable, cellContentStyle, "application/json; charset=UTF-8", tableContentFont);
        addCell(iTable, cellHeaderStyle, "2", tableContentFont);
        addCell(iTable, cellCenterStyle, "access_token", tableContentFont);
        addCell(iTable, cellCenterStyle, "token的值", tableContentFont);
        return iTable;
    }
    /**
     * Keeps the order of the texts; an empty array gives an empty list.
     */
    private static List<PdfPCell> buildCells(String[] texts, CellStyle cellStyle,Font font) {
        List<PdfPCell> cells = new ArrayList<>(texts.length);
        for (String text : texts) {
            cells.add(cellStyle.buildElement(text,font));
        }
        return cells;
    }
    private static void addCell(PdfPTable table, CellStyle cellStyle, String text,Font font) {
        table.addCell(cellStyle.buildElement(text,font));
    }
}
