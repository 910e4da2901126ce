/*
 * Writes records, given as nested maps of field values, into spreadsheet workbooks whose
 * format-specific parts come from ExcelType. The map-based constructor numbers every leaf of the
 * field map as a column. It then calls prepare(), which opens a workbook with a header row of
 * dotted field paths and a tag sheet. Each write() hands the record to SheetDataWriteHelper and
 * adds its estimated size; once ExcelType reports the limit reached, the workbook is committed and
 * a fresh one is prepared. The sheet-name constructor instead builds a bare sheet for writeLine
 * and nextSheet, with no helper, header or tag sheet.
 */
package kd.isc.iscb.platform.core.dc.f.t.excel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.platform.core.dc.f.DataFileWriter;
import kd.isc.iscb.platform.core.dc.f.FileBinding;
import kd.isc.iscb.platform.core.dc.f.FileDirectWriter;
import kd.isc.iscb.platform.core.dc.f.err.DataFileError;
import kd.isc.iscb.platform.core.dc.f.err.DataFileJobFailException;
import kd.isc.iscb.platform.core.dc.f.tag.FileTag;
import kd.isc.iscb.platform.core.util.FileUtil;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.StringUtil;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

public class ExcelFileWriter extends DataFileWriter implements FileDirectWriter {

    private FileTag fileTag;
    /**
     * Nested map of field names whose leaves hold the column numbers assigned by
     * buildColumnNumber; both the header and the write helper use it.
     */
    private Map<String, Object> targetFields;
    private Workbook workbook;
    private Sheet sheet;
    /**
     * Next row that writeLine creates; prepare and nextSheet reset it to 0.
     */
    private int curRowIndex = 0;
    /**
     * Running size estimate of the records written since the last prepare, compared against the
     * binding's maximum file size.
     */
    private long currentFileSize;
    /**
     * Estimated size of the field map, computed once and subtracted from each record's size.
     */
    private int headerSize;
    private ExcelType excelType;
    private SheetDataWriteHelper writeHelper;
    protected File tempFile;

    public ExcelFileWriter(FileBinding binding, Map<String, Object> requiredFields, FileTag fileTag, ExcelType excelType) throws Exception {
        super(binding);
        this.excelType = excelType;
        this.fileTag = fileTag;
        // Renumbers the leaves of requiredFields in place before the map is stored, so header
        // cells and data cells agree on columns.
        buildColumnNumber(requiredFields, 0);
        //提前生成表头
        this.targetFields = requiredFields;
        // prepare reads targetFields, so it must run after the assignment above.
        prepare();
    }

    public ExcelFileWriter(FileBinding binding, String sheetName, ExcelType excelType) {
        super(binding);
        this.excelType = excelType;
        this.workbook = excelType.initWriterWorkBook();
        // An empty name leaves the sheet name to the workbook's default.
        if (StringUtil.isEmpty(sheetName)) {
            this.sheet = workbook.createSheet();
        } else {
            this.sheet = workbook.createSheet(sheetName);
        }
        this.curRowIndex = 0;
        this.currentFileSize = 0;
    }

    /**
     * Adds another sheet to the same workbook and restarts rows at 0; needs the workbook from the
     * constructor.
     */
    public void nextSheet(String sheetName) {
        this.sheet = workbook.createSheet(sheetName);
        this.curRowIndex = 0;
    }

    /**
     * Flattens a nested map into dotted path to column number, numbering leaves in iteration order
     * from curRowIndex and returning the next free number; e.g. {a:x, b:{c:y}} from 0 gives a→0,
     * b.c→1 and returns 2.
     */
    public static int buildTargetFields(Map<String, Object> requiredFields, String preFix, int curRowIndex, Map<String, Integer> targetFields) {
        for (Map.Entry<String, Object> entry : requiredFields.entrySet()) {
            String preTmp = StringUtil.isEmpty(preFix) ? entry.getKey() : preFix + "." + entry.getKey();
            if (entry.getValue() instanceof Map) {
                curRowIndex = buildTargetFields((Map) entry.getValue(), preTmp, curRowIndex, targetFields);
            } else {
                targetFields.put(preTmp, curRowIndex++);
            }
        }
        return curRowIndex;
    }

    private void prepare() {
        // Each call starts a new workbook, so after a swap the next file again gets its own header
        // row and tag sheet.
        workbook = excelType.initWriterWorkBook();
        sheet = workbook.createSheet();
        writeHelper = new SheetDataWriteHelper(sheet, targetFields);

        curRowIndex = 0;
        currentFileSize = 0;

        if (headerSize == 0) calcHeaderSize();

        Row r = sheet.createRow(0);
        addHeader(r, "", targetFields);
        addTag();
    }

    /**
     * Depth-first renumbering: each Integer leaf gets the next index, and any other value is cast
     * to Map and descended; {a:0, b:{c:0, d:0}} becomes a=0, c=1, d=2 and returns 3.
     */
    private int buildColumnNumber(Map<String, Object> targetFields, int index) {
        for (Map.Entry<String, Object> entry : targetFields.entrySet()) {
            if (entry.getValue() instanceof Integer) {
                entry.setValue(index++);
            } else {
                index = buildColumnNumber((Map) entry.getValue(), index);
            }
        }
        return index;
    }

    /**
     * Adds a second sheet with each tag key in column 0 and its value in column 1, followed by a
     * red-filled note row below the last tag.
     */
    private void addTag() {
        Sheet sheet = workbook.createSheet("标识");
        int i = 0;
        for (Map.Entry<String, String> entry : fileTag.getTagMap().entrySet()) {
            Row r = sheet.createRow(i++);
            Cell cell0;
            Cell cell1;
            cell0 = r.createCell(0);
            cell0.setCellValue(entry.getKey());
            cell1 = r.createCell(1);
            cell1.setCellValue(entry.getValue());
        }
        Row r = sheet.createRow(i);
        Cell cell = r.createCell(0);
        cell.setCellValue("*此页内容禁止修改。");

        CellStyle cellStyle = workbook.createCellStyle();
        cellStyle.setFillForegroundColor(IndexedColors.RED.getIndex());
        cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);

        cell.setCellStyle(cellStyle);
    }

    @Override
    public void write(Map<String, Object> data) {
        writeHelper.write(data);
        checkAndSwap(data);
    }

    @Override
    public void writeLine(List<Object> list) {
        Row r = sheet.createRow(curRowIndex++);
        for (int i = 0; i < list.size(); i++) {
            r.createCell(i).setCellValue(D.s(list.get(i)));
        }
    }

    @Deprecated
    private boolean setCellValue(StringBuilder field, Object value, Row row) {
        String key = field.toString();
        Integer index = D.i(targetFields.get(key));
        if (index != null) {
            row.createCell(index).setCellValue(toString(key, value));
            return true;
        }
        return false;
    }

    /**
     * Runs after each record; when the type's rule fires, commit() writes out the current workbook
     * and prepare() starts the next one, so a large export is split into several files.
     */
    private void checkAndSwap(Object data) {
        currentFileSize += calcSize(data);
        if (excelType.checkAndSwap(currentFileSize, getBinding().maxFileSize(), curRowIndex)) {
            commit();
            prepare();
        }
    }

    private void calcHeaderSize() {
        headerSize = D.i(DbUtil.getObjectSize(targetFields));
    }

    @Override
    public void close() {
        dispose();
    }

    @Override
    public void commit() {
        // Serialises the workbook to a new temp file with the type's extension and passes it to
        // the superclass commit(File). The finally block disposes the workbook and deletes the
        // temp file whether or not that succeeded, so commit(File) must be done with the file when
        // it returns.
        tempFile = excelType.createTempFile();
        try (OutputStream out = new FileOutputStream(tempFile)) {
            workbook.write(out);
            commit(tempFile);
        } catch (Exception e) {
            throw DataFileError.DATA_FILE_WRITER_ERR.wrap(e);
        } finally {
            dispose();
        }
    }

    /**
     * Releases format resources, closes the workbook through the superclass and deletes the last
     * temp file; close() calls only this, so records written since the last commit are not saved.
     */
    private void dispose() {
        excelType.dispose(workbook);
        close(workbook);
        FileUtil.delete(tempFile);
    }

    @Override
    public boolean rollback(Throwable cause) {
        return false;
    }


    /**
     * Turns a leaf value into cell text; null stays null, and a Map value means a non-leaf field
     * was selected, so the job fails with a message naming the field.
     */
    public static String toString(String key, Object value) {
        if (value instanceof Map) {
            throw new DataFileJobFailException("字段 “" + key + "” 配置错误，Excel不支持导出Map结构的数据，请选择其下层不能再拆分的字段，多语言字段应选择具体语言导出，如 modifier.name.zh_CN");
        }
        if (value == null) {
            return null;
        }
        return value.toString();
    }

    /**
     * Writes each leaf's dotted path, built by appending "key." per level, into the column held as
     * its value; e.g. {b:{c:1}} puts "b.c" in column 1. All header cells written by one call share
     * one sky-blue fill style.
     */
    private void addHeader(Row row, String key, Map<String, Object> colunmMap) {
        CellStyle cellStyle = workbook.createCellStyle();
        cellStyle.setFillForegroundColor(IndexedColors.SKY_BLUE.getIndex());
        cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);

        for (Map.Entry<String, Object> e : colunmMap.entrySet()) {
            if (e.getValue() instanceof Map) {
                String pre = key + e.getKey() + ".";
                addHeader(row, pre, (Map<String, Object>) e.getValue());
            } else {
                Cell cell = row.createCell(D.i(e.getValue()));
                cell.setCellValue(key + e.getKey());
                cell.setCellStyle(cellStyle);
            }
        }
    }

    /**
     * Record size minus headerSize; e.g. a measured 500 with a header size of 120 adds 380 to
     * currentFileSize.
     */
    private long calcSize(Object data) {
        return DbUtil.getObjectSize(data) - headerSize;
    }
}
