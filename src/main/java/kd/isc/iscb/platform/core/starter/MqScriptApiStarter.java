/*
 * Consumes messages that call a custom script API: non-Map payloads are acknowledged and dropped
 * with a warning, and the rest run through startService under an MQ trace named after this class.
 * start finds the ScriptApiMeta for the number under script_api_number and asserts that it exists.
 * It then calls IscApicUtil.invoke with the params map and the message's caller, between creating
 * and disposing a data-source connection pool.
 */
package kd.isc.iscb.platform.core.starter;

import java.util.Map;

import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.orm.util.Assert;
import kd.isc.iscb.platform.core.apic.IscApicUtil;
import kd.isc.iscb.platform.core.apic.ScriptApiMeta;
import kd.isc.iscb.platform.core.sf.res.DataSourceResource;
import kd.isc.iscb.platform.core.trace.TraceStack;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.trace.TraceTask;

public class MqScriptApiStarter extends AbstractMqStarter implements MessageConsumer {

    @Override
    public void onMessage(final Object message, final String messageId, boolean resend, final MessageAcker ack) {
        if(!(message instanceof Map)){
            ack.ack(messageId);
            LOGGER.warn("MQ启动集成的参数不是map格式，消息体："+ message);
            return;
        }

        TraceStack.traceMQ(getClass().getSimpleName(), new TraceTask(){
            public void run(){
                startService(messageId, (Map<String,Object>) message, ack);
            }
        });
    }

    @Override
    public Object start(Map<String, Object> message) {
        StarterType type = getStarterType();
        String number = D.s(message.get(type.getNumberKey()));
        Object params = message.get("params");
        String caller = D.s(message.get("caller"));

        ScriptApiMeta schema =  ScriptApiMeta.getByNumber(number);
        // The assert comes before createConnectionPool, so an unknown number fails with state F
        // and never opens a pool that would need disposing.
        Assert.notNull(schema, "未找到编码为" + number+ "的自定义API。");
        DataSourceResource.createConnectionPool();
        try{
            return IscApicUtil.invoke(schema, (Map<String, Object>) params, caller);
        }finally {
            DataSourceResource.disposeConnectionPool();
        }

    }

    @Override
    public StarterType getStarterType() {
        return  StarterType.INVOKE_SCRIPT_API;
    }
}
