/*
 * Raises a user-defined event by its number. It looks up the event's schema, fails with a business
 * error if none exists, and passes the schema's configuration to EventUtil, returning the created
 * log ids.
 */
package kd.isc.iscb.platform.core.connector.ischub;

import java.util.List;
import java.util.Map;

import kd.isc.iscb.platform.core.cache.data.UserDefinedEvent;
import kd.isc.iscb.util.except.IscBizException;

/**
 * hub提供的api
 * 1.自定义事件
 */
public class HubApiService {

    public static List<Long> raiseEvent(String eventNumber, String action, Map<String, Object> params){
        UserDefinedEvent userDefinedEvent = UserDefinedEvent.getSchema(eventNumber);
        if (userDefinedEvent == null){
            throw new IscBizException("不存在编码为【" + eventNumber + "】的自定义事件");
        }
        return EventUtil.saveUserDefinedEventLog(userDefinedEvent.getCfg(), action, params);
    }
}
