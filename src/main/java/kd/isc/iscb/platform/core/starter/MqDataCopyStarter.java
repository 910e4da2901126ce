/*
 * Consumes data-copy messages: a payload that is not a Map is acknowledged and dropped with a
 * warning, and any other payload goes to startService under an MQ trace named after this class.
 * start hands the trigger number and the params map to DataCopyOpenApi.doCopy.
 */
package kd.isc.iscb.platform.core.starter;

import java.util.Map;

import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.isc.iscb.platform.core.dc.DataCopyOpenApi;
import kd.isc.iscb.platform.core.trace.TraceStack;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.trace.TraceTask;

public class MqDataCopyStarter extends AbstractMqStarter implements MessageConsumer {

    @Override
    public void onMessage(final Object message, final String messageId, boolean resend, final MessageAcker ack) {
        // Acknowledging here matters because startService, which otherwise does the ack, is
        // skipped for this message.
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
        // params is cast without a check; a non-Map value throws ClassCastException, which
        // startService logs with state F.
        return  DataCopyOpenApi.doCopy(number,(Map<String, Object>)params,null);
    }

    @Override
    public StarterType getStarterType() {
        return StarterType.START_DATA_COPY;
    }
}
