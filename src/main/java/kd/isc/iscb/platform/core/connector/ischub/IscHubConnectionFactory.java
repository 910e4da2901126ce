/*
 * Connection factory for the integration HUB data source, which exposes only event-source objects.
 * Metadata listing and event-source details go to EventSrcUtil, and event binding goes to
 * EventUtil. None of these calls uses the connection wrapper or the HUB name, and entity and enum
 * lookups are rejected.
 */
package kd.isc.iscb.platform.core.connector.ischub;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.ConnectionFactory;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.connector.EventBindingUtil;
import kd.isc.iscb.util.connector.server.MetaType;

/**
 * 集成云HUB连接工厂，只支持事件源类型的集成对象
 */
public class IscHubConnectionFactory implements ConnectionFactory {
    @Override
    public ConnectionWrapper create(DynamicObject cfg) {
        return new ConnectionWrapper(this, cfg);
    }

    @Override
    public Map<String, MetaType> getMetaList(ConnectionWrapper cn) {
        return EventSrcUtil.getList();
    }

    @Override
    public List<Map<String, Object>> getEventSrcInfo(ConnectionWrapper cn, String name) {
        return EventSrcUtil.getMataInfo(name);
    }

    /**
     * Does nothing, since each operation here calls local utilities rather than the connection.
     */
    @Override
    public void test(ConnectionWrapper cn) {
        //无需测试
    }

    @Override
    public void attachEvents(ConnectionWrapper cn, String iscHub, EventBindingUtil.TriggerType type, long triggerId, String entity, String[] events, Map<String, Object> requires) {
        EventUtil.attachEvents(type, triggerId, entity, events, requires);
    }

    @Override
    public void detachEvents(ConnectionWrapper cn, String iscHub, EventBindingUtil.TriggerType type, long triggerId, String entity) {
        EventUtil.detachEvents(type, triggerId, entity);
    }

    /**
     * Only the event-source type reports metadata, whatever the name.
     */
    @Override
    public boolean hasMetaData(String fullname, String type, ConnectionWrapper cn) {
        return MetaType.EVT_RSC.name().equals(type);
    }

    @Override
    public List<Map<String, Object>> getEntityInfo(ConnectionWrapper cn, String name) {
        // Only event-source objects are supported, so entity details always throw.
        throw new UnsupportedOperationException("集成云HUB数据源只支持同步事件源类型的集成对象");
    }

    @Override
    public Map<String, Object> getEnumInfo(ConnectionWrapper cn, String name) {
        throw new UnsupportedOperationException("集成云HUB数据源只支持同步事件源类型的集成对象");
    }
}
