/*
 * Each constant's name is an entity identifier, and its body turns a DynamicObject plus the
 * operation's AfterOperationArgs into a map with the four keys number, name, schemaid and desc.
 * Constants with an empty body use the base getProperties, which reads the passed object as it is.
 * Most overrides first reload the record by primary key through
 * BusinessDataServiceHelper.loadSingle, so that referenced objects such as a message queue, flow
 * or database link can be read. getMeta resolves a constant from an identifier string and falls
 * back to default_meta, so every caller gets some mapping.
 */
package kd.isc.iscb.platform.core.constant;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.dt.D;

/**
 * The constructor argument is a display caption that getName returns. It is kept apart from the
 * constant's name(), which getMeta matches against.
 */
public enum IscMetaEnum {

    isc_job_inst("集成云后台任务"){

        @Override
        public Map<String,Object> getProperties(DynamicObject obj, AfterOperationArgs args){
            // Reloads the job instance: number comes from its "type" field and name from "title".
            // schemaid is the passed object's "id" field, not the reloaded primary key.
            DynamicObject object = BusinessDataServiceHelper.loadSingle(obj.getPkValue(),"isc_job_inst");
            Map<String,Object> properties = new HashMap<>(5);
            properties.put(NUMBER,object.get("type"));
            properties.put(NAME,object.get("title"));
            properties.put(SCHEMAID,obj.get(ID));
            properties.put(DESC,"");
            return properties;
        }
    },

    isc_mq_data_received("消息接收"){
        @Override
        public Map<String,Object> getProperties(DynamicObject obj, AfterOperationArgs args){
            DynamicObject object = BusinessDataServiceHelper.loadSingle(obj.getPkValue(),"isc_mq_data_received");
            Map<String,Object> properties = new HashMap<>(5);
            // Number and name come from the message_queue referenced by the reloaded record. The
            // record must have that reference, because the chained get is called on it directly.
            properties.put(NUMBER,object.getDynamicObject("message_queue").get(NUMBER));
            properties.put(NAME,object.getDynamicObject("message_queue").get(NAME));
            properties.put(SCHEMAID,obj.get(ID));
            properties.put(DESC,"");
            return properties;
        }
    },

    isc_mq_data_published("消息发送"){
        @Override
        public Map<String,Object> getProperties(DynamicObject obj, AfterOperationArgs args){
            // Same shape as isc_mq_data_received, but the record is reloaded from the
            // published-message entity.
            DynamicObject object = BusinessDataServiceHelper.loadSingle(obj.getPkValue(),"isc_mq_data_published");
            Map<String,Object> properties = new HashMap<>(5);
            properties.put(NUMBER,object.getDynamicObject("message_queue").get(NUMBER));
            properties.put(NAME,object.getDynamicObject("message_queue").get(NAME));
            properties.put(SCHEMAID,obj.get(ID));
            properties.put(DESC,"");
            return properties;
        }
    },

    isc_data_copy_exec_log("执行日志"){
        @Override
        public Map<String,Object> getProperties(DynamicObject obj, AfterOperationArgs args){
            DynamicObject object = BusinessDataServiceHelper.loadSingle(obj.getPkValue(),"isc_data_copy_exec_log");
            Map<String,Object> properties = new HashMap<>(5);
            // Number and name come from the referenced data_copy_execution, not from the log
            // record itself.
            properties.put(NUMBER,object.getDynamicObject("data_copy_execution").get(NUMBER));
            properties.put(NAME,object.getDynamicObject("data_copy_execution").get(NAME));
            properties.put(SCHEMAID,obj.get(ID));
            properties.put(DESC,"");
            return properties;
        }
    },

    /**
     * Empty constant bodies like this one inherit the base getProperties, with no reload.
     */
    isc_metadata_schema("集成对象"){
    },

    isc_data_copy_trigger("启动方案"){

    },

    isc_data_copy_execution("数据集成执行结果"){

    },

    isc_service_flow("服务流程"){

    },

    isc_sf_proc_inst("流程实例"){

        @Override
        public Map<String,Object> getProperties(DynamicObject obj, AfterOperationArgs args){
            DynamicObject object = BusinessDataServiceHelper.loadSingle(obj.getPkValue(),"isc_sf_proc_inst");
            Map<String,Object> properties = new HashMap<>(5);
            // Number comes from the process instance itself and name from its referenced flow.
            properties.put(NUMBER,object.get(NUMBER));
            properties.put(NAME,object.getDynamicObject("flow").get(NAME));
            properties.put(SCHEMAID,obj.get(ID));
            properties.put(DESC,"");
            return properties;
        }
    },

    isc_export_file_trigger("数据导出任务"){
    },
    isc_import_file_trigger("数据导入任务"){
    },
    isc_export_file_job("数据导出执行结果"){

        @Override
        public Map<String,Object> getProperties(DynamicObject obj, AfterOperationArgs args){
            // Export and import jobs reload their own record and read number and name from it
            // directly.
            DynamicObject object = BusinessDataServiceHelper.loadSingle(obj.getPkValue(),"isc_export_file_job");
            Map<String,Object> properties = new HashMap<>(5);
            properties.put(NUMBER,object.get(NUMBER));
            properties.put(NAME,object.get(NAME));
            properties.put(SCHEMAID,obj.get(ID));
            properties.put(DESC,"");
            return properties;
        }
    },
    isc_import_file_job("数据导入执行结果"){

        @Override
        public Map<String,Object> getProperties(DynamicObject obj, AfterOperationArgs args){
            DynamicObject object = BusinessDataServiceHelper.loadSingle(obj.getPkValue(),"isc_import_file_job");
            Map<String,Object> properties = new HashMap<>(5);
            properties.put(NUMBER,object.get(NUMBER));
            properties.put(NAME,object.get(NAME));
            properties.put(SCHEMAID,obj.get(ID));
            properties.put(DESC,"");
            return properties;
        }
    },

    isc_database_link("连接配置"){

    },
    isc_mq_server("队列服务"){

    },

    isc_connection_type("连接类型"){

        @Override
        public Map<String,Object> getProperties(DynamicObject object, AfterOperationArgs args){
            // No reload. desc carries the object's "id" field, and schemaid is fixed at 0L rather
            // than taken from the object.
            Map<String,Object> properties = new HashMap<>();
            properties.put(NUMBER,object.get(NUMBER));
            properties.put(NAME,object.get(NAME));
            properties.put(DESC,object.get("id"));
            properties.put(SCHEMAID,0L);
            return properties;
        }
    },

    isc_apic_for_external_api("外部系统API"){

    },

    isc_apic_by_sf("服务流程API"){
    },

    isc_apic_by_meta_schema("集成对象API"){

    },

    isc_apic_by_vc("值转换规则API"){

    },

    isc_apic_by_dc_schema("集成方案API"){

    },

    isc_apic_by_dc_trigger("启动方案API"){

    },

    isc_apic_script("自定义API"){

    },

    isc_apic_mservice("苍穹微服务"){

    },

    isc_call_api_by_evt("API调度（事件触发）"){

    },

    isc_call_api_by_mq("API调度（MQ）"){

    },

    isc_call_api_by_timer("API调度（定时）"){

    },

    isc_mq_publisher("消息发布主题"){

    },

    isc_mq_subscriber("消息订阅主题"){

    },

    isc_mq_bill_data_pub("单据消息发布"){

    },

    isc_mq_bill_data_sub("单据消息订阅"){

    },

    isc_link_notification("连接异常通知"){

        @Override
        public Map<String,Object> getProperties(DynamicObject obj, AfterOperationArgs args){
            DynamicObject object = BusinessDataServiceHelper.loadSingle(obj.getPkValue(),"isc_link_notification");
            Map<String,Object> properties = new HashMap<>(5);
            // Number and name come from the referenced dblink of the reloaded notification.
            properties.put(NUMBER,object.getDynamicObject("dblink").get(NUMBER));
            properties.put(NAME,object.getDynamicObject("dblink").get(NAME));
            properties.put(SCHEMAID,obj.get(ID));
            properties.put(DESC,"");
            return properties;
        }
    },
    isc_message_notification("数据集成通知"){

        @Override
        public Map<String,Object> getProperties(DynamicObject obj, AfterOperationArgs args){
            DynamicObject object = BusinessDataServiceHelper.loadSingle(obj.getPkValue(),"isc_message_notification");
            // Reloads the record, then delegates to the base getProperties. schemaid is therefore
            // the reloaded primary key, or its "id" field when that key is null.
            return super.getProperties(object,args);
        }
    },

    isc_flow_notification("服务流程通知"){

        @Override
        public Map<String,Object> getProperties(DynamicObject obj, AfterOperationArgs args){
            DynamicObject object = BusinessDataServiceHelper.loadSingle(obj.getPkValue(),"isc_flow_notification");
            Map<String,Object> properties = new HashMap<>(5);
            // Number and name come from the flow referenced by the reloaded notification.
            properties.put(NUMBER,object.getDynamicObject("flow").get(NUMBER));
            properties.put(NAME,object.getDynamicObject("flow").get(NAME));
            properties.put(SCHEMAID,obj.get(ID));
            properties.put(DESC,"");
            return properties;
        }
    },
    isc_custom_function("自定义函数") {

    },
    isc_data_comp_exe("数据对比结果") {

        @Override
        public Map<String, Object> getProperties(DynamicObject obj, AfterOperationArgs args) {
            DynamicObject object = BusinessDataServiceHelper.loadSingle(obj.getPkValue(), "isc_data_comp_exe");
            Map<String, Object> properties = new HashMap<>(5);
            // Number comes from the comparison result itself and name from its referenced
            // data_comp.
            properties.put(NUMBER, object.get(NUMBER));
            properties.put(NAME, object.getDynamicObject("data_comp").get(NAME));
            properties.put(SCHEMAID, obj.get(ID));
            properties.put(DESC, "");
            return properties;
        }
    },
    isc_job_mutex("集成云后台任务锁"){

        @Override
        public Map<String,Object> getProperties(DynamicObject object, AfterOperationArgs args){
            Map<String,Object> properties = new HashMap<>(5);
            properties.put(NUMBER,object.get(NUMBER));
            properties.put(NAME,object.get(NAME));
            Object id = object.getPkValue();
            // Falls back to the "id" field only when the primary key is null.
            properties.put(SCHEMAID,id == null ? object.get(ID) : id);
            if("save".equals(args.getOperationKey())) {
                // Only the "save" operation gets a description. For example, max_threads 4 and
                // scope A give "最大线程数：4\n范围：A". Every other operation key gets an empty desc.
                properties.put(DESC,"最大线程数：" + object.get("max_threads") + "\n" + "范围：" + object.get("scope"));
            }else {
                properties.put(DESC,"");
            }
            return properties;
        }
    },
    isc_data_comp("数据对比"){

    },
    isc_data_source("数据源"){

    },
    isc_value_conver_rule("值转换规则"){
    },

    isc_data_copy("集成方案"){

    },

    isc_sf_event_param("服务流程事件触发补偿"){

        @Override
        public Map<String, Object> getProperties(DynamicObject object, AfterOperationArgs args) {
            // No reload. Every value comes from the referenced flow, including schemaid, which is
            // the flow's primary key, not this record's. desc is a fixed text.
            DynamicObject flow = object.getDynamicObject("flow");
            Map<String,Object> properties = new HashMap<>(5);
            properties.put(NUMBER,flow.get(NUMBER));
            properties.put(NAME,flow.get(NAME));
            properties.put(SCHEMAID,flow.getPkValue());
            properties.put(DESC,"服务流程事件补偿");
            return properties;
        }
    },

    isc_event_trigger_param("启动方案事件触发补偿"){
        @Override
        public Map<String, Object> getProperties(DynamicObject object, AfterOperationArgs args) {
            // Same pattern as isc_sf_event_param, but for the referenced trigger.
            DynamicObject trigger = object.getDynamicObject("trigger");
            Map<String,Object> properties = new HashMap<>(5);
            properties.put(NUMBER,trigger.get(NUMBER));
            properties.put(NAME,trigger.get(NAME));
            properties.put(SCHEMAID,trigger.getPkValue());
            properties.put(DESC,"启动方案事件补偿");
            return properties;
        }
    },

    isc_connector_deploy("连接器部署"){
        @Override
        public Map<String, Object> getProperties(DynamicObject object, AfterOperationArgs args) {
            // Number, name and schemaid all come from the referenced connector.
            DynamicObject connector = object.getDynamicObject("connector");
            Map<String,Object> properties = new HashMap<>(5);
            properties.put(NUMBER,connector.get(NUMBER));
            properties.put(NAME,connector.get(NAME));
            properties.put(SCHEMAID,connector.getPkValue());
            properties.put(DESC,"");
            return properties;
        }
    },

    isc_connector_deploy_test("连接器部署"){
        @Override
        public Map<String, Object> getProperties(DynamicObject object, AfterOperationArgs args) {
            // Delegates to isc_connector_deploy, so both constants produce identical maps for the
            // same object.
            return isc_connector_deploy.getProperties(object, args);
        }
    },

    isc_env_variable("集成云环境变量") {

        @Override
        public Map<String, Object> getProperties(DynamicObject object, AfterOperationArgs args) {
            // Outside the "save" operation the map holds only schemaid. number, name and desc are
            // added just for "save".
            Map<String,Object> properties = new HashMap<>(4);
            Object id = object.getPkValue();
            properties.put(SCHEMAID,id == null ? object.get(ID) : id);
            if("save".equals(args.getOperationKey())) {
                properties.put(DESC, getIscVariableDesc(object));
                properties.put(NUMBER,object.get(NUMBER));
                properties.put(NAME,object.get(NAME));
            }
            return properties;
        }

        // Builds six labelled lines joined by "\n". The referenced "type" object must be present,
        // because its name is read through a cast. Other null values appear as the text "null"
        // through StringBuilder.append(Object).
        private Object getIscVariableDesc(DynamicObject iscVariable) {
            StringBuilder str = new StringBuilder();
            str.append("编码：").append(iscVariable.get(NUMBER)).append("\n")
                    .append("名称：").append(iscVariable.get(NAME)).append("\n")
                    .append("类型：").append(((DynamicObject)iscVariable.get("type")).get(NAME)).append("\n")
                    .append("是否数组：").append(iscVariable.get("is_array")).append("\n")
                    .append("描述：").append(iscVariable.get("description")).append("\n")
                    .append("变量值：").append(iscVariable.get("value"));
            return str.toString();
        }
    },

    isc_app_params("集成云应用参数") {

        @Override
        public Map<String, Object> getProperties(DynamicObject object, AfterOperationArgs args) {
            // Number and name are fixed texts because the application parameters are a single
            // settings form. schemaid is stored as null, which HashMap accepts.
            Map<String, Object> properties = new HashMap<>(4);
            properties.put(NUMBER, "isc_app_params");
            properties.put(NAME, "集成云应用参数");
            properties.put(SCHEMAID, null);
            properties.put(DESC, getAppParamsDesc(object));
            return properties;
        }

        // Lists five labelled settings, one per line. The database retention days are appended
        // after a tab on the last line, and only when D.x returns true for enable_isc_es.
        private Object getAppParamsDesc(DynamicObject appParam) {
            StringBuilder str = new StringBuilder();
            str.append("集成云业务调用全链路追溯:").append(appParam.get("enable_trace")).append("\n")
                    .append("苍穹事件推送方式:").append(appParam.get("event_push_type")).append("\n")
                    .append("仅启用的资源才允许执行:").append(appParam.get("enable_control")).append("\n")
                    .append("记录http追溯信息:").append(appParam.get("enable_http_trace")).append("\n")
                    .append("转储日志到ES（全文检索）:").append(appParam.get("enable_isc_es"));
            if(D.x(appParam.get("enable_isc_es"))) {
                str.append("\t").append("数据库保留天数:").append(appParam.get("max_db_exist_days"));
            }
            return str.toString();
        }
    },

    isc_service_flow_editor("服务编排-流程设计器") {
        @Override
        public Map<String, Object> getProperties(DynamicObject obj, AfterOperationArgs args){
            // The record is reloaded from the isc_service_flow entity, not from an entity named
            // after this constant. The reloaded flow then goes to the base getProperties.
            DynamicObject object = BusinessDataServiceHelper.loadSingle(obj.getPkValue(), "isc_service_flow");
            return super.getProperties(object,args);
        }

    },

    /**
     * Fallback that getMeta returns for unmatched identifiers. It uses the base getProperties.
     */
    default_meta("default_meta"){
    };


    /**
     * Linear scan that compares name() with the argument. A null or unknown identifier returns
     * default_meta, never null. For example, "isc_mq_server" returns that constant and "abc"
     * returns default_meta.
     */
    public static IscMetaEnum getMeta(String name){
        for (IscMetaEnum value : IscMetaEnum.values()) {
            if(value.name().equals(name)){
                return value;
            }
        }
        return default_meta;
    }

    /**
     * Returns the caption passed to the constructor, not the constant's name().
     */
    public String getName() {
        return name;
    }

    private String name;

    IscMetaEnum(String name){
        this.name = name;
    }

    /**
     * DESC and SCHEMAID are only used as map keys. NAME and NUMBER are both map keys and field
     * names read from objects. ID is only read as a field name, whenever a value is taken from the
     * "id" field.
     */
    public static final String ID = "id";
    public static final String DESC = "desc";
    public static final String SCHEMAID = "schemaid";
    public static final String NAME = "name";
    public static final String NUMBER = "number";


    /**
     * Default mapping. It reads number and name from the object as passed, uses the primary key
     * for schemaid (or the "id" field when the key is null), and leaves desc empty. Overrides call
     * it via super after reloading.
     */
    public Map<String,Object> getProperties(DynamicObject object, AfterOperationArgs args){
        Map<String,Object> properties = new HashMap<>(5);
        properties.put(NUMBER,object.get(NUMBER));
        properties.put(NAME,object.get(NAME));
        Object id = object.getPkValue();
        properties.put(SCHEMAID,id == null ? object.get(ID) : id);
        properties.put(DESC,"");
        return properties;
    }
}
