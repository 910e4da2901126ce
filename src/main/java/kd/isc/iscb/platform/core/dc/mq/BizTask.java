/*
 * Creates and runs tasks that write one incoming message-queue record into a target entity,
 * following a subscriber's configuration. create stores a task in state "C", keeping a
 * 50-character preview of the payload and its full JSON in data_tag. start submits the task to
 * LightTaskManager, runs execute inside a trace and saves the task in the finally block whether it
 * succeeds or fails. execute parses data_tag and keeps only the first record. It runs the
 * pre-handle script and defaults, records candidate-key values, projects the record onto the
 * mapped fields and runs each configured operation whose condition matches. The task ends in state
 * "N" for a no-op, "S" for a save or "F" on an exception.
 */
package kd.isc.iscb.platform.core.dc.mq;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.id.IDService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.eas.Util;
import kd.isc.iscb.platform.core.dc.DataCopyTask;
import kd.isc.iscb.platform.core.dc.e.Filter;
import kd.isc.iscb.platform.core.fn.ext.Functions;
import kd.isc.iscb.platform.core.task.LightTask;
import kd.isc.iscb.platform.core.task.LightTaskManager;
import kd.isc.iscb.platform.core.trace.TraceStack;
import kd.isc.iscb.platform.core.trace.TraceType;
import kd.isc.iscb.platform.core.util.CollectionUtils;
import kd.isc.iscb.util.connector.Response;
import kd.isc.iscb.util.connector.SaveDataType;
import kd.isc.iscb.util.connector.TableAction;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.Script;
import kd.isc.iscb.util.trace.TraceTask;

public class BizTask {

	private static final String FIELD = "field";
	private static final String FIELDS = "fields";
	private static final String STATE = "state";
	private static final String ENTITY_ISC_MQ_BILL_DATA_TASK = "isc_mq_bill_data_task";

	static {
		// Runs once when the class loads, before any task compiles a pre-handle script.
		Functions.init();
	}

	public static DynamicObject create(Long subscriberId, List<Object> value) {
		DynamicObject subscriber = BusinessDataServiceHelper.loadSingle(subscriberId, "isc_mq_bill_data_sub");
		DynamicObject data_source = subscriber.getDynamicObject("group");
		DynamicObject task = BusinessDataServiceHelper.newDynamicObject(ENTITY_ISC_MQ_BILL_DATA_TASK);
		long id = newId();
		task.set("id", id);
		// The visible number is Hash.mur24 of the generated id, so it follows from the id alone.
		task.set("number", Hash.mur24(id));
		task.set("subscriber", subscriber);
		task.set("data_source", data_source);
		task.set("created_time", new Timestamp(System.currentTimeMillis()));
		task.set("state", "C");

		String s = Json.toString(value, true);
		task.set("data", StringUtil.trim(s, 50));
		// WriteMapNullValue keeps keys whose value is null. decorateData later sees such keys as
		// present, so their defaults are not applied.
		task.set("data_tag", JSON.toJSONString(value, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue));
		Util.save(task);
		// Reloads the saved row so the caller gets the persisted object rather than the one built
		// here.
		task = BusinessDataServiceHelper.loadSingle(id, ENTITY_ISC_MQ_BILL_DATA_TASK);
		return task;
	}

	private static long newId() {
		return IDService.get().genLongId(RequestContext.get().getTenantId(), ENTITY_ISC_MQ_BILL_DATA_TASK);
	}

	private static final Log logger = LogFactory.getLog(BizTask.class);

	/**
	 * disposed_time is set only when execute returns normally. Any exception is turned into state
	 * "F" by saveErrorLog, and the finally block saves the task in both cases.
	 */
	public static void start(DynamicObject task) {
		LightTaskManager.submit(new LightTask() {
			@Override
			public String getId() {
				return task.getPkValue().toString();
			}
			@Override
			public void run() {
				try {
					TraceStack.run(TraceType.XMQB, task, new TraceTask() {
						
						@Override
						public void run() {
							BizTask.execute(task);
							
						}
					});
					
					//处理成功
					task.set("disposed_time", new Timestamp(System.currentTimeMillis()));
					
				} catch(Exception e) {
					saveErrorLog(task, e);
				} finally {
					Util.save(task);
				}
			}
		});
	}
	private static void execute(DynamicObject task) {
		long subscriberId = D.l(task.get("subscriber_id"));
		DynamicObject subscriber = BusinessDataServiceHelper.loadSingle(subscriberId, "isc_mq_bill_data_sub");
		@SuppressWarnings("unchecked")
		List<Map<String, Object>> dataList = (List<Map<String, Object>>) JSON.parse(D.s(task.get("data_tag")));
		
		// A missing or empty payload marks the task "N" with a "null" response, clears judgefields
		// and returns before any connection is opened.
		if(CollectionUtils.isEmpty(dataList)) {
			task.set("judgefields", null);
			saveSuccessLog(task, new Response("null", SaveDataType.NOP, null));
			return;
		}
		
		long metaId = D.l(subscriber.get("meta_data_id"));
		DynamicObject meta = BusinessDataServiceHelper.loadSingleFromCache( metaId, "isc_metadata_schema");
		String entity = meta.getString("full_name");
		
		// Only the first record is processed; any further elements of the list are ignored.
		Map<String, Object> data = dataList.get(0);//仅处理第一个
		
		Map<String, List<String>> judgeFields = prepareJudgeFields(subscriber);
		
		//预处理：执行脚本并填充默认值
		decorateData(subscriber, Collections.singletonList(data));
		
		//先保存关键查询字段
		saveJudgeFieldsValue(task, data, judgeFields);
		
		//对预处理完成的数据，根据字段映射进行过滤
		Map<String, Object> tar = filterValues(data, subscriber.getDynamicObjectCollection("fields"));
		
		DynamicObject dataSource = BusinessDataServiceHelper.loadSingleFromCache( subscriber.getLong("group_id"), 
				"isc_data_source", "id, dblink");
		
		// Conditions are parsed against the projected record tar, not the raw data, so they can
		// only see mapped fields.
		Map<String, Filter> actionMap = prepareFilterAndAction(subscriber, tar);
		
		try (ConnectionWrapper cn = ConnectionManager.getConnection(dataSource.getLong("dblink_id"));) {
			
			for(Map.Entry<String, Filter> entry : actionMap.entrySet()) {
				String action = entry.getKey();
				Filter filter = entry.getValue();
				// A null filter means the action has no condition and always runs.
				if(filter != null && !filter.matches(tar)) {
					//不满足写入条件的不保存
					saveSuccessLog(task, new Response(null, 
							SaveDataType.NOP, null));
					continue;
				}
				// Each action gets its own call. saveSuccessLog overwrites state and result every
				// time, so the stored values reflect the last action in the map's order.
				Response response = cn.getFactory().doBizAction(cn, entity, tar, judgeFields,
						Collections.singletonList(action), null);
				saveSuccessLog(task, response);
			}
		}
	}

	/**
	 * Joins the values of top-level candidate keys (bucket "$") with " | " and cuts the text to
	 * 180 characters. For example, values A01 and X give "A01 | X".
	 */
	private static void saveJudgeFieldsValue(DynamicObject task, Map<String, Object> data,
			Map<String, List<String>> judgeFields) {
		StringBuilder sb = new StringBuilder();
		List<String> list = judgeFields.getOrDefault("$", Collections.emptyList());
		for(String field : list) {
			if(sb.length() > 0) {
				sb.append(" | ");
			}
			sb.append(D.s(data.get(field)));
		}
		task.set("judgefields", sb.length() > 180 ? sb.substring(0, 180) : sb.toString());
	}
	
	/**
	 * Builds a new map holding only the mapped field paths; keys of the source that no field row
	 * names are dropped.
	 */
	private static Map<String, Object> filterValues(Map<String, Object> src, DynamicObjectCollection c) {
		Map<String, Object> tar = new HashMap<>();
		for(DynamicObject o : c) {
			String filed = o.getString(FIELD);
			//a.b.c
			setValue(src, tar, filed);
		}
		return tar;
	}

	/**
	 * Copies one dotted path by recursion. For example, "entries.qty" with two source rows under
	 * entries yields a target list of two maps, each holding only qty. A null intermediate stores
	 * null for that entry, and a scalar intermediate throws IllegalArgumentException.
	 */
	private static void setValue(Map<String, Object> src, Map<String, Object> tar, String filed) {
		int index = filed.indexOf('.');
		if(index < 0) {
			tar.put(filed, src.get(filed));
		} else {
			String entry = filed.substring(0, index);
			String subField = filed.substring(index + 1);
			Object subSrc = src.get(entry);
			if(subSrc == null) {
				tar.put(entry, null);
			} else if(subSrc instanceof List) {
				setEntryValue(tar, entry, subField, (List<Map<String, Object>>) subSrc);
			} else if(subSrc instanceof Map) {
				Object tarMap = tar.computeIfAbsent(entry, k -> new HashMap<String, Object>());
				setValue((Map<String, Object>) subSrc, (Map<String, Object>) tarMap, subField);
			} else {
				throw new IllegalArgumentException("字段" + filed + "数据格式不合法，应为list或map，实际上是" + subSrc.getClass().getSimpleName());
			}
		}
	}

	/**
	 * The target list is created with one empty map per source row only for the first path under
	 * the entry. Later paths reuse it by index, so all mapped subfields of a row land in the same
	 * map.
	 */
	private static void setEntryValue(Map<String, Object> tar, String entry, String subField,
			List<Map<String, Object>> src) {
		Object tarEntry = tar.get(entry);
		if(tarEntry == null) {
			tarEntry = new ArrayList<>();
			for(int i = 0; i < src.size(); i++) {
				((ArrayList<Map<String, Object>>) tarEntry).add(new HashMap<String, Object>());
			}
			tar.put(entry, tarEntry);
		}
		for(int i = 0; i < src.size(); i++) {
			Map<String, Object> m = src.get(i);
			setValue(m, ((List<Map<String, Object>>)tarEntry).get(i), subField);
		}
	}

	/**
	 * Groups candidate-key fields by the prefix before the last dot, putting top-level fields
	 * under "$". For example, "a.b.c" goes to key "a.b" as field "c".
	 */
	private static Map<String, List<String>> prepareJudgeFields(DynamicObject subscriber) {
		Map<String, List<String>> judgeFields = new HashMap<>();
		for(DynamicObject item : subscriber.getDynamicObjectCollection(FIELDS)) {
			String field = item.getString(FIELD);
			int index = field.lastIndexOf('.');
			if(D.x(item.get("candidate_key"))) {
				saveJudgeFields(judgeFields, field, index);
			}
		}
		return judgeFields;
	}

	private static void saveJudgeFields(Map<String, List<String>> judgeFields, String field, int index) {
		if(index < 0) {
			innerGetJudgeFields(judgeFields, "$", field);
		} else {
			String entryKey = field.substring(0, index);
			innerGetJudgeFields(judgeFields, entryKey, field.substring(index + 1));
		}
	}
	/**
	 * Keeps insertion order and does not remove duplicates.
	 */
	private static void innerGetJudgeFields(Map<String, List<String>> judgeFields, String key,
			String field) {
		List<String> fields = judgeFields.get(key);
		if(fields == null) {
			fields = new ArrayList<>();
			fields.add(field);
			judgeFields.put(key, fields);
		} else {
			fields.add(field);
		}
	}

	private static Map<String, Filter> prepareFilterAndAction(DynamicObject subscriber, Map<String, Object> data) {
		//按操作名长度排序
		Map<String, Filter> action = new TreeMap<>(new Comparator<String>() {

			@Override
			public int compare(String s1, String s2) {
				if(s1 == null) {
					return 1;
				}
				int d = s1.length() - s2.length();
				return d != 0 ? d : s1.compareTo(s2);
			}
		});
		
		DynamicObjectCollection operations = subscriber.getDynamicObjectCollection("operations");
		
		// With no operation rows the record is simply saved, with no condition.
		if(CollectionUtils.isEmpty(operations)) {
			action.put(TableAction._SAVE.name(), null);
			return action;
		}
		for(DynamicObject item : operations) {
			String operation = item.getString("operation");
			if(StringUtil.isEmpty(operation)) {
				continue;
			}
			
			Filter filter = FilterUtil.parseFilter(item.getString("condition"), data);
			
			// Text from the first '/' on is dropped, so "save/x" becomes "save". If every row is
			// blank the map stays empty, and execute runs no action and leaves the state
			// unchanged.
			int index = operation.indexOf('/');
			action.put(index >= 0 ? operation.substring(0, index) : operation, filter);
		}
		return action;
	}

	/**
	 * The script's return value is discarded, so a script can only take effect by changing $data.
	 * Defaults are added only for top-level keys that are absent, and they are stored as strings.
	 */
	private static void decorateData(DynamicObject subscriber, List<Map<String, Object>> dataList) {
		for(Map<String, Object> data : dataList) {
			String script = getScript(subscriber);
			if(script != null) {
				executeScript(data, script);
			}
			
			for(DynamicObject item : subscriber.getDynamicObjectCollection(FIELDS)) {
				String field = item.getString(FIELD);
				String defaultValue = D.s(item.get("default_value"));
				if(!data.containsKey(field) && defaultValue != null) {
					data.put(field, defaultValue);
				}
			}
		}
	
	}


	private static Object executeScript(Object data,
			String script) {
		Map<String, Object> ctx = new HashMap<>();
		ctx.put("$data", data);
		// The script is compiled again on each call.
		Object value = Script.compile(script).eval(ctx);
		return value;
	}

	private static String getScript(DynamicObject o) {
		String script = D.s(o.getString("prehandle_script_tag"));
		if (script == null) {
			script = D.s(o.getString("prehandle_script"));
		}
		return script;
	}
	
	private static void saveSuccessLog(DynamicObject task, Response response) {
		task.set(STATE, (SaveDataType.NOP == response.getType()) ? "N" : "S");
		task.set("result", response.toString());
	}

	private static void saveErrorLog(DynamicObject task, Exception e) {
		String s = StringUtil.toString(e);
		task.set(STATE, "F");
		task.set("stack_trace", DataCopyTask.trim(s));
		// The full text goes to stack_trace_tag only when it is longer than 290 characters;
		// otherwise only the trimmed stack_trace column is filled.
		task.set("stack_trace_tag", s.length() > 290 ? s : null);
	}
}
