/*
 * Maps a flat source row into a possibly nested target map, following the field list of a file
 * schema. Import reads each value by its alias (or field name) and writes it to the field path,
 * converting it to the type found in the schema's metadata. Export reads by field name and writes
 * under the alias, with no type conversion. mapping runs every evaluator/setter pair into a fresh
 * map. A setter walks its dot-separated path: a scalar value creates nested maps, and an array
 * value turns the map at that step into a list of maps, one per element.
 */
package kd.isc.iscb.platform.core.dc.f;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.dc.e.d.EntryCollectionType;
import kd.isc.iscb.platform.core.dc.e.d.SimpleValueType;
import kd.isc.iscb.platform.core.dc.e.d.Util;
import kd.isc.iscb.platform.core.dc.e.v.Evaluator;
import kd.isc.iscb.platform.core.dc.e.v.PropertyEvaluator;
import kd.isc.iscb.util.db.DataTypeUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.dt.DataType;
import kd.isc.iscb.util.misc.StringUtil;

public class SimpleFieldMapping {
    /**
     * One entry per configured field: the evaluator reads from the source row, and the setter
     * writes into the target.
     */
    private Map<Evaluator, SimplePropertySetter> FIELD_MAPPING = new HashMap<>();
    private Map<String, DataType> target_properties;

    public SimpleFieldMapping(DynamicObject fileSchema, DataFileAction action) {
        // Loads the metadata schema the file schema points to; its properties supply the target
        // types that the import setters use.
        DynamicObject meta = BusinessDataServiceHelper.loadSingle(fileSchema.get("obj_id"), "isc_metadata_schema");
        this.target_properties = Util.getProperties(meta);
        DynamicObjectCollection fields = fileSchema.getDynamicObjectCollection("fields");
        if (action == DataFileAction.IMPORT) {
            initImport(fields);
        } else {
            initExport(fields);
        }
    }

    private void initImport(DynamicObjectCollection fields) {
        for (DynamicObject field : fields) {
            String name = field.getString("field");
            String alias = field.getString("alias");
            Evaluator e;
            if (D.s(alias) != null)
                e = new PropertyEvaluator(alias);
            else
                e = new PropertyEvaluator(name);
            SimplePropertySetter p = new SimplePropertySetter(name, this.target_properties);
            FIELD_MAPPING.put(e, p);
        }
    }

    private void initExport(DynamicObjectCollection fields) {
        for (DynamicObject field : fields) {
            String name = field.getString("field");
            String alias = field.getString("alias");
            SimplePropertySetter p;
            // Export writes under the alias when one is set, and otherwise under the field name;
            // UNKNOWN_TYPE is used instead of a metadata type.
            if (D.s(alias) != null)
                p = new SimplePropertySetter(alias, DataTypeUtil.UNKNOWN_TYPE);
            else
                p = new SimplePropertySetter(name, DataTypeUtil.UNKNOWN_TYPE);
            Evaluator e = new PropertyEvaluator(name);
            FIELD_MAPPING.put(e, p);
        }
    }

    public Map<String, Object> mapping(Map<String, Object> src) {
        Map<String, Object> tar = new HashMap<>();
        FIELD_MAPPING.forEach((k, v) -> {
            // Each field reads its value from the source row; array values fan out into lists in
            // the target.
            Object value = k.eval(null, src, null);
            v.set(tar, value);
        });
        return tar;
    }

    private static class SimplePropertySetter {
        private String[] path;
        private DataType type;

        private SimplePropertySetter(String property, Map<String, DataType> target_properties) {
            this.path = property.split("\\.");
            initDataType(target_properties);
        }

        private SimplePropertySetter(String property, DataType type) {
            this.path = property.split("\\.");
            this.type = type;
        }

        private void set(Map<String, Object> tar, Object value) {
            assign(tar, 0, value);
        }

        /**
         * Chooses one of four handlers by the target's kind (list or map) and the value's kind
         * (array or scalar).
         */
        private void assign(Object target, int index, Object value) {
            if (target instanceof List) {
                if (value instanceof Object[]) {
                    assignList2List((List) target, index, (Object[]) value);
                } else {
                    assignValue2List((List) target, index, value);
                }
            } else {
                if (value instanceof Object[]) {
                    assignList2Map((Map) target, index, (Object[]) value);
                } else {
                    assignValue2Map((Map) target, index, value);
                }
            }
        }

        @SuppressWarnings("unchecked")
        private void assignValue2Map(Map<String, Object> target, int index, Object value) {
            // At the last path segment the value is stored after narrowing. Before that, a missing
            // child becomes a new map, so "entry.qty" with value 5 yields {entry={qty=5}}.
            if (index == path.length - 1) {
                target.put(path[index], narrow(value));
            } else if (index < path.length) {
                Object tmp = target.get(path[index]);
                if (tmp == null) {
                    Map<String, Object> map = new HashMap<>();
                    target.put(path[index], map);
                    tmp = map;
                }
                assign(tmp, index + 1, value);
            } else {
                // Reached when recursion goes past the path's end, for example when an array
                // arrives at the last segment and its elements are then assigned one level deeper.
                throw new IllegalArgumentException("源单字段值的层级比目标单字段（" + StringUtil.join(path) + "）的层级深，请检查字段映射关系。");
            }
        }

        @SuppressWarnings("unchecked")
        private void assignList2Map(Object target, int index, Object[] values) {
            Map<String, Object> target0 = (Map<String, Object>) target;
            List<?> targets;
            Object t = target0.get(path[index]);
            int length = values.length;
            // Absent: creates one empty map per value, so "entry.qty" with [1,2] yields
            // {entry=[{qty=1},{qty=2}]}.
            if (t == null) {
                List<Map<String, Object>> targets1 = new ArrayList<>(length);
                while (targets1.size() < length) {
                    Map<String, Object> item = new LinkedHashMap<>();
                    targets1.add(item);
                }
                target0.put(path[index], targets1);
                targets = targets1;
            } else if (t instanceof Map) {
                List<Map<String, Object>> targets1 = new ArrayList<>(length);
                Map<String, Object> tmp = (Map<String, Object>) t;
                while (targets1.size() < length) {
                    Map<String, Object> item = new LinkedHashMap<>(tmp.size());
                    item.putAll(tmp);
                    targets1.add(item);
                }
                target0.put(path[index], targets1);
                targets = targets1;
            } else {
                targets = (List<?>) t;
            }
            // The elements receive the values at the next path segment.
            assignList2List(targets, index + 1, values);
        }

        private void assignValue2List(List<?> targets, int index, Object value) {
            // A scalar meeting a list is written into every element at the same path step.
            for (Object target : targets)
                assign(target, index, value);
        }

        private void assignList2List(List<?> targets, int index, Object[] values) {
            // An empty array assigns nothing, which leaves any list just created as empty maps.
            if (values.length == 0)
                return;
            // The target count must be a multiple of the value count; the values repeat in a
            // cycle, so 4 targets and [a,b] get a,b,a,b, while 3 targets and [a,b] throw.
            if (targets.size() % values.length != 0)
                throw new UnsupportedOperationException("列表长度不一致：" + StringUtil.join(path) + "(" + index + ")");
            // 目标列表按源值循环赋值
            for (int i = 0, j = 0; i < targets.size(); i++, j++) {
                if (j >= values.length)
                    j = 0;
                assign(targets.get(i), index, values[j]);
            }
        }

        private Object narrow(Object value) {
            return this.type.narrow(value);
        }

        /**
         * Resolves the type by walking the path through the property maps; only an
         * EntryCollectionType property opens a nested map. An unknown name, or a step below a
         * non-entry property, falls back to SimpleValueType.INS.
         */
        private void initDataType(Map<String, DataType> properties) {
            DataType type = null;
            for (String name : this.path) {
                if (properties == null) {
                    this.type = SimpleValueType.INS;
                    return;
                }
                type = properties.get(name);
                if (type == null) {
                    this.type = SimpleValueType.INS;
                    return;
                }
                if (type instanceof EntryCollectionType) {
                    properties = ((EntryCollectionType) type).getProperties();
                } else {
                    properties = null;
                }
            }
            this.type = type;
        }
    }
}
