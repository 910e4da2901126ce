/*
 * Reprocesses a message record that is already stored, as a light task. The subscriber must be
 * enabled. The payload is then parsed from data_tag with the given script, or as JSON when the
 * script is null, and passed to MessageReceiver.handleMessage. The outcome is saved on the same
 * entity object: S if handled, N if nothing matched, F with the exception text on any failure.
 */
package kd.isc.iscb.platform.core.dc.mq;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.fn.ext.Functions;
import kd.isc.iscb.platform.core.task.LightTask;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.Script;

/**
 * @Description 消息重新处理任务实现
 */
public class MsgRehandleTask implements LightTask {
    static {
        Functions.init();
    }
    private static final String DATA_TAG = "data_tag";
    private static final String DISPOSED_TIME = "disposed_time";
    private static final String STACK_TRACE_TAG = "stack_trace_tag";
    private static final String STACK_TRACE = "stack_trace";
    private static final String STATE = "state";
    private DynamicObject dataReceived;
    private String script;
    private String topic;
    private DynamicObject subscriber;
    public MsgRehandleTask(DynamicObject dataReceived, DynamicObject subscriber, String topic, String script) {
        this.dataReceived = dataReceived;
        this.script = script;
        this.topic = topic;
        this.subscriber = subscriber;
    }

    /**
     * 获取消息对应的id
     */
    public String getId() {
        return D.s(this.dataReceived.get("id"));
    }

    /**
     * 获取消息对应的topic和id信息
     */
    public String toString() {
        return this.topic + "@" + this.getId();
    }

    /**
     * 执行订阅任务
     */
    public void run() {
        // A disabled subscriber throws inside the try. The record therefore ends up as F, with the
        // subscriber number and reason as its stack trace.
        try {
            boolean enable = subscriber.getBoolean("enable");
            if (!enable) {
                throw new IscBizException(subscriber.getString("number") + ":订阅主题未启用，发送失败");
            }

            long mqServer = this.dataReceived.getLong("message_server_id");
            MessageQueueManager.get(mqServer);
            Object data = this.parseMsgData();
            // The subscriber's primary key is used as the routing id, so reprocessing follows the
            // same routes as first delivery.
            boolean handled = MessageReceiver.handleMessage(this.dataReceived, D.l(this.subscriber.getPkValue()), data);
            this.updateSuccState(handled);
        } catch (Throwable e) {
            this.updateErrorState(e);
        }
    }

    /**
     * 执行失败，更新单据异常信息
     */
    private void updateErrorState(Throwable e) {
        dataReceived.set(DISPOSED_TIME, new Timestamp(System.currentTimeMillis()));
        dataReceived.set(STATE, "F");
        String s = StringUtil.toString(e);
        // Keeps at most 50 characters of the exception text plus ".." for the short field, and the
        // full text in stack_trace_tag.
        dataReceived.set(STACK_TRACE, s.substring(0, Math.min(s.length() - 2, 50)) + "..");
        dataReceived.set(STACK_TRACE_TAG, s);
        SaveServiceHelper.save(new DynamicObject[]{dataReceived});
    }

    /**
     * 执行完成，更新处理状态
     */
    private void updateSuccState(boolean handled) {
        dataReceived.set(DISPOSED_TIME, new Timestamp(System.currentTimeMillis()));
        if (handled) {
            dataReceived.set(STATE, "S");
        } else {
            dataReceived.set(STATE, "N");
        }
        SaveServiceHelper.save(new DynamicObject[]{dataReceived});
    }

    /**
     * 解析消息内容
     */
    private Object parseMsgData() {
        String msgData = dataReceived.getString(DATA_TAG);
        Object data;
        if (script == null) {
            data = Script.parseJson(msgData);
        } else {
            Map<String, Object> ctx = new HashMap();
            ctx.put("$data", msgData);
            // Unlike MessageReceiver, the script is compiled on every run, because this task holds
            // only its source.
            data = Script.compile(script).eval(ctx);
        }
        return data;
    }
}
