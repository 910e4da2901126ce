/*
 * Writes the records held in one flow variable into a target system and reports the outcome back
 * to the flow. It loads the schema's data source to open a connection, feeds each record to a
 * DataCopyOutput built on a DefaultDataCopyConsumer, and commits. Candidate keys from the
 * configuration become judge fields grouped by entry path, and the first record's keys define the
 * target field set. Batch mode applies only when the batch size exceeds one and the connector
 * factory supports business batch actions. In batch mode the results are maps of primary key plus
 * "$action"; otherwise they are bare primary keys. On failure the output is rolled back and the
 * error is rethrown with the failing data as JSON.
 */
package kd.isc.iscb.platform.core.sf.runtime.n;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.IscRuntimeInfo;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.dc.e.DataCopyOutput;
import kd.isc.iscb.platform.core.dc.e.v.PropertyEvaluator;
import kd.isc.iscb.platform.core.dc.meta.DataCopyConsumer;
import kd.isc.iscb.platform.core.dc.meta.DefaultDataCopyConsumer;
import kd.isc.iscb.platform.core.sf.ExprGetter;
import kd.isc.iscb.platform.core.sf.ExprSetter;
import kd.isc.iscb.platform.core.sf.util.ExprUtil;
import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.platform.core.util.CollectionUtils;
import kd.isc.iscb.util.connector.SaveDataType;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.VariableScope;
import kd.isc.iscb.util.flow.core.plugin.Application;
import kd.isc.iscb.util.io.Counter;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.Pair;

public class DataLoaderApplication implements Application {

	private final DynamicObject schema;
	private final String tarVar;
	private final List<String> actions;
	private final List<Map<String, Object>> candidateKeys;
	private final Object proxyUser;
	private final Pair<ExprSetter, Boolean> tarOutputIds;
	/**
	 * Always at least 1 after construction.
	 */
	private final int batchSize;
	private final Pair<ExprSetter, Boolean> tarOutputResults;
	private final Map<String, Object> targetActionParams;
	/**
	 * Shared across invocations; each non-empty run replaces its entry under the "" key.
	 */
	private final Map<String, Set<String>> targetFields = new ConcurrentHashMap<>();

	public DataLoaderApplication(DynamicObject schema, String tarVar, List<String> actions,
			Map<String, Object> targetActionParams, List<Map<String, Object>> candidateKeys, Object proxyUser,
			Pair<ExprSetter, Boolean> tarOutputIds, int batchSize, Pair<ExprSetter, Boolean> tarOutputResults) {
		this.schema = schema;
		this.tarVar = tarVar;
		this.actions = actions;
		this.targetActionParams = targetActionParams;
		this.candidateKeys = candidateKeys;
		this.proxyUser = proxyUser;
		this.tarOutputIds = tarOutputIds;
		// Values of zero or below become 1, for example -5 gives 1, which also rules out batch
		// mode.
		this.batchSize = initBatchSize(batchSize);
		this.tarOutputResults = tarOutputResults;
	}

	private int initBatchSize(int batchSize) {
		return Math.max(batchSize, 1);
	}

	@Override
	public void compile(VariableScope scope) {}

	@Override
	public String toString() {
		return "DataLoaderApplication: " + schema.getString("number");
	}

	@Override
	public void invoke(Execution e) {
		// The schema's "group_id" is the data source record, whose "dblink_id" selects the
		// connection.
		DynamicObject dataSource = BusinessDataServiceHelper.loadSingle(schema.getLong("group_id"), "isc_data_source",
				"dblink");
		ConnectionWrapper cn = ConnectionManager.getConnection((Long) dataSource.get("dblink_id"));
		try {
			doAction(e, cn);
		} finally {
			// The connection is closed whether doAction returns, returns early or throws.
			cn.close();
		}
	}

	private void doAction(Execution e, ConnectionWrapper cn) {
		Map<String, List<String>> judgeFields = prepareJudgeFields();
		Object tarVar = e.get(this.tarVar);
		// A null variable writes nothing and leaves every output variable untouched.
		if (tarVar == null) {
			return;
		}
		List<Map<String, Object>> tarList = CollectionUtils.toList(tarVar);
		IscRuntimeInfo iscRuntimeInfo = IscRuntimeInfo.get();
		List<Object> results = new ArrayList<>(tarList.size());
		DataCopyOutput output = initDataLoadOutput(e, cn, judgeFields, tarList);
		boolean isBatch = supportsBizBatchAction(cn, batchSize);
		// Holds the record most recently handed to the output, so non-batch error data shows the
		// record being written. It stays an empty map if the failure came before the first write.
		Map<String, Object> data = new HashMap<>();
		try {
			for (Map<String, Object> tar : tarList) {
				// Checking before each record lets a cancel request stop the loop; the resulting
				// throwable takes the rollback path below.
				SignalManager.checkCancelSignal();
				output.write(data = tar);
			}
			output.commit();
			getOutput(tarList, results, isBatch);
			setOutput(e, results, isBatch);
		} catch (Throwable err) {
			// Rollback and the failure counter precede the rethrow, so every failure, cancellation
			// included, is counted.
			output.rollback(err);
			iscRuntimeInfo.incDataCopyWriteFailedCount();
			
			if (err instanceof IscBizException) {
				((IscBizException) err).setData(isBatch ? getFailedList(tarList) : Json.toString(data));
				throw err;
			}
			IscBizException err2 = new IscBizException(err.getMessage(), err);
			err2.setData(isBatch ? getFailedList(tarList) : Json.toString(data));
			throw err2;
		} finally {
			// Runs on every outcome, so the total counter grows once per invocation that reached
			// this point.
			output.dispose();
			iscRuntimeInfo.incDataCopyWriteTotalCount();
		}
	}

	private String getFailedList(List<Map<String, Object>> tarList) {
		List<Object> failedList = new ArrayList<>();
		for (Map<String, Object> tar : tarList) {
			if (SaveDataType.FAILED.equals(tar.get("$action"))) {
				failedList.add(tar);
			}
		}
		return Json.toString(failedList);
	}

	private DataCopyOutput initDataLoadOutput(Execution e, ConnectionWrapper cn,
			Map<String, List<String>> judgeFields, List<Map<String, Object>> tarList) {
		initTargetFields(tarList);
		Map<String, Object> target_operation_params = initTargetOperationParams(e);
		// The consumer runs in BreakOnError mode. This subclass discards per-record error logs and
		// resolves the proxy user separately for each record.
		DataCopyConsumer consumer = new DefaultDataCopyConsumer(schema, cn, judgeFields, actions,
				target_operation_params, null, targetFields, batchSize, DefaultDataCopyConsumer.Mode.BreakOnError,
				null, null, null, null, new Counter()) {

			@Override
			public void saveTargetErrorLog(Throwable error, Map<String, Object> tar) {}

			@Override
			public String getProxyUser(Map<String, Object> data) {
				return DataLoaderApplication.this.getRealProxyUser(e, data);
			}
		};
		return new DataCopyOutput(consumer);
	}

	private Map<String, Object> initTargetOperationParams(Execution e) {

		// Action parameter values are expressions evaluated against the execution for each
		// invocation.
		Map<String, Object> target_operation_params = new HashMap<>(targetActionParams.size());
		for (Map.Entry<String, Object> entry : targetActionParams.entrySet()) {
			target_operation_params.put(entry.getKey(), ExprUtil.evalAssignValue(e, entry.getValue()));
		}
		return target_operation_params;
	}

	private boolean supportsBizBatchAction(ConnectionWrapper cn, int batchSize) {
		// A batch size of one means records go one at a time, so the connector is not even asked.
		if (batchSize <= 1) {
			return false;
		}
		return cn.getFactory().supportsBizBatchAction(cn);
	}

	private void initTargetFields(List<Map<String, Object>> tarList) {
		// Only the first record's keys are taken, in insertion order; an empty list leaves the
		// previous entry in place.
		if (tarList.size() > 0) {
			Map<String, Object> tar = tarList.get(0);
			Set<String> tarFields = new LinkedHashSet<>(tar.keySet());
			targetFields.put("", tarFields);
		}
	}

	private void getOutput(List<Map<String, Object>> tarList, List<Object> results, boolean isBatch) {
		for (Map<String, Object> tar : tarList) {
			Object act = tar.get("$action");
			// Records without "$action" produce no result entry. In batch mode a record {id: 7,
			// $action: X} yields {id: 7, $action: X}; otherwise it yields just 7.
			if (act != null) {
				if (isBatch) {
					Map<String, Object> result = new HashMap<String, Object>(2);
					result.put(getPrimaryKey(schema), tar.get(getPrimaryKey(schema)));
					result.put("$action", act);
					results.add(result);
				} else {
					results.add(tar.get(getPrimaryKey(schema)));
				}
			}
		}
	}

	/**
	 * A string of the form "#{...}" is evaluated against the record being written, and any other
	 * string is used literally. An ExprGetter is read from the flow, and any other value is
	 * converted with D.s. The batchSize check always passes once the constructor has clamped it.
	 */
	private String getRealProxyUser(Execution e, Map<String, Object> tarData) {
		if (proxyUser == null) {
			return null;
		}
		if (proxyUser instanceof String) {
			String s = (String) proxyUser;
			if (s.startsWith("#{") && s.endsWith("}") && batchSize > 0) {
				return getUserByExpr(tarData, s);
			} else {
				return s;
			}
		} else if (proxyUser instanceof ExprGetter) {
			return getUserByFlowVar(e);
		} else {
			return D.s(proxyUser);
		}
	}

	private String getUserByExpr(Map<String, Object> tarData, String s) {
		// Strips the "#{" prefix and "}" suffix, so "#{creator.number}" evaluates
		// "creator.number"; an array result yields its first element.
		PropertyEvaluator propertyEvaluator = new PropertyEvaluator(s.substring(2, s.length() - 1));
		Object proxy_user = propertyEvaluator.eval(null, tarData, null);
		if (proxy_user instanceof Object[]) {
			return D.s(((Object[]) proxy_user)[0]);
		}
		return D.s(proxy_user);
	}

	private String getUserByFlowVar(Execution e) {
		Object o = ((ExprGetter) proxyUser).get(e);
		// Only single plain values are accepted as a user; lists and maps stop the step.
		if (o instanceof List || o instanceof Map) {
			throw new IscBizException("代理用户变量赋值不支持多值或基础资料：" + o);
		}
		return D.s(o);
	}

	/**
	 * A key is split at its last dot into entry path and field, so "items.code" files "code" under
	 * "items". A key with no dot, such as "number", is filed under "$".
	 */
	private Map<String, List<String>> prepareJudgeFields() {
		Map<String, List<String>> judgeFields = new HashMap<>();
		for (Map<String, Object> candidateKey : candidateKeys) {
			String judgeField = D.s(candidateKey.get("candidate_key"));
			int index = judgeField.lastIndexOf('.');
			if (index < 0) {
				innerGetJudgeFields(judgeFields, "$", judgeField);
			} else {
				String entryKey = judgeField.substring(0, index);
				innerGetJudgeFields(judgeFields, entryKey, judgeField.substring(index + 1));
			}
		}
		return judgeFields;

	}

	/**
	 * Appends in configuration order without removing duplicates.
	 */
	private static void innerGetJudgeFields(Map<String, List<String>> judgeFields, String key, String field) {
		List<String> fields = judgeFields.get(key);
		if (fields == null) {
			fields = new ArrayList<>();
			fields.add(field);
			judgeFields.put(key, fields);
		} else {
			fields.add(field);
		}
	}

	private void setOutput(Execution e, List<Object> resultIds, boolean isBatch) {
		// Batch results always go to the results setter as a whole list. Non-batch IDs follow the
		// scalar rule: one ID is stored as itself, none stores null, and more raise
		// IllegalArgumentException.
		if (isBatch) {
			ExprSetter outputResults = tarOutputResults.getA();
			if (outputResults != null) {
				outputResults.set(e, resultIds);
			}
		} else {
			ExprSetter outputIds = tarOutputIds.getA();
			if (outputIds != null) {
				if (tarOutputIds.getB()) {
					outputIds.set(e, resultIds);
				} else if (resultIds.size() == 1) {
					outputIds.set(e, resultIds.get(0));
				} else if (resultIds.size() == 0) {
					outputIds.set(e, null);
				} else {
					throw new IllegalArgumentException("结果集变量不是数组，无法接收ID列表!");
				}
			}
		}
	}
	
	/**
	 * Scans the property rows flagged "is_primary_key". It returns their shared name, returns null
	 * when two flagged rows name different fields, and returns null when no row is flagged.
	 */
	private String getPrimaryKey(DynamicObject meta) {
		String pk = null;
		for (DynamicObject item : meta.getDynamicObjectCollection("prop_entryentity")) {
			if (item.getBoolean("is_primary_key")) {
				String field = D.s(item.get("prop_name"));
				// support single pk by now
				if (pk != null && !field.equals(pk)) {
					return null;
				}
				pk = field;
			}
		}
		return pk;
	}
}
