/*
 * Reads spreadsheet workbooks in two modes, chosen by the constructor. Given an input stream, it
 * opens one workbook, and readLine returns raw cell values row by row from the chosen sheet, with
 * nextSheet moving on to the next sheet. Given a file iterator, read walks the files in turn. Each
 * file's workbook replaces the previous one, is checked against the tag when one is set, and its
 * first sheet goes to a SheetDataReadHelper, whose rows read returns until no file is left. The
 * ExcelType both creates workbooks and converts cell values.
 */
package kd.isc.iscb.platform.core.dc.f.t.excel;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

import kd.isc.iscb.platform.core.dc.f.DataFileReader;
import kd.isc.iscb.platform.core.dc.f.FileDirectReader;
import kd.isc.iscb.platform.core.dc.f.FileIterator;
import kd.isc.iscb.platform.core.dc.f.err.DataFileError;
import kd.isc.iscb.platform.core.dc.f.tag.FileTag;
import kd.isc.iscb.platform.core.dc.f.validate.XlsxFileValidator;

/**
 * 按行读取Excel工作表，空行返回空列表，工作表结束返回null。<br>
 * 导入模式（文件迭代器构造）：依次读取各文件的第一个工作表，首行为表头，按候选键识别分录行，read返回一行数据。
 */
public class ExcelFileReader extends DataFileReader implements FileDirectReader {

	private Workbook workbook;
	private final ExcelType type;
	private int sheetIndex;
	private Sheet sheet;
	private int rowIndex;
	private Map<String, List<String>> judgeFields;
	private FileTag tag;
	private SheetDataReadHelper helper;

	/**
	 * 导入模式
	 * 
	 * @param judgeFields 各层（""为主表，分录为分录路径）的候选键列名
	 * @param tag 目标系统标识，用于校验文件的“标识”页
	 */
	public ExcelFileReader(FileIterator it, Map<String, List<String>> judgeFields, ExcelType type, FileTag tag) {
		super(it);
		this.type = type;
		this.judgeFields = judgeFields;
		this.tag = tag;
	}

	public ExcelFileReader(InputStream in, int sheetIndex, ExcelType type) {
		this.type = type;
		try {
			this.workbook = type.initReaderWorkBook(in);
		} catch (Exception e) {
			throw DataFileError.DATA_FILE_READER_FAILURE.wrap(e);
		}
		this.sheetIndex = sheetIndex;
		this.sheet = workbook.getSheetAt(sheetIndex);
		// rowIndex is the next row readLine will return. It starts at the sheet's first used row,
		// which need not be zero.
		this.rowIndex = sheet.getFirstRowNum();
	}

	@Override
	public List<Object> readLine() {
		if (rowIndex > sheet.getLastRowNum()) {
			return null;
		}
		Row row = sheet.getRow(rowIndex++);
		List<Object> line = new ArrayList<Object>();
		if (row != null) {
			// getLastCellNum is one past the last cell index, so every column up to it is read.
			// Absent cells in between become null, which keeps column positions aligned.
			for (int i = 0; i < row.getLastCellNum(); i++) {
				Cell cell = row.getCell(i);
				line.add(cell == null ? null : type.getValue(cell));
			}
		}
		return line;
	}

	@Override
	public Map<String, Object> read() {
		while (true) {
			// When the current file's helper runs dry, it is dropped and the next file is opened.
			// The loop returns null only once the iterator yields no more streams.
			if (helper != null) {
				Map<String, Object> row = helper.read();
				if (row != null) {
					return row;
				}
				helper = null;
			}
			if (!nextFile()) {
				return null;
			}
		}
	}

	private boolean nextFile() {
		try {
			InputStream in = nextFileStream();
			if (in == null) {
				return false;
			}
			// The previous workbook is closed before the next one is opened, so one workbook is
			// held open at a time.
			close();
			try {
				workbook = type.initReaderWorkBook(in);
			} finally {
				in.close();
			}
			if (tag != null) {
				XlsxFileValidator.validate(workbook, tag);
			}
			sheet = workbook.getSheetAt(0);
			helper = new SheetDataReadHelper(sheet, judgeFields, type);
			return true;
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw DataFileError.DATA_FILE_READER_FAILURE.wrap(e);
		}
	}

	@Override
	public int getTotalCount() {
		return -1;
	}

	public String getCurrentSheetName() {
		return sheet.getSheetName();
	}

	public boolean nextSheet() {
		if (sheetIndex + 1 >= workbook.getNumberOfSheets()) {
			return false;
		}
		sheet = workbook.getSheetAt(++sheetIndex);
		// Moving to another sheet restarts reading at that sheet's first used row.
		rowIndex = sheet.getFirstRowNum();
		return true;
	}

	@Override
	public void close() {
		try {
			if (workbook != null) {
				workbook.close();
			}
		} catch (Exception e) {
			// 关闭失败时忽略
		}
	}
}
