/*
 * Runs entity operations such as save, delete, submit and audit through OperationServiceHelper and
 * turns each OperationResult into Response objects or a returned key. Public entry points build an
 * OperateOption through initOperation, which sets the "connector" variable and copies
 * per-operation variables from targetActionParams. Batch calls match outcomes back to records:
 * organizeResult indexes messages by primary key and by the text before a colon, and marks
 * successful keys with TRUE; getResponses then looks each record up by id and by number. The
 * single-record paths call CommonUtil.check and return the first successful key.
 */
package kd.isc.iscb.platform.core.connector.self;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.isc.iscb.platform.core.util.CollectionUtils;
import kd.isc.iscb.platform.core.util.CommonUtil;
import kd.isc.iscb.util.connector.Response;
import kd.isc.iscb.util.connector.SaveDataType;
import kd.isc.iscb.util.connector.TableAction;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.Pair;

public class ExecutionData {
	/**
	 * Option variable that carries Util.isConnectorThread() to the executed operation.
	 */
	private static final String PARAM_CONNECTOR = "connector";
	private static final Log LOGGER = LogFactory.getLog(ExecutionData.class);

	/**
	 * 批量删除
	 */
	public static List<Response> batchDelete(String entity, List<Object> objects) {
		return batchDelete(entity, objects, Collections.emptyMap());
	}

	/**
	 * 批量删除
	 */
	public static List<Response> batchDelete(String entity, List<Object> objects, Map<String, Object> targetActionParams) {
		// An empty list returns a new empty list without calling the operation service.
		if (CollectionUtils.isEmpty(objects)) {
			return new ArrayList<>();
		}
		try {
			long begin = System.currentTimeMillis();
			OperateOption option = initOperation(targetActionParams, "delete");
			OperationResult result = OperationServiceHelper.executeOperate("delete", entity, objects.toArray(), option);

			// Only ids are known here, so every record gets "" as its number. organizeResult never
			// stores a "" key, so delete errors can match only by primary key.
			ArrayList<Pair<String, Object>> bills = new ArrayList<>(objects.size());
			for (Object id : objects) {
				bills.add(new Pair<String, Object>("", id));
			}
			LOGGER.info(String.format(
					"实体%s执行批量删除操作成功，数据行数：%d，待删除的ID列表为%s", entity, objects.size(), Json.toString(objects)) + ".耗时："
					+ (System.currentTimeMillis() - begin) + "ms.");
			return getResponses(bills, SaveDataType.DELETE, result);
		} catch (Exception e) {
			LOGGER.warn(String.format("实体%s执行批量删除操作失败，数据行数：%d，待删除的ID列表为%s", entity, objects.size(), Json.toString(objects)));
			throw e;
		}
	}

	/**
	 * 单笔删除
	 */
	public static void delete(String entity, Object id) {
		delete(entity, id, Collections.emptyMap());
	}

	/**
	 * 单笔删除
	 */
	public static void delete(String entity, Object id, Map<String, Object> targetActionParams) {
		long begin = System.currentTimeMillis();
		try {
			OperateOption option = initOperation(targetActionParams, "delete");
			OperationResult result = OperationServiceHelper.executeOperate("delete", entity, new Object[] { id }, option);
			CommonUtil.check(result);
			LOGGER.info("调用实体" + entity + "删除操作后，ID：" + id + "，success:" + result.isSuccess() + ".耗时："
					+ (System.currentTimeMillis() - begin) + "ms.");
		} catch (Exception e) {
			LOGGER.warn("调用实体" + entity + "删除操作失败，ID：" + id);
			throw e;
		}
	}

	/**
	 * 批量删除、提交、审核等
	 */
	public static List<Response> batchExecute(String entity, List<DynamicObject> objects, SaveDataType type, String operation) {
		return batchExecute(entity, objects, type, operation, Collections.emptyMap());
	}

	/**
	 * 批量删除、提交、审核等
	 */
	public static List<Response> batchExecute(String entity, List<DynamicObject> objects, SaveDataType type, String operation, Map<String, Object> targetActionParams) {
		if (CollectionUtils.isEmpty(objects)) {
			return new ArrayList<>();
		}
		try {
			long begin = System.currentTimeMillis();

			// Option variables are looked up under the raw operation name (for example "_INSERT"),
			// while the operation executed is the parsed one ("save").
			OperateOption option = initOperation(targetActionParams, operation);

			return doBatchOperations(entity, objects, type, operation, begin, option);
		} catch (Exception e) {
			LOGGER.warn("调用实体" + entity + "批量操作" + operation + "后出错");
			throw e;
		}
	}

	private static List<Response> doBatchOperations(String entity, List<DynamicObject> objects, SaveDataType type, String operation,
			long begin, OperateOption option) {
		DynamicObject[] data = new DynamicObject[objects.size()];
		OperationResult result = OperationServiceHelper.executeOperate(parseOperation(operation), entity, objects.toArray(data), option);
		LOGGER.info("调用实体" + entity + "批量操作" + operation + "后，success：" + result.isSuccess() + ".耗时："
				+ (System.currentTimeMillis() - begin) + "ms.");
		return getResponseByObjects(objects, type, result);
	}

	private static List<Response> getResponseByObjects(List<DynamicObject> objects, SaveDataType type, OperationResult result) {
		List<Pair<String, Object>> bills = new ArrayList<>(objects.size());

		// The number property is chosen from the first record only, so all records are treated as
		// one entity type. Callers have already rejected empty lists, so index 0 exists.
		String numberProperty = getNumberPropertyName(objects);
		for (DynamicObject o : objects) {
			String number = o.getString(numberProperty);
			Object id = o.getPkValue();
			bills.add(new Pair<String, Object>(number, id));
		}
		return getResponses(bills, type, result);
	}

	/**
	 * Prefers "number", then "billno", and otherwise falls back to the primary key's name.
	 */
	private static String getNumberPropertyName(List<DynamicObject> objects) {
		String numberProperty;
		DataEntityPropertyCollection properties = objects.get(0).getDataEntityType().getProperties();
		if (properties.containsKey("number")) {
			numberProperty = "number";
		} else {
			if (properties.containsKey("billno")) {
				numberProperty = "billno";
			} else {
				numberProperty = objects.get(0).getDataEntityType().getPrimaryKey().getName();
			}
		}
		return numberProperty;
	}

	/**
	 * Each record's id is looked up as a string. TRUE gives a success Response; anything else
	 * (accumulated messages or null) goes to handleError. For example, success key 100 stores
	 * "100"=TRUE, which yields Response("100", type, null).
	 */
	private static List<Response> getResponses(List<Pair<String, Object>> bills, SaveDataType type, OperationResult result) {
		Map<String, Object> resultMap = organizeResult(result);

		List<Response> responses = new ArrayList<>(bills.size());
		for (Pair<String, Object> item : bills) {
			String id = D.s(item.getValue());
			Object state = resultMap.get(id);
			if (Boolean.TRUE.equals(state)) {
				responses.add(new Response(id, type, null));
			} else {
				handleError(resultMap, responses, item, id, state);
			}
		}
		return responses;
	}

	/**
	 * The fixed message is used when neither the id nor the number matched any reported error.
	 */
	private static void handleError(Map<String, Object> resultMap, List<Response> responses, Pair<String, Object> item,
			String id, Object state) {
		String error = compositeErrorMessage(resultMap, item, state);
		if (error != null) {
			responses.add(new Response(id, error));
		} else {
			String unknownError = "错误原因未知，批量接口返回的错误信息无法与单据建立关联，请单独执行本行数据获取详细错误信息。";
			responses.add(new Response(id, unknownError));
		}
	}

	/**
	 * Joins the id-keyed message with the number-keyed one. If only the number message exists, it
	 * is used alone. If the id message already contains it, only an id prefix is added. Otherwise
	 * both are joined: id 100 with "X" and billno B1 with "Y" give
	 * "单据ID[100]，编码[B1]执行业务出错，原因如下：X；Y". When there is no number message, the id message is
	 * returned unprefixed, or null if it is also absent.
	 */
	private static String compositeErrorMessage(Map<String, Object> resultMap, Pair<String, Object> item, Object state) {
		String id = D.s(item.getValue());
		String billno = (String) item.getKey();

		String error = toString(state);
		String billno_error = toString(resultMap.get(billno));
		if (billno_error != null) {
			if (error == null) {
				error = billno_error;
			} else if (!error.contains(billno_error)) {
				error = "单据ID[" + id + "]，编码[" + billno + "]执行业务出错，原因如下：" + error + "；" + billno_error;
			} else {
				error = "单据ID[" + id + "]执行业务出错，原因如下：" + error;
			}
		}
		return error;
	}

	private static String toString(Object s) {
		if (s == null) {
			return null;
		} else {
			return s.toString();
		}
	}

	/**
	 * Each message is stored under its key unless the key is null or "0", and also under the text
	 * before its first colon when that colon is not at position 0. Successful keys are written
	 * last, so a key reported both as an error and as a success ends up TRUE. For example, "B1:
	 * name empty" with key "0" is stored only under "B1".
	 */
	private static Map<String, Object> organizeResult(OperationResult result) {
		Map<String, Object> errorMap = new HashMap<>(16);
		List<IOperateInfo> errorOrValidateInfo = result.getAllErrorOrValidateInfo();
		for (IOperateInfo info : errorOrValidateInfo) {
			String message = info.getMessage();
			String pk = D.s(info.getPkValue());
			if (pk != null && !"0".equals(pk)) {
				addErrorMessage(errorMap, pk, message);
			}
			int i = message.indexOf(':');
			if (i > 0) {
				String number = message.substring(0, i);
				addErrorMessage(errorMap, number, message);
			}
		}

		for (Object id : result.getSuccessPkIds()) {
			String s = D.s(id);
			errorMap.put(s, Boolean.TRUE);
		}
		return errorMap;
	}

	/**
	 * Checks whether the trimmed text already ends with ASCII or full-width '!', '.' or ';', so
	 * that addErrorMessage does not add a second separator.
	 */
	private static boolean isEndExpr(String str) {
		String s = str.trim();
		if (s.length() == 0) {
			return false;
		}
		char c = s.charAt(s.length() - 1);
		switch (c) {
		case '!':
		case '.':
		case ';':
		case '。':
		case '！':
		case '；':
			return true;
		default:
			return false;
		}
	}

	/**
	 * Messages for one key accumulate in a StringBuilder, each preceded by CRLF. A ';' is inserted
	 * unless the text so far ends with punctuation: "A" then "B" gives "\r\nA;\r\nB".
	 */
	private static void addErrorMessage(Map<String, Object> errorMap, String key, String message) {
		StringBuilder description = (StringBuilder) errorMap.get(key);
		if (description != null) {
			if (!isEndExpr(description.toString())) {
				description.append(';');
			}
			description.append("\r\n").append(message);
		} else {
			description = new StringBuilder();
			description.append("\r\n").append(message);
			errorMap.put(key, description);
		}
	}

	/**
	 * 单笔保存、提交、删除、等
	 */
	public static Object execute(String entity, DynamicObject object, String operation, Map<String, Object> targetActionParams) {
		OperateOption option = initOperation(targetActionParams, operation);

		return doOperations(entity, object, operation, option);

	}

	/**
	 * The entry under the operation name is cast to Map<String,String>. A value that is not a Map
	 * fails at the cast, outside the try block. Non-string keys or values fail inside the loop and
	 * are rethrown as IscBizException with the expected-format message.
	 */
	private static OperateOption initOperation(Map<String, Object> targetActionParams, String operation) {
		Map<String, String> map;
		if (targetActionParams != null && targetActionParams.get(operation) != null) {
			map = (Map<String, String>) targetActionParams.get(operation);
		} else {
			map = Collections.emptyMap();
		}
		OperateOption option = null;
		try {
			option = OperateOption.create();
			// The connector flag is set before the caller's entries are copied.
			option.setVariableValue(PARAM_CONNECTOR, String.valueOf(Util.isConnectorThread()));
			for (Map.Entry<String, String> entry : map.entrySet()) {
				option.setVariableValue(entry.getKey(), entry.getValue());
			}
		} catch (Exception e) {
			throw new IscBizException("操作传送的值格式不正确，应为{\"操作\"：[\"key\":\"value\"]}形式", e);
		}
		return option;
	}

	/**
	 * 单笔保存、提交、删除、等
	 */
	public static Object execute(String entity, DynamicObject object, String operation) {
		// Same variable as initOperation sets, but with no caller variables and no exception
		// wrapping.
		OperateOption option = OperateOption.create();
		option.setVariableValue(PARAM_CONNECTOR, String.valueOf(Util.isConnectorThread()));

		return doOperations(entity, object, operation, option);
	}

	/**
	 * Returns the first successful key only when the result succeeded and reports keys; otherwise
	 * it returns null after CommonUtil.check.
	 */
	private static Object doOperations(String entity, DynamicObject object, String operation, OperateOption option) {
		try {
			long begin = System.currentTimeMillis();

			OperationResult result = OperationServiceHelper.executeOperate(parseOperation(operation), entity,
					new DynamicObject[] { object }, option);
			CommonUtil.check(result);
			List<Object> successPkIds = result.getSuccessPkIds();
			Object id = result.isSuccess() && !CollectionUtils.isEmpty(successPkIds) ? successPkIds.get(0) : null;
			LOGGER.info("调用实体" + entity + "操作" + operation + "后，ID：" + object.get("id") + "，success:" + result.isSuccess()
					+ "，result_succ_pk：" + id + ".耗时：" + (System.currentTimeMillis() - begin) + "ms.");
			return id;
		} catch (Exception e) {
			LOGGER.warn("调用实体" + entity + "操作" + operation + "出错", e);
			throw e;
		}
	}

	/**
	 * The entity name is taken from the object's own data entity type.
	 */
	public static Object execute(DynamicObject object, String operation) {
		return execute(object.getDataEntityType().getName(), object, operation);
	}

	/**
	 * The TableAction names _INSERT and _UPDATE both run as "save"; every other name passes
	 * through unchanged.
	 */
	private static String parseOperation(String operation) {
		if (operation.equals(TableAction._INSERT.name())) {
			return "save";
		}


		if (operation.equals(TableAction._UPDATE.name())) {
			return "save";
		}
		return operation;
	}
}
