/*
 * Supplies the per-format pieces for reading and writing XLSX and XLS: workbook construction, cell
 * value extraction, disposal of writer resources, temp file extension and the rule for when a
 * writer must start a new file. ExcelFileWriter calls the writer-side methods, and
 * SheetDataReadHelper calls getValue for each leaf cell.
 */
package kd.isc.iscb.platform.core.dc.f.t.excel;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import kd.isc.iscb.platform.core.connector.self.AttachmentUtil;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.FormulaError;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public enum ExcelType {
    XLSX {
        @Override
        public Workbook initReaderWorkBook(InputStream in) throws IOException {
            return new XSSFWorkbook(in);
        }

        @Override
        public Workbook initWriterWorkBook() {
            // Streaming workbook that keeps a window of 100 rows in memory and flushes older rows
            // to temporary storage.
            return new SXSSFWorkbook(100);
        }

        @Override
        public Object getValue(Cell cell) {
            if (cell == null) {
                return null;
            }
            switch (cell.getCellType()) {
                case STRING:
                    return cell.getStringCellValue();
                case BOOLEAN:
                    return cell.getBooleanCellValue();
                case NUMERIC:
                    return cell.getNumericCellValue();
                case FORMULA:
                default:
                    return ((XSSFCell) cell).getRawValue();
            }
        }

        @Override
        public void dispose(Workbook workbook) {
            ((SXSSFWorkbook) workbook).dispose();
        }

        @Override
        public File createTempFile() {
            return AttachmentUtil.createTempFile("xlsx");
        }

        @Override
        public boolean checkAndSwap(long currentFileSize, long maxFileSize, int curRowIndex) {
            return currentFileSize * 0.43 >= maxFileSize;
        }
    },
    XLS {
        @Override
        public Workbook initReaderWorkBook(InputStream in) throws IOException {
            return new HSSFWorkbook(in);
        }

        @Override
        public Workbook initWriterWorkBook() {
            return new HSSFWorkbook();
        }

        @Override
        public Object getValue(Cell cell) {
            if (cell == null) {
                return null;
            }
            CellType type = cell.getCellType() == CellType.FORMULA ? cell.getCachedFormulaResultType() : cell.getCellType();
            switch (type) {
                case BOOLEAN:
                    return cell.getBooleanCellValue();
                case NUMERIC:
                    return cell.getNumericCellValue();
                case ERROR:
                    return FormulaError.forInt(cell.getErrorCellValue()).getString();
                case STRING:
                default:
                    return cell.getStringCellValue();
            }
        }

        @Override
        public void dispose(Workbook workbook) {

        }

        @Override
        public File createTempFile() {
            return AttachmentUtil.createTempFile("xls");
        }

        @Override
        public boolean checkAndSwap(long currentFileSize, long maxFileSize, int curRowIndex) {
            return currentFileSize * 0.43 >= maxFileSize || curRowIndex >= 65535;
        }
    };

    public abstract Workbook initReaderWorkBook(InputStream in) throws IOException;

    public abstract Workbook initWriterWorkBook();

    public abstract Object getValue(Cell cell);

    public abstract void dispose(Workbook workbook);

    public abstract File createTempFile();

    /**
     * Returns true when the writer should commit the current workbook and open a new one.
     */
    public abstract boolean checkAndSwap(long currentFileSize, long maxFileSize, int curRowIndex);
}
