/*
 * Checks incoming request data against the parameter fields an API declares, for trigger,
 * integration-object, data-copy and microservice APIs. Each check* method first returns through
 * notCheck when checking is off or there is nothing to check. It then collects the request records
 * into a batch and builds a list of IscApiParam.Field. checkParam sorts that list by name and
 * calls narrow on every non-empty record. The fields come either from the API's own input entries
 * or from its data copy schema. For the schema path a doc generator builds the property
 * structures, ApiToXmlUtil.existPuts builds a nested tree of required keys, and
 * getFieldsFromPropStruct flattens that tree.
 */
package kd.isc.iscb.platform.core.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.isc.iscb.platform.core.apic.IscApiParam;
import kd.isc.iscb.platform.core.cache.data.DataCopySchema;
import kd.isc.iscb.platform.core.cache.data.MetaDataSchema;
import kd.isc.iscb.platform.core.connector.apic.doc.apixml.ApiToXmlPropStruct;
import kd.isc.iscb.platform.core.connector.apic.doc.schema.AbstractDocGenerator;
import kd.isc.iscb.platform.core.connector.apic.doc.schema.DcType;
import kd.isc.iscb.platform.core.connector.apic.doc.schema.ExecuteApiDocGenerator;
import kd.isc.iscb.platform.core.connector.apic.doc.schema.PullApiDocGenerator;
import kd.isc.iscb.platform.core.connector.apic.doc.schema.PushApiDocGenerator;
import kd.isc.iscb.platform.core.connector.apic.doc.schema.TransferApiDocGenerator;
import kd.isc.iscb.platform.core.connector.apic.doc.trigger.AbstractTriggerDocGenerator;
import kd.isc.iscb.platform.core.connector.apic.doc.trigger.TriggerExecuteApiDocGenerator;
import kd.isc.iscb.platform.core.connector.apic.doc.trigger.TriggerPushApiDocGenerator;
import kd.isc.iscb.platform.core.util.ApiToXmlUtil;
import kd.isc.iscb.platform.core.util.CollectionUtils;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.StringUtil;

public class CheckApiParamUtil {

    public static final String INPUT_FIELD = "input_field";
    public static final String INPUT_DATA_TYPE = "input_data_type";
    public static final String INPUT_IS_REQUIRED = "input_is_required";
    public static final String INPUT_DESCRIPTION = "input_description";
    public static final String INPUTS = "inputs";
    public static final String CHECK_PARAM_TYPE = "check_param_type";

    /**
     * Checking is skipped when the API or data is null, the data is empty, or the API entity has
     * no check_param_type property. When the property exists, its boolean value decides.
     */
    public static boolean notCheck(DynamicObject api, Map<String, Object> data) {
        if (api == null || data == null || data.isEmpty()) {
            return true;
        }
        if (api.getDataEntityType().getProperties().containsKey(CHECK_PARAM_TYPE)) {
            return !api.getBoolean(CHECK_PARAM_TYPE);
        } else {
            return true;
        }
    }

    public static void checkTriggerInput(DynamicObject api, Map<String, Object> data) {

        if (notCheck(api, data)) return;

        // The trigger's fields come from the data copy schema referenced by data_copy_id, not from
        // the API record itself.
        DynamicObject schema = DataCopySchema.get(D.l(api.get("data_copy_id")));
        List<Map<String, Object>> batch = new ArrayList<>();
        String type = api.getString("execution_type");
        DynamicObjectCollection params;
        AbstractTriggerDocGenerator generator;
        String field;
        switch (type) {
            case "PUSH":
                // PUSH payloads carry their records as a list under "data", and each element is
                // checked. EXECUTE checks the whole map as one record.
                batch.addAll(CollectionUtils.toList(data.get("data")));
                params = schema.getDynamicObjectCollection("mapping_entries");
                generator = new TriggerPushApiDocGenerator(null, api, null);
                field = "mapping_src_column";
                break;
            case "EXECUTE":
                batch.add(data);
                params = schema.getDynamicObjectCollection("param_entries");
                generator = new TriggerExecuteApiDocGenerator(null, api, null);
                field = "params_name";
                break;
            default:
                throw new IscBizException(type + " 不支持的类型。");
        }
        // Passed in empty to the generator and then to existPuts, so whatever setApiStruct adds to
        // it shapes the required-key tree.
        List<DynamicObject> supplier = new ArrayList<>();
        Map<String, ApiToXmlPropStruct> apiStruct = generator.setApiStruct(params, true, supplier);
        DynamicObject srcMeta = MetaDataSchema.get(D.l(schema.getDynamicObject("source_schema").getPkValue()));
        Map<String, Object> requires = ApiToXmlUtil.existPuts(srcMeta, field, supplier);
        List<IscApiParam.Field> fields = getFieldsFromPropStruct(null, requires, apiStruct, srcMeta);
        checkParam(batch, fields);
    }

    public static void checkMetaInput(DynamicObject api, Map<String, Object> data) {
        if (notCheck(api, data)) return;
        List<Map<String, Object>> batch;
        if (IntegrateObjectApiDispatcher.isBatch(api, data)) {
            //当前接口，有支持批量的场景（listData对象），就一定要传入list数组。
            batch = (List<Map<String, Object>>) data.get("data");
        } else {
            batch = new ArrayList<>();
            batch.add(data);
        }

        DynamicObjectCollection collection = api.getDynamicObjectCollection(INPUTS);
        // The array and default-value properties are passed as null, so getField treats these
        // inputs as non-array with no default, unless the type is an entries type.
        List<IscApiParam.Field> fields = getFields(collection, INPUT_FIELD, INPUT_DATA_TYPE, INPUT_DESCRIPTION, INPUT_IS_REQUIRED, null, null);
        checkParam(batch, fields);
    }

    public static void checkDcInput(DynamicObject api, Map<String, Object> data) {

        if (notCheck(api, data)) return;

        List<Map<String, Object>> batch = new ArrayList<>();
        List<DynamicObject> supplier = new ArrayList<>();
        // The API's type string must match a DcType constant name. PULL and EXECUTE check the
        // whole map against param_entries. PUSH and TRANSFER check each element of "data" against
        // mapping_entries.
        DcType type = DcType.valueOf(api.getString("type"));
        String entriesName;
        String field;
        AbstractDocGenerator generator;
        switch (type) {
            case PULL:
                batch.add(data);
                entriesName = "param_entries";
                field = "params_name";
                generator = new PullApiDocGenerator(null, api, null);
                break;
            case PUSH:
                batch.addAll(CollectionUtils.toList(data.get("data")));
                entriesName = "mapping_entries";
                field = "mapping_src_column";
                generator = new PushApiDocGenerator(null, api, null);
                break;
            case EXECUTE:
                batch.add(data);
                entriesName = "param_entries";
                field = "params_name";
                generator = new ExecuteApiDocGenerator(null, api, null);
                break;
            case TRANSFER:
                batch.addAll(CollectionUtils.toList(data.get("data")));
                entriesName = "mapping_entries";
                field = "mapping_src_column";
                generator = new TransferApiDocGenerator(null, api, null);
                break;
            default:
                throw new IscBizException(type + " 不支持的类型。");
        }

        // Unlike the trigger check, the schema here is found through the API's schema_id.
        DynamicObject opObj = DataCopySchema.get(D.l(api.get("schema_id")));
        Map<String, ApiToXmlPropStruct> apiStruct = generator.setApiStruct(opObj.getDynamicObjectCollection(entriesName), true, supplier);
        DynamicObject srcMeta = MetaDataSchema.get(D.l(opObj.getDynamicObject("source_schema").getPkValue()));
        Map<String, Object> requires = ApiToXmlUtil.existPuts(srcMeta, field, supplier);
        List<IscApiParam.Field> fields = getFieldsFromPropStruct(null, requires, apiStruct, srcMeta);
        checkParam(batch, fields);
    }

    public static void checkMsInput(DynamicObject api, Map<String, Object> data) {
        if (notCheck(api, data)) return;
        DynamicObjectCollection inputs = api.getDynamicObjectCollection("inputs");
        if (CollectionUtils.isEmpty(inputs)) return;
        List<IscApiParam.Field> fields = new ArrayList<>(inputs.size());
        for (DynamicObject input : inputs) {
            String dateType = input.getString("input_data_type");
            // ENTRIES and ARRAY types, matched case-insensitively, are flagged as arrays. Every
            // field here is built as not required with no default.
            boolean isArray = "ENTRIES".equalsIgnoreCase(dateType) || "ARRAY".equalsIgnoreCase(dateType);
            fields.add(new IscApiParam.Field(input.getString("input_field"), dateType, input.getString("input_description"), isArray, false, null));
        }
        checkParam(Collections.singletonList(data), fields);
    }

    /**
     * Collapses list and alias type names to one scalar name: "List(bigint)", "bigint" and "long"
     * all become "long". "List(nclob)" and "nclob" become "string". Names not listed are returned
     * unchanged.
     */
    public static String translateType(String type) {
        switch (type) {
            case "List(datetime)":
            case "datetime":
                return "datetime";
            case "List(time)":
            case "time":
                return "time";
            case "List(date)":
            case "date":
                return "date";
            case "List(bigint)":
            case "bigint":
            case "long":
                return "long";
            case "List(int)":
            case "int":
                return "int";
            case "List(bit)":
            case "bit":
            case "boolean":
                return "boolean";
            case "List(decimal)":
            case "decimal":
                return "decimal";
            case "List(nclob)":
            case "nclob":
            case "string":
                return "string";
            case "ENUM":
                return "ENUM";
            default:
                return type;
        }
    }

    /**
     * 构造API参数检查工具类所需要的Fields
     *
     * @param params                   入参集合或出参集合
     */
    private static List<IscApiParam.Field> getFields(DynamicObjectCollection params, String nameProperty, String dataTypeProperty,
                                                     String titleProperty, String requiredProperty, String isArrayProperty, String defaultValueProperty) {
        // An empty or null collection yields an immutable empty list, so no field is checked.
        if (CollectionUtils.isEmpty(params)) {
            return Collections.emptyList();
        } else {
            List<IscApiParam.Field> fields = new ArrayList<>(params.size());
            for (DynamicObject p : params) {
                fields.add(getField(p, nameProperty, dataTypeProperty, titleProperty, requiredProperty, isArrayProperty, defaultValueProperty));
            }
            return fields;
        }
    }

    /**
     * 获取单个字段的名称、类型、描述、是否必须、默认值
     */
    private static IscApiParam.Field getField(DynamicObject entity, String nameProperty, String dataTypeProperty, String titleProperty,
                                              String requiredProperty, String isArrayProperty, String defaultValueProperty) {
        // A null or empty property name means that attribute is not read. Name, type and title
        // stay null, while required and isArray stay false.
        String name = StringUtil.isEmpty(nameProperty) ? null : entity.getString(nameProperty);
        String dataType = StringUtil.isEmpty(dataTypeProperty) ? null : entity.getString(dataTypeProperty);
        String title = StringUtil.isEmpty(titleProperty) ? null : entity.getString(titleProperty);
        boolean required = !StringUtil.isEmpty(requiredProperty) && entity.getBoolean(requiredProperty);
        boolean isArray = !StringUtil.isEmpty(isArrayProperty) && entity.getBoolean(isArrayProperty);
        // An entries data type is rewritten to an array of STRUCT, whatever the isArray property
        // said.
        if (ApiToXmlUtil.isEntries(dataType)) {
            dataType = "STRUCT";
            isArray = true;
        }
        Object defaultValue = StringUtil.isEmpty(defaultValueProperty) ? null : entity.getString(defaultValueProperty);
        return new IscApiParam.Field(name, dataType, title, isArray, required, defaultValue);
    }

    private static void checkParam(List<Map<String, Object>> batch, List<IscApiParam.Field> fields) {
        // Fields are ordered by name before IscApiParam is built. The parameter is reassigned, so
        // the caller's list is not reordered.
        fields = fields.stream().sorted(Comparator.comparing(IscApiParam.Field::getName)).collect(Collectors.toList());
        IscApiParam apiParam = new IscApiParam(fields);
        for (Map<String, Object> map : batch) {
            // Null and empty records in the batch are skipped rather than validated.
            if (map != null && !map.isEmpty()) {
                apiParam.narrow(map);
            }
        }
    }

    /**
     * Walks the nested required-key tree depth first, emitting a parent field before its children.
     * Keys are joined into dotted paths, so parent "entry" and key "qty" become "entry.qty". Each
     * path is looked up in apiStruct. Every field produced here is not required and has no
     * default.
     */
    private static List<IscApiParam.Field> getFieldsFromPropStruct(String parentPath, Map<String, Object> requires, Map<String, ApiToXmlPropStruct> apiStruct, DynamicObject srcMeta) {
        List<IscApiParam.Field> fieldList = new ArrayList<>();
        for (Map.Entry<String, Object> entry : requires.entrySet()) {
            String s = parentPath == null ? entry.getKey() : parentPath + '.' + entry.getKey();
            //apiStruct中没有说明，则意味着，是隐藏字段，没有设置任何描述项
            ApiToXmlPropStruct propStruct = (apiStruct.get(s) == null) ? new ApiToXmlPropStruct(s, null, null) : apiStruct.get(s);
            // An Integer leaf whose type is a reference has its description set on the stored
            // structure before the field is built.
            if (entry.getValue() instanceof Integer && ApiToXmlUtil.isRef(propStruct.getDataType())) {
                apiStruct.get(s).setDesc();
            }

            boolean isArray = false;
            boolean required = false;
            String dataType = propStruct.getDataType();
            if (entry.getValue() instanceof Map) {
                //非数据实体类型的对象
                if (StringUtil.isEmpty(propStruct.getDataType())) {
                    dataType = "STRUCT";
                    String type = ApiToXmlUtil.getProperty(srcMeta, propStruct.getName(), "data_type");
                    if (ApiToXmlUtil.isEntries(type))
                        isArray = true;
                }
                //DATA类型
                IscApiParam.Field field = new IscApiParam.Field(propStruct.getName(), dataType, propStruct.getDesc(), isArray, required, null);
                fieldList.add(field);
                // Recurses with the current path as the parent, so the children's names are
                // prefixed with it.
                fieldList.addAll(getFieldsFromPropStruct(s, (Map<String, Object>) entry.getValue(), apiStruct, srcMeta));
            } else {
                //普通类型
                IscApiParam.Field field = new IscApiParam.Field(propStruct.getName(), dataType, propStruct.getDesc(), isArray, required, null);
                fieldList.add(field);
            }
        }
        return fieldList;
    }
}
