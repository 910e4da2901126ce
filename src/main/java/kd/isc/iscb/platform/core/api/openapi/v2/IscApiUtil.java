/*
 * Turns mapping field trees into the parameter entry rows of a version-2 open API, and builds
 * those trees from a record's mapping entries. getInputFields and getOutputFields read dotted
 * source or target column paths into nested maps, where a leaf is marked 1. addInput,
 * addMeta2Output and addParam2Input then walk such maps or rows and add one entry row per field.
 * Each row gets a fresh id, the parent row's id as pid and a depth level. The two version methods
 * write the success or error keys that match the API version.
 */
package kd.isc.iscb.platform.core.api.openapi.v2;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.id.IDService;
import kd.bos.orm.query.QFilter;
import kd.isc.iscb.platform.core.api.ApiUtil;
import kd.isc.iscb.platform.core.api.openapi.OpenApiConstFields;
import kd.isc.iscb.platform.core.cache.data.MetaDataSchema;
import kd.isc.iscb.platform.core.connector.apic.doc.apixml.Const;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

public class IscApiUtil implements OpenApiConstFields, Const {

    /**
     * Input rows always start with a "data" STRUCT row at level 1 with pid 0. Fields then go under
     * it at level 2, so {a:1} yields data(level 1) and a(level 2, pid = data's id).
     */
    public static void addInput(DynamicObjectCollection inputEntries, MetaDataSchema metaData, Map<String, Object> srcFields){
        long id = getId();
        int level = 1;
        OpenApiField dataField = new OpenApiField("data", "STRUCT");
        addInputField(inputEntries, 0, id, level, dataField);
        addMeta2Input(inputEntries, metaData, srcFields, id, level+1);
    }

    public static void addMeta2Input(DynamicObjectCollection inputEntries, MetaDataSchema metaData, Map<String, Object> srcFields, long id, int level) {
        addInputEntry(inputEntries, metaData, srcFields, id, level);
    }

    /**
     * Recursion goes deeper only while the value is a Map, so a leaf value such as 1 adds its row
     * and stops. For {b:{c:1}} at level 2, the method adds b at level 2 and then c at level 3 with
     * pid = b's id. Nested field metadata comes from getRefMetaData and may be null, in which case
     * OpenApiField is built with null metadata.
     */
    private static void addInputEntry(DynamicObjectCollection inputEntries, MetaDataSchema metaData, Object srcFields, long parentId, int level) {
        if (srcFields instanceof Map){
            Map<String, Object> src = (Map<String, Object>) srcFields;
            for (Map.Entry<String, Object> srcField : src.entrySet()) {
                String fieldName = srcField.getKey();
                OpenApiField openApiField = new OpenApiField(fieldName, metaData);
                long id = getId();
                addInputField(inputEntries, parentId, id, level, openApiField);
                MetaDataSchema refMetaData = getRefMetaData(metaData, fieldName);
                addInputEntry(inputEntries, refMetaData, srcField.getValue(), id, level+1);
            }
        }
    }

    public static void addInputField(DynamicObjectCollection inputEntries, long parentId, long id, int level, OpenApiField field) {
        DynamicObject inputEntry = inputEntries.addNew();
        inputEntry.set("id", id);
        inputEntry.set(PARAMNAME, field.name);
        inputEntry.set(BODYPARAMDES, field.title);
        Object example = field.example;
        // The example is stored unchanged when it is "-" and JSON-serialised otherwise, so a
        // string example is stored with quotes.
        inputEntry.set(EXAMPLE, "-".equals(example) ? "-" : JSON.toJSONString(example));
        inputEntry.set(PARAMTYPE, field.type);
        inputEntry.set(IS_REQ_MUL_VALUE, field.isArray);
        inputEntry.set(MUST, field.required ? "1" : "0");
        inputEntry.set(PID, parentId);
        // The request level is stored through D.s, while addOutputField stores the response level
        // as the raw int.
        inputEntry.set(BODY_LEVEL, D.s(level));
    }

    /**
     * Returns null when there is no metadata or the field has an empty data schema, which makes
     * the child rows use null metadata. Otherwise it looks up the schema whose number equals that
     * data schema within the current config's group. If none is found, it throws a business
     * exception naming both numbers and asking the user to fully sync the data source's objects or
     * re-save the object.
     */
    private static MetaDataSchema getRefMetaData(MetaDataSchema metaData, String fieldName) {
        if(metaData == null || metaData.getDataSchema(fieldName).isEmpty()){
            return null;
        } else {
            String dataSchema = metaData.getDataSchema(fieldName);
            DynamicObject group = metaData.getConfig().getDynamicObject("group");
            long groupId = group.getLong("id");
            QFilter filter = new QFilter("number", "=", dataSchema).and("group", "=", groupId);
            MetaDataSchema meta = MetaDataSchema.getOneSchemaByFilter(filter);
            if(meta == null){
                String number = group.getString("number");
                throw new IscBizException("在编码为(" + number +")的数据源中没有找到编码为(" + dataSchema + ")的集成对象，请确认：\r\n" +
                        "1、集成对象不存在，则全量同步该数据源的集成对象；\r\n" +
                        "2、集成对象存在，则重新保存一下该集成对象。");
            }
            return meta;
        }
    }

    /**
     * 将元数据的输入添加到api输入字段上。
     * @param inputEntries  api输入参数列表
     * @param params        元数据输入参数
     */
    public static void addParam2Input(DynamicObjectCollection inputEntries, DynamicObjectCollection params) {

        // Each metadata parameter becomes a top-level row (pid 0, level 1), with its name, label
        // and type read from the params_name, params_label and params_data_type columns.
        for(DynamicObject param : params) {
            OpenApiField field = new OpenApiField(param, "params_name", "params_label", "params_data_type");
            addInputField(inputEntries, 0, getId(), 1, field);
        }
    }

    public static void addMeta2Output(DynamicObjectCollection outputEntries, MetaDataSchema metaData, Object tarFields){
        addOutputEntry(outputEntries, metaData, tarFields, 0, 1);
    }

    /**
     * Works like addInputEntry, but output rows have no wrapper row, so top-level fields start at
     * pid 0 and level 1.
     */
    private static void addOutputEntry(DynamicObjectCollection outputEntries, MetaDataSchema metaData, Object tarFields, long parentId, int level) {
        if (tarFields instanceof Map){
            Map<String, Object> fields = (Map<String, Object>) tarFields;
            for (Map.Entry<String, Object> tarField : fields.entrySet()) {
                String fieldName = tarField.getKey();
                OpenApiField field = new OpenApiField(fieldName, metaData);
                long id = getId();
                addOutputField(outputEntries, parentId, id, level, field);
                MetaDataSchema refMetaData = getRefMetaData(metaData, fieldName);
                addOutputEntry(outputEntries, refMetaData, tarField.getValue(), id, level + 1);
            }
        }
    }

    public static void addOutputField(DynamicObjectCollection outputEntries, long parentId, long id, int level, OpenApiField field) {
        DynamicObject outputEntry = outputEntries.addNew();
        outputEntry.set(OpenApiConstFields.ID, id);
        outputEntry.set(RESPPARAMNAME, field.name);
        outputEntry.set(RESPDES, field.title);
        outputEntry.set(RESPPARAMTYPE, field.type);
        Object example = field.example;
        outputEntry.set(RESPEXAMPLE, "-".equals(example) ? "-" :  JSON.toJSONString(example));
        outputEntry.set(IS_RESP_MUL_VALUE, field.isArray);
        outputEntry.set(PID, parentId);
        // 级别
        outputEntry.set(RESP_LEVEL, level);
    }

    /**
     * 获取字段中每个需要输入的字段。
     */
    public static Map<String, Object> getInputFields(DynamicObject dataCopy){
        // 使用树状数据结构，便于排序
        Map<String, Object> inputs = new TreeMap<>();

        // Only the source column matters here: each mapping entry that has one adds its path to
        // the tree.
        DynamicObjectCollection mappingEntries = dataCopy.getDynamicObjectCollection("mapping_entries");
        for (DynamicObject mappingEntry : mappingEntries) {
            String src = D.s(mappingEntry.get("mapping_src_column"));
            if (src == null){
                // 没有源字段
                continue;
            }

            // A plain name uses putIfAbsent, so a name that already holds a Map from a dotted path
            // such as "a.b" keeps its children.
            if (src.indexOf('.') < 0){
                // 根节点
                inputs.putIfAbsent(src, 1);
                continue;
            }

            // For example, "a.b.c" adds {a:{b:{c:1}}}; maps created below the top level are
            // HashMaps, so only top-level keys are sorted.
            String[] names = src.split("\\.");
            addEntryProperty(inputs, names);
        }
        return inputs;
    }


    /**
     * Walks every path element except the last, descending into existing maps and creating a
     * HashMap wherever the element is missing or holds a leaf. For example, with {a:1}, the path
     * a.b turns the tree into {a:{b:1}}. A one-element path skips the loop and works directly on
     * the given map.
     */
    public static void addEntryProperty(Map<String, Object> requires, String[] path){
        // 如果是tree, 叶子结点的所有的 children 为空。
        Map<String, Object> entry = requires;

        int j = path.length-1;
        for (int i = 0; i < j; i++){
            String name = path[i];
            Object tmp = entry.get(name);
            if(tmp instanceof Map){
                entry = (Map<String, Object>) tmp;
            }else{
                tmp = new HashMap<String, Object>();
                entry.put(name, tmp);
                entry = (Map<String, Object>) tmp;
            }
        }

        // The last element becomes 1 unless it already holds a Map, so a shorter path added after
        // a longer one does not erase the children.
        if(entry.get(path[path.length-1]) instanceof Map){
            // 字段已有子级字段，略过
        } else{
            // 叶子字段，标记为 1
            entry.put(path[path.length-1], 1);
        }
    }


    /**
     * Builds the output tree from target column paths, in the same shape as getInputFields. It
     * also counts entries whose value comes from a fixed value and not from a source column.
     */
    public static Map<String, Object> getOutputFields(DynamicObject dataCopy) {

        // 使用树状数据结构，便于排序
        Map<String, Object> outputs = new TreeMap<>();

        DynamicObjectCollection mappingEntries = dataCopy.getDynamicObjectCollection("mapping_entries");
        for(DynamicObject obj : mappingEntries){

            String tar = D.s(obj.get("mapping_tar_column"));
            String src = D.s(obj.get("mapping_src_column"));
            String fixedValue = D.s(obj.get("fixed_value"));

            // 没有目标字段，或者既没有源字段也没有固定值
            if(tar == null || (src == null && fixedValue == null)){
                continue;
            }

            // 只有根节点
            if(tar.indexOf('.') < 0 ){
                // Here put is used instead of putIfAbsent, so a plain target name stores 1 even if
                // that key already holds a value.
                outputs.put(tar,1);
                continue;
            }

            // 用 . 分割
            String[] names = tar.split("\\.");

            addEntryProperty(outputs, names);
        }

        return outputs;
    }

    /**
     * Each call returns a new id from IDService, and child rows use it as their pid to refer to
     * their parent row.
     */
    public static long getId(){
        return IDService.get().genLongId();
    }

    /**
     * Version-2 output carries status true with null errorCode and message; version 1 carries
     * success true and errorCode "success".
     */
    public static void setOutputByVersion(Map<String, Object> output, DynamicObject api){
        if(ApiUtil.isVersion2Api(api)){
            output.put("status", Boolean.TRUE);
            output.put("errorCode", null);
            output.put("message", null);
        } else {
            output.put("success", Boolean.TRUE);
            output.put("errorCode", "success");
        }
    }

    /**
     * Only the failure flag is written, under the key that matches the version; any error code or
     * message is left for the caller to add.
     */
    public static void setErrorByVersion(Map<String, Object> error, DynamicObject api){
        if(ApiUtil.isVersion2Api(api)){
            error.put("status", Boolean.FALSE);
        } else {
            error.put("success", Boolean.FALSE);
        }
    }

}
