/*
 * Turns one triggering action into hub event logs plus jobs. saveLog builds the payload once
 * through the subclass's constructRequestData. For each EventRequest it then creates a log,
 * trimmed to that request's required fields, and an IscEventJob that points at the log id. All
 * logs are saved and all jobs submitted in one new transaction. Subclasses assign extendInfo in
 * their constructors; if it stays null, the chain columns stay empty.
 */
package kd.isc.iscb.platform.core.connector.ischub.eventlog.builder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.connector.ischub.EventRequest;
import kd.isc.iscb.platform.core.connector.ischub.eventlog.EventLogExtendInfo;
import kd.isc.iscb.platform.core.connector.ischub.eventlog.IscEventLog;
import kd.isc.iscb.platform.core.connector.ischub.job.IscEventJob;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.util.except.IscBizException;

public abstract class AbstractEventLogBuilder implements EventLogBuilder {

	protected AbstractEventLogBuilder(String evtSchemaType, String evtSchemaNumber, long evtSchemaId, String action,
			List<EventRequest> requestList) {
		this.evtSchemaType = evtSchemaType;
		this.evtSchemaNumber = evtSchemaNumber;
		this.evtSchemaId = evtSchemaId;
		this.action = action;
		this.requestList = requestList;
	}

	protected String evtSchemaType;
	protected long evtSchemaId;
	protected String evtSchemaNumber;
	protected String action;
	protected List<EventRequest> requestList;
	/**
	 * Chain info applied to every log created by this builder.
	 */
	protected EventLogExtendInfo extendInfo;

	@Override
	public List<Long> saveLog() {
		// Job title built from the entity alias, the schema number and the action.
		String title = EntityMetadataCache.getDataEntityType(evtSchemaType).getAlias() + "[" + evtSchemaNumber + "]操作："
				+ action;
		Map<String, Object> requestData = constructRequestData();
		DynamicObject[] eventLogs = new DynamicObject[requestList.size()];
		IscEventJob[] jobs = new IscEventJob[requestList.size()];
		List<Long> logIds = new ArrayList<>();

		createEventLogsAndJobs(title, requestData, eventLogs, jobs, logIds);

		return saveEventLogsAndSubmitJobs(eventLogs, jobs, logIds);
	}

	private List<Long> saveEventLogsAndSubmitJobs(DynamicObject[] eventLogs, IscEventJob[] jobs, List<Long> logIds) {
		// Saving the logs and submitting the jobs commit or roll back together.
		TXHandle tx = TX.requiresNew();
		try {
			SaveServiceHelper.save(eventLogs);
			JobEngine.submit(jobs);
		} catch (Throwable e) {
			// Any Throwable rolls back both steps and is rethrown wrapped in IscBizException.
			tx.markRollback();
			throw new IscBizException("保存触发日志并提交异步任务失败:", e);
		} finally {
			tx.close();
		}
		return logIds;
	}

	private void createEventLogsAndJobs(String title, Map<String, Object> requestData, DynamicObject[] eventLogs,
			IscEventJob[] jobs, List<Long> logIds) {
		for (int i = 0; i < requestList.size(); i++) {
			EventRequest eventRequest = requestList.get(i);
			DynamicObject iscEventLog = IscEventLog.create(evtSchemaType, evtSchemaId, action,
					eventRequest.getTriggerType(), eventRequest.getTriggerId(),
					formatData(requestData, eventRequest.getRequiredFields()), extendInfo);
			// A log and its job share this id; ids are returned in request order.
			long logId = iscEventLog.getLong(IscEventLog.ID);
			eventLogs[i] = iscEventLog;
			jobs[i] = new IscEventJob(title, logId);
			logIds.add(logId);
		}
	}

	/**
	 * If the spec is not a map, the data passes through unchanged; an empty map gives null. For
	 * example, spec {a:{}, b:true} applied to {a:{x:1}, b:2, c:3} gives {a:null, b:2,
	 * #EVENT:action}: a's nested spec is empty, and c is not requested.
	 */
	private Map<String, Object> formatData(Map<String, Object> srcData, Object required) {
		if (!(required instanceof Map)) {
			return srcData;
		}
		@SuppressWarnings("unchecked")
		Map<String, Object> requiredFields = (Map<String, Object>) required;
		if (requiredFields.size() == 0) {
			return null;
		}
		Map<String, Object> data = new HashMap<>(requiredFields.size());
		for (Map.Entry<String, Object> requiredField : requiredFields.entrySet()) {
			String fieldName = requiredField.getKey();
			Object fieldVal = srcData.get(fieldName);
			if (fieldVal instanceof List) {
				handleListValue(requiredFields, data, fieldName, (List<?>) fieldVal);
			} else if (fieldVal instanceof Map) {
				data.put(fieldName, formatData((Map<String, Object>) fieldVal, requiredFields.get(fieldName)));
			} else {
				data.put(fieldName, fieldVal);
			}
		}
		// Every projected level, nested ones included, gets the action under #EVENT.
		data.put("#EVENT", action);
		return data;
	}

	private void handleListValue(Map<String, Object> requiredFields, Map<String, Object> data, String fieldName,
			List<?> listValue) {
		// Only the first element is tested. A list that starts with a map has each element
		// projected with the field's spec; any other list, including an empty one, is kept as is.
		if (!listValue.isEmpty() && listValue.get(0) instanceof Map) {
			@SuppressWarnings("unchecked")
			List<Map<String, Object>> listMapVal = (List<Map<String, Object>>) listValue;
			List<Map<String, Object>> newListVal = new ArrayList<>(listMapVal.size());
			for (Map<String, Object> singleVal : listMapVal) {
				Map<String, Object> formatData = formatData(singleVal, requiredFields.get(fieldName));
				newListVal.add(formatData);
			}
			data.put(fieldName, newListVal);
		} else {
			data.put(fieldName, listValue);
		}
	}

	/**
	 * Returns id, number and name, or an empty map for null.
	 */
	protected Map<String, Object> getBaseInfo(DynamicObject dynamicObject) {
		Map<String, Object> baseInfo = new HashMap<>(8);
		if (dynamicObject != null) {
			baseInfo.put("id", dynamicObject.getPkValue());
			baseInfo.put("number", dynamicObject.getString("number"));
			baseInfo.put("name", dynamicObject.get("name"));
		}
		return baseInfo;
	}

}
