/*
 * Describes each log table handled by the log module: its main table, an optional parameter table,
 * the time column used for range filtering, an optional multilingual table, a display label and
 * the status column. Empty strings mean the table has no such part. getTypes and changeRange give
 * the SQL types and values for binding a time range; most constants bind dates, while the
 * event-queue constant binds numbers through ParamTypeUtil.
 */
package kd.isc.iscb.platform.core.log;

import java.util.List;

public enum LogEnum {

	COPYEXECUTION("T_ISC_DATA_COPY_EXECUTION", "T_ISC_DC_EXECUTION_PARAMS", "FCREATETIME", "T_ISC_DATA_COPY_EXECUTION_L", "执行结果", "FSTATE"),
	COPYEXECLOG("T_ISC_DATA_COPY_EXEC_LOG", "", "FCREATED_TIME", "", "执行日志", "FSTATE"),
	COPYTASKSTAGE("T_ISC_DATA_COPY_TASKSTAGE", "T_ISC_DC_EXECUTION_PARAMS", "FMODIFYTIME", "T_ISC_DATA_COPY_TASKSTAGE_L", "分批结果", "FSTATE"),

	/**
	 * The event-queue time column holds numbers, so its range values are converted to longs and
	 * bound as DECIMAL instead of dates.
	 */
	CONEVTQUE("T_ISCB_CON_EVT_QUE", "", "FCREATED_TIME", "", "事件触发日志", "FSTATE") {
		
		public java.util.List<Integer> getTypes(boolean isSingle) {
			return ParamTypeUtil.evtTypes(isSingle);
		};
		
		public java.util.List<Object> changeRange(List<Object> range) {
			return ParamTypeUtil.changeEveQue(range);
		};
	},
	
	BILLLOGRELATION("T_ISCB_BILL_LOG_RELATION", "", "FTIME", "", "单据集成日志", "FSTATUS"),
	ATTACHLOG("T_ISC_ATTACH_LOG", "", "FUPDATED_TIME", "", "附件集成日志", "FSTATE"),
	ATTACHMENT("T_ISC_ATTACHMENT", "", "FCREATED_TIME", "", "集成附件信息", "FSTATE"),
	APICLOG("T_ISCB_APIC_LOG", "", "FEND_TIME", "", "集成API日志", "FSTATE"),
	/**
	 * The empty last argument means this table has no status column.
	 */
	DATATSLOG("T_ISCB_DATA_TS_LOG", "", "FTIME", "", "单据时间戳日志", ""),
	
	MQRECEIVED("T_ISCB_MQ_DATA_RECEIVED", "", "FRECEIVED_TIME", "", "消息队列接收", "FSTATE"),
	MQPUBLISHED("T_ISCB_MQ_DATA_PUBLISHED", "", "FPUBLISHED_TIME", "", "消息队列发送", "FSTATE"),

	BIZEXECUTION("T_ISCB_BIZ_EXECUTION", "", "FCREATED_TIME", "", "单据消息任务", "FSTATE"),
	
	JOBINST("T_ISC_JOB_INST", "", "FCREATED_TIME", "", "集成云任务监控", "FSTATE"),
	BIZTRACE("T_ISCB_BIZ_TRACE_TREE", "", "FSTART_TIME", "", "集成云业务调用追溯", "FSTATE"),
	
	SFPROCINST("T_ISC_SF_PROC_INST", "", "FCREATED_TIME", "", "服务流程实例", "FSTATE"),
	SFPROCLOG("T_ISC_SF_PROC_LOG", "", "FCREATED_TIME", "", "服务流程日志", "FTYPE");
    
	/**
	 * The argument order differs from the field order: the last argument is the status column
	 * (field0), and field is the time column.
	 */
	LogEnum(String masterTable, String slaveTable, String field, String mlTable, String logType, String field0) {
        this.masterTable = masterTable;
        this.slaveTable = slaveTable;
        this.field = field;
        this.mlTable = mlTable;
        this.logType = logType;
        this.field0=field0;
    }

    private String masterTable;
    private String slaveTable;
    private String field;
    private String field0;
    private String mlTable;
    private String logType;
   
    public String getMlTable() {
		return mlTable;
	}

	public String getMasterTable() {
		return masterTable;
	}

	public String getSlaveTable() {
		return slaveTable;
	}

	public String getField() {
		return field;
	}

	public String getField0() {
		return field0;
	}

	public String getLogType() {
		return logType;
	}

	/**
	 * isSingle selects a one-value type list for a single bound, otherwise two types for a lower
	 * and upper bound.
	 */
	protected java.util.List<Integer> getTypes(boolean isSingle) {
		return ParamTypeUtil.normalTypes(isSingle);
	};
	
	/**
	 * The default leaves range values unchanged; only CONEVTQUE converts them.
	 */
	protected java.util.List<Object> changeRange(List<Object> range) {
		return range;
	};

}
