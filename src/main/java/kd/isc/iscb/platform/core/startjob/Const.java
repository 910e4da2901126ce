package kd.isc.iscb.platform.core.startjob;

/**
 * 
 * 常量
 *
 */
public interface Const {

    /** 服务流程 **/
    String ISC_SERVICE_FLOW = "isc_service_flow";

    /** 数据同步触发器 **/
    String ISC_DATA_COPY_TRIGGER = "isc_data_copy_trigger";

    /** 接口触发器：api创建的调度任务。**/
    String ISC_CALL_API_BY_TIMER = "isc_call_api_by_timer";
}
