/*
 * Writes one record or a batch of records into a target entity. Each incoming map is first
 * resolved to an existing primary key, by its id value and then by the candidate key fields listed
 * under "$" in judgeFields. The record is then deleted, inserted or updated through ExecutionData,
 * and the outcome is reported as a Response. Both public entry points run under a proxy user's
 * request context and switch back afterwards. The batch paths store each row's Response under
 * "$response" in the row map, then collect the responses in input order and remove the key. Entry
 * rows are matched by their own candidate keys: matched rows are updated, unmatched incoming rows
 * are appended, and stored rows absent from the input are removed.
 */
package kd.isc.iscb.platform.core.connector.self;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.platform.core.util.CollectionUtils;
import kd.isc.iscb.platform.core.util.ContextUtil;
import kd.isc.iscb.platform.core.util.PropSetterFactory;
import kd.isc.iscb.platform.core.util.setter.Setter;
import kd.isc.iscb.util.connector.Response;
import kd.isc.iscb.util.connector.SaveDataType;
import kd.isc.iscb.util.connector.TableAction;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.StringUtil;

public class DoBizAction {
    private static Log logger = LogFactory.getLog(DoBizAction.class);
    private static final String FIELD_NUMBER = "number";
    /**
     * Temporary key placed in caller row maps so a per-row Response can follow the row through the
     * insert/update/delete split; it is always removed again before the batch methods return.
     */
    private static final String RESPONSE = "$response";

    /**
     * Runs the normalised action list for one record under the proxy user's context. A first
     * action that is the _DELETE name or the literal "delete" goes to the delete path. Any other
     * first action goes to bizAction, where every action in the list runs in order.
     */
    public static Response execute(String entity, Map<String, Object> data, Map<String, List<String>> judgeFields,
                                   List<String> actions, Map<String, Object> targetActionParams, String proxy_user) {

        // Normalising happens before the context switch, so a missing action list fails without
        // touching the request context.
        List<String> actionList = adjustActions(entity, actions);
        RequestContext current = RequestContext.get();
        RequestContext new_rc = null;
        try {
            new_rc = ContextUtil.restoreAndGetContext(current, proxy_user);

            // get(0) cannot fail here because adjustActions rejects null or empty lists.
            String firstAction = actionList.get(0);
            if (firstAction.equals(TableAction._DELETE.name()) || firstAction.equals("delete")) {
                return deleteAction(entity, data, judgeFields, targetActionParams);
            } else {
                return bizAction(entity, data, judgeFields, actionList, targetActionParams);
            }
        } finally {
            // Restores the original context only when a new one was obtained; if
            // restoreAndGetContext throws, new_rc stays null and nothing is restored.
            if (new_rc != null) {
                RequestContextCreator.restoreForMQ(current);
            }
        }
    }

    /**
     * Batch form of execute. pk names the key that holds the primary key in each row map, and the
     * returned list has one Response per row, in the order of the batch.
     */
    public static List<Response> batchExecute(String entity, List<Map<String, Object>> batch, String pk,
                                              Map<String, List<String>> judgeFields, List<String> actions,
                                              Map<String, Object> targetActionParams, String proxy_user) {

        List<String> actionList = adjustActions(entity, actions);
        RequestContext current = RequestContext.get();
        RequestContext new_rc = null;
        try {
            new_rc = ContextUtil.restoreAndGetContext(current, proxy_user);

            String firstAction = actionList.get(0);
            if (firstAction.equals(TableAction._DELETE.name()) || firstAction.equals("delete")) {
                return batchDeleteAction(entity, batch, pk, judgeFields, targetActionParams);
            } else {
                return batchBizAction(entity, batch, pk, judgeFields, actionList, targetActionParams);
            }
        } finally {
            if (new_rc != null) {
                RequestContextCreator.restoreForMQ(current);
            }
        }
    }

    /**
     * Copies the list so the caller's list is never changed, and rewrites only a leading _SAVE to
     * "save". For example, ["_SAVE","audit"] becomes ["save","audit"], while a later _SAVE is left
     * as it is.
     */
    private static List<String> adjustActions(String entity, List<String> actions) {
        if (CollectionUtils.isEmpty(actions)) {
            throw new IscBizException("实体" + entity + "未指定操作!");
        }
        List<String> actionList = new ArrayList<>(actions);
        String firstAction = actionList.get(0);
        if (firstAction.equals(TableAction._SAVE.name())) {
            actionList.set(0, "save");
        }
        return actionList;
    }

    /**
     * A row that matches nothing yields a NOP response with a null id instead of an error;
     * otherwise exactly the one matched record is deleted.
     */
    private static Response deleteAction(
            String entity, Map<String, Object> data, Map<String, List<String>> judgeFields, Map<String, Object> targetActionParams) {

        Object id = queryPrimaryKey(entity, data, judgeFields);
        if (id == null) {
            return new Response(null, SaveDataType.NOP, null);
        }
        ExecutionData.delete(entity, id, targetActionParams);
        logger.info(String.format("成功删除实体%s的1条数据，ID=%s", entity, id));
        return new Response(D.s(id), SaveDataType.DELETE, null);
    }

    /**
     * Rows without a match get a NOP response straight away. Only matched ids are sent to a single
     * batchDelete call.
     */
    private static List<Response> batchDeleteAction(String entity, List<Map<String, Object>> batch, String pk,
                                                    Map<String, List<String>> judgeFields, Map<String, Object> targetActionParams) {
        if (CollectionUtils.isEmpty(batch)) {
            return Collections.emptyList();
        }
        List<Object> ids = new ArrayList<>(batch.size());
        List<Map<String, Object>> deleteList = new ArrayList<>(batch.size());
        for (Map<String, Object> data : batch) {
            Object id = queryPrimaryKey(entity, data, judgeFields);
            if (id == null) {
                Response res = new Response(null, SaveDataType.NOP, Collections.<String, String>emptyMap());
                data.put(RESPONSE, res);
                continue;
            }
            ids.add(id);
            deleteList.add(data);
        }
        // result.get(i) is paired with deleteList.get(i), so batchDelete must return one response
        // per id, in the order of the ids.
        List<Response> result = ExecutionData.batchDelete(entity, ids, targetActionParams);
        for (int i = 0; i < deleteList.size(); i++) {
            Map<String, Object> map = deleteList.get(i);
            map.put(RESPONSE, result.get(i));
        }
        List<Response> responses = new ArrayList<>(batch.size());
        // Walking the original batch restores input order, mixing NOP and delete responses; remove
        // also strips the temporary key from the caller's maps.
        for (Map<String, Object> map : batch) {
            responses.add((Response) map.remove(RESPONSE));
        }
        return responses;
    }

    /**
     * With no match, an action list containing _UPDATE gives a NOP, and any other list inserts.
     * With a match, a list containing _INSERT gives a NOP that carries the existing id, and any
     * other list updates. contains checks the whole list, not just the first action.
     */
    private static Response bizAction(
            String entity, Map<String, Object> data, Map<String, List<String>> judgeFields,
            List<String> actions, Map<String, Object> targetActionParams) {

        Object id = queryPrimaryKey(entity, data, judgeFields);

        if (id == null) {
            if (actions.contains(TableAction._UPDATE.name())) {
                return new Response(null, SaveDataType.NOP, null);
            } else {
                return insert(entity, data, judgeFields, actions, targetActionParams);
            }
        } else {
            if (actions.contains(TableAction._INSERT.name())) {
                return new Response(D.s(id), SaveDataType.NOP, null);
            } else {
                return update(entity, data, id, judgeFields, actions, targetActionParams);
            }
        }
    }

    /**
     * Splits the batch into rows to insert and rows to update, and handles each group in one call.
     * Each handled row gets its Response written under RESPONSE, so every batch row yields exactly
     * one response.
     */
    private static List<Response> batchBizAction(
            String entity, List<Map<String, Object>> batch, String pk, Map<String, List<String>> judgeFields,
            List<String> actions, Map<String, Object> targetActionParams) {

        if (CollectionUtils.isEmpty(batch)) {
            return Collections.emptyList();
        }
        // The batch calls pass only actions.get(0), so a list such as ["save","submit"] is
        // rejected here, while the single-record path would run both actions.
        if (actions.size() != 1) {
            throw new IscBizException("批量执行不支持多个操作!");
        }

        List<Map<String, Object>> insertList = new ArrayList<>();
        List<Map<String, Object>> updateList = new ArrayList<>();
        classify(entity, batch, pk, judgeFields, insertList, updateList);
        batchInsert(entity, insertList, pk, judgeFields, actions, targetActionParams);
        batchUpdate(entity, updateList, pk, judgeFields, actions, targetActionParams);
        List<Response> responses = new ArrayList<>(batch.size());
        for (Map<String, Object> map : batch) {
            responses.add((Response) map.remove(RESPONSE));
        }
        return responses;
    }

    /**
     * Uses BatchExecutor's grouped classification when it accepts the batch, and otherwise queries
     * the key row by row.
     */
    private static void classify(String entity, List<Map<String, Object>> batch, String pk,
                                 Map<String, List<String>> judgeFields, List<Map<String, Object>> insertList, List<Map<String, Object>> updateList) {

        if (BatchExecutor.matchesBatchMode(entity, batch, judgeFields, pk)) {
            BatchExecutor.classifyBatchData(entity, batch, judgeFields, insertList, updateList);
        } else {
            classifyRowByRow(entity, batch, pk, judgeFields, insertList, updateList);
        }
    }

    private static void classifyRowByRow(
            String entity, List<Map<String, Object>> batch, String pk, Map<String, List<String>> judgeFields,
            List<Map<String, Object>> insertList, List<Map<String, Object>> updateList) {
        for (Map<String, Object> data : batch) {
            Object id = queryPrimaryKey(entity, data, judgeFields);
            if (id == null) {
                insertList.add(data);
            } else {
                // Writes the resolved key into the row under pk so that getOriginObjectMap can
                // load the stored record. This overrides whatever pk value the row carried, for
                // example when it was matched by its number.
                data.put(pk, id);
                updateList.add(data);
            }
        }
    }

    /**
     * Creates a new object, fills it, and runs every action through doActions; the id returned by
     * the last action becomes the response id. The entry mapping lists the source entry ids
     * recorded while the entry rows were filled.
     */
    private static Response insert(String entity, Map<String, Object> data,
                                   Map<String, List<String>> judgeFields, List<String> actions, Map<String, Object> targetActionParams) {

        Map<String, DynamicObject> entries = new HashMap<>();
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        setDynamicObjectValues(obj, data, judgeFields, entries);
        Object id = doActions(entity, obj, actions, targetActionParams);

        // Binding runs after the actions because it needs the id they produced.
        AttachmentUtil.bindingAttachment(entity, data, id); // 附件绑定
        return new Response(D.s(id), SaveDataType.INSERT, toEntryMapping(entries));
    }

    /**
     * Insert-group handler. Rows that lack a key are given one before anything else, so even the
     * NOP responses of an update-only action can carry an id. Otherwise one new object is built
     * per row and all of them go to a single batchExecute call, whose responses are bound to the
     * rows by index.
     */
    private static void batchInsert(String entity, List<Map<String, Object>> insertList, String pk,
                                    Map<String, List<String>> judgeFields, List<String> actions, Map<String, Object> targetActionParams) {
        if (CollectionUtils.isEmpty(insertList)) {
            return;
        }
        // Generating keys before the objects are built lets the key be copied onto each new object
        // together with the other fields.
        assignPKValues(entity, pk, insertList);
        List<Response> responses;
        if (actions.contains(TableAction._UPDATE.name())) {
            responses = ignoreResponses(insertList);
        } else {
            List<DynamicObject> objects = new LinkedList<>();
            for (Map<String, Object> data : insertList) {
                Map<String, DynamicObject> entries = new HashMap<>();
                DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
                setDynamicObjectValues(obj, data, judgeFields, entries);
                objects.add(obj);
            }

            responses = ExecutionData.batchExecute(entity, objects, SaveDataType.INSERT, actions.get(0), targetActionParams);
        }
        bindResponse(insertList, responses);
    }

    /**
     * Any pk property that is not a VarcharProp is treated as a long key. For example, a row whose
     * long key gives 0 through D.l receives DB.genGlobalLongId(), and a varchar key for which D.s
     * gives null receives DB.genStringId("").
     */
    private static void assignPKValues(String entity, String pk, List<Map<String, Object>> insertList) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entity);
        DynamicProperty property = entityType.getProperty(pk);
        boolean isLong = !(property instanceof VarcharProp);
        for (Map<String, Object> data : insertList) {
            if (isPrimaryKeyEmpty(data, pk, isLong)) {
                data.put(pk, getNewId(isLong));
            }
        }
    }

    private static boolean isPrimaryKeyEmpty(Map<String, Object> data, String pk, boolean isLong) {
        Object value = data.get(pk);
        if (isLong) {
            return D.l(value) == 0;
        } else {
            return D.s(value) == null;
        }
    }

    private static Object getNewId(boolean isLong) {
        return isLong ? DB.genGlobalLongId() : DB.genStringId("");
    }

    /**
     * Builds NOP responses for rows that the action filter excludes, each carrying the row's "id"
     * value and an empty entry mapping.
     */
    private static List<Response> ignoreResponses(List<Map<String, Object>> batch) {
        List<Response> responses = new ArrayList<>(batch.size());
        for (Map<String, Object> data : batch) {
            responses.add(new Response(D.s(data.get("id")), SaveDataType.NOP, Collections.<String, String>emptyMap()));
        }
        return responses;
    }

    /**
     * Returns null, not an empty map, when no entry row carried a "$id". Otherwise it maps each
     * source entry id to the target row's key as a string, read after the actions have run.
     */
    private static Map<String, String> toEntryMapping(Map<String, DynamicObject> entries) {
        if (entries.size() == 0) {
            return null;
        }
        Map<String, String> mapping = new HashMap<>(entries.size());
        for (Map.Entry<String, DynamicObject> e : entries.entrySet()) {
            mapping.put(e.getKey(), D.s(e.getValue().getPkValue()));
        }
        return mapping;
    }

    /**
     * Loads the stored record by its resolved id and overlays the incoming values on it. Keys
     * missing from data leave stored values untouched, so the update is partial.
     */
    private static Response update(String entity, Map<String, Object> data, Object id,
                                   Map<String, List<String>> judgeFields, List<String> actions, Map<String, Object> targetActionParams) {

        Map<String, DynamicObject> entries = new HashMap<>();
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entity);
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(id, entityType);
        // Keeps the incoming "id" from overwriting the stored key, for example when the match came
        // through candidate keys. The finally puts it back even if a setter throws, so attachment
        // binding and the caller still see it.
        Object ID = data.remove("id"); // 暂时移除ID字段
        try {
            setDynamicObjectValues(obj, data, judgeFields, entries);
        } finally {
            data.put("id", ID); // 还回ID字段
        }
        // The id returned by the actions is ignored here; the response reports the id resolved
        // before the update.
        doActions(entity, obj, actions, targetActionParams);

        AttachmentUtil.bindingAttachment(entity, data, id);//附件绑定
        return new Response(D.s(id), SaveDataType.UPDATE, toEntryMapping(entries));
    }

    /**
     * Update-group handler. If the action list contains _INSERT, every row gets a NOP response.
     * Otherwise all stored records are loaded in one call, each row is overlaid with its pk
     * removed, and the objects go to a single batchExecute whose responses are bound by index.
     */
    private static void batchUpdate(String entity, List<Map<String, Object>> updateList, String pk,
                                    Map<String, List<String>> judgeFields, List<String> actions, Map<String, Object> targetActionParams) {
        if (CollectionUtils.isEmpty(updateList)) {
            return;
        }
        List<Response> responses;
        if (actions.contains(TableAction._INSERT.name())) {
            responses = ignoreResponses(updateList);
        } else {
            List<DynamicObject> objects = new LinkedList<>();

            Map<String, DynamicObject> originObjectMap = getOriginObjectMap(updateList, pk, entity);

            for (Map<String, Object> data : updateList) {
                Map<String, DynamicObject> entries = new HashMap<>();
                Object ID = data.remove(pk); // 暂时移除ID字段
                // The lookup uses the string form because the map is keyed by D.s of each loaded
                // key, so a Long 100 and a "100" find the same record.
                DynamicObject obj = originObjectMap.get(D.s(ID));
                try {
                    setDynamicObjectValues(obj, data, judgeFields, entries);
                } finally {
                    data.put(pk, ID); // 还回ID字段
                }
                objects.add(obj);
            }

            responses = ExecutionData.batchExecute(entity, objects, SaveDataType.UPDATE, actions.get(0), targetActionParams);
        }
        bindResponse(updateList, responses);
    }

    /**
     * Loads every stored record of the update group at once and indexes it by the string form of
     * its primary key, so rows can find their record whatever type their pk value has.
     */
    private static Map<String, DynamicObject> getOriginObjectMap(List<Map<String, Object>> updateList, String pk, String entity) {
        List<Object> pkList = new ArrayList<>(updateList.size());
        for (Map<String, Object> map : updateList) {
            pkList.add(map.get(pk));
        }

        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entity);
        DynamicObject[] originObjects = BusinessDataServiceHelper.load(pkList.toArray(), entityType);
        Map<String, DynamicObject> originObjectMap = new HashMap<>(originObjects.length);
        for (DynamicObject originObject : originObjects) {
            originObjectMap.put(D.s(originObject.getPkValue()), originObject);
        }
        return originObjectMap;
    }

    /**
     * Pairs rows and responses by position, so responses must hold at least as many entries as the
     * batch, in the same order.
     */
    private static void bindResponse(List<Map<String, Object>> batch, List<Response> responses) {
        for (int i = 0; i < batch.size(); i++) {
            Map<String, Object> map = batch.get(i);
            map.put(RESPONSE, responses.get(i));
        }
    }

    /**
     * Runs the actions in order against the same entity. After every action except the last, a
     * returned id causes the object to be reloaded, so the next action sees what the previous one
     * saved. For example, ["save","submit","audit"] runs save, reload, submit, reload, audit. The
     * result is the last action's id, which may be null even if earlier actions returned one.
     */
    private static Object doActions(String entity, DynamicObject object, List<String> actions, Map<String, Object> targetActionParams) {

        Object id = null;
        for (int i = 0; i < actions.size(); i++) {
            String action = actions.get(i);
            id = ExecutionData.execute(entity, object, action, targetActionParams);
            if (id != null && i < actions.size() - 1) {
                object = BusinessDataServiceHelper.loadSingle(id, entity);
            }
        }
        return id;
    }

    /**
     * 为目标数据查找主键,准备返回
     */
    public static Object queryPrimaryKey(String entity, Map<String, Object> data, Map<String, List<String>> judgeFields) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entity);
        String pk = entityType.getPrimaryKey().getName();
        Object pkValue;
        try {
            // If the incoming key cannot be cast to the pk type, the bad value is removed from
            // data and described under "#warn". Removing it keeps later field copying from writing
            // it, and the lookup falls back to candidate keys.
            pkValue = RetrieveData.cast(entityType, pk, data.get(pk));
        } catch (Exception e) {
            data.put("#warn", "id:" + data.remove(pk) + "，类型非法，将通过候选键找目标单ID。");
            pkValue = null;
        }
        // 通过主键
        if (pkValue != null) {
            // The key is tried first; a key that is present but matches no record also falls
            // through to the candidate keys.
            QFilter filter = new QFilter(pk, "=", pkValue);
            Object id = innerGetPk(entity, new QFilter[]{filter}, Collections.singletonList(pk), data);
            if (id != null) {
                return id;
            }
        }
        // 通过候选key
        if (!judgeFields.containsKey("$")) {
            throw new IscBizException("实体" + entity + "的候选键key不存在!");
        }
        List<String> fields = judgeFields.get("$");
        if (fields == null || fields.isEmpty()) {
            throw new IscBizException("实体" + entity + "的候选键字段不存在!");
        }
        // One equality filter is built per candidate field, and all of them are passed to the
        // query together.
        QFilter[] filters = new QFilter[fields.size()];
        int i = 0;
        for (String field : fields) {
            QFilter filter = getJudgeQFilter(entityType, field, data);
            filters[i++] = filter;
        }
        return innerGetPk(entity, filters, fields, data);
    }

    /**
     * Queries the ids of the records matching the filters and reduces them to at most one id. The
     * select list always includes "id" and the key fields; the set drops duplicates when a key
     * field is itself "id". No result gives null, one result gives its id, and several go to
     * handleMultiIds.
     */
    private static Object innerGetPk(String entity, QFilter[] filters, List<String> fields, Map<String, Object> data) {

        HashSet<String> requires = new HashSet<>();
        // 用于做编码判断
        requires.add("id");
        requires.addAll(fields);
        List<DynamicObject> ids = QueryServiceHelper.query(entity, StringUtil.join(requires), filters);

        // 只有编码冲突可以过
        if (fields.size() == 1 && fields.contains(FIELD_NUMBER)) {
            String number = D.s(data.get(FIELD_NUMBER));
            if (number != null) {
                return findIdByNumber(entity, ids, number);
            }
        }
        if (ids.isEmpty()) {
            return null;
        } else {
            if (ids.size() == 1) {
                return ids.get(0).get("id");
            } else {
                return handleMultiIds(entity, fields, ids);
            }
        }
    }

    /**
     * Several result rows that share one id count as one record. For example, ids 7,7,7 return 7,
     * while 7,8 throws.
     */
    private static Object handleMultiIds(String entity, List<String> fields, List<DynamicObject> ids) {
        Set<Object> set = new HashSet<>();
        for (DynamicObject obj : ids) {
            set.add(obj.get("id"));
        }
        if (set.size() > 1) {
            throw new IscBizException("实体 " + entity + "根据候选键" + String.join(",", fields) + "查询到多条记录!");
        }
        return ids.get(0).get("id");
    }

    /**
     * Keeps the id of the first row whose number equals the wanted one exactly. A later exact
     * match with a different id throws, and repeats of the same id are tolerated.
     */
    private static Object findIdByNumber(String entity, List<DynamicObject> ids, String number) {
        // 先取第一个再找冲突
        Object id = null;
        for (DynamicObject obj : ids) {
            if (number.equals(D.s(obj.get(FIELD_NUMBER)))) {
                if (id == null) {
                    id = obj.get("id");
                } else {
                    if (!id.equals(obj.get("id"))) {
                        throw new IscBizException("目标系统实体 " + entity + "存在多条编码为（" + number +
                                "）的数据，请调整候选键或对重复数据进行修复，以确保源和目标能唯一匹配。");
                    }
                }
            }
        }
        return id;
    }

    /**
     * A candidate field that is absent or null throws instead of matching nothing. The value is
     * cast to the field's type before it goes into the filter.
     */
    private static QFilter getJudgeQFilter(EntityType entityType, String field, Map<String, Object> data) {
        Object o = data.get(field);
        if (o == null) {
            throw new IscBizException("候选键字段未赋值：[" + field + ']');
        }
        Object value = RetrieveData.cast(entityType, field, o);
        return new QFilter(field, "=", value);
    }

    /**
     * Copies values from map onto obj, one property at a time, for every property whose name is a
     * key in map. Localised properties are skipped. Entry properties recurse through updateEntry,
     * and all other properties go through a setter from PropSetterFactory, which also receives the
     * whole map. A setter failure is rethrown with the field name and value.
     */
    private static void setDynamicObjectValues(
            DynamicObject obj, Map<String, Object> map, Map<String, List<String>> judgeFields, Map<String, DynamicObject> entries) {

        DynamicObjectType entity = obj.getDynamicObjectType();

        if (!(entity instanceof MainEntityType)) {
            // 记录源分录ID与目标分录行的对应关系
            String source_oid = D.s(map.remove("$id"));
            if (source_oid != null) {
                entries.put(source_oid, obj);
            }
        }
        DataEntityPropertyCollection properties = entity.getProperties();
        for (IDataEntityProperty property : properties) {
            String propName = property.getName();
            // id字段可以写入
            if (map.containsKey(propName) && !(property instanceof DynamicLocaleProperty)) {
                // 子分录
                if (property instanceof EntryProp) {
                    updateEntry(obj, (EntryProp) property, map.get(propName), judgeFields, entries);
                } else {
                    Object val = map.get(propName);
                    Setter setter = PropSetterFactory.createSetter(property);
                    try {
                        setter.setObjValue(obj, propName, val, map);
                    } catch (Exception e) {
                        throw new IscBizException("字段（" + propName + "）赋值（" + val + "）出错，原因：" + e.getMessage(), e);
                    }
                }
            }
        }
    }

    /**
     * An entry can be written only when judgeFields holds a key list under its dotted full name;
     * otherwise IllegalArgumentException is thrown. The parent's DB route key is copied onto the
     * entry type, so new rows follow the parent's route. A single map is treated as a one-element
     * list, and the matched collection is set back on the object.
     */
    @SuppressWarnings("unchecked")
    private static void updateEntry(DynamicObject obj, EntryProp property, Object data,
                                    Map<String, List<String>> judgeFields, Map<String, DynamicObject> entries) {

        String entryFullName = getEntryFullName(property);
        if (judgeFields == null || !judgeFields.containsKey(entryFullName)) {
            throw new IllegalArgumentException("分录（" + entryFullName + "）未设置候选键!");
        }

        DynamicObjectCollection collection = obj.getDynamicObjectCollection(property);
        EntityType type = (EntityType) property.getItemType();
        type.setDBRouteKey(obj.getDataEntityType().getDBRouteKey());

        if (data instanceof Map) {
            filterEntry(type, property, collection, Collections.singletonList((Map<String, Object>) data), judgeFields, entries);
        } else if (data instanceof List) {
            filterEntry(type, property, collection, (List<Map<String, Object>>) data, judgeFields, entries);
        } else {
            throw new IscBizException("分录（" + property + "）的赋值不是列表（List） : " + data);
        }
        obj.set(property, collection);
    }

    /**
     * Builds the judgeFields key for an entry. A top-level entry uses just its name. A subentry
     * "subentryentity" whose item type has an EntryType parent named "entryentity" gives
     * "entryentity.subentryentity".
     */
    private static String getEntryFullName(EntryProp prop) {
        StringBuilder sb = new StringBuilder();
        sb.append(prop.getName());
        IDataEntityType type = prop.getItemType();
        while (type.getParent() instanceof EntryType) {
            sb.insert(0, ".").insert(0, prop.getParent().getName());
            type = type.getParent();
        }
        return sb.toString();
    }

    /**
     * Joins the stored key values of an entry row, each followed by a newline. References are
     * reduced to their key and multi-language values to the current locale's text. For example,
     * material 1001 and unit "pcs" give "1001\npcs\n". Multi-select references and null values
     * throw.
     */
    private static String calcKeys(DynamicObject o, List<String> judgeFields) {
        StringBuilder sb = new StringBuilder();
        for (String key : judgeFields) {
            Object value = o.get(key);
            if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            } else if (value instanceof DynamicObjectCollection) {
                throw new IscBizException("目标单分录字段(" + key + ")是多选基础资料，不能作为候选键。");
            } else if (value instanceof OrmLocaleValue) {
                value = ((OrmLocaleValue) value).getLocaleValue();
            }
            if (value == null) {
                throw new IscBizException("目标单分录候选键字段(" + key + ")未赋值或值为null，请检查苍穹系统中该单据的候选键字段内容是否为空。");
            }
            sb.append(value).append('\n');
        }
        return sb.toString();
    }

    /**
     * Builds the same newline-joined key from an incoming row so it can be compared with calcKeys.
     * A Map value is reduced to its locale text only for multi-language fields; for a reference
     * key to match, the incoming value must already be the referenced key.
     */
    public static String calcMapKeys(Map<String, Object> tar, List<String> judgeFields, DynamicObjectType type) {
        StringBuilder sb = new StringBuilder();
        for (String key : judgeFields) {
            Object value = tar.get(key);
            if (value == null) {
                throw new IscBizException("候选键字段(" + key + ")未赋值，请检查方案配置和源表数据。");
            }
            if (value instanceof Map) {
                value = getMapValue(type, key, value);
            }
            sb.append(value).append('\n');
        }
        return sb.toString();
    }

    private static Object getMapValue(DynamicObjectType type, String key, Object value) {
        DynamicProperty property = type.getProperty(key);
        if (property instanceof MuliLangTextProp) {
            String localeKey = getLocaleKey();
            value = ((Map<?, ?>) value).get(localeKey);
            if (value == null) {
                throw new IscBizException("候选键字段(" + key + ")为多语言，对应的" + localeKey + "为空，请检查数据。");
            }
        }
        return value;
    }

    /**
     * Maps the current language to the key used in multi-language maps, falling back to "zh_CN"
     * for any other language.
     */
    private static String getLocaleKey() {
        if (Lang.get() == Lang.zh_CN) {
            return "zh_CN";
        } else if (Lang.get() == Lang.zh_TW) {
            return "zh_TW";
        } else if (Lang.get() == Lang.en_US) {
            return "en_US";
        }
        return "zh_CN";
    }

    /**
     * Indexes the stored entry rows by their key string, and throws if two stored rows share one.
     * Each incoming row takes its match out of the index and updates it, or creates a new row. The
     * stored rows still in the index at the end are removed, so the input replaces the entry's
     * contents.
     */
    private static void filterEntry(DynamicObjectType type,
                                    EntryProp property, DynamicObjectCollection collection,
                                    List<Map<String, Object>> dataList, Map<String, List<String>> judgeFields,
                                    Map<String, DynamicObject> entries) {

        Map<String, DynamicObject> mapping = new HashMap<>();

        List<String> fields = judgeFields.get(getEntryFullName(property));
        for (DynamicObject o : collection) {
            String keys = calcKeys(o, fields);
            DynamicObject object = mapping.put(keys, o);
            if (object != null) {
                throw new IscBizException("根据分录候选键" + StringUtil.join(fields)
                        + "找到重复值" + StringUtil.join(keys.split("\n"))
                        + "，请修改候选键!");
            }
        }
        for (Map<String, Object> data : dataList) {
            String keys = calcMapKeys(data, fields, type);
            // remove, not get, means a stored row is matched only once. A second incoming row with
            // the same key becomes a new row.
            DynamicObject original = mapping.remove(keys);
            if (original == null) {
                DynamicObject newObject = new DynamicObject(type);
                // The new row takes the incoming id before filling, and setDynamicObjectValues can
                // write "id" again from the map.
                newObject.set("id", data.get("id"));
                setDynamicObjectValues(newObject, data, judgeFields, entries);
                collection.add(newObject);
            } else {
                // The id is removed while filling so a matched stored row keeps its own key; the
                // finally restores it in the caller's map.
                Object id = data.remove("id");
                try {
                    setDynamicObjectValues(original, data, judgeFields, entries);
                } finally {
                    data.put("id", id);
                }
            }
        }

        for (DynamicObject r : mapping.values()) {
            collection.remove(r);
        }
    }

}
