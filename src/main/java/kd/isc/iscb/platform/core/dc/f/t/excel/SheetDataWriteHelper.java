/*
 * Writes one nested record per call into a spreadsheet sheet, mapping each leaf value to a column
 * through a field map whose leaves are column indexes and whose nested maps mirror nested record
 * fields. write walks the record with helpWrite, which dispatches by value and field-map type:
 * nested maps stay on the same row, and collections of maps spread their elements over consecutive
 * rows. curRowIndex is shared across calls, so every record starts below the deepest row the
 * previous one used.
 */
package kd.isc.iscb.platform.core.dc.f.t.excel;

import java.util.Collection;
import java.util.Map;

import kd.isc.iscb.platform.core.dc.f.err.DataFileJobFailException;
import kd.isc.iscb.util.except.IscBizException;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

public class SheetDataWriteHelper {
	private Sheet sheet;
	private Map<String, Object> targetFields;
	/**
	 * Last row index used by any record so far; starts at 0, so the first record lands on row 1.
	 */
	private int curRowIndex = 0;

	public SheetDataWriteHelper(Sheet sheet, Map<String, Object> targetFields) {
		this.sheet = sheet;
		this.targetFields = targetFields;
	}

	/**
	 * Pre-increments curRowIndex to start a new row; a nested collection may then raise
	 * curRowIndex through helpWrite, and that larger value is returned.
	 */
	public int write(Map<String, Object> data) {
		helpWrite(data, "", targetFields, ++curRowIndex, "");
		return curRowIndex;
	}

	/**
	 * Paths are built as "." + key at each level, so this strips the leading dot, e.g.
	 * ".creator.name" becomes "creator.name"; an empty path stays empty.
	 */
	private String getFullName(String fullName) {
		return fullName.length() == 0 ? "" : fullName.substring(1);
	}

	/**
	 * An Integer field map is a column index, so even a collection is then written into one cell
	 * as a whole. A map value needs a map field map. A scalar value with a map field map means a
	 * parent object was selected together with its subfields, which is rejected.
	 */
	@SuppressWarnings("unchecked")
	private int helpWrite(Object value, String key, Object fieldMap, int rowIndex, String fullName) {
		if (value instanceof Map) {
			if (fieldMap instanceof Map) {
				return writeMap((Map<String, Object>) value, (Map<String, Object>) fieldMap, rowIndex, fullName);
			} else {
				throw new DataFileJobFailException(
						"字段 “" + getFullName(fullName) + "” 配置错误，Excel不支持导出Map结构的数据，请选择其下层不能再拆分的字段，多语言字段应选择具体语言导出，如 modifier.name.zh_CN");
			}
		} else if (value instanceof Collection<?>) {
			if (fieldMap instanceof Integer) {

				return writeSingleField(key, value, fieldMap, rowIndex);
			} else {
				// Each element takes its own row; curRowIndex is raised so the next record starts
				// after the last element's row.
				int tmpCurRowIndex = writeEntry((Collection<?>) value, (Map<String, Object>) fieldMap, rowIndex,
						fullName);
				curRowIndex = Math.max(curRowIndex, tmpCurRowIndex);
				return tmpCurRowIndex;
			}
		} else {
			if (fieldMap instanceof Map) {
				fullName = getFullName(fullName);
				throw new IscBizException("字段 “" + fullName + "” 配置错误，若选择了导出creator.number,不应再选择creator,应选择creator.id。请检查导出方案中字段“"
						+ fullName + "”是否为基础资料，而导出方案中又包含该基础资料.其他字段。请调整导出字段“" + fullName + "”为“" + fullName
						+ ".id”，避免在导出的基础资料为空时导致偶发出错");
			}
			return writeSingleField(key, value, fieldMap, rowIndex);
		}
	}

	/**
	 * All entries of a nested map go on the same row; keys absent from the field map reach
	 * writeSingleField with a null index.
	 */
	private int writeMap(Map<String, Object> value, Map<String, Object> fieldMap, int rowIndex, String fullName) {
		for (Map.Entry<String, Object> entry : value.entrySet()) {
			helpWrite(entry.getValue(), entry.getKey(), fieldMap.get(entry.getKey()), rowIndex,
					fullName + "." + entry.getKey());
		}
		return rowIndex;
	}

	/**
	 * Trace with rowIndex 3 and two flat elements: the first writes row 3, nextRowIndex becomes 4;
	 * the second writes row 4, nextRowIndex becomes 5; the final decrement returns 4, the last row
	 * used. An empty collection returns rowIndex minus 1. Deeper collections can push nextRowIndex
	 * further, and the next element starts below them.
	 */
	@SuppressWarnings("unchecked")
	private int writeEntry(Collection<?> value, Map<String, Object> fieldMap, int rowIndex, String fullName) {
		int nextRowIndex = rowIndex;
		for (Object data : value) {
			Map<String, Object> map = (Map<String, Object>) data;
			for (Map.Entry<String, Object> entry : map.entrySet()) {
				Object entryValue = entry.getValue();
				int tmpRowIndex = helpWrite(entryValue, entry.getKey(), fieldMap.get(entry.getKey()), rowIndex,
						fullName + "." + entry.getKey());
				nextRowIndex = Math.max(nextRowIndex, tmpRowIndex);
			}
			rowIndex = ++nextRowIndex;
		}
		return --nextRowIndex;
	}

	/**
	 * The row is created even when the field has no column index, so a record whose fields are all
	 * unmapped still occupies its row.
	 */
	private int writeSingleField(String key, Object value, Object fieldMap, int rowIndex) {
		Integer fieldCellIndex = (Integer) fieldMap;
		Row row = createRowIfNoExist(rowIndex);
		if (fieldCellIndex != null) {
			row.createCell(fieldCellIndex).setCellValue(ExcelFileWriter.toString(key, value));
		}

		return rowIndex;
	}

	/**
	 * Rows up to getLastRowNum are reused so that fields written later for the same row add cells
	 * to it instead of replacing it.
	 */
	private Row createRowIfNoExist(int rowIndex) {
		if (sheet.getLastRowNum() < rowIndex) {
			return sheet.createRow(rowIndex);
		} else {
			return sheet.getRow(rowIndex);
		}
	}
}
