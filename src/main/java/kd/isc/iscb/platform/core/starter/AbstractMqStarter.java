/*
 * Base class for message-queue consumers that start an integration task. startService builds an
 * isc_mq_starter_log row from the message and derives an id from the starter type, the five
 * required message fields and the message id. It then either runs the subclass's start or records
 * the message as a repeat. A stored row at the derived id with the same function, appid, entity,
 * operation and boid marks a repeat, and the log is saved with state N. Otherwise start runs
 * inside a trace and the outcome is saved as state S or F, and the message is acknowledged in the
 * finally block.
 */
package kd.isc.iscb.platform.core.starter;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.Assert;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.trace.TraceStack;
import kd.isc.iscb.platform.core.trace.TraceType;
import kd.isc.iscb.util.connector.s.IDUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.Json2;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.trace.TraceTask;

public abstract class AbstractMqStarter {

    private static final String FIELD_MESSAGE_TAG = "message_tag";
    private static final String FIELD_MESSAGE = "message";
    private static final String FIELD_NUMBER = "number";
    private static final String FIELD_DETAIL_TAG = "detail_tag";
    private static final String FIELD_DETAIL = "detail";
    private static final String FIELD_STATE = "state";

    private static final String FIELD_BOID = "boid";
    private static final String FIELD_OPERATION = "operation";
    private static final String FIELD_ENTITY = "entity";
    private static final String FIELD_FUNCTION = "function";
    private static final String FIELD_APPID = "appid";
    private static final String ISC_MQ_STARTER_LOG = "isc_mq_starter_log";
    private static final String FIELD_ID = "id";
    protected static final Log LOGGER = LogFactory.getLog(AbstractMqStarter.class);

    /**
     * Runs the task for a message that passed the required-field checks and was not seen as a
     * repeat; its return value becomes the log detail, and an exception it throws ends up in a log
     * with state F.
     */
    public abstract Object start(Map<String, Object> message);

    /**
     * The returned constant supplies both the message key holding the number (getNumberKey) and
     * the function value that is stored in the log and mixed into the id.
     */
    public abstract StarterType getStarterType();

    /**
     * generateLog runs before the try, so a failure while building the log is not caught here;
     * from generateId onward any exception is saved with state F, and the finally block
     * acknowledges the message either way.
     */
    public final void startService(String messageId, Map<String, Object> message, MessageAcker ack) {
        DynamicObject log = generateLog(messageId, message);
        try {
            boolean isNew = generateId(log, messageId, message);
            handleMessage(log, isNew, message);
        } catch (Exception e) {
            saveLog(log, null, e);
        } finally {
            ack(messageId, ack);
        }
    }

    private void handleMessage(final DynamicObject log, Boolean isNew, final Map<String, Object> message) {
        // false means a row with identical fields already sits at the derived id, so start is
        // skipped and the message is only logged as ignored.
        if (isNew == false) {
            saveIgnoreLog(log);
            return;
        }

        // The trace is keyed by the function name and the id that generateId put on the log, so
        // generateId must run first; the result is saved inside the task, only after start
        // returns.
        TraceStack.run(TraceType.IMQC, D.s(log.get(FIELD_FUNCTION)), log.getLong(FIELD_ID), new TraceTask() {
            public void run() {
                Object result = start(message);
                saveLog(log, result, null);
            }
        });
    }

    //ack无论成功失败都要确认，不然消息会一直堆积
    private void ack(String messageId, MessageAcker ack) {
        if (ack != null) {
            ack.ack(messageId);
        }
    }

    /**
     * All required fields are checked before any lookup; a failing Assert throws, and startService
     * records that exception as a failed log.
     */
    private boolean generateId(DynamicObject log, String messageId, Map<String, Object> data) {
        StarterType type = getStarterType();
        String numberKey = type.getNumberKey();
        String apiNumber = D.s(data.get(numberKey));
        String appId = D.s(data.get(FIELD_APPID));
        String entity = D.s(data.get(FIELD_ENTITY));
        String operation = D.s(data.get(FIELD_OPERATION));
        String boid = D.s(data.get(FIELD_BOID));


        Assert.notNull(apiNumber, "方案编码[" + numberKey + "]不能为空.");
        Assert.notNull(appId, "应用ID[appid]不能为空.");
        Assert.notNull(entity, "实体编码[entity]不能为空.");
        Assert.notNull(operation, "操作[operation]不能为空.");
        Assert.notNull(boid, "单据id[boid]不能为空.");

        String function = getStarterType().name();
        // The key joins function, appid, entity, operation, boid and messageId with commas, e.g.
        // START_DATA_COPY,a1,bd_material,save,100,m-7; the long taken from it is the first slot
        // probed.
        long id = D.l(IDUtil.newIerpID(String.join(",", function, appId, entity, operation, boid, messageId)));
        return innerGenerateId(log, function, appId, entity, operation, boid, id);
    }

    /**
     * Example: the derived id is 500. If no row exists at 500, isNew is true and 500 is kept. If
     * the row at 500 has the same five fields, isNew is false and the log moves to a later free
     * slot, say 501, so the earlier row is not overwritten. If the row at 500 has different
     * fields, isNew is true and findUniqueId probes from 501.
     */
    private boolean innerGenerateId(DynamicObject log, String function, String appId, String entity, String operation, String boid, long id) {
        boolean isNew;
        DynamicObject object = QueryServiceHelper.queryOne(ISC_MQ_STARTER_LOG, "function,appid,entity,operation,boid", new QFilter[]{new QFilter(FIELD_ID, "=", id)});
        if (object != null) {
            //如果用id查到的结果和自己构造的字段不一样，则寻找数据库中空位
            if (equalsFields(function, appId, entity, operation, boid, object)) {
                isNew = false;
                id = findUniqueId(function, appId, entity, operation, boid, id);
            } else {
                isNew = true;
                id = findUniqueId(function, appId, entity, operation, boid, id);
            }
        } else {
            isNew = true;
        }
        log.set(FIELD_ID, id);
        return isNew;
    }

    /**
     * Starts one past the given id and keeps advancing while the slot holds a row with the same
     * five fields; it stops at the first id that is empty or holds a row with different fields.
     */
    private long findUniqueId(String function, String appId, String entity, String operation, String boid, long id) {
        id++;
        while (isDuplicateMessage(id, function, appId, entity, operation, boid)) {
            id++;
        }
        return id;
    }

    private boolean isDuplicateMessage(long id, String function, String appId, String entity, String operation, String boid) {
        DynamicObject object = QueryServiceHelper.queryOne(ISC_MQ_STARTER_LOG, "function,appid,entity,operation,boid", new QFilter[]{new QFilter(FIELD_ID, "=", id)});
        if (object == null) {
            return false;
        }
        return equalsFields(function, appId, entity, operation, boid, object);

    }

    /**
     * The arguments are the receivers of equals, so they must be non-null, which generateId's
     * asserts and the enum name provide; a null stored field simply compares unequal.
     */
    private boolean equalsFields(String function, String appId, String entity, String operation, String boid, DynamicObject object) {
        return function.equals(object.getString(FIELD_FUNCTION))
                && appId.equals(object.getString(FIELD_APPID))
                && entity.equals(object.getString(FIELD_ENTITY))
                && operation.equals(object.getString(FIELD_OPERATION))
                && boid.equals(object.getString(FIELD_BOID));

    }

    /**
     * An exception while saving is only logged, so it does not reach startService's catch.
     */
    private void saveLog(DynamicObject log, Object result, Exception e) {
        try {
            if (e == null) {
                log.set(FIELD_STATE,"S");
                String s = D.s(result);
                // A result longer than 150 characters keeps a copy trimmed to 150 in detail and
                // the full text in detail_tag; a shorter one leaves detail_tag unset.
                if (s != null && s.length() > 150) {
                    log.set(FIELD_DETAIL, StringUtil.trim(s, 150));
                    log.set(FIELD_DETAIL_TAG, s);
                } else {
                    log.set(FIELD_DETAIL, s);
                }
            } else {
                log.set(FIELD_STATE,"F");
                // On failure the full stack text always goes to detail_tag, whatever its length.
                String stack = StringUtil.toString(e);
                log.set(FIELD_DETAIL, StringUtil.trim(stack, 150));
                log.set(FIELD_DETAIL_TAG, stack);
            }
            SaveServiceHelper.save(new DynamicObject[]{log});
        } catch (Exception ex) {
            LOGGER.warn("failed to save isc_mq_starter_log", ex);
        }
    }

    /**
     * State N marks a message skipped as a repeat.
     */
    private void saveIgnoreLog(DynamicObject log) {
        try {
            log.set(FIELD_STATE, "N");
            SaveServiceHelper.save(new DynamicObject[]{log});
        } catch (Exception ex) {
            LOGGER.warn("failed to save isc_mq_starter_log", ex);
        }
    }

    /**
     * Fills the descriptive fields straight from the raw message without checks, so a message that
     * later fails validation still gets a log row with whatever values were present.
     */
    private DynamicObject generateLog(String messageId, Map<String, Object> data) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(ISC_MQ_STARTER_LOG);
        log.set("messageid", messageId);

        log.set(FIELD_FUNCTION, getStarterType().name());
        log.set(FIELD_APPID, D.s(data.get(FIELD_APPID)));
        log.set(FIELD_ENTITY, D.s(data.get(FIELD_ENTITY)));
        log.set(FIELD_OPERATION, D.s(data.get(FIELD_OPERATION)));
        log.set(FIELD_BOID, D.s(data.get(FIELD_BOID)));
        log.set(FIELD_NUMBER, D.s(data.get(getStarterType().getNumberKey())));

        log.set("received_time", D.t(System.currentTimeMillis()));
        // message holds a preview trimmed to 50 characters, and message_tag holds the full JSON
        // from Json2.
        log.set(FIELD_MESSAGE, StringUtil.trim(Json.toString(data), 50));
        log.set(FIELD_MESSAGE_TAG, Json2.toString(data));

        return log;
    }


}
