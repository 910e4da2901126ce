/*
 * Writes one source value into a target record, which is a nested map, along the dot-separated
 * path of a target field, creating intermediate maps and entry lists as needed. set is the entry
 * point, and assign then recurses level by level. At each level it dispatches on whether the
 * current node is a map or a list, and on whether the value is a single value or an Object[] of
 * per-row values. Array values are matched to entry rows by cycling through them. A non-zero index
 * first narrows the top-level entry to the rows tagged with "#". The leaf value is narrowed to the
 * target field's data type, which is resolved once from the transformer configuration and cached.
 */
package kd.isc.iscb.platform.core.dc.e.v;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.platform.core.dc.meta.DataCopyTransformer;
import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.DataTypeUtil;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.dt.DataType;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 按目标字段路径将值组装到目标数据中
 */
public class PropertyAssembler {
    private String property; // 目标字段属性路径
    private DataCopyTransformer cfg;
    private String[] path; // 目标字段经过 . 分隔后的路径
    /**
     * Null when the property has no "[]" marker; in that case an array value fans out into rows at
     * every level.
     */
    private boolean[] entriesFlag; // 目标字段的路径每层是否是分录节点
    private int index; // 当目标字段包含 # 时，index 为目标字段 # 代表的值，反之为 0

    /**
     * Null until the first leaf write; initDataType fills it once.
     */
    private DataType type; // 目标字段的类型

    /**
     * A one-level path with a positive index is rejected, because splitTarget treats the first
     * level as an entry to slice and assigns from the second level.
     */
    public PropertyAssembler(DataCopyTransformer cfg, String property, int index) {
        this.property = property;
        this.cfg = cfg;
        this.index = index;
        path = property.split("\\.");
        if (path.length == 1 && this.index > 0) {
            throw new UnsupportedOperationException("字段（" + property + "）不支持单行拆分多行，请不要重复设置为目标单字段！");
        }
        if (property.contains("[]")) {
            entriesFlag = new boolean[path.length];
            for (int i = 0; i < path.length; i++) {
                String nodeKey = path[i];
                // The assignment inside the condition records the flag and strips the "[]" suffix
                // in one step. For example, "entry[].qty" becomes path {"entry","qty"} with flags
                // {true,false}.
                if (entriesFlag[i] = nodeKey.endsWith("[]")) {
                    path[i] = nodeKey.substring(0, nodeKey.length() - 2);
                }
            }
        } else {
            entriesFlag = null;
        }
    }

    public String getProperty() {
        return property;
    }

    /**
     * Valid only for a one-level path; any deeper path throws.
     */
    public String getField() {
        if (path.length == 1) {
            return path[0];
        }
        throw new IscBizException(StringUtil.join(path) + " 不是主表字段！");
    }

    public String[] getPath() {
        // Returns a copy of the array, so callers cannot alter the parsed path.
        return (String[]) path.clone();
    }

    public String getPath(int index) {
        return path[index];
    }

    public int getPathLength() {
        return path.length;
    }

    public void set(Map<String, Object> target, Object value) {
        // An index of zero or less means there is no "#" split, and the whole target is filled
        // from level 0.
        if (index <= 0) {
            assign(target, 0, value);
        } else {
            splitTarget(target, value);
        }
    }

    /**
     * 按 index 切片目标分录后赋值
     */
    private void splitTarget(Map<String, Object> target, Object value) {
        Object tmp = target.get(path[0]);
        // A single entry row stored as a map is wrapped, in place, into a one-element list so that
        // slicing can treat it like any other entry.
        if (tmp instanceof Map) {
            List<Object> list = new ArrayList<>();
            list.add(tmp);
            target.put(path[0], list);
            tmp = list;
        }
        // Assignment starts at level 1 because level 0 is the entry that slice has already
        // resolved.
        List<?> targets = slice((List<Map<String, Object>>) tmp);
        if (value instanceof Object[]) {
            assignList2List(targets, 1, (Object[]) value);
        } else {
            assignValue2List(targets, 1, value);
        }
    }

    /**
     * Returns the rows whose "#" equals index. If there are none, each untagged row is copied with
     * "#" set to index, and the copies are appended to the same list, so a later call with the
     * same index finds them in the first loop. Example: two untagged rows and index 2 produce two
     * new tagged rows, and the list grows to four.
     */
    private List<Map<String, Object>> slice(List<Map<String, Object>> list) {
        List<Map<String, Object>> items = new ArrayList<Map<String, Object>>(Math.max(1, list.size() / 2));
        for (Map<String, Object> item : list) {
            if (D.i(item.get("#")) == index) {
                items.add(item);
            }
        }
        if (items.size() > 0) {
            return items;
        }
        for (Map<String, Object> item : list) {
            if (!item.containsKey("#")) {
                Map<String, Object> e = new HashMap<String, Object>();
                e.put("#", index);
                e.putAll(item);
                items.add(e);
            }
        }
        list.addAll(items);
        return items;
    }

    private void assign(Object target, int index, Object value) {
        if (target instanceof List) {
            if (value instanceof Object[]) {
                assignList2List((List<?>) target, index, (Object[]) value);
            } else {
                assignValue2List((List<?>) target, index, value);
            }
        } else {
            if (value instanceof Object[]) {
                // An array value fans out into entry rows only at levels flagged as entries, or at
                // any level when no "[]" markers were given. Otherwise the whole array is stored
                // as one value.
                if (entriesFlag == null || entriesFlag[index]) { // 按源值表达式逻辑拆分
                    assignList2Map((Map<String, Object>) target, index, (Object[]) value);
                } else { // 如果源结果是多值的，目标字段不是分录，不拆分为多条
                    assignValue2Map((Map<String, Object>) target, index, value);
                }
            } else {
                assignValue2Map((Map<String, Object>) target, index, value);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void assignValue2Map(Map<String, Object> target, int index, Object value) {
        // At the last level, the value is narrowed and stored.
        if (index == path.length - 1) {
            target.put(path[index], narrow(value));
        } else if (index >= path.length) {
            throw new IllegalArgumentException(
                    "源单字段值的层级比目标单字段（" + StringUtil.join(path) + "）的层级深，请检查字段映射关系。");
        } else {
            Object tmp = target.get(path[index]);
            // A missing intermediate level is created as a plain map. An existing list at this
            // level is descended into through assign.
            if (tmp == null) {
                Map<String, Object> map = new HashMap<String, Object>();
                target.put(path[index], map);
                tmp = map;
            }
            assign(tmp, index + 1, value);
        }
    }

    private Object narrow(Object value) {
        if (type == null) {
            initDataType();
        }
        return type.narrow(value);
    }

    private void initDataType() {
        // For table targets, a one-level path is a main-table column, and a deeper path reads
        // path[1] in the entry table named by path[0]. Columns that are not found fall back to
        // UNKNOWN_TYPE.
        if (cfg.targetIsTable()) {
            if (path.length == 1) {
                Table target = cfg.getTargetTable();
                Column field = target.findField(path[0]);
                if (field != null) {
                    type = field.getDataType();
                } else {
                    type = DataTypeUtil.UNKNOWN_TYPE;
                }
            } else {
                String column = path[1];
                if ("$id".equals(column) || "$pk".equals(column)) { // 表的内部表的主键
                    type = DataTypeUtil.UNKNOWN_TYPE;
                } else {
                    Table table = cfg.getTargetEntryTable(path[0]);
                    Column field = table.findField(column);
                    if (field != null) {
                        type = field.getDataType();
                    } else {
                        type = DataTypeUtil.UNKNOWN_TYPE;
                    }
                }
            }
        } else {
            // For non-table targets, a two-level path whose first level is a known entry table
            // takes the column type from that table. Every other path asks the transformer for the
            // property's type.
            if (path.length == 2) {
                Table table = cfg.findTargetEntryTable(path[0]);
                if (table != null) {
                    String column = path[1];
                    if ("$id".equals(column) || "$pk".equals(column)) {
                        type = DataTypeUtil.UNKNOWN_TYPE;
                    } else {
                        type = table.getField(column).getDataType();
                    }
                    return;
                }
            }
            type = cfg.getTargetPropertyDataType(path);
        }
    }

    /**
     * Makes path[index] hold one row per value. If it is absent, that many empty rows are created.
     * If it is a single map, that many copies of it are made, so fields already set are kept in
     * each row. If it is already a list, it is used as is, subject to the size check in
     * assignList2List. Example: values {a,b} over an existing {x:1} give [{x:1},{x:1}], and then
     * row 0 receives a and row 1 receives b.
     */
    private void assignList2Map(Map<String, Object> target, int index, Object[] values) {
        Object t = target.get(path[index]);
        int length = values.length;
        if (t == null) {
            List<Map<String, Object>> targets = new ArrayList<Map<String, Object>>(length);
            while (targets.size() < length) {
                Map<String, Object> item = new LinkedHashMap<String, Object>();
                targets.add(item);
            }
            target.put(path[index], targets);
            t = targets;
        } else if (t instanceof Map) {
            List<Map<String, Object>> targets = new ArrayList<Map<String, Object>>(length);
            Map<String, Object> tmp = (Map<String, Object>) t;
            while (targets.size() < length) {
                Map<String, Object> item = new LinkedHashMap<String, Object>(tmp.size());
                item.putAll(tmp);
                targets.add(item);
            }
            target.put(path[index], targets);
            t = targets;
        }
        assignList2List((List<?>) t, index + 1, values);
    }

    private void assignValue2List(List<?> targets, int index, Object value) {
        for (Object target : targets) {
            assign(target, index, value);
        }
    }

    /**
     * The number of rows must be a whole multiple of the number of values, and the values repeat
     * in order. Example: 4 rows and 2 values assign v0,v1,v0,v1, while 3 rows and 2 values throw.
     * An empty value array leaves the rows untouched.
     */
    private void assignList2List(List<?> targets, int index, Object[] values) {
        if (values.length == 0) {
            return;
        }
        if (targets.size() % values.length != 0) {
            throw new UnsupportedOperationException("列表长度不一致：" + StringUtil.join(path) + "(" + index + ")");
        }
        int i = 0, j = 0;
        while (i < targets.size()) {
            if (j >= values.length) {
                j = 0;
            }
            assign(targets.get(i), index, values[j]);
            i += 1;
            j += 1;
        }
    }

    @Override
    public String toString() {
        // The index is appended in brackets only when it is non-zero.
        if (index == 0) {
            return StringUtil.join(path, ".");
        }
        return StringUtil.join(path, ".") + "[" + index + "]";
    }

}
