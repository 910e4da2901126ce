/*
 * Exposes the data-copy engine to other callers as static entry points, most of which catch
 * failures and return a result map with a success flag instead of throwing. Trigger-based calls
 * look up a trigger record by its number, check the supplied parameters, create an execution
 * record through DataCopyTask, and then either start it asynchronously or execute it in the
 * calling thread. Schema-based calls build a DataCopyParam and drive a DataCopyRunner directly,
 * gathering rows through Collector callbacks. A collector throws the private SignalException to
 * stop a run early, and runDataCopyRunner swallows that exception so the rows collected so far are
 * still returned. Further helpers read execution state and logs, retry or redo executions, look up
 * mapped values and target oids, and call connector services.
 */
package kd.isc.iscb.platform.core.dc;

import java.sql.Connection;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.Assert;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.StringUtils;
import kd.isc.iscb.platform.core.cache.data.ConnectionConfig;
import kd.isc.iscb.platform.core.cache.data.DataCopySchema;
import kd.isc.iscb.platform.core.cache.data.DataCopyTrigger;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.platform.core.dc.e.DataCopyInput;
import kd.isc.iscb.platform.core.dc.e.DataCopyOidLog;
import kd.isc.iscb.platform.core.dc.e.DataCopyOidLookup;
import kd.isc.iscb.platform.core.dc.e.DataCopyParam;
import kd.isc.iscb.platform.core.dc.e.DataCopyRunner;
import kd.isc.iscb.platform.core.dc.e.ExecutionLogRetry;
import kd.isc.iscb.platform.core.dc.e.SQLUtil;
import kd.isc.iscb.platform.core.dc.s.CallbackAppendType;
import kd.isc.iscb.platform.core.dc.s.ExtendType;
import kd.isc.iscb.platform.core.meta.MetaSchemaUtil;
import kd.isc.iscb.platform.core.params.Callback;
import kd.isc.iscb.platform.core.syndata.MapDataUtil;
import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.platform.core.util.DataTypeEqualsUtil;
import kd.isc.iscb.platform.core.util.DynamicObjectUtil;
import kd.isc.iscb.platform.core.util.QFilterUtil;
import kd.isc.iscb.util.connector.PermissionMode;
import kd.isc.iscb.util.connector.SaveDataType;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.HandledException;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ListAsReader;
import kd.isc.iscb.util.io.ListAsWriter;
import kd.isc.iscb.util.io.NullObjectWriter;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.io.ObjectWriter;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 数据集成开放API
 */
public class DataCopyOpenApi {

    /**
     * 数据连接字段
     */
    private static final String DBLINK_ID = "dblink_id";
    /**
     * 远端数据返回参数名data
     */
    private static final String DATA = "data";
    /**
     * 值转换规则entity id
     */
    private static final String ENTITY_ISC_VALUE_CONVER_RULE = "isc_value_conver_rule";

    /**
     * 数据复制执行日志 实体名称
     */
    private static final String ENTITY_ISC_DATA_COPY_EXEC_LOG = "isc_data_copy_exec_log";
    /**
     * 参数字段
     */
    private static final String PARAMS = "params";

    /**
     * ID
     */
    private static final String ID = "id";

    /**
     * 备注（异常信息）
     */
    private static final String REMARK = "remark";

    /**
     * 忽略数量
     */
    private static final String IGNORED_COUNT = "ignored_count";

    /**
     * 失败数量
     */
    private static final String FAILED_COUNT = "failed_count";

    /**
     * 成功数量
     */
    private static final String SUCCESS_COUNT = "success_count";

    /**
     * 执行状态
     */
    private static final String STATE = "state";

    /**
     * 数据复制执行数据实体
     */
    private static final String ENTITY_ISC_DATA_COPY_EXECUTION = "isc_data_copy_execution";

    /**
     * 错误栈
     */
    private static final String ERROR_STACK_TRACE = "errorStackTrace";

    /**
     * 错误信息
     */
    private static final String ERROR_MESSAGE = "errorMessage";

    /**
     * 数据源数据库连接对象
     */
    private static final String FIELD_DB_LINK = "dblink";

    /**
     * 数据源对象
     */
    private static final String ENTITY_ISC_DATA_SOURCE = "isc_data_source";

    /**
     * 数据复制方案
     */
    private static final String ENTITY_ISC_DATA_COPY = "isc_data_copy";
    /**
     * Message for the row limit check in executeBySchema; both pullBySchema overloads pass their
     * own literal text with the same 10000 bound.
     */
    private static final String MSG_TOO_BIGGER_ROW_LIMIT = "最大执行行数不超过10000行";
    private static final String MSG_SCHEMA_NUMBER_REQUIRED = "集成方案编码不能为空。";

    /**
     * Used both as a field of the execution entity read by getExecutionInfo and as the result key
     * for row counts in push, translate and synchronous execution results.
     */
    private static final String TOTAL_COUNT = "total_count";

    /**
     * Business number field that every by-number lookup filters on; results also use it when they
     * report an execution's number.
     */
    private static final String NUMBER = "number";
    /**
     * 启动方案实体
     */
    private static final String ENTITY_ISC_DATA_COPY_TRIGGER = "isc_data_copy_trigger";

    /**
     * 触发id
     */
    private static final String EXECUTION_ID = "execution_id";
    /**
     * 执行结果状态
     */
    private static final String EXECUTION_STATE = "execution_state";

    /**
     * 执行记录编号
     */
    private static final String EXECUTION_NUMBER = "execution_number";
    /**
     * 启动方案编号
     */
    private static final String TRIGGER_NUMBER = "trigger_number";

    /**
     * The four callback map keys in keys must all be present and non-empty for getCallback to
     * build a Callback.
     */
    private static final String CLOUD_ID = "cloud_id";

    private static final String APP_ID = "app_id";

    private static final String SERVICE_NAME = "service_name";

    private static final String METHOD_NAME = "method_name";

    /**
     * getCallback checks these keys in this order, so the first missing key in the array is the
     * one named in the error.
     */
    private static final String[] keys = new String[]{CLOUD_ID, APP_ID, SERVICE_NAME, METHOD_NAME};

    /**
     * Boolean flag in the result maps built here; setError and failResult set it to false.
     */
    private static final String SUCCESS_KEY = "success";

    /**
     * Opens an ISCB connection in try-with-resources so it is closed on every path, and catches
     * any Throwable, Errors included, into success=false plus msg, so this overload never throws
     * to its caller.
     */
    public static Map<String, Object> lookupTargetOid(String src_oid, String src_cn_number, String src_table,
                                                      String target_cn_number, String tar_table) {
        Map<String, Object> result = new HashMap<String, Object>();
        try (Connection cn = TX.getConnection("ISCB", true)) {
            String target_oid = lookupTargetOid(cn, src_oid, src_cn_number, src_table, target_cn_number, tar_table);
            result.put("target_oid", target_oid);
            result.put(SUCCESS_KEY, Boolean.TRUE);
        } catch (Throwable e) {
            setError(result, e);
        }
        return result;
    }

    /**
     * Resolves both connection numbers to t_isc_database_link ids with the same single-column
     * query, converts the ids with D.l, and delegates the mapping to DataCopyOidLookup. The caller
     * owns the connection; this overload does not close it.
     */
    public static String lookupTargetOid(Connection cn, String src_oid, String src_cn_number, String src_table,
                                         String target_cn_number, String tar_table) {
        String sql = "select fid from t_isc_database_link where fnumber=?";
        Object src_cn_id = DbUtil.executeScalar(cn, sql, Collections.singletonList(src_cn_number), Collections.singletonList(Types.VARCHAR));
        Object target_cn_id = DbUtil.executeScalar(cn, sql, Collections.singletonList(target_cn_number), Collections.singletonList(Types.VARCHAR));
        String target_oid = DataCopyOidLookup.lookup(src_oid, D.l(src_cn_id), src_table, D.l(target_cn_id), tar_table);
        return target_oid;
    }

    /**
     * Stores the full text from StringUtil.toString(e) under msg; unlike translate and
     * getExecutionInfo, the text is not cut to 1000 characters.
     */
    private static void setError(Map<String, Object> result, Throwable e) {
        result.put(SUCCESS_KEY, Boolean.FALSE);
        String s = StringUtil.toString(e);
        result.put("msg", s);
    }

    /**
     * 根据触发方案编码执行一次复制任务.
     *
     * @param trigger_number
     * @param params
     * @param callbackMap
     * @return
     */
    public static Map<String, Object> doCopy(String trigger_number, Map<String, Object> params, Map<String, Object> callbackMap) {
        //start task by trigger_id
        Map<String, Object> result = new HashMap<String, Object>();
        try {
            // 启动方案编码不允许为空
            Assert.notNull(trigger_number, "启动方案编码trigger_number不允许为空");
            // Put right after the assert, so a failure at any later step still returns the trigger
            // number together with success=false.
            result.put(TRIGGER_NUMBER, trigger_number);

            // execution() asserts that params is non-null, so a missing map becomes an empty one;
            // a trigger that declares parameters will then fail in checkParams.
            params = params == null ? new HashMap<>() : params;

            // The callback is built before the trigger lookup, so an incomplete callback map fails
            // the call before any execution record is created.
            Callback callbackInst = getCallback(callbackMap);

            // getPKByNumber throws IscBizException for an unknown trigger number, and the catch
            // below turns that into a failure result.
            String execution_number = doCopyById(getPKByNumber(ENTITY_ISC_DATA_COPY_TRIGGER, trigger_number), params, callbackInst, null);
            result.put(DataCopyOpenApi.EXECUTION_NUMBER, execution_number);
            result.put(SUCCESS_KEY, Boolean.TRUE);
            result.put("msg", "提交任务成功！");
        } catch (Throwable e) {
            setError(result, e);
        }

        return result;
    }

    /**
     * 从map获取Callback对象
     *
     * @param callbackMap
     * @return
     */
    private static Callback getCallback(Map<String, Object> callbackMap) {
        // A null or empty map means no callback and returns null. Otherwise the four required
        // values must be non-empty, and a value that is not a String fails the cast with
        // ClassCastException.
        Callback callbackInst = null;
        if (callbackMap != null && callbackMap.size() > 0) {
            //检查是否都存在且非空
            for (int i = 0; i < keys.length; i++) {
                checkNotEmpty(keys[i], (String) callbackMap.get(keys[i]));
            }

            String cloud_id = (String) callbackMap.get(CLOUD_ID);
            String app_id = (String) callbackMap.get(APP_ID);
            String service_name = (String) callbackMap.get(SERVICE_NAME);
            String method_name = (String) callbackMap.get(METHOD_NAME);
            callbackInst = new Callback(cloud_id, app_id, service_name, method_name);
            // The optional params are read later by callExtendService: param1 names the handler to
            // invoke, param2 is either a numeric CallbackAppendType mask or a plain value, and
            // param3 chooses between the source connection ($src) and the target connection.
            callbackInst.setParam1(D.s(callbackMap.get("param1")));
            callbackInst.setParam2(D.s(callbackMap.get("param2")));
            callbackInst.setParam3(D.s(callbackMap.get("param3")));

        }

        return callbackInst;
    }

    private static void checkNotEmpty(String key, String value) {
        // StringUtils.isEmpty treats null and "" alike, so a missing key and an empty value
        // produce the same error naming the key.
        if (StringUtils.isEmpty(value)) {
            throw new IscBizException("回调信息中" + key + "的值为空");
        }
    }

    /**
     * 根据触发方案ID执行一次复制任务.
     *
     * @param id
     * @param params
     * @param callbackMap
     * @return
     */
    public static String doCopyById(Object id, Map<String, Object> params,
                                    Callback callbackMap, DynamicObject parent_execution) {

        // Creates the execution first and only then starts it, so every check in execution() runs
        // before any work begins. Returns the generated execution number; parent_execution is null
        // for standalone runs and is shared across a batch by generateParentExecutionAndCopy.
        DynamicObject execution = execution(id, params, callbackMap, parent_execution);

        //start task by id
        DataCopyTask.start(execution);

        return execution.getString(NUMBER);
    }

    /**
     * 根据触发方案ID执行一次复制任务.
     *
     * @param id
     * @param params
     * @param callback
     * @return
     */
    public static long doCopyByTriggerId(Object id, Map<String, Object> params,
                                         Callback callback, DynamicObject parent_execution) {

        // Same two steps as doCopyById, but returns the execution's long primary key instead of
        // its number.
        DynamicObject execution = execution(id, params, callback, parent_execution);

        //start task by id
        DataCopyTask.start(execution);

        return execution.getLong(ID);
    }

    /**
     * 根据方id和参数创建执行记录。
     *
     * @param id             方案id
     * @param params         方案参数
     * @param callback       回调对象
     * @param parent_execution 父执行记录
     * @return
     */
    private static DynamicObject execution(Object id, Map<String, Object> params,
                                           Callback callback, DynamicObject parent_execution) {

        // The steps run in a fixed order: load the trigger, check params against its declared
        // parameter entries, then create an API_ASYN execution.
        Assert.notNull(id, "启动方案ID不可为空。");
        Assert.notNull(params, "执行参数params不允许为空");

        //load task
        DynamicObject trigger = BusinessDataServiceHelper
                .loadSingle(id, ENTITY_ISC_DATA_COPY_TRIGGER);

        //check param
        checkParams(trigger, params);

        //create execution
        DynamicObject execution = DataCopyTask
                .create(trigger, params, callback, parent_execution, DataCopyTask.InitType.API_ASYN);
        // DataCopyTask.create returns null while the same trigger is still executing; that case
        // becomes an error naming the trigger number.
        if (execution == null) {
            throw new IscBizException("本启动方案(" + trigger.getString(NUMBER) + ")正在执行，必须结束后才能再次执行！");
        }

        return execution;
    }

    // ============ start by trigger.id & datas ===============================
    public static Long start(long trigger, Map<String, Object> data) {
        // Rejects an empty map, and a null map fails at size(). The execution is created from the
        // trigger id and the data and started at once; its primary key is returned cast to Long.
        if (data.size() == 0) {
            throw new IscBizException("数据不可为空");
        }

        DynamicObject execution = DataCopyTask.create(trigger, data);
        DataCopyTask.start(execution);

        return (Long) execution.getPkValue();
    }

    public static Long start(long trigger, List<Map<String, Object>> list) {
        // Passes a null InitType, which leaves the choice to DataCopyTask.create.
        return start(trigger, list, null);
    }

    public static Long start(long trigger, List<Map<String, Object>> list, DataCopyTask.InitType initType) {
        // An empty list is rejected before any execution record is created.
        if (list.size() == 0) {
            throw new IscBizException("数据列表不可为空");
        }

        DynamicObject execution = DataCopyTask.create(trigger, list, initType);
        DataCopyTask.start(execution);

        return (Long) execution.getPkValue();
    }

    // ================== push data =====================

    /**
     * 推送的同步执行，会完整返回是否成功及错误信息，或平台导入数据结果
     *
     * @param trigger_number
     * @param dataSet
     * @return {"success": Boolean.true, "total_count": 2, "trigger_number": "QXB00-1202020303" }
     */
    public static Map<String, Object> push(String trigger_number, List<Map<String, Object>> dataSet) {
        // Synchronous: the rows are processed in the calling thread by push(DynamicObject, List),
        // and total_count is the count returned by DataCopyTask.execute. On failure the map holds
        // only success=false and msg.
        Map<String, Object> result = new HashMap<String, Object>();
        try {
            DynamicObject trigger = getTrigger(trigger_number);

            int totalCount = push(trigger, dataSet);

            result.put(DataCopyOpenApi.TRIGGER_NUMBER, trigger_number);
            result.put(SUCCESS_KEY, Boolean.TRUE);
            result.put(TOTAL_COUNT, totalCount);
        } catch (Throwable e) {
            setError(result, e);
        }

        return result;
    }

    /**
     * 远程调用时，将DynamicObject[]转换为List, 参考列表方式
     *
     * @param trigger_number
     * @param objects
     * @return
     */
    public static Object push(String trigger_number, DynamicObject[] objects) {
        // The conversion runs before push's try block, so an unknown trigger number throws from
        // here instead of returning a failure map.
        return push(trigger_number, getSrcDataListByTrigger(trigger_number, objects));
    }

    private static List<Map<String, Object>> getSrcDataListByTrigger(String trigger_number, DynamicObject[] objects) {
        DynamicObject trigger = getTrigger(trigger_number);

        // The schema number is read through the trigger's data_copy reference, and getSrcDataList
        // then extracts the fields that schema requires from each object.
        String schema_number = trigger.getString("data_copy.number");
        return getSrcDataList(schema_number, objects);
    }

    /**
     * 提交推送,异步执行
     *
     * @param trigger_number
     * @param dataSet
     * @return {"success": Boolean.true, "execution_number": "QXB00-1202020303" }
     */
    public static Map<String, Object> submit(String trigger_number, List<Map<String, Object>> dataSet, Map<String, Object> callback) {
        // Asynchronous counterpart of push: it creates an execution that carries the rows and the
        // optional callback, starts it, and returns the execution number without waiting.
        Map<String, Object> result = new HashMap<String, Object>();
        try {
            long trigger_id = D.l(getPKByNumber(DataCopyOpenApi.ENTITY_ISC_DATA_COPY_TRIGGER, trigger_number));

            // getPKByNumber already throws for an unknown number; this assert additionally rejects
            // an id that converts to 0.
            Assert.isTrue(trigger_id != 0, "编码为（" + trigger_number + "）的启动方案未找到。");

            DynamicObject execution = DataCopyTask.create(trigger_id, dataSet, getCallback(callback));

            //start task by id
            DataCopyTask.start(execution);

            result.put(DataCopyOpenApi.EXECUTION_NUMBER, execution.getString(DataCopyOpenApi.NUMBER));
            result.put(SUCCESS_KEY, Boolean.TRUE);
        } catch (Throwable e) {
            setError(result, e);
        }

        return result;
    }

    /**
     * 远程调用时，将DynamicObject[]转换为List, 参考列表方式
     *
     * @param trigger_number
     * @param objects
     * @return
     */
    public static Map<String, Object> submit(String trigger_number, DynamicObject[] objects, Map<String, Object> callback) {
        return submit(trigger_number, getSrcDataListByTrigger(trigger_number, objects), callback);
    }

    /**
     * 翻译推送列表返回，不实际执行推送.
     * 参考 syncExecuteByPushData 接口用法
     * 需注意，插件中需要修改数据或抛出异常可以取消推送的需求不满足！
     *
     * @param trigger_number
     * @param dataSet
     * @return { "trigger_number": "QXB00-1202020303"，"success": Boolean.true,
     * data: [{"id": "122", "name": "Packagename"...}, [...]] }
     */
    public static Map<String, Object> translate(String trigger_number, List<Map<String, Object>> dataSet) {
        // Applies the trigger's mapping to each row and returns the mapped rows under data without
        // saving them; total_count equals the number of rows returned.
        Map<String, Object> result = new HashMap<String, Object>();

        try {
            DynamicObject trigger = getTrigger(trigger_number);

            List<Map<String, Object>> tars = translate(trigger, dataSet);

            result.put(DataCopyOpenApi.TRIGGER_NUMBER, trigger_number);
            result.put(SUCCESS_KEY, Boolean.TRUE);
            result.put(DATA, tars);
            result.put(TOTAL_COUNT, tars.size());
        } catch (Throwable e) {
            result.put(SUCCESS_KEY, Boolean.FALSE);
            String s = StringUtil.toString(e);
            // The error text is cut to at most 1000 characters; for example, a 2500-character
            // stack text keeps its first 1000, while null or shorter text is left unchanged.
            if (s != null && s.length() > 1000) {
                s = s.substring(0, 1000);
            }
            result.put("msg", s);
        }

        return result;
    }

    /**
     * 远程调用时，将DynamicObject[]转换为List, 参考列表方式
     *
     * @param trigger_number
     * @param objects
     * @return
     */
    public static Map<String, Object> translate(String trigger_number, DynamicObject[] objects) {
        // As with push, the object conversion runs outside the try in translate, so conversion
        // failures are thrown rather than reported in the map.
        return translate(trigger_number, getSrcDataListByTrigger(trigger_number, objects));
    }

    // ============ copy source datas to plan target ,return tar_id ===============================
    public static int push(DynamicObject trigger, List<Map<String, Object>> dataSet) {

        // The same list serves twice: as the data attached to the synchronous execution and as the
        // reader that DataCopyTask.execute consumes.
        ListAsReader<Map<String, Object>> reader = new ListAsReader<Map<String, Object>>(dataSet);
        DynamicObject execution = DataCopyTask.createSyncExecution(trigger, dataSet);

        return DataCopyTask.execute(execution, reader);
    }

    public static List<Map<String, Object>> translate(DynamicObject trigger, List<Map<String, Object>> dataSet) {

        ListAsReader<Map<String, Object>> reader = new ListAsReader<Map<String, Object>>(dataSet);
        ListAsWriter<Map<String, Object>> writer = new ListAsWriter<Map<String, Object>>();

        // The runner is built only for its input and mapping; run() is never called, so each row
        // goes through translateAll alone and nothing is saved to a target.
        DataCopyRunner runner = new DataCopyRunner(trigger, reader,
                writer, null);
        DataCopyInput input = runner.getInput();

        // The loop reads until input.read() returns null, which marks the end of the input; the
        // writer keeps the translated maps in input order.
        for (Map<String, Object> src = input.read(); src != null; src = input.read()) {
            Map<String, Object> tar = runner.getMapping().translateAll(src);
            writer.write(tar);
        }

        return writer.getList();
    }

    private static DynamicObject getTrigger(String trigger_number) {

        // getPKByNumber throws when no record matches, so this assert only catches a matching
        // record whose id is null.
        Object trigger_id = getPKByNumber(ENTITY_ISC_DATA_COPY_TRIGGER, trigger_number);
        Assert.notNull(trigger_id, "编码为（" + trigger_number + "）的启动方案未找到。");

        return BusinessDataServiceHelper.loadSingle(trigger_id, ENTITY_ISC_DATA_COPY_TRIGGER);
    }

    // ============ copy source datas to plan target ===============================

    /**
     * 仅获取数据集成读取的源数据， 不进行后续任务.
     *
     * @param trigger_number
     * @param filter_params
     * @param needTranslate
     * @return
     */
    public static Map<String, Object> query(String trigger_number, Map<String, Object> filter_params, boolean needTranslate) {
        Map<String, Object> result = new HashMap<String, Object>();

        try {
            DynamicObject trigger = getTrigger(trigger_number);

            ListAsWriter<Map<String, Object>> writer = new ListAsWriter<Map<String, Object>>();

            // No reader is passed, so the runner draws its rows from the trigger's own source,
            // filtered by filter_params, and the writer collects its output.
            DataCopyRunner runner = new DataCopyRunner(trigger, null, writer, filter_params);

            // Without translation, the raw source rows are copied into the writer; with
            // translation, the full runner is run with the writer as its output.
            if (!needTranslate) {
                onlyReadData(runner);
            } else {
                runner.run();
            }

            result.put(DataCopyOpenApi.TRIGGER_NUMBER, trigger_number);
            result.put(SUCCESS_KEY, Boolean.TRUE);
            result.put(DATA, writer.getList());

        } catch (Throwable e) {
            setError(result, e);
        }

        return result;
    }

    /**
     * 取消所有异常及增量记录，只从数据源读取数据
     *
     * @param runner
     */
    private static void onlyReadData(DataCopyRunner runner) {
        // Moves input rows straight to the runner's output, with no mapping and no collector.
        DataCopyInput input = runner.getInput();
        for (Map<String, Object> src = input.read(); src != null; src = input.read()) {
            runner.getOutput().write(src);
        }
    }

    /**
     * 按集成方案直接获取数据，不构成集成启动方案
     *
     * @param schema_number
     * @param filter
     * @param limit
     * @param ignoreError
     * @return
     */
    public static List<Map<String, Object>> pullBySchema(String schema_number, Map<String, Object> filter, long limit, boolean ignoreError) {
        // Reads up to limit rows through a schema, without a trigger or execution record. limit is
        // checked against 10000 here and narrowed to int in makeDcParamForPull.
        Assert.notNull(schema_number, MSG_SCHEMA_NUMBER_REQUIRED);
        Assert.isTrue(limit <= 10000, "最大取数行数不超过10000行");

        DataCopyParam param = createDataCopyParam(schema_number, filter, limit, ignoreError);

        return innerPullData(param, ignoreError);
    }

    /**
     * Each mapped row reaches the caller only through the collector, which adds it to result; the
     * NullObjectWriter receives the runner's own output.
     */
    private static List<Map<String, Object>> innerPullData(DataCopyParam param, boolean ignoreError) {
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();

        // Left null, so the runner is given no in-memory input and reads from the schema's source.
        ObjectReader<Map<String, Object>> reader = null;

        DataCopyRunner runner = new DataCopyRunner(param, createTarCollector(param, result, ignoreError),
                reader, (ObjectWriter) new NullObjectWriter());

        // If the collector stops the run with SignalException, result keeps every row gathered up
        // to and including the failing one.
        runDataCopyRunner(runner);

        return result;
    }

    /**
     * 按集成方案直接获取数据，不构成集成启动方案
     *
     * @param schema
     * @param filter
     * @param limit
     * @param ignoreError
     * @return
     */
    public static List<Map<String, Object>> pullBySchema(DynamicObject schema, Map<String, Object> filter, long limit, boolean ignoreError) {
        // Same bound as the by-number overload; limit is narrowed to int below.
        Assert.isTrue(limit <= 10000, "最大取数行数不超过10000行");

        DataCopyParam param = makeDcParamForPull(schema, filter, (int) limit, ignoreError);

        return innerPullData(param, ignoreError);
    }

    /**
     * Only SignalException is swallowed, so a stop requested by a collector still returns partial
     * results, while any other exception propagates. clearLastRow runs in finally on every exit,
     * whether normal, signalled or failed.
     */
    private static void runDataCopyRunner(DataCopyRunner runner) {
        try {
            runner.run();
        } catch (SignalException e) {
            //do nothing.
        } finally {

            //clear current source row data.
            runner.clearLastRow();
        }
    }

    private static DataCopyParam createDataCopyParam(String schema_number, Map<String, Object> filter, long limit, boolean ignoreError) {
        // The schema is looked up by number; the number itself is not checked here, since
        // pullBySchema and executeBySchema assert it first.
        DynamicObject dc = DataCopySchema.getByNumber(schema_number);
        return makeDcParamForPull(dc, filter, (int) limit, ignoreError);
    }

    private static DataCopyParam makeDcParamForPull(DynamicObject dc, Map<String, Object> filter, int limit, boolean ignoreError) {
        // The filter goes into the param. With ignoreError set, setResumeOnError lets the run
        // continue after a failing row, and setMaxCount applies the row limit.
        DataCopyParam param = new DataCopyParam(dc, filter);

        if (ignoreError) {
            param.setResumeOnError();
        }

        param.setMaxCount(limit);
        return param;
    }


    /**
     * 拉取或翻译时信息收集器
     *
     * @param param
     * @param result
     * @param ignoreError
     * @return
     */
    private static DataCopyRunner.Collector createTarCollector(
            DataCopyParam param, List<Map<String, Object>> result, boolean ignoreError) {
        // For each row, the collector removes the $action marker and appends the same tar map to
        // result. On error it adds errorMessage to that map and keeps any stack trace already
        // present, through putIfAbsent. Without ignoreError it then throws SignalException, so the
        // failing row is the last one in the list.
        return new DataCopyRunner.Collector() {
            @Override
            public void collect(
                    Map<String, Object> src, Map<String, Object> tar,
                    SaveDataType action, Throwable err) {
                tar.remove("$action");

                result.add(tar);

                if (err != null) {
                    String pk = param.getSourcePrimaryKey();
                    // result.size() already counts the failing row, so the number is 1-based; for
                    // example, a third row with primary key field id and value 42 yields
                    // "第3条数据id[42]…".
                    String message = "第" + result.size() + "条数据" + pk + "[" + src.get(pk) + "]取数或转换过程发生异常，原因是：" + err.getMessage();
                    tar.put(ERROR_MESSAGE, message);
                    tar.putIfAbsent(ERROR_STACK_TRACE, StringUtil.toString(err));

                    if (!ignoreError) {
                        throw new SignalException(message, err);
                    }
                }
            }
        };
    }

    /**
     * 参考 syncExecuteByPushData 接口用法
     *
     * @param schema_number
     * @param list
     * @return
     */
    public static List<Map<String, Object>> transferBySchema(String schema_number, List<Map<String, Object>> list) {
        DynamicObject dc = getDcSchemaByNumber(schema_number);
        return transferBySchema(dc, list);
    }

    /**
     * 参考 syncExecuteByPushData 接口用法
     *
     * @param dc
     * @param list
     * @return
     */
    public static List<Map<String, Object>> transferBySchema(DynamicObject dc, List<Map<String, Object>> list) {
        // Runs the schema's mapping over in-memory rows; the writer is both the runner's output
        // and the source of row numbering in the collector.
        DataCopyParam param = new DataCopyParam(dc);

        ListAsWriter<Map<String, Object>> writer = new ListAsWriter<Map<String, Object>>();
        ListAsReader<Map<String, Object>> reader = new ListAsReader<Map<String, Object>>(list);
        DataCopyRunner runner = new DataCopyRunner(param,
                createTransformerCollector(writer), reader, writer);

        // The transformer collector throws a plain HandledException, not a SignalException, so
        // here the error propagates after clearLastRow runs.
        runDataCopyRunner(runner);

        return writer.getList();
    }

    private static DynamicObject getDcSchemaByNumber(String schema_number) {
        Assert.notNull(schema_number, MSG_SCHEMA_NUMBER_REQUIRED);
        // Asserts only that the number is non-null; what happens for an unknown number depends on
        // DataCopySchema.getByNumber.
        return DataCopySchema.getByNumber(schema_number);
    }

    /**
     * 参考 syncExecuteByPushData 接口用法
     *
     * @param schema_number
     * @param objects
     * @return
     */
    public static List<Map<String, Object>> transferBySchema(String schema_number, DynamicObject[] objects) {
        return transferBySchema(schema_number, getSrcDataList(schema_number, objects));
    }

    public static List<Map<String, Object>> getSrcDataList(String schema_number, DynamicObject[] objects) {
        DynamicObject dc = getDcSchemaByNumber(schema_number);
        // A null array fails here with NullPointerException. The list keeps array order, and each
        // map holds only the fields that SQLUtil.prepareRequires reports for the schema.
        List<Map<String, Object>> list = new ArrayList<>(objects.length);
        Map<String, Object> requires = SQLUtil.prepareRequires(dc);
        for (DynamicObject object : objects) {
            Map<String, Object> map = DynamicObjectUtil.object2Map(object, requires);
            list.add(map);
        }
        return list;
    }

    /**
     * This collector neither adds nor copies rows; the rows reach the writer as the runner's
     * output. It only strips $action and fails fast on the first error.
     */
    private static DataCopyRunner.Collector createTransformerCollector(final ListAsWriter<Map<String, Object>> writer) {
        return new DataCopyRunner.Collector() {
            @Override
            public void collect(
                    Map<String, Object> src, Map<String, Object> tar,
                    SaveDataType action, Throwable err) {
                if (err != null) {
                    // writer.size()+1 gives the 1-based number of the failing row; with two rows
                    // already written, the failing row is reported as 第3条.
                    throw new HandledException("第" + (writer.size() + 1) + "条输入数据ID[" + src.get(ID) + "]转换过程发生异常!", err);
                }

                tar.remove("$action");
            }
        };
    }

    /**
     * 参考 syncExecuteByPushData 接口用法 <br>
     * success 表示翻译结果的成功与否，而非推送结果成功与否（需自行解析返回行数据中是否携带错误信息）
     *
     * @param schema_number
     * @param list
     * @return
     */
    public static List<Map<String, Object>> pushBySchema(String schema_number, List<Map<String, Object>> list, boolean ignoreError) {
        // Returns one response map per row the collector saw, holding the target key, srcId, tarId
        // and type from $action. The call's own success only covers translation, so each row's
        // result has to be read from its errorMessage.
        Assert.notNull(schema_number, MSG_SCHEMA_NUMBER_REQUIRED);
        DataCopyParam param = createDataCopyParam(schema_number, ignoreError);
        return innerPushData(param, list, ignoreError);
    }

    private static List<Map<String, Object>> innerPushData(
            DataCopyParam param, List<Map<String, Object>> list, boolean ignoreError) {
        // return the datas with table target pk.
        List<Map<String, Object>> responses = new ArrayList<Map<String, Object>>(list.size());

        // use task for source row data cache
        DataCopyRunner runner = new DataCopyRunner(param,
                createResponseCollector(param, responses, ignoreError), new ListAsReader<Map<String, Object>>(list), null);

        runDataCopyRunner(runner);

        return responses;
    }

    /**
     * 参考 syncExecuteByPushData 接口用法 ,
     *
     * @param schema_number
     * @param objects
     * @return
     */
    public static List<Map<String, Object>> pushBySchema(String schema_number, DynamicObject[] objects, boolean ignoreError) {
        return pushBySchema(schema_number, getSrcDataList(schema_number, objects), ignoreError);
    }

    /**
     * 构造数据复制参数
     *
     * @param schema_number
     * @param ignoreError
     * @return
     */
    private static DataCopyParam createDataCopyParam(String schema_number, boolean ignoreError) {
        DynamicObject dc = DataCopySchema.getByNumber(schema_number);
        // Unlike the pull path, the param carries no filter or row limit; only the error-resume
        // flag may be set.
        return makeDcParamForPush(dc, ignoreError);
    }

    private static DataCopyParam makeDcParamForPush(DynamicObject dc, boolean ignoreError) {
        DataCopyParam param = new DataCopyParam(dc);

        if (ignoreError) {
            param.setResumeOnError();
        }
        return param;
    }

    private static DataCopyRunner.Collector createResponseCollector(
            final DataCopyParam param, final List<Map<String, Object>> responses, final boolean ignoreError) {

        return new DataCopyRunner.Collector() {

            @Override
            public void collect(
                    Map<String, Object> src, Map<String, Object> tar,
                    SaveDataType action, Throwable err) {

                // A new LinkedHashMap is built for every row, so each response keeps its keys in
                // insertion order and response maps are never shared between rows.
                Map<String, Object> response = new LinkedHashMap<>();
                setResponse(param, response, tar, src);

                responses.add(response);

                // An error overwrites any errorMessage that setResponse copied from
                // $error_message, keeps any stack trace already present, and, without ignoreError,
                // stops the run after this row has been recorded.
                if (err != null) {
                    String message = "第" + responses.size() + "条输入数据" + param.getSourcePrimaryKey() + "[" + src.get(param.getSourcePrimaryKey())
                            + "]推送过程发生异常，原因是：" + err.getMessage();
                    response.put(ERROR_MESSAGE, message);
                    response.putIfAbsent(ERROR_STACK_TRACE, StringUtil.toString(err));

                    if (!ignoreError) {
                        throw new SignalException(message, err);
                    }
                }
            }
        };
    }


    private static void setResponse(DataCopyParam param, Map<String, Object> response, Map<String, Object> tar, Map<String, Object> src) {

        // The target primary key is written twice, under its own field name and under tarId, so
        // callers can read it either way.
        response.put(param.getTargetPrimaryKey(), tar.get(param.getTargetPrimaryKey()));
        response.put("srcId", src.get(param.getSourcePrimaryKey()));
        response.put("tarId", tar.get(param.getTargetPrimaryKey()));
        response.put("type", D.s(tar.get("$action")));

        // The row's $error_message is copied even when no exception reached the collector, so a
        // row can carry errorMessage while err is null.
        String message = D.s(tar.get("$error_message"));
        if (message != null) {
            response.put(ERROR_MESSAGE, message);
        }
    }

    // ============ some sample apis ===============================

    public static List<Map<String, Object>> executeBySchema(String schema_number, Map<String, Object> filter, int limit, boolean ignoreError) {
        // Uses the runner constructor that takes only the param and a collector, so rows come from
        // the schema's source and each one yields a response map.
        Assert.notNull(schema_number, MSG_SCHEMA_NUMBER_REQUIRED);
        Assert.isTrue(limit <= 10000, MSG_TOO_BIGGER_ROW_LIMIT);

        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();

        DataCopyParam param = createDataCopyParam(schema_number, filter, limit, ignoreError);

        DataCopyRunner runner = new DataCopyRunner(param,
                createResponseCollector(param, result, ignoreError));

        runDataCopyRunner(runner);

        return result;
    }

    /**
     * check parameters must match the schema of parameters defined.
     *
     * @param trigger
     * @param params
     */
    private static void checkParams(DynamicObject trigger, Map<String, Object> params) {
        // Every declared parameter row must have a non-null value in params. Extra keys in params
        // that are not declared are never checked.
        DynamicObjectCollection c = trigger.getDynamicObjectCollection(PARAMS + "_entryentity");
        for (DynamicObject o : c) {

            String name = o.getString(PARAMS + "_name");
            String dataType = o.getString(PARAMS + "_data_type");

            Object value = params.get(name);

            if (value == null) {
                throw new IllegalArgumentException("参数" + name + "不存在或者值为空！");
            }

            // List values skip the type check; any other value is turned into a string with D.s
            // and matched against the declared type by DataTypeEqualsUtil.
            if (!(value instanceof List
                    || DataTypeEqualsUtil.isMatchType(D.s(value), dataType))) {

                throw new IllegalArgumentException("参数" + name + "值格式不正确！");
            }
        }
    }

    /**
     * get task execute result info by **number**
     *
     * @param execution_number
     * @return
     */
    public static Map<String, Object> getExecutionState(String execution_number) {

        // Loads only the number, state and count fields. An unknown number does not throw; it
        // returns a map with the number and a remark saying no record was found.
        DynamicObject exe = BusinessDataServiceHelper.loadSingle(ENTITY_ISC_DATA_COPY_EXECUTION,
                new StringBuilder(NUMBER).append(",").append(STATE).append(",").append(TOTAL_COUNT).append(",").append(SUCCESS_COUNT).append(",").append(FAILED_COUNT).append(",").append(IGNORED_COUNT)
                        .toString(),
                new QFilter[]{new QFilter(NUMBER, "=", execution_number)});

        if (exe != null) {
            return getExecutionInfo(exe);
        }

        Map<String, Object> result = new HashMap<>(4);
        result.put(EXECUTION_NUMBER, execution_number);
        result.put(REMARK, "未查到执行结果编码为[" + execution_number + "]的记录！");
        return result;
    }

    /**
     * get task execute result info by **id**
     *
     * @param executionId
     * @return
     */
    public static Map<String, Object> getExecutionState(long executionId) {

        // There is no null check here; if no execution matches the id, reading from the null
        // object inside getExecutionInfo is caught there and reported as a remark.
        DynamicObject exe = BusinessDataServiceHelper.loadSingle(executionId, ENTITY_ISC_DATA_COPY_EXECUTION,
                new StringBuilder(NUMBER).append(",").append(STATE).append(",").append(TOTAL_COUNT).append(",").append(SUCCESS_COUNT).append(",").append(FAILED_COUNT).append(",").append(IGNORED_COUNT)
                        .toString());

        return getExecutionInfo(exe);
    }

    private static Map<String, Object> getExecutionInfo(DynamicObject exe) {
        // The counts are returned as strings, and remark is null on success. A failure while
        // reading keeps the entries already put and stores the error text, at most 1000
        // characters, as the remark.
        Map<String, Object> map = new LinkedHashMap<>(16);
        try {
            map.put(ID, exe.getPkValue());
            map.put(EXECUTION_NUMBER, exe.get(NUMBER));
            map.put(STATE, exe.getString(STATE));
            map.put(TOTAL_COUNT, exe.getString(TOTAL_COUNT));
            map.put(SUCCESS_COUNT, exe.getString(SUCCESS_COUNT));
            map.put(FAILED_COUNT, exe.getString(FAILED_COUNT));
            map.put(IGNORED_COUNT, exe.getString(IGNORED_COUNT));
            map.put(REMARK, null);
        } catch (Throwable e) {
            String s = StringUtil.toString(e);
            if (s != null && s.length() > 1000) {
                s = s.substring(0, 1000);
            }
            map.put(REMARK, s);
        }

        return map;
    }

    /**
     * Selects only the id by number and throws IscBizException naming the entity and the number
     * when no record matches, so callers never receive null for a missing record.
     */
    private static Object getPKByNumber(String entity, String number) {
        // find id by number
        QFilter qFilter = new QFilter(NUMBER, "=", number);

        DynamicObject object = QueryServiceHelper.queryOne(entity, ID, new QFilter[]{qFilter});
        if (object == null) {
            throw new IscBizException("元数据[" + entity + "]根据编码" + number + "未找到记录！");
        }

        return object.get(ID);
    }

    /**
     * 批量启动方案复制
     *
     * @param triggers
     * @return
     */
    public static List<Map<String, Object>> doCopyBatch(List<Map<String, Object>> triggers) {
        // Each element goes through doCopy on its own, so one failure does not stop the others,
        // and the results keep input order with one entry per element.
        List<Map<String, Object>> resultList = new ArrayList<>(triggers.size());
        int i = 0;
        for (Map<String, Object> trigger : triggers) {
            i++;
            Map<String, Object> result = new HashMap<String, Object>();
            // The params key must exist, but its value may be null, in which case doCopy
            // substitutes an empty map; a missing or null trigger_number is reported without
            // calling doCopy.
            if (trigger.get(TRIGGER_NUMBER) != null && trigger.containsKey(PARAMS)) {
                result = doCopy((String) trigger.get(TRIGGER_NUMBER).toString(), (Map<String, Object>) trigger.get(PARAMS), (Map<String, Object>) trigger.get("callback"));
            } else {
                //至少方案编码不能为空，但可能参数列表没有列或参数列整体为null
                result.put(SUCCESS_KEY, Boolean.FALSE);
                // i is incremented before use, so the first element is reported as 第1个.
                result.put("msg", "第" + i + "个方案未提供启动方案编码或参数字段，或方案编码字段值为null");
            }
            resultList.add(result);
        }
        return resultList;
    }


    /**
     * 批量启动方案复制并共用一个回调函数
     */
    public static Map<String, Object> doCopyBatchCallBackOnce(List<Map<String, Object>> triggers, Map<String, Object> callbackMap) {
        // Every element is checked before any execution is created, so a single invalid element
        // fails the whole batch. All executions share the one callback and a single parent
        // execution.
        Map<String, Object> result = new HashMap<String, Object>();
        try {
            //check trigger_number & params fields existed
            int i = 0;
            Map<String, Object> number_params_map = new HashMap<>(triggers.size());
            for (Map<String, Object> trigger : triggers) {
                i++;
                if (trigger.get(TRIGGER_NUMBER) != null && trigger.containsKey(PARAMS)) {
                    // Keyed by trigger number, so a repeated number keeps only the params of its
                    // last occurrence and is started once.
                    number_params_map.put(trigger.get(TRIGGER_NUMBER).toString(), trigger.get(PARAMS));
                } else {
                    //至少方案编码不能为空，但可能参数列表没有列或参数列整体为null
                    throw new IscBizException("第" + i + "个方案未提供启动方案编码或参数字段，或方案编码字段值为null");
                }
            }

            Callback callbackInst = getCallback(callbackMap);

            String execution_number = generateParentExecutionAndCopy(number_params_map, callbackInst);

            result.put("parent_execution_number", execution_number);
            result.put(SUCCESS_KEY, Boolean.TRUE);
            result.put("msg", "提交任务成功！");
        } catch (Throwable e) {
            setError(result, e);
        }

        return result;
    }

    private static String generateParentExecutionAndCopy(Map<String, Object> number_params_map, Callback callbackInst) {
        List<String> numberList = new ArrayList<>(number_params_map.keySet());
        QFilter numberFilter = new QFilter(NUMBER, "in", numberList);

        // find task id from isc_data_copy_trigger
        DynamicObjectCollection triggerCollection = QueryServiceHelper.query(ENTITY_ISC_DATA_COPY_TRIGGER,
                "id,number", new QFilter[]{numberFilter});

        //报错没找到有哪些单号未找到
        if (numberList.size() != triggerCollection.size()) {
            triggerCollection.forEach(e -> {
                String number = e.getString("number");
                numberList.remove(number);
            });
            throw new IscBizException("找不到编码为" + D.s(numberList) + "对应的方案");
        }

        //create parent execution
        DynamicObject parentExecution = DataCopyTask.createParentExecution();
        triggerCollection.forEach(e -> {
            String number = e.getString("number");
            doCopyById(getPKByNumber(ENTITY_ISC_DATA_COPY_TRIGGER, number), (Map<String, Object>) number_params_map.get(number), callbackInst, parentExecution);
        });
        return parentExecution.getString(NUMBER);
    }

    public static Map<String, Object> queryExecutionLogs(String executionId, int limit) {
        Map<String, Object> result = new HashMap<>();
        QFilter filter = new QFilter("data_copy_execution", "=", D.l(executionId));
        try {
            Assert.notNull(executionId, "执行id不允许为空");
            // The limit is clamped to the range 1 to 100: zero or a negative value becomes 1, and
            // 250 becomes 100. Logs are selected newest first by modify_time.
            List<Object> pks = QueryServiceHelper.queryPrimaryKeys(ENTITY_ISC_DATA_COPY_EXEC_LOG, new QFilter[]{filter}, "modify_time desc", limit <= 0 ? 1 : Math.min(limit, 100));
            if (pks.isEmpty()) {
                result.put(SUCCESS_KEY, Boolean.TRUE);
                result.put("data", Collections.emptyList());
                return result;
            }
            // Loads the full log records for the selected keys and converts each one to a map.
            DynamicObject[] logs = BusinessDataServiceHelper.load(pks.toArray(), EntityMetadataCache.getDataEntityType(ENTITY_ISC_DATA_COPY_EXEC_LOG));
            List<Map<String, Object>> list = new ArrayList<>(logs.length);
            for (DynamicObject log : logs) {
                list.add(DynamicObjectUtil.object2Map(log));
            }
            result.put(SUCCESS_KEY, Boolean.TRUE);
            result.put(DATA, list);
        } catch (Exception e) {
            setError(result, e);
        }
        return result;
    }

    public static Map<String, Object> retryLog(String logId) {

        Map<String, Object> result = new HashMap<>();
        try {

            Assert.notNull(logId, "日志id不允许为空");

            // The log is reloaded after the retry so the returned data shows its state after the
            // retry. Only Exception is caught, so an Error propagates.
            ExecutionLogRetry.execute(logId);

            DynamicObject log = BusinessDataServiceHelper.loadSingle(logId, ENTITY_ISC_DATA_COPY_EXEC_LOG);

            result.put(DATA, DynamicObjectUtil.object2Map(log));
            result.put(SUCCESS_KEY, Boolean.TRUE);
            return result;
        } catch (Exception e) {
            setError(result, e);
            return result;
        }
    }

    /**
     * 查询最新关联信息
     *
     * @param cn_number 数据库链接编码
     * @param table_name 表名
     * @param oid ID字段
     * @return
     */
    public static Map<String, Object> findLastLog(String cn_number, String table_name, String oid) {
        Map<String, Object> result = new HashMap<>();
        try (Connection cn = TX.getConnection("ISCB", true);) {
            String sql = "select fid from t_isc_database_link where fnumber=?";
            Object system = DbUtil.executeScalar(cn, sql, Collections.singletonList(cn_number), Collections.singletonList(Types.VARCHAR));
            // The virtual oid comes from the link id, the table name and the oid, and becomes the
            // first filter of the relation query.
            String vid = DataCopyOidLog.generateVirtualOID(D.l(system), table_name, oid);
            sql = "SELECT TOP 1 fid,flog_id,ftask,ftrigger,fschema,fstatus FROM t_iscb_bill_log_relation WHERE fvid=? and ftable_name=? and fsystem=? and foid = ? ORDER BY ftime desc";
            // The query compares ftable_name with the upper-cased table name, and the same
            // upper-cased name is echoed in the result.
            List<Object> params = Arrays.asList(vid, table_name.toUpperCase(), system, oid);
            List<Integer> types = Arrays.asList(Types.VARCHAR, Types.VARCHAR, Types.BIGINT, Types.VARCHAR);
            DataRow row = DbUtil.executeRow(cn, sql, params, types);
            result.put("vid", vid);
            result.put("system", system);
            result.put("table_name", table_name.toUpperCase());
            result.put("oid", oid);
            // The lookup fields are always returned; the log, task, trigger, schema and status
            // fields appear only when a relation row matched.
            if (row != null) {
                result.put("oid_log_id", row.get("fid"));
                result.put("data_log_id", row.get("flog_id"));
                result.put("task_id", D.l(row.get("ftask")));
                result.put("trigger", D.l(row.get("ftrigger")));
                result.put("schema", row.get("fschema"));
                result.put("status", D.i(row.get("fstatus")));
            }
            result.put(SUCCESS_KEY, Boolean.TRUE);
        } catch (Throwable e) {
            setError(result, e);
        }
        return result;
    }

    public static Map<String, Object> findMappingValue(String ruleNumber, String value, int extendType) {
        Map<String, Object> result = new HashMap<>();
        try {
            Object id = getPKByNumber(DataCopyOpenApi.ENTITY_ISC_VALUE_CONVER_RULE, ruleNumber);
            DynamicObject cfg = BusinessDataServiceHelper.loadSingle(id, ENTITY_ISC_VALUE_CONVER_RULE);
            Object o = MapDataUtil.findMappingValue(value, cfg);
            // The extendType mask is used only when a mapped value was found; a mask of 0 or less
            // skips the extra information.
            if (o != null && extendType > 0) {// 找到映射值后获取扩展信息
                loadExtendInfo(extendType, result, cfg);
            }
            result.put(SUCCESS_KEY, Boolean.TRUE);
            result.put(DATA, o);
        } catch (Throwable e) {
            setError(result, e);
        }
        return result;
    }

    /**
     * 加载扩展信息
     *
     * @param extendType
     * @param result
     * @param cfg
     */
    private static void loadExtendInfo(int extendType, Map<String, Object> result, DynamicObject cfg) {
        for (ExtendType type : ExtendType.values()) {
            // Each ExtendType whose bit is set in the mask adds an entry keyed by the enum name,
            // so a mask covering two values adds two entries.
            if ((type.getValue() & extendType) != 0) {
                result.put(type.name(), type.getDynamicObj(cfg));
            }
        }
    }

    public static Object innerFindMappingValue(String ruleNumber, String value) {
        // Throwing variant that returns the bare value; the (long) cast unboxes the id, so it only
        // works when the id is stored as a Long.
        Object id = getPKByNumber(DataCopyOpenApi.ENTITY_ISC_VALUE_CONVER_RULE, ruleNumber);
        return MapDataUtil.findMappingValue((long) id, value);
    }

    public static Map<String, Object> callExtendService(Map<String, Object> response) {
        Map<String, Object> result = new HashMap<>();
        // The execution comes from response.data and must be an isc_data_copy_execution
        // DynamicObject. Exceptions from here on are not caught and reach the caller.
        DynamicObject execution = getExecution(response);
        Callback callback = DataCopyTask.getCallback(execution);
        // This Java assert runs only when assertions are enabled on the JVM; otherwise a null
        // callback fails at getParam1().
        assert callback != null;
        // With no param1 there is no handler to invoke, and the method only reports success.
        if (callback.getParam1() != null) {
            // 初始化操作
            Map<String, Object> invokeReq = initInvokeReq(response, execution, callback);
            // 获取connName
            DynamicObject dataSource = getDBLink(execution, callback.getParam3());
            // 调用api
            ConnectionWrapper connection = null;
            try {
                // The connection id is the data source's dblink_id; the connection is closed in
                // finally even when the handler throws.
                connection = ConnectionManager.getConnection(dataSource.getLong(DBLINK_ID));
                connection.getFactory().invokeCallbackHandler(connection, callback.getParam1(), invokeReq);
            } finally {
                // 关闭
                ConnectorUtil.close(connection);
            }
        }
        // 完成后返回结果
        result.put(SUCCESS_KEY, Boolean.TRUE);
        return result;
    }

    /**
     * 返回当前执行任务对象
     *
     * @param response
     * @return
     */
    private static DynamicObject getExecution(Map<String, Object> response) {
        Object data = response.get(DATA);
        if (data == null) {
            throw new IscBizException("response中的data参数不能为空");
        } else if (!(data instanceof DynamicObject)) {
            throw new IscBizException("response中的data参数格式有误,应为执行结果DynamicObject");
        }

        // 判断是本执行实体包装
        DynamicObject execution = (DynamicObject) data;
        // Compares the entity type's string form with the execution entity name, rejecting
        // DynamicObjects of any other entity.
        if (!ENTITY_ISC_DATA_COPY_EXECUTION.equals(execution.getDataEntityType().toString())) {
            throw new IscBizException("response中的data参数的DynamicObject类型有误,应为" + ENTITY_ISC_DATA_COPY_EXECUTION);
        }
        return execution;
    }

    private static Map<String, Object>  initInvokeReq(Map<String, Object> response, DynamicObject execution, Callback callback) {
        Map<String, Object> invokeReq = new HashMap<>();
        Map<String, Object> data = new HashMap<>();
        // success and msg are copied from the incoming response, while data is rebuilt from the
        // execution record.
        invokeReq.put(SUCCESS_KEY, response.get(SUCCESS_KEY));
        invokeReq.put("msg", response.get("msg"));
        invokeReq.put(DATA, data);
        // The trigger, execution and schema numbers are read from the execution record.
        data.put(TRIGGER_NUMBER, execution.getDynamicObject("data_copy_trigger").getString(NUMBER));
        data.put(EXECUTION_NUMBER, execution.getString(NUMBER));
        data.put("data_copy_number", execution.getDynamicObject("data_copy_schama").getString(NUMBER));
        handleParam2(execution, callback, data);
        return invokeReq;
    }

    /**
     * 扩展类型追加对应字段到返回参数中
     *
     * @param execution
     * @param callback
     * @param data
     */
    private static void handleParam2(DynamicObject execution, Callback callback, Map<String, Object> data) {
        String param2 = callback.getParam2();
        // A numeric param2 is treated as a bit mask over CallbackAppendType, and each value whose
        // bit is set adds an entry keyed by its enum name. Any other value is passed through
        // unchanged under param2.
        if (StringUtils.isNumeric(param2)) {
            int appendType = D.i(param2);
            for (CallbackAppendType type : CallbackAppendType.values()) {
                if ((type.getValue() & appendType) != 0) {
                    data.put(type.name(), type.initAppendInfo(execution));
                }
            }
        } else {
            data.put("param2", param2);
        }
    }

    /**
     * 获取当前方案对应的数据库连接
     *
     * @param execution
     * @param connName
     * @return
     */
    private static DynamicObject getDBLink(DynamicObject execution, String connName) {
        // Only the exact value $src selects the schema's data_source; every other value, null
        // included, selects data_target. Both branches load only the dblink field of the data
        // source.
        long dataCopySchemaId = execution.getLong("data_copy_schama_id");
        if ("$src".equals(connName)) {
            DynamicObject dataCopySchema = BusinessDataServiceHelper.loadSingle(dataCopySchemaId, ENTITY_ISC_DATA_COPY, "data_source");
            return BusinessDataServiceHelper.loadSingle(dataCopySchema.getLong("data_source_id"),
                    ENTITY_ISC_DATA_SOURCE, FIELD_DB_LINK);
        } else {
            DynamicObject dataCopySchema = BusinessDataServiceHelper.loadSingle(dataCopySchemaId, ENTITY_ISC_DATA_COPY, "data_target");
            return BusinessDataServiceHelper.loadSingle(dataCopySchema.getLong("data_target_id"),
                    ENTITY_ISC_DATA_SOURCE, FIELD_DB_LINK);
        }
    }

    /**
     * 同步执行
     *
     * @param trigger_number
     * @param filter_params
     * @return
     */
    public static Map<String, Object> syncExecute(String trigger_number, Map<String, Object> filter_params) {
        // Uses the trigger's configured source and target, with no replacement data sources.
        return syncExecuteX(trigger_number, filter_params, null, null);
    }

    /**
     * 同步执行 - 可替换源目标数据源
     *
     * @param trigger_number 指定使用的方案
     * @param filter_params  过滤条件
     * @param dsSrcNum       替换的数据源编码
     * @param dsTgtNum       替换的目标编码
     * @return
     */
    public static Map<String, Object> syncExecuteX(String trigger_number, Map<String, Object> filter_params, String dsSrcNum, String dsTgtNum) {
        Map<String, Object> result = new HashMap<>();

        try {
            // Runs in the calling thread. A null dsSrcNum or dsTgtNum keeps the configured data
            // source, and filter_params is given to both execution creation and execution.
            DynamicObject trigger = getTrigger(trigger_number);

            // 同步执行
            DynamicObject execution = DataCopyTask.createSyncExecutionX(trigger, null, filter_params, dsSrcNum, dsTgtNum);
            int count = DataCopyTask.execute(execution, null, filter_params);
            getSynExeResult(trigger_number, result, execution, count);
        } catch (Throwable e) {
            setError(result, e);
        }
        return result;
    }

    private static void getSynExeResult(String trigger_number, Map<String, Object> result, DynamicObject execution, int count) {
        result.put(TRIGGER_NUMBER, trigger_number);
        // id, number and state are read after execute returns, so they reflect the finished run;
        // count is the value execute returned.
        result.put(EXECUTION_ID, execution.get(ID));
        result.put(EXECUTION_NUMBER, execution.get(NUMBER));
        result.put(EXECUTION_STATE, execution.get(STATE));
        result.put(SUCCESS_KEY, Boolean.TRUE);
        result.put(TOTAL_COUNT, count);
    }

    /**
     * 同步推送数据
     *
     * @param trigger_number
     * @param data
     * @return
     */
    public static Map<String, Object> syncExecuteByPushData(String trigger_number, Object data) {
        Map<String, Object> result = new HashMap<>();

        try {
            DynamicObject trigger = getTrigger(trigger_number);

            // create a sync execution and run it
            DynamicObject execution = DataCopyTask.createSyncExecution(trigger, data, null);
            // The pushed data travels inside the execution record, which is why execute receives
            // no reader and no filter.
            int count = DataCopyTask.execute(execution, null, null);
            getSynExeResult(trigger_number, result, execution, count);
        } catch (Throwable e) {
            setError(result, e);
        }

        return result;
    }

    /**
     * 根据当前启动方案编码获取数据库连接配置信息.
     *
     * @param trigger_number
     * @param isSrc
     * @return
     */
    public static DynamicObject getConnInfoByTriggerNumber(String trigger_number, boolean isSrc) {
        // 获取数据源配置信息
        DynamicObject trigger = BusinessDataServiceHelper.loadSingle(ENTITY_ISC_DATA_COPY_TRIGGER, "data_copy_id",
                new QFilter[]{new QFilter(NUMBER, "=", trigger_number)});
        // The lookup follows a chain: trigger, then data_copy_id, then the copy schema's source or
        // target id, then the data source's dblink_id, then ConnectionConfig. Errors here are
        // thrown, not returned as a failure map.
        Assert.notNull(trigger, "编码为" + trigger_number + "的启动方案不存在");

        Object dataCopyId = trigger.get("data_copy_id");
        Assert.notNull(dataCopyId, "编码为" + trigger_number + "的启动方案对应的复制方案id为空");

        DynamicObject dataSource = BusinessDataServiceHelper.loadSingle(ENTITY_ISC_DATA_COPY, "data_source_id,data_target_id",
                new QFilter[]{new QFilter(ID, "=", dataCopyId)});

        DynamicObject dblink = null;
        if (isSrc) {
            // 获取数据源对应的连接配置
            dblink = BusinessDataServiceHelper.loadSingle(ENTITY_ISC_DATA_SOURCE, "dblink_id",
                    new QFilter[]{new QFilter(ID, "=", dataSource.get("data_source_id"))});
        } else {
            // 获取目标端的数据源
            dblink = BusinessDataServiceHelper.loadSingle(ENTITY_ISC_DATA_SOURCE, "dblink_id",
                    new QFilter[]{new QFilter(ID, "=", dataSource.get("data_target_id"))});
        }

        // Returns the cached connection configuration for the chosen link.
        return ConnectionConfig.getConfig(dblink.getLong("dblink_id"));
    }

    /**
     * 开放接口给外部其他Domain
     *
     * @param cn_number
     * @param service
     * @param params
     * @param proxy_user
     * @return
     */
    public static Object callService(String cn_number, String service, Map<String, Object> params, String proxy_user) {
        DynamicObject database = QueryServiceHelper.queryOne("isc_database_link", ID,
                new QFilter[]{new QFilter(NUMBER, "=", cn_number)});
        // An unknown connection number fails this assert before any connection is opened.
        Assert.notNull(database, "连接编码[" + cn_number + "]不存在");

        // The connection is closed by try-with-resources, and any Exception from the service call
        // or from closing is wrapped in IscBizException.
        try (ConnectionWrapper cn = ConnectionManager.getConnection(database.getLong(ID))) {
            return cn.getFactory().callService(cn, service, params, proxy_user);
        } catch (Exception e) {
            throw new IscBizException(e);
        }
    }

    /**
     * 测试数据库连接有效性
     *
     * @param number
     * @return
     */
    public static Map<String, Object> testConnection(String number) {
        try {
            // D.s turns null into null, so both a null and an empty number are rejected before the
            // link lookup.
            if (StringUtil.isEmpty(D.s(number))) {
                throw new KDBizException("连接对象编码number不能为空");
            }
            DynamicObject dbLink = getDatabaseLinkByNum(number);
            ConnectionManager.test(D.l(dbLink.get(ID)));
        } catch (Exception e) {
            return failResult(e);
        }
        return successResult(true);
    }

    /**
     * This result style uses errorCode and message, not the msg key that setError writes.
     */
    private static Map<String, Object> successResult(Object data) {
        Map<String, Object> result = new HashMap<String, Object>(16);
        result.put(SUCCESS_KEY, Boolean.TRUE);
        result.put("errorCode", "success");
        result.put(DATA, data);
        return result;
    }

    /**
     * Stores the full exception text under message, with no truncation.
     */
    private static Map<String, Object> failResult(Throwable e) {
        Map<String, Object> result = new HashMap<String, Object>(16);
        result.put(SUCCESS_KEY, Boolean.FALSE);
        result.put("errorCode", "fail");
        result.put("message", StringUtil.toString(e));
        return result;
    }

    /**
     * 关联云部署远程部署
     *
     * @param request
     * @return
     */
    public static Map<String, Object> deployConnection(Map<String, Object> request) {

        try {
            String number = D.s(request.get("number"));
            // All four request values must have text, and permissionMode must also resolve to a
            // PermissionMode constant, or the call fails before any connection is opened.
            Assert.hasText(number, "连接对象编码: number不能为空");
            String ierpUrl = D.s(request.get("ierpUrl"));
            Assert.hasText(ierpUrl, "本系统URL: ierpUrl不能为空");
            String password = D.s(request.get("password"));
            Assert.hasText(password, "管理员密码: password不能为空");
            String permissionMode = D.s(request.get("permissionMode"));
            Assert.hasText(permissionMode, "业务授权模式: permissionMode不能为空");
            PermissionMode mode = PermissionMode.getType(permissionMode);
            Assert.notNull(mode, "业务授权模式不存在");
            DynamicObject dbLink = getDatabaseLinkByNum(number);
            boolean tag = true;
            // pushResLicense is paired with popResLicense in the finally block, so the pushed
            // state is removed whether deployment succeeds, is unsupported, or throws.
            ConnectionManager.pushResLicense(tag);
            try (ConnectionWrapper cn = ConnectionManager.getConnection(D.l(dbLink.get(ID)))) {
                if (!cn.getFactory().supportsRemoteDeploy()) {
                    throw new KDBizException("不支持远程部署！");
                }
                cn.getFactory().deploy(cn, ierpUrl, password, mode);
            } finally {
                ConnectionManager.popResLicense();
            }
        } catch (Exception e) {
            return failResult(e);
        }
        return successResult(true);
    }

    /**
     * 方案执行重做
     *
     * @param id
     * @return
     */
    public static Map<String, Object> redoExecution(long id) {
        // 重做：重置原执行记录并重新启动
        try {
            // 确认执行存在
            DynamicObject execution = BusinessDataServiceHelper.loadSingle(id, ENTITY_ISC_DATA_COPY_EXECUTION);
            Assert.notNull(execution, "要重做的数据不存在");
            // 确认执行所在方案是否有执行正在运行
            long triggerId = execution.getLong("data_copy_trigger_id");
            // Redo is refused while the trigger has a running execution, as judged by
            // isTriggerRunning.
            Assert.isTrue(!isTriggerRunning(triggerId), "当前方案有任务正在运行，请稍后重试.");
            // 重置执行数据
            execution.set(STATE, "C");
            // The counts are reset to -1, the state becomes C, and execute_count is increased
            // before the record is saved.
            execution.set(TOTAL_COUNT, -1);
            execution.set(SUCCESS_COUNT, -1);
            execution.set(FAILED_COUNT, -1);
            // 执行次数加一
            execution.set("execute_count", execution.getLong("execute_count") + 1);
            // The reset is saved before the restart, so the restarted task reads the reset record.
            OperationServiceHelper.executeOperate("save", ENTITY_ISC_DATA_COPY_EXECUTION, new DynamicObject[]{execution}, OperateOption.create());
            DataCopyTask.start(execution, false);
        } catch (Exception e) {
            return failResult(e);
        }
        return successResult(true);
    }

    public static Map<String, Object> cancelExecution(long id) {
        try {
            // Only sends a cancel signal keyed by the id as a string; it neither waits nor checks
            // that the execution exists.
            SignalManager.sendCancelSignal(String.valueOf(id));
        } catch (Exception e) {
            return failResult(e);
        }
        return successResult(true);
    }

    private static boolean isTriggerRunning(long triggerId) {
        // Counts executions of the trigger in state C or R whose source_data is empty; executions
        // that carry source_data do not block a redo.
        QFilter qFilter = new QFilter("data_copy_trigger_id", "=", triggerId).and(STATE, "in", new String[]{"C", "R"});
        DynamicObject[] executions = BusinessDataServiceHelper.load(ENTITY_ISC_DATA_COPY_EXECUTION, "state, source_data", new QFilter[]{qFilter});
        int count = 0;
        for (DynamicObject e : executions) {
            if (D.s(e.get("source_data")) == null) {
                count++;
            }
        }
        return count > 0;
    }

    private static DynamicObject getDatabaseLinkByNum(Object dbLinkNumber) {
        QFilter[] qFilters = QFilterUtil.builder().put(NUMBER, "=", dbLinkNumber).build();
        // Loads only the id, and throws KDBizException when no link has that number.
        DynamicObject dbLink = BusinessDataServiceHelper.loadSingle("isc_database_link", ID, qFilters);
        if (dbLink == null) {
            throw new KDBizException("连接对象不存在");
        }
        return dbLink;
    }

    public static Object executeQuerySQL(String cn_number, String sql, List<Object> values, List<Integer> types, long limit) {
        // The limit must be between 1 and 1000, and the SQL must begin with select written wholly
        // in lower or wholly in upper case; mixed case or leading spaces are rejected.
        Assert.isTrue(limit > 0 && limit <= 1000, "查询行数必须大于0且不超过1000");
        Assert.isTrue(sql != null && (sql.startsWith("select") || sql.startsWith("SELECT")), "不支持的SQL:" + sql);
        DynamicObject database = QueryServiceHelper.queryOne("isc_database_link", ID,
                new QFilter[]{new QFilter(NUMBER, "=", cn_number)});

        ObjectReader<DataRow> reader = null;
        try (ConnectionWrapper cn = ConnectionManager.getConnection(database.getLong(ID));) {
            // Null values or types are replaced with empty lists before the query runs.
            reader = cn.executeQuery(sql, values == null ? Collections.emptyList() : values, types == null ? Collections.emptyList() : types);
            List<Map<String, Object>> list = new ArrayList<>();
            DataRow item = reader.read();
            // Reading stops at the end of the result or at the limit; for example, a limit of 5
            // over 20 rows returns the first 5 rows as maps.
            while (item != null && list.size() < limit) {
                list.add(item.toMap());
                item = reader.read();
            }
            return list;
        } finally {
            DbUtil.close(reader);
        }
    }

    public static Object syncMetaData(String dsNumber, String metaType, String fullName) {
        // All three arguments must be non-null, and metaType must be the exact name of a MetaType
        // constant, or valueOf throws IllegalArgumentException.
        Assert.isTrue(dsNumber != null && metaType != null && fullName != null, "存在调用参数为空，请检查!");
        DynamicObject ds = BusinessDataServiceHelper.loadSingle(ENTITY_ISC_DATA_SOURCE, ID,
                new QFilter[]{new QFilter(NUMBER, "=", dsNumber)});
        Object id = null;
        Map<String, MetaType> metas = new HashMap<>(2);
        metas.put(fullName, MetaType.valueOf(metaType));
        // The map holds a single entry, so the loop runs once; the id it returns from
        // syncMetaBasic is then passed to syncMetaSchema.
        for (Map.Entry<String, MetaType> entry : metas.entrySet()) {
            id = MetaSchemaUtil.syncMetaBasic(ds, entry);
        }
        MetaSchemaUtil.syncMetaSchema(id);
        return id;
    }

    /**
     * 替换源目标数据源，根据给定的数据运行方案、参数、数据来执行复制任务
     *
     * @param trigger_number   运行方案
     * @param params           参数列表
     * @param data             数据
     * @param realDataSource   实际数据源
     * @param realDataTarget   实际数据目标
     * @return
     */
    public static Map<String, Object> executeX(String trigger_number, Map<String, Object> params, List<Map<String, Object>> data
            , String realDataSource, String realDataTarget) {
        //start task by trigger_id
        Map<String, Object> result = new HashMap<String, Object>();
        try {
            // 启动方案编码不允许为空
            Assert.notNull(trigger_number, "启动方案编码trigger_number不允许为空");

            // A null params map becomes an empty one before the execution is created.
            params = params == null ? new HashMap<>() : params;

            Object pk = getPKByNumber(ENTITY_ISC_DATA_COPY_TRIGGER, trigger_number);
            // The trigger is read through DataCopyTrigger.get instead of loadSingle, and the
            // execution is created with the given data and the replacement data source and target
            // numbers.
            DynamicObject trigger = DataCopyTrigger.get(D.l(pk));

            //create execution
            DynamicObject execution = DataCopyTask
                    .create(trigger, params, null, null, data, DataCopyTask.InitType.API_ASYN, realDataSource, realDataTarget);

            //start task by id
            DataCopyTask.start(execution);

            result.put(TRIGGER_NUMBER, trigger_number);
            result.put(EXECUTION_NUMBER, execution.getString(NUMBER));
            result.put(SUCCESS_KEY, Boolean.TRUE);
            result.put("msg", "提交任务成功！");
        } catch (Throwable e) {
            setError(result, e);
        }

        return result;
    }

    /**
     * 通过集成方案推送本地数据
     * @param schema 集成方案
     * @param list 参与推送的数据
     * @param ignoreError 是否忽略单条数据异常
     * @return
     */
    public  static  Object pushBySchema(DynamicObject schema, List<Map<String, Object>> list, boolean ignoreError){
         // Same push path as the by-number overload, but starting from a schema object that is
         // already loaded.
         DataCopyParam dataCopyParam = makeDcParamForPush(schema, ignoreError);
        return innerPushData(dataCopyParam, list, ignoreError);
    }

    /**
     * 用于集成任务终止时抛出异常，但不记录异常到执行结果
     */
    private static class SignalException extends HandledException {

        /**
         * Thrown only by the pull and push collectors in this class; runDataCopyRunner catches
         * this type alone, so rows collected before the stop are returned to the caller.
         */
        public SignalException(String message, Throwable e) {
            super(message, e);
        }

        private static final long serialVersionUID = -7787272655897070441L;

    }

}
