/*
 * Reads a sheet whose first row names fields as dotted paths and returns each record as a nested
 * map. The constructor parses the header into a FieldInfo tree. A path segment that is a key of
 * judgeFields becomes an entry read as a list of maps, any other dotted segment becomes a nested
 * map, and a plain name becomes a leaf bound to its column. judgeFields also names the key columns
 * per level, and a following row continues an entry when the entry's key columns hold text and its
 * parent's are empty. read() returns one record per call, and entry reading moves curRowIndex past
 * every row it consumed so those rows are not read again.
 */
package kd.isc.iscb.platform.core.dc.f.t.excel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.misc.StringUtil;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

public class SheetDataReadHelper {
    private Sheet sheet;
    /**
     * Last row consumed; the header sits at row 0, so the first read() gets row 1.
     */
    private int curRowIndex = 0;
    private SheetDataReadHelper.FieldInfo fieldInfo;
    /**
     * Per level prefix, the key fields found in the header with their column numbers; "" is the
     * top level.
     */
    private Map<String, List<Pair<String, Integer>>> judgeFields;
    private ExcelType excelType;

    public SheetDataReadHelper(Sheet sheet, Map<String, List<String>> judgeFields, ExcelType excelType) {
        this.sheet = sheet;
        this.judgeFields = new HashMap<>();
        // Root node: no column, empty prefix, not an entry.
        this.fieldInfo = new SheetDataReadHelper.FieldInfo(-1, "", null, new HashMap(), false);
        this.excelType = excelType;
        initFieldInfos(judgeFields);
    }

    /**
     * Each non-empty header cell is parsed into the tree together with its column index.
     */
    private void initFieldInfos(Map<String, List<String>> judgeFields) {
        Row header = sheet.getRow(curRowIndex);
        Iterator<Cell> it = header.cellIterator();
        while (it.hasNext()) {
            Cell c = it.next();
            String value = c.getStringCellValue();
            if (!StringUtil.isEmpty(value)) {
                parseFieldsMap("", value, c.getColumnIndex(), fieldInfo, judgeFields);
            }
        }
    }

    public void parseFieldsMap(String pre, String field, int index, FieldInfo fieldInfo, Map<String, List<String>> judgeFields) {
        // Splits at the first dot only; the rest is parsed again one level down.
        int pos = field.indexOf('.');
        if (pos < 0) {
            parseSingleField(pre, field, index, fieldInfo, judgeFields);
        } else {
            parseEntryAndF7(pre, field, index, fieldInfo, judgeFields, pos);
        }
    }

    private void parseEntryAndF7(String pre, String field, int index, FieldInfo fieldInfo, Map<String, List<String>> judgeFields, int pos) {
        String entry = field.substring(0, pos);
        // Example: with judgeFields holding "items", header "items.qty" becomes an entry child
        // under prefix "items"; "creator.number" with no "creator" key becomes a nested-map child
        // at the current level.
        String tmpPre = StringUtil.isEmpty(pre) ? entry : pre + "." + entry;
        FieldInfo childField = fieldInfo.entryFields.get(entry);
        if (judgeFields.containsKey(tmpPre)) {
            parseEntryField(field, index, fieldInfo, judgeFields, pos, entry, tmpPre, childField);
        } else {
            parseF7Field(pre, field, index, fieldInfo, judgeFields, pos, entry, tmpPre, childField);
        }
    }

    private void parseEntryField(String field, int index, FieldInfo fieldInfo, Map<String, List<String>> judgeFields, int pos, String entry, String tmpPre, FieldInfo childField) {
        // Reuses the node when an earlier column already created it, so all columns of one entry
        // share one list node.
        if (childField == null) {
            childField = new FieldInfo(-1, tmpPre, fieldInfo, new HashMap(), true);
            fieldInfo.entryFields.put(entry, childField);
        }
        parseFieldsMap(tmpPre, field.substring(pos + 1), index, childField, judgeFields);
    }

    private void parseF7Field(String pre, String field, int index, FieldInfo fieldInfo, Map<String, List<String>> judgeFields, int pos, String entry, String tmpPre, FieldInfo childField) {
        if (childField == null) {
            childField = new FieldInfo(-1, tmpPre, fieldInfo, new HashMap<>(), false);
            fieldInfo.entryFields.put(entry, childField);
        }
        // A nested-map field stays at the parent's level, so its key membership is checked in the
        // parent's list by the full dotted name such as "creator.number"; judgeFields must hold a
        // list for every prefix reached, or contains is called on null.
        List<String> billJudges = judgeFields.get(pre);
        boolean isJudge = billJudges.contains(field);
        String fieldName = field.substring(pos + 1);
        // entryFields is null when a plain column of the same name was parsed first, e.g.
        // "creator" before "creator.number", since leaf nodes carry no children.
        if (childField.entryFields == null) {
            throw new IscBizException("请检查导入方案中的字段(" + field + ")，基础资料只支持选择下一级如（creator.number），（creator.name.zh_CN多语言除外）若选择了具体字段，如creator.number，不可再选择creator，需改成creator.id或根据情况移除creator");
        } else {
            parseFieldsMap(pre, fieldName, index, fieldInfo.entryFields.get(entry), judgeFields);
        }
        if (isJudge) {
            setJudgeField(index, pre, field);
        }
    }

    private void parseSingleField(String pre, String field, int index, FieldInfo fieldInfo, Map<String, List<String>> judgeFields) {
        List<String> billJudges = judgeFields.get(pre);
        boolean isJudges = billJudges.contains(field);
        // put replaces any earlier node of this name, including a nested-map node.
        fieldInfo.entryFields.put(field, new FieldInfo(index, pre, fieldInfo));
        if (isJudges) {
            setJudgeField(index, pre, field);
        }
    }

    public void setJudgeField(int index, String pre, String field) {
        List<Pair<String, Integer>> list = judgeFields.get(pre);
        if (list == null) {
            list = new ArrayList<>();
            judgeFields.put(pre, list);
        }
        list.add(new Pair<>(field, index));
    }

    /**
     * Pre-increment moves past the header and any rows consumed by entries; a missing row returns
     * null, which ends reading even if later rows exist.
     */
    public Map<String, Object> read() {
        Map<String, Object> data = new HashMap<>();
        Row rowData = sheet.getRow(++curRowIndex);
        if (rowData == null) {
            return null;
        }
        helpRead(rowData, fieldInfo, data);
        return data;
    }

    /**
     * Returns the last row index consumed for this node, starting at the row itself and raised by
     * each entry read; entries with no key value on this row get an empty list.
     */
    private int helpRead(Row row, SheetDataReadHelper.FieldInfo fieldInfo, Map<String, Object> data) {
        int index = row.getRowNum();
        for (Map.Entry<String, FieldInfo> fieldEntry : fieldInfo.entryFields.entrySet()) {
            FieldInfo childFieldInfo = fieldEntry.getValue();
            if (childFieldInfo.isEntry) {
                if (hasNotNullValue(row, childFieldInfo)) {
                    int tmpIndex = readEntryField(row, fieldEntry.getKey(), childFieldInfo, data);
                    index = Math.max(tmpIndex, index);
                } else {
                    dealEmptyEntry(data, childFieldInfo);
                }
            } else if (childFieldInfo.entryFields != null) {
                readF7Field(row, fieldEntry.getKey(), childFieldInfo, data);
            } else {
                readSingleValue(row, fieldEntry.getKey(), childFieldInfo, data);
            }
        }
        return index;
    }

    private void dealEmptyEntry(Map<String, Object> data, FieldInfo childFieldInfo) {
        String tmp = childFieldInfo.preFix;
        if (tmp.contains(".")) {
            // Uses the last segment of the prefix, e.g. "order.items" gives "items", which matches
            // the child key that readEntryField uses.
            data.put(tmp.substring(tmp.lastIndexOf('.') + 1), new ArrayList<>());
        } else {
            data.put(tmp, new ArrayList<>());
        }
    }

    private void readF7Field(Row row, String key, FieldInfo fieldInfo, Map<String, Object> data) {
        Object obj = data.get(key);
        if (obj == null) {
            obj = new HashMap<String, Object>();
            data.put(key, obj);
        } else if (!(obj instanceof Map)) {
            return;
        }
        readF7Data(key, fieldInfo.entryFields, row, data);
    }

    private void readF7Data(String key, Map<String, FieldInfo> fields, Row row, Map<String, Object> data) {
        Map<String, Object> tmpData = (Map<String, Object>) data.get(key);
        for (Map.Entry<String, FieldInfo> entry : fields.entrySet()) {
            key = entry.getKey();
            // Each child key first gets an empty map; leaves then overwrite it with the cell
            // value.
            tmpData.putIfAbsent(key, new HashMap<>());
            if (entry.getValue().entryFields != null) {
                readF7Data(key, entry.getValue().entryFields, row, tmpData);
            } else {
                readSingleValue(row, key, entry.getValue(), tmpData);
            }
        }
    }

    /**
     * Adds one map per row and recurses while the next row continues the entry. Example: parent
     * keys filled in row 1 only and entry keys filled in rows 1 to 3 give three maps; the call
     * returns 3 and lifts curRowIndex to 3, so the next read() starts at row 4.
     */
    private int readEntryField(Row row, String key, FieldInfo fieldInfo, Map<String, Object> data) {
        Object obj = data.get(key);
        if (obj == null) {
            obj = new ArrayList<Map<String, Object>>();
            data.put(key, obj);
        } else if (!(obj instanceof List)) {
            throw new IscBizException("存在相同名称的字段名和分录名: " + key + " ，请检查。");
        }
        List<Map<String, Object>> list = (List<Map<String, Object>>) obj;
        Map<String, Object> map = new HashMap<>();
        list.add(map);
        int index = helpRead(row, fieldInfo, map);
        boolean hasNextEntry = hasNextEntry(index + 1, fieldInfo);
        if (hasNextEntry) {
            Row nextRow = sheet.getRow(index + 1);
            this.curRowIndex = Math.max(curRowIndex, index + 1);
            return readEntryField(nextRow, key, fieldInfo, data);
        } else {
            return index;
        }
    }

    private boolean hasNextEntry(int index, FieldInfo entryInfo) {
        // A following row continues the entry only when it has a key value for the entry and none
        // for the parent, since a parent key value means a new parent record begins. For a
        // top-level entry the parent is the root, so judgeFields needs an entry for "".
        Row row = sheet.getRow(index);
        if (row == null) {
            return false;
        }
        boolean hasNotNullValue = hasNotNullValue(row, entryInfo);
        if (hasNotNullValue) {
            FieldInfo parentField = entryInfo.pre;
            boolean parentHasNextValue = hasNotNullValue(row, parentField);
            return !parentHasNextValue;
        } else {
            return false;
        }
    }

    private boolean hasNotNullValue(Row row, FieldInfo entryInfo) {
        // True when any key column of this node's prefix has non-empty formatted text;
        // DataFormatter tests what the cell displays, so a numeric 0 still counts. Fails when no
        // key column was registered for the prefix.
        String entryName = entryInfo.preFix;
        List<Pair<String, Integer>> judges = judgeFields.get(entryName);
        if (judges == null) {
            throw new IscBizException("分录 " + entryName + " 没有候选键。");
        }
        boolean hasNotNullValue = false;
        for (Pair<String, Integer> pair : judges) {
            Cell cell = row.getCell(pair.getB());
            if (cell != null && !StringUtil.isEmpty(new DataFormatter().formatCellValue(cell))) {
                hasNotNullValue = true;
                break;
            }
        }
        return hasNotNullValue;
    }

    //cell类型转换
    private void readSingleValue(Row row, String key, SheetDataReadHelper.FieldInfo fieldInfo, Map<String, Object> data) {
        // A missing cell gives null from getValue.
        Cell cell = row.getCell(fieldInfo.index);
        data.put(key, excelType.getValue(cell));
    }

    /**
     * One node of the parsed header tree.
     */
    static class FieldInfo {
        /**
         * Column of a leaf field; -1 on the root, entries and nested-map nodes.
         */
        private int index;
        private String preFix;
        private boolean isEntry;
        /**
         * Parent node, used to test whether the parent's key columns begin a new record.
         */
        private SheetDataReadHelper.FieldInfo pre;
        /**
         * Child nodes by name; null only for leaves, which is how the read code tells leaves from
         * nested-map nodes.
         */
        private Map<String, SheetDataReadHelper.FieldInfo> entryFields;

        private FieldInfo(int index, String preFix, SheetDataReadHelper.FieldInfo pre, Map<String, SheetDataReadHelper.FieldInfo> entryFields, boolean isEntry) {
            this.index = index;
            this.preFix = preFix;
            this.pre = pre;
            this.isEntry = isEntry;
            this.entryFields = entryFields;
        }

        private FieldInfo(int index, String preFix, SheetDataReadHelper.FieldInfo pre) {
            this.index = index;
            this.preFix = preFix;
            this.pre = pre;
        }
    }
}
