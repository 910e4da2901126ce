/*
 * Shared key strings for service flow definitions, diagrams, resources, data copy items,
 * scheduling, notification and related entity numbers. Each constant is only a string literal; the
 * values, not the names, are what match stored data, and several constants share one value, so
 * they address the same key.
 */
package kd.isc.iscb.platform.core.sf;

/**
 * Fields of an interface are implicitly public, static and final, so implementing classes can use
 * these names unqualified.
 */
public interface Const {
    /**
	 * 用于将对象的 json 字符串存储到 dc 中
	 */
	public final static String DEFINE_JSON_TAG = "define_json_tag";
	/**
	 * 调度任务的标题前缀
	 */
	public final static String PROC_JOB_TITLE_PREFIX = "集成服务流程：";
	/**
	 * 不创建流程实例
	 */
	public final static String RUNTIME_PROP_NO_PROC_INST = "NO_PROC_INST";
	/**
	 * 执行成功保存
	 */
	public final static String SAVE_STATE_ON_SUCCESS = "save_state_on_success";
	/**
	 * 失败是等待
	 */
	public final static String WAIT_FOR_ON_FAILED = "wait_for_on_failed";
	/**
	 * 执行前提
	 */
	public final static String WAIT_FOR_PREMISE = "wait_for_premise";
	
	/**
	 * Key of the confirm button control.
	 */
	public final static String BTN_OK = "btnok";
	
	/* flow 对象  */
	public final static String FLOW = "flow";
	/**
	 * FLOW_ID and RELEASED_ID are separate keys, one for the flow id and one for the released id.
	 */
	public final static String FLOW_ID = "flow_id";
	public final static String RELEASED_ID = "released_id";
	public final static String ID = "id";
	public final static String TITLE = "title";
	public final static String SUB_FLOW = "sub_flow";
	public final static String CONDITION = "condition";
	public final static String WAITING_SCHEDULE = "waiting_schedule";
	public final static String SCRIPT = "script";

	/* sub flow 对象 */
	public final static String IS_SUB_FLOW = "is_sub_flow";
	public final static String SUB_ID = "sub_id";

	/* resource 对象 */
	public final static String VERSION = "version";
	public final static String IS_OUTPUT = "is_output";
	public final static String IS_INPUT = "is_input";
	public final static String DEFAULT_VALUE = "default_value";
	public final static String IS_ARRAY = "is_array";
	/**
	 * Same value as ELEMENT_TYPE, so both constants refer to one "type" key.
	 */
	public final static String TYPE = "type";
	public final static String NAME = "name";
	public final static String CATEGORY = "category";

	
	
	/* DC 对象 */
	public final static String DIAGRAM = "diagram";
	public final static String RESOURCES = "resources";
	public final static String VARIABLES = "variables";
	public final static String PROC_DIGEST = "proc_digest";
	/**
	 * Kept in upper case, unlike most neighbours; a case-sensitive lookup with "init_mode" would
	 * not match it.
	 */
	public final static String INIT_MODE = "INIT_MODE";
	
	/**
	 * The value has no underscore ("loglevel"), so it cannot be built from the constant's name.
	 */
	public final static String LOG_LEVEL = "loglevel";
	public final static String EDITABLE = "editable";



	// 通用控件属性
	public final static String COUNT = "count";
	
	/* transition 对象 */
	public final static String TRANS = "trans";
	
	/* activity 对象 */
	public final static String ACTS = "acts";

	// 控件编辑器
	public final static String CTRL_EDITOR = "editor";
	// 元素类型
	public final static String ELEMENT_TYPE = "type";
	
	/*
	 * "resources": { "count": 2, "ent_MQ_IN_IN": { "id": "ent_MQ_IN_IN",
	 * "title": "mq_in_in", "category": "ENTITY", "state": "N" },
	 * "ent_MQ_IN_OUT": { "id": "ent_MQ_IN_OUT", "title": "mq_in_out",
	 * "category": "ENTITY", "state": "N" }
	 */
	// dc

	public final static String DEFINE = "define";

	/**
	 * Together with COUNT, these match the "count", "nodes" and "links" keys of the default
	 * diagrams in FlowStarter.Type.
	 */
	public final static String NODES = "nodes";
	public final static String LINKS = "links";

	/* resource 对象 */
	public final static String ENTITY = "ENTITY";
	/**
	 * Matches the "state" key, and ENTITY matches the "category" value, in the resources sample
	 * above.
	 */
	public final static String STATE = "state";

	/* 字段（系统内置） DataCopy.DataItem 对象 */
	public final static String CONTEXT_TAG = "context_tag";
	public final static String NUMBER = "number";
	public final static String SRC_VAR = "src_var";
	public final static String TAR_VAR = "tar_var";
	public final static String EXECUTION_VAR = "execution_var";
	public final static String STATE_VAR = "state_var";
	/**
	 * Referenced as SOURCE_SHEMA, but the stored key is "source_schema", which pairs with
	 * TARGET_SCHEMA's "target_schema".
	 */
	public final static String SOURCE_SHEMA = "source_schema";
	public final static String TARGET_SCHEMA = "target_schema";
	public final static String ERROR_TYPE = "error_type";

	/* 字段（系统内置） DataCopy 对象 */
	public final static String DATA_COPY = "data_copy";
	public final static String DATA_TYPE = "data_type";
	/**
	 * Same value as DATA_SCHEMA, so either constant addresses the "data_schema" key.
	 */
	public final static String DATASCHEMA = "data_schema";

	/* 字段（系统内置） Starter 对象 */
	public final static String BILLEVENTS = "bill_events";
	
	/* Replace 对象 */
	public final static String VARIABLES_VALUE = "variables_value";

	/* Entiry（系统内置）*/
	public final static String ISC_SERVICE_FLOW = "isc_service_flow";
	/**
	 * Released-flow entity; its table t_isc_service_flow_r is the one ServiceFlowLogCheck joins
	 * on.
	 */
	public final static String ISC_SERVICE_FLOW_R = "isc_service_flow_r";
	public final static String ISC_METADATA_SCHEMA = "isc_metadata_schema";


	// 单据schemat参数
	public final static String FULL_NUMBER = "full_number";
	public final static String DESCRIPTION = "description";

	// 子单据schema参数
	public final static String FIELD = "field";
	public final static String DATA_SCHEMA = "data_schema";

	// 运行用户
	public final static String PROXY_USER = "proxy_user";

	// 调度参数
	public final static String START_TIME = "start_time";
	/**
	 * Scheduling keys: a time window given by start and end, plus either a cron expression or an
	 * interval.
	 */
	public final static String END_TIME = "end_time";
	public final static String CRON_EXPR = "cron_expr";
	public final static String INTERVAL = "interval";

	// 值转换规则
	public final static String VALUE_CONVER_RULE = "value_conver_rule";
	public final static String ISC_VALUE_CONVER_RULE = "isc_value_conver_rule";

	// 通知
	public final static String TARGET_SYSTEM = "target_system";
	public final static String NOTICE_METHOD = "notice_method";
	// 消息标题及内容
	public final static String MSG_TITLE = "msg_title";
	public final static String MSG_CONTENT = "msg_content";
	// erp人员或外部人员名称
	public final static String RECIPIENT = "recipient";
	// 外部邮箱或其他
	public final static String RECIPIENT_NOTERP = "recipient_noterp";
	// erp人员或外部人员名称（变量）
	public final static String RECIPIENTVAR_ERP = "recipientvar_erp";
	// 外部邮箱或其他（变量）
	public final static String RECIPIENTVAR_NOTERP = "recipientvar_noterp";

	public final static String ISC_TYPE_SIMPLE_VALUE = "isc_type_simple_value";


	//选择条目
	public final static String SELECTOR_ENTRY = "selector_entry";


	//流程实例Id
	public final static String PROC_INST_ID = "proc_inst_id";

	// context 对象 v1 中的字段
	public final static String TAG = "$tag";
	
	// SetVariable 对象字段
	public final static String ASSIGNMENT_VAR = "assignment_var";

	// 相关实体
	public final static String ISC_DATA_COPY = "isc_data_copy";
	public final static String ISC_DATA_COPY_TRIGGER = "isc_data_copy_trigger";
	public final static String MQ_SUBSCRIBER = "mq_subscriber";
	/**
	 * Process instance entity; its table t_isc_sf_proc_inst carries the fcontext_tag column that
	 * CONTEXT_TAG names.
	 */
	public final static String ISC_SF_PROC_INST = "isc_sf_proc_inst";
	public final static String ISC_MQ_SUBSCRIBER = "isc_mq_subscriber";

	//Event模块字段
	public final static String DATA_SOURCE = "data_source";
	public final static String FILTER_TYPE = "filter_type";

	public final static String ISC_APIC_FOR_EXTERNAL_API = "isc_apic_for_external_api";

	// disable trace
	public final static String DISABLE_TRACE = "disable_trace";

	// as mq publisher service flow
	public final static String ISC_MQ_PUBLISHER = "isc_mq_publisher";

	
	// data comp
	public final static String ISC_DATA_COMP = "isc_data_comp";

	/**
	 * ACT_LIST and GET_PROPERTY are keys with no comment of their own here.
	 */
	public final static String ACT_LIST = "act_list";
	public final static String GET_PROPERTY = "get_property";
	
	// 自动保存时间
	public final static String AUTO_SAVE_TIME = "auto_save_time";
	
	// 固定参数
	public final static String FIXED = "fixed";
	
	// 注册绑定流程、任务信息
	public final static String RPA_FLOW_LIST = "rpa_flow_list";
	/**
	 * RPA_FLOW_ID and RPA_TASK_ID are the keys of an entry in the RPA_FLOW_LIST binding list.
	 */
	public final static String RPA_FLOW_ID = "rpa_flow_id";
	public final static String RPA_TASK_ID = "rpa_task_id";

	// 最大日志数量
	public final static String MAX_LOG_RECORD_COUNT = "log_record_count";

	// 日志记录变量名称
	public final static String CURRENT_TOTAL_COUNT = "CURRENT_TOTAL_COUNT";
	

	/**
	 * Key of the user that runs the job.
	 */
	public final static String EXE_JOB_USER = "exe_job_user";

	//自定义事件订阅
	public final static String ISC_USER_DEFINED_EVENT = "isc_user_defined_event";
	/**
	 * Equals ISC_USER_DEFINED_EVENT plus "/", so PREFIX + "x" gives "isc_user_defined_event/x".
	 */
	public final static String ISC_USER_DEFINED_EVENT_PREFIX = "isc_user_defined_event/";

	// FetchEntryStarter SecondStepScript result 是否为map
	public final static String RESULT_IS_MAP = "resultismap";

	//作业安全处理模式
	public final static String IS_SAFE_MODE = "is_safe_mode";

	//作业互斥对象
	public final static String JOB_MUTEX_ID = "job_mutex_id";

}
