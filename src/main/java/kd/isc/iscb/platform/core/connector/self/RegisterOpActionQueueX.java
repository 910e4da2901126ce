/*
 * Turns the objects touched by one bill operation into row maps and records them as event data for
 * each trigger bound to that operation, then hands the stored data to
 * RegisterOpActionQueue.pushData. For each trigger, saveBillData builds the row maps, adds
 * attachment lists and the "#EVENT" key, then writes them on an "ISCB" connection. Delete
 * operations convert the passed objects directly, while other operations reload them first.
 * Several rows for a non-API trigger are saved as one merged record under a generated "BATCH_" id;
 * otherwise each row is saved and pushed on its own. A failure for one trigger is logged and
 * stored as an error record, and the loop goes on to the next trigger.
 */
package kd.isc.iscb.platform.core.connector.self;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.dc.e.SQLUtil;
import kd.isc.iscb.platform.core.util.CollectionUtils;
import kd.isc.iscb.platform.core.util.DynamicObjectUtil;
import kd.isc.iscb.util.connector.EventBindingCache;
import kd.isc.iscb.util.connector.EventBindingUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;

public class RegisterOpActionQueueX {

    private static final Log LOGGER = LogFactory.getLog(RegisterOpActionQueueX.class);

    /**
     * The steps run in this order because appendAttachmentInfo reads "id" from the converted maps,
     * and the "#EVENT" key is added only after that. Each trigger gets its own batch list, so one
     * trigger's failure leaves the others untouched.
     */
    static void saveBillData(String entityKey, String operationKey, DynamicObject[] objects, List<EventBindingCache.EventArgs> triggers)
            throws SQLException {

        for (EventBindingCache.EventArgs args : triggers) {
            try {
                // The required-field map gets an "id" entry here, so that every row map carries
                // the primary key later used for attachment lookup and as the business id in
                // saveRowByRow.
                Map<String, Object> requires = getRequiredFields(args);

                List<Map<String, Object>> batch = new ArrayList<>(objects.length);

                dynamicObjectsToJson(batch, objects, requires, entityKey, operationKey);

                appendAttachmentInfo(entityKey, operationKey, requires, batch);

                appendEventInfo(batch, operationKey);

                saveEventData(entityKey, operationKey, args, batch);

            } catch (Exception e) {
                LOGGER.warn(String.format("批量数据推送失败，实体：%s，操作：%s，触发方案id：%s，类型：%s，数据条数：%d，ID列表: [%s]",
                        entityKey, operationKey, args.getTriggerId(), args.getTriggerType(), objects.length, getPkIds(objects)), e);

                // The error record stores an empty data list but the real object count, so a
                // failure with three objects is saved under an id starting "BATCH_3_".
                saveBatchError(entityKey, operationKey, args, Collections.emptyList(), objects.length, StringUtil.toString(e));
            }
        }
    }

    /**
     * Joins primary keys with commas for the log message only. The loop stops once index 100 has
     * been appended, so at most 101 keys appear, followed by "...".
     */
    private static String getPkIds(DynamicObject[] objects) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < objects.length; i++) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            DynamicObject o = objects[i];
            sb.append(o.getPkValue());
            if (i >= 100) {
                sb.append("...");
                break;
            }
        }
        return sb.toString();
    }

    /**
     * The operation name is upper-cased before the prefix check, so "delete" and "Delete" both
     * select the delete path. When the trigger names no required fields, other operations reload
     * every field.
     */
    private static void dynamicObjectsToJson(List<Map<String, Object>> batch, DynamicObject[] objects, Map<String, Object> requires, String entityKey, String operationKey) {
        if (operationKey.toUpperCase(Locale.ENGLISH).startsWith("DELETE")) {
            objectsToListForDeleteAction(objects, requires, batch);
        } else {
            if (CollectionUtils.isEmpty(requires)) {
                objectsToListWithAllFields(entityKey, objects, batch);
            } else {
                objectsToListWithRequiredFields(entityKey, objects, requires, batch);
            }
        }
    }

    private static void appendEventInfo(List<Map<String, Object>> batch, String operationKey) {
        for (Map<String, Object> src : batch) {
            src.put("#EVENT", operationKey);
        }
    }

    /**
     * An empty map is returned as it is. Otherwise "id" is added to a new copy, so the trigger's
     * own map is not changed; for example, {name:1} becomes {id:1, name:1}.
     */
    private static Map<String, Object> getRequiredFields(EventBindingCache.EventArgs args) {
        Map<String, Object> requires = args.getRequiredFields();
        if (CollectionUtils.isEmpty(requires)) {
            return requires;
        }
        if (!requires.containsKey("id")) {
            Map<String, Object> dup = new HashMap<>(requires.size() + 1);
            dup.put("id", 1);
            dup.putAll(requires);
            requires = dup;
        }
        return requires;
    }

    /**
     * Reads only the required columns for all keys in one "id in" query. Objects that the query
     * does not return are still converted from the passed instance, so each distinct key yields
     * one row: reloaded rows first, then the leftovers.
     */
    private static void objectsToListWithRequiredFields(String entityKey, DynamicObject[] objects, Map<String, Object> requires, List<Map<String, Object>> batch) {
        Map<Object, DynamicObject> idSet = new HashMap<>(objects.length);
        List<Object> idList = new ArrayList<>(objects.length);
        for (int i = 0; i < objects.length; i++) {
            Object id = objects[i].getPkValue();
            idList.add(id);
            idSet.put(id, objects[i]);
        }

        String selectProperties = SQLUtil.toPlainRequires(entityKey, null, requires);
        ORM orm = ORM.create();
        DynamicObjectCollection list = orm.query(entityKey, selectProperties, new QFilter[]{
                new QFilter("id", "in", idList)
        });
        for (DynamicObject bo : list) {
            idSet.remove(bo.getPkValue());
            batch.add(DynamicObjectUtil.object2Map(bo, requires));
        }

        // These are the objects the query did not return.
        for (DynamicObject bo : idSet.values()) {
            batch.add(DynamicObjectUtil.object2Map(bo, requires));
        }
    }

    /**
     * Uses the same leftover scheme as the required-field path, but loads full objects through
     * BusinessDataServiceHelper.load and converts every field.
     */
    private static void objectsToListWithAllFields(String entityKey, DynamicObject[] objects, List<Map<String, Object>> batch) {
        MainEntityType entity = EntityMetadataCache.getDataEntityType(entityKey);

        Object[] pkArray = new Object[objects.length];
        Map<Object, DynamicObject> idSet = new HashMap<>(objects.length);
        for (int i = 0; i < objects.length; i++) {
            Object id = objects[i].getPkValue();
            pkArray[i] = id;
            idSet.put(id, objects[i]);
        }

        for (DynamicObject bo : BusinessDataServiceHelper.load(pkArray, entity)) {
            idSet.remove(bo.getPkValue());
            batch.add(DynamicObjectUtil.object2Map(bo));
        }

        for (DynamicObject bo : idSet.values()) {
            batch.add(DynamicObjectUtil.object2Map(bo));
        }
    }

    private static void objectsToListForDeleteAction(DynamicObject[] objects, Map<String, Object> requires, List<Map<String, Object>> batch) {
        for (DynamicObject bo : objects) {
            batch.add(DynamicObjectUtil.object2Map(bo, requires));
        }
    }

    /**
     * All rows of one trigger are written on one connection and committed together once saving is
     * done. An exception before the commit skips the commit and propagates to saveBillData.
     */
    private static void saveEventData(String entityKey, String operationKey, EventBindingCache.EventArgs args,
                                      List<Map<String, Object>> batch) throws SQLException {
        try (Connection cn = TX.getConnection("ISCB", false)) {
            // For example, three rows for a non-API trigger become one record whose id starts
            // "BATCH_3_". A single row, or any API trigger, takes the row-by-row path.
            if (batch.size() > 1 && !isApiTrigger(args)) { // 数据合并
                saveBatch(cn, entityKey, operationKey, args, batch);
            } else {//逐条发送
                saveRowByRow(cn, entityKey, operationKey, args, batch);
            }
            cn.commit();
        }
    }

    /**
     * Each row is serialized on its own and saved with its "id" value as the business id. The
     * event id returned by saveEventArgs is passed along with the same JSON to pushData.
     */
    private static void saveRowByRow(Connection cn, String entityKey, String operationKey, EventBindingCache.EventArgs args, List<Map<String, Object>> batch) {
        for (Map<String, Object> row : batch) {
            String data = Json.toString(row);

            String boid = D.s(row.get("id"));
            String eventId = EventBindingUtil.saveEventArgs(cn, entityKey, operationKey, boid, args.getIscHub(),
                    args.getTriggerType(), args.getTriggerId(), data, null);

            RegisterOpActionQueue.pushData(args, data, eventId);
        }
    }

    /**
     * Opens its own connection, because the connection from the failed attempt was already closed
     * by its try-with-resources block.
     */
    private static void saveBatchError(String entityKey, String operationKey, EventBindingCache.EventArgs args, List<Map<String, Object>> batch, int batchSize, String error) throws SQLException {
        try (Connection cn = TX.getConnection("ISCB", false)) {
            String data = Json.toString(batch);
            // The random UUID hash keeps the fake ids apart for batches of the same size.
            String fakeId = "BATCH_" + batchSize + "_" + Hash.mur24(UUID.randomUUID()); // 假ID
            EventBindingUtil.saveEventArgs(cn, entityKey, operationKey, fakeId, args.getIscHub(), args.getTriggerType(),
                    args.getTriggerId(), data, error);
            cn.commit();
        }
    }

    private static void saveBatch(Connection cn, String entityKey, String operationKey, EventBindingCache.EventArgs args,
                                  List<Map<String, Object>> batch) {
        String data = Json.toString(batch);

        // The id records the row count of the merged batch, for example "BATCH_5_" for five rows.
        String fakeId = "BATCH_" + batch.size() + "_" + Hash.mur24(UUID.randomUUID()); // 假ID
        String eventId = EventBindingUtil.saveEventArgs(cn, entityKey, operationKey, fakeId, args.getIscHub(), args.getTriggerType(),
                args.getTriggerId(), data, null);

        RegisterOpActionQueue.pushData(args, data, eventId);
    }

    /**
     * Compares the string form of the APITrigger constant with the trigger type text.
     */
    private static boolean isApiTrigger(EventBindingCache.EventArgs args) {
        String apiTrigger = EventBindingUtil.TriggerType.APITrigger.toString();
        return apiTrigger.equals(args.getTriggerType());
    }

    /**
     * Runs only when the required fields contain "$supports_file_copy". Each row then gets a
     * "$file_list" entry fetched by that row's "id".
     */
    private static void appendAttachmentInfo(String entityKey, String operationKey, Map<String, Object> requires, List<Map<String, Object>> batch) {
        if (requires.containsKey("$supports_file_copy")) {
            for (Map<String, Object> src : batch) {
                Object pkValue = src.get("id");
                List<Map<String, Object>> attachmentList = AttachmentUtil.getAttachmentList(entityKey, pkValue);
                src.put("$file_list", attachmentList);
            }
        }
    }

}
