/*
 * Lists the entity kinds a check can target, each paired with its database table name. A CheckItem
 * holds one constant. RiskItem.getEntity passes that constant's name() to
 * CheckResult.setEntityName, which turns it back with valueOf, so constant names also serve as
 * string identifiers and must match exactly.
 */
package kd.isc.iscb.platform.core.rc;

/**
 * 检查项实体枚举类
 */
public enum EntityEnum {
    isc_apic_by_dc_schema("t_iscb_apic_by_dc_schema"),
    /**
     * 触发器开放
     */
    isc_apic_by_dc_trigger("t_iscb_apic_by_dc_trigger"),
    /**
     * API日志
     */
    isc_apic_log("t_iscb_apic_log"),
    /**
     * 元数据开放
     */
    isc_apic_by_meta_schema("t_iscb_apic_by_meta_data"),
    /**
     * 脚本开放
     */
    isc_apic_script("t_iscb_apic_script"),
    /**
     * 服务编排开放
     */
    isc_apic_by_sf("t_iscb_apic_by_sf"),
    /**
     * 视图开放
     */
    isc_apic_by_vc("t_iscb_apic_by_vc"),
    /**
     * 数据库连接
     */
    isc_database_link("t_isc_database_link"),
    /**
     * 数据源连接
     */
    isc_data_source("t_isc_datasource"),
    /**
     * 连接通知
     */
    isc_link_notification("t_isc_link_notification"),
    /**
     * 连接类型信息
     */
    isc_connection_type("t_iscb_connection_type"),
    /**
     * 板块
     */
    isc_data_comp("t_isc_data_comp"),
    /**
     * 数据复制执行日志
     */
    isc_data_copy_exec_log("t_isc_data_copy_exec_log"),
    /**
     * 数据复制执行
     */
    isc_data_copy_execution("t_isc_data_copy_execution"),
    /**
     * 数据复制
     */
    isc_data_copy("t_iscb_data_copy"),
    /**
     * 数据复制触发器
     */
    isc_data_copy_trigger("t_isc_data_copy_trigger"),
    /**
     * 值转换规则
     */
    isc_value_conver_rule("t_isc_value_conver_rule"),
    /**
     * MQ服务器
     */
    isc_mq_server("t_iscb_mq_server"),
    /**
     * 数据集
     */
    isc_dataset_schema("t_iscb_dataset_schema"),
    /**
     * 自定义函数
     */
    isc_custom_function("t_isc_custom_function"),
    /**
     * 数据实体
     */
    isc_metadata_schema("t_isc_dataschema"),
    /**
     * 参数模块
     */
    isc_app_params("t_isc_app_params"),
    /**
     * 授权信息
     */
    isc_license_info(null),
    /**
     * 服务编排
     */
    isc_service_flow("t_isc_service_flow"),
    /**
     * 消息通知
     */
    isc_message_notification("t_isc_msg_notification");


    /**
     * Table names are not built from constant names: isc_data_source maps to t_isc_datasource and
     * isc_metadata_schema to t_isc_dataschema, so read them from here.
     */
    private final String tableName;

    EntityEnum(String tableName) {
        this.tableName = tableName;
    }

    /**
     * Returns null for isc_license_info, the only constant declared without a table, so callers
     * must handle a null table.
     */
    public String getTableName() {
        return this.tableName;
    }
}
