/*
 * Holds the target-side settings for copying data into an integration object, and derives from
 * them the flags a copy run reads: batch mode, rollback or break on error, and whether bulk
 * business actions can be used. The full constructors store every setting through
 * initMemberVariables, which then validates them against the object kind from the base class
 * metadata. The counter-only constructor skips both steps. The getters return stored values, some
 * wrapped as unmodifiable views and some as fresh copies, so callers cannot change the stored
 * lists or maps through them.
 */
package kd.isc.iscb.platform.core.dc.meta;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.dc.e.DataCopyParam;
import kd.isc.iscb.platform.core.dc.e.v.Evaluator;
import kd.isc.iscb.util.connector.TableAction;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.Counter;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.Script;

/**
 * 基础数据复制目的类，包含常用的方法实现
 */
public abstract class DefaultDataCopyConsumer extends AbstractDataCopyConsumer {

	/**
	 * Each mode maps onto the rollbackOnError and breakOnError flags. ResumeOnError leaves both
	 * flags false.
	 */
	public enum Mode {
		// 跳过错误数据，继续执行
		ResumeOnError,
		// 发生错误时回滚
		RequiresTransaction,
		// 发生错误时中断执行
		BreakOnError
	}

	private Counter counter;
	/**
	 * Candidate key field lists keyed by table; the entry under "$" is what getJudgeFields
	 * returns.
	 */
	private Map<String, List<String>> judgeFields;
	private DynamicObject publisherQueueTopic;
	private List<DynamicObject> publisherQueueTopicList;
	private String targetDataHandler;
	private Script targetDataScript;
	private boolean batchMode;
	private boolean rollbackOnError;
	private boolean breakOnError;
	private ConnectionWrapper cn;
	private int batchSize;
	private List<String> targetActions;
	private Map<String, Object> targetActionParams;
	private Map<String, Set<String>> targetFields;
	private Evaluator proxy_user;
	/**
	 * When true, supportsBizBatchAction refuses bulk submission, because one user cannot be chosen
	 * for the whole batch.
	 */
	private boolean has_dynamic_proxy_user;

	/**
	 * 构造集成对象作为目标对象的执行任务。
	 * 
	 * @param meta                  集成对象基础信息
	 * @param cn                    目标对象的连接
	 * @param js_fields             各对象的判重业务字段
	 * @param actions               对数据执行的操作
	 * @param proxy_user            调用集成接口使用的运行用户
	 * @param fields                数据库表和实体字段列表的映射
	 * @param bps                   批处理数量
	 * @param mode                  数据处理模式
	 * @param targetDataHandler     目标数据处理类
	 * @param targetDataScript      目标数据集成脚本
	 * @param publisherQueueTopic   MQ队列发布主题
	 * @param publisherQueueTopicList   多个MQ队列发布主题路由配置
	 * @param counter               执行计数器
	 */
	protected DefaultDataCopyConsumer(DynamicObject meta, ConnectionWrapper cn, Map<String, List<String>> js_fields,
			List<String> actions, String proxy_user, Map<String, Set<String>> fields, int bps, Mode mode,
			String targetDataHandler, Script targetDataScript, DynamicObject publisherQueueTopic,
			List<DynamicObject> publisherQueueTopicList, Counter counter) {
		super(meta);
		// This constructor never sets targetActionParams, so getTargetActionParams returns null
		// for consumers built here.
		initMemberVariables(cn, js_fields, actions, proxy_user, fields, bps, mode, targetDataHandler, targetDataScript, publisherQueueTopic, publisherQueueTopicList, counter);
	}

	/**
	 * 初始化成员变量
	 */
	private void initMemberVariables(ConnectionWrapper cn, Map<String, List<String>> js_fields, List<String> actions,
			String proxy_user, Map<String, Set<String>> fields, int batchSize, Mode mode, String targetDataHandler, Script targetDataScript, 
			DynamicObject publisherQueueTopic, List<DynamicObject> publisherQueueTopicList, Counter counter) {
		this.cn = cn;
		this.publisherQueueTopic = publisherQueueTopic;
		this.publisherQueueTopicList = publisherQueueTopicList;
		this.targetDataHandler = targetDataHandler;
		this.targetDataScript = targetDataScript;
		this.targetActions = actions;
		this.batchSize = batchSize;
		// This must follow the assignments of targetActions, batchSize and targetDataScript,
		// because initBatchMode reads them through getTargetActions and isBatchScript.
		this.batchMode = initBatchMode(batchSize);
		this.judgeFields = js_fields;
		this.targetFields = fields;
		this.rollbackOnError = Mode.RequiresTransaction == mode;
		this.breakOnError = Mode.BreakOnError == mode;
		// The proxy user text becomes an evaluator applied per record in getProxyUser, plus a flag
		// marking it as dynamic.
		Pair<Evaluator, Boolean> p = DataCopyParam.getProxyUser(proxy_user);
		this.proxy_user = p.getKey();
		this.has_dynamic_proxy_user = p.getValue();
		this.counter = counter;
		// Validation runs last, once every field it inspects has been assigned.
		checkConstructorParams();
	}

	/**
	 * 构造集成对象作为目标对象的执行任务。
	 * 
	 * @param meta                  集成对象基础信息
	 * @param cn                    目标对象的连接
	 * @param js_fields             各数据表的业务键字段
	 * @param actions               对数据执行的操作
	 * @param specialActionParams   目标操作的参数
	 * @param proxy_user            调用集成接口使用的运行用户
	 * @param fields                数据库表和实体字段列表的映射
	 * @param bps                   批处理数量
	 * @param mode                  数据处理模式
	 * @param targetDataHandler     目标数据处理类
	 * @param targetDataScript      目标数据集成脚本
	 * @param publisherQueueTopic   MQ队列发布主题
	 * @param publisherQueueTopicList   多个MQ队列发布主题路由配置
	 * @param counter               执行计数器
	 */
	protected DefaultDataCopyConsumer(DynamicObject meta, ConnectionWrapper cn, Map<String, List<String>> js_fields,
			List<String> actions, Map<String, Object> specialActionParams, String proxy_user, Map<String, Set<String>> fields, int bps, Mode mode,
			String targetDataHandler, Script targetDataScript, DynamicObject publisherQueueTopic, List<DynamicObject> publisherQueueTopicList, Counter counter) {
		super(meta);
		initMemberVariables(cn, js_fields, actions, proxy_user, fields, bps, mode, targetDataHandler, targetDataScript, publisherQueueTopic, publisherQueueTopicList, counter);
		// The action parameters are assigned after validation, which does not look at them.
		this.targetActionParams = specialActionParams;
	}

	/**
	 * 构造集成对象作为目标对象的执行任务。
	 * 
	 * @param meta                  集成对象基础信息
	 * @param cn                    目标对象的连接
	 * @param js_fields             各数据表的业务键字段
	 * @param actions               对数据执行的操作
	 * @param proxy_user            调用集成接口使用的运行用户
	 * @param fields                数据库表和实体字段列表的映射
	 * @param bps                   批处理数量
	 * @param mode                  数据处理模式
	 * @param targetDataHandler     目标数据处理类
	 * @param targetDataScript      目标数据集成脚本
	 * @param publisherQueueTopic   MQ队列发布主题
	 * @param publisherQueueTopicList 多个MQ队列发布主题路由配置
	 */
	protected DefaultDataCopyConsumer(DynamicObject meta, ConnectionWrapper cn, Map<String, List<String>> js_fields,
			List<String> actions, String proxy_user, Map<String, Set<String>> fields, int bps, Mode mode,
			String targetDataHandler, Script targetDataScript, DynamicObject publisherQueueTopic, List<DynamicObject> publisherQueueTopicList) {
		// Each consumer built this way gets its own new counter.
		this(meta, cn, js_fields, actions, proxy_user, fields, bps, mode, targetDataHandler, targetDataScript, publisherQueueTopic, publisherQueueTopicList, new Counter());
	}

	/**
	 * 构造集成对象作为目标对象的执行任务，仅设置计数器，不做参数检查。
	 * 
	 * @param meta      集成对象基础信息
	 * @param counter   执行计数器
	 */
	protected DefaultDataCopyConsumer(DynamicObject meta, Counter counter) {
		super(meta);
		// All other fields keep their defaults: no actions, batch size 0 and batch mode false.
		this.counter = counter;
	}

	/**
	 * 检查构造参数设置
	 */
	private void checkConstructorParams() {
		// Service objects skip validation entirely. So do targets with an MQ topic, a handler
		// class or a script. A topic list alone does not skip it.
		if (isService() || publisherQueueTopic != null || targetDataHandler != null || targetDataScript != null) {
			return;
		}
		DynamicObject meta = getMeta();
		// 是否为表或实体
		if (isTable() || isEntity()) {
			// 要有匹配字段
			if (judgeFields == null || targetActions == null || targetFields == null) {
				throw new IscBizException("集成对象“" + meta.get("name") + "（" + meta.get("number")
						+ "）”作为目标对象时，必须提供“候选键字段”、“目标操作”和“目标字段”设置。");
			}
		} else {
			// Query, view and struct objects are valid targets only through a script, handler or
			// MQ topic. Otherwise this branch throws.
			if (isQuery() || isView() || isStruct()) {
				// 需要提供目标数据处理脚本、处理类或MQ发布主题
				if (publisherQueueTopic == null && targetDataHandler == null && targetDataScript == null) {
					throw new IscBizException("集成对象“" + meta.get("name") + "（" + meta.get("number")
							+ "）”作为目标对象时，必须提供“目标数据处理脚本”、“目标数据处理类”或“MQ队列发布主题”设置。");
				}
			} else {
				// Any other object kind cannot be a copy target.
				throw new IscBizException("集成对象“" + meta.get("name") + "（" + meta.get("number") + "）”不能作为目标对象处理数据。");
			}
		}
	}

	/**
	 * 设置批量动作模式
	 */
	private boolean initBatchMode(int batchSize) {
		// A size of exactly 1 disables batching. A size of 0 or below is not caught here and falls
		// through to the remaining checks.
		if (batchSize == 1) {
			// 如果批量处理数量为1，则不存在批量处理
			return false;
		}
		// 只有表或批量脚本才支持批量数据提交
		if (!(isTable() || isBatchScript())) {
			return false;
		}
		// 如果多于1个动作，则不支持批量提交
		List<String> actions = getTargetActions();
		if (actions.size() > 1) {
			return false;
		}
		// 如果动作不是表动作，则不支持批量处理
		if (actions.size() != 0 && TableAction.find(actions.get(0)) == null) {
			return false;
		}
		return true;
	}

	public final boolean isBatchScript() {
		// All three conditions must hold: a batch size above 1, a script, and a "_tars" entry in
		// the script program's context.
		return batchSize>1 && (targetDataScript != null) && targetDataScript.getProgram().getContext().get("_tars") != null;
	}

	@Override
	public ConnectionWrapper getTargetConnection() {
		return cn;
	}

	@Override
	public Collection<String> getTargetFields(String table_name) {
		// A table with no field set throws. A blank table name is replaced by the object's own
		// table name only for the error message.
		Set<String> fields = targetFields.get(table_name);
		if (fields != null) {
			return Collections.unmodifiableCollection(fields);
		}
		if (D.s(table_name) == null) {
			table_name = getTableName();
		}
		throw new IscBizException("没有设置数据表（" + table_name + "）的字段。");
	}

	@Override
	public String getProxyUser(Map<String, Object> data) {
		// The evaluator built at construction is applied to each record's data, so the user may
		// differ between records when it is dynamic.
		return DataCopyParam.evalProxyUser(null, proxy_user, data);
	}

	@Override
	public List<String> getTargetActions() {
		if (targetActions == null) {
			// A fresh list is returned on every call, so callers may edit it without touching the
			// stored actions. Null settings yield an empty list.
			return new ArrayList<String>(1);
		}
		return new ArrayList<String>(targetActions);
	}

	@Override
	public String getTargetDataHandler() {
		return targetDataHandler;
	}

	@Override
	public Script getTargetDataScript() {
		return targetDataScript;
	}

	@Override
	public Map<String, List<String>> getTargetJudgeFields() {
		return Collections.unmodifiableMap(judgeFields);
	}

	@Override
	public List<String> getJudgeFields() {
		return Collections.unmodifiableList(judgeFields.get("$"));
	}

	@Override
	public boolean targetToMQ() {
		return publisherQueueTopic != null;
	}

	@Override
	public boolean targetIsMQS() {
		return publisherQueueTopicList != null;
	}

	@Override
	public DynamicObject getPublisherQueue() {
		return publisherQueueTopic;
	}

	@Override
	public List<DynamicObject> getPublisherQueueList() {
		return publisherQueueTopicList;
	}

	@Override
	public String getDataProducerDesc() {
		DynamicObject meta = getMeta();
		// The description is the object number prefixed with "M:", limited to 50 characters by
		// StringUtil.trim.
		return StringUtil.trim("M:" + meta.getString("number"), 50);
	}

	@Override
	public boolean isBatchMode() {
		return batchMode;
	}

	@Override
	public boolean isRollbackOnError() {
		return rollbackOnError;
	}

	@Override
	public boolean isBreakOnError() {
		return breakOnError;
	}

	@Override
	public Map<String, Pair<Table, String>> getTargetEntryTables() {
		// No entry tables are declared; each call returns a new empty mutable map.
		return new HashMap<String, Pair<Table, String>>();
	}

	@Override
	public boolean supportsBizBatchAction() {
		// Unlike initBatchMode, this check does not look at the object kind. For example, batch
		// size 100, one action and a static proxy user pass all three checks, leaving the answer
		// to the connection's factory.
		if (batchSize <= 1) {
			// 批量提交要求每次提交数据量大于1才支持
			return false;
		}
		if (getTargetActions().size() > 1) {
			// 不支持存在多个动作的批量提交
			return false;
		}
		if (has_dynamic_proxy_user) {
			// 动态用户信息不支持批量处理，无法确定使用其中任何一个用户信息
			return false;
		}
		// 获取目标连接的批量动作支持性
		return cn.getFactory().supportsBizBatchAction(cn);
	}

	@Override
	public Map<String, Object> getTargetActionParams() {
		return targetActionParams;
	}

	@Override
	public int getBatchSize() {
		return batchSize;
	}

	@Override
	public Pair<String, String> getTaskInfo() {
		DynamicObject meta = getMeta();
		return new Pair<String, String>(meta.getString("name"), meta.getString("number"));
	}

	@Override
	public Map<String, Object> getFilterParams() {
		// Target consumers carry no filter parameters; each call returns a new empty map.
		return new HashMap<String, Object>(1);
	}

	@Override
	public Counter getCounter() {
		return counter;
	}
}
