/*
 * Entity identifiers used by the integration platform, grouped by area: data sources and metadata
 * schemas, data copy, message-queue publishing and subscribing, service flows, API coding entities
 * and script editors. Interface fields are implicitly public static final, so any class can read
 * them, or implement the interface to use them unqualified.
 */
package kd.isc.iscb.platform.core.constant;

public interface MetaConstants {
    String ISC_DATABASE_LINK = "isc_database_link";
    
    /** 源数据*/
    String ISC_DATA_SOURCE = "isc_data_source";
    String ISC_METADATA_SCHEMA = "isc_metadata_schema";
    String ISC_APIC_BY_META_SCHEMA = "isc_apic_by_meta_schema";
    
    /** 数据复制*/
    String ISC_DATA_COPY_EXECUTION = "isc_data_copy_execution";
    String ISC_APIC_BY_DC_SCHEMA = "isc_apic_by_dc_schema";
    String ISC_DATA_COPY_TRIGGER = "isc_data_copy_trigger";
    String ISC_DATA_COPY = "isc_data_copy";
    String ISC_APIC_BY_DC_TRIGGER = "isc_apic_by_dc_trigger";
    String ISC_CALL_API_LOG = "isc_call_api_log";
    String OPEN_APISERVICE = "open_apiservice";
    
    /**
     * The message-queue group covers publisher, subscriber and server entities and the records of
     * data published and received.
     */
    String ISC_MQ_PUBLISHER = "isc_mq_publisher";
    String ISC_MQ_SUBSCRIBER = "isc_mq_subscriber";
    String ISC_MQ_SERVER = "isc_mq_server";
    String ISC_MQ_BILL_DATA_PUB = "isc_mq_bill_data_pub";
    String ISC_MQ_BILL_DATA_SUB = "isc_mq_bill_data_sub";
    String ISC_MQ_DATA_PUBLISHED = "isc_mq_data_published";
    String ISC_MQ_DATA_RECEIVED = "isc_mq_data_received";
    
    /** 流程*/
    String ISC_SERVICE_FLOW = "isc_service_flow";
    String ISC_TYPE_SIMPLE_VALUE = "isc_type_simple_value";
    
    /**接口编码-外部接口实体：*/
    String ISC_EXTERNAL_API = "isc_apic_for_external_api";
    
    /** 接口编码-集成云脚本 */
    String ISC_SCRIPT_API = "isc_apic_script";
    
    /**接口编码-仚单脚本API实体*/
    String ISC_SCRIPT_API_X = "isc_apic_script_x";
    
    String ISC_APIC_BY_VC = "isc_apic_by_vc";
    /**
     * The value keeps its own spelling, so lookups must use this constant rather than retyped
     * text.
     */
    String ISC_VALUE_CONVER_RULE = "isc_value_conver_rule";
    String ISC_APIC_BY_SF = "isc_apic_by_sf";
    String ISC_APIC_MSERVICE = "isc_apic_mservice";
    String ISC_SERVICE_FLOW_R = "isc_service_flow_r";
    String ISC_DATA_COPY_EXEC_LOG = "isc_data_copy_exec_log";
    String ISC_DATA_COPM= "isc_data_comp";
     //外部接口
    String ISC_APIC_FOR_EXTERNAL_API= "isc_apic_for_external_api";
    
    /**
     * Holds the same string as ISC_SCRIPT_API, so the two names point at one entity and
     * comparisons between them are equal.
     */
    String ISC_APIC_SCRIPT = "isc_apic_script";
    String ISC_SCRIPT_EDITOR = "isc_script_editor";
    String ISC_SCRIPT_EDITOR_NEW = "isc_script_editor_new";
    String ISC_APIC_WEBAPI = "isc_apic_webapi";
}
