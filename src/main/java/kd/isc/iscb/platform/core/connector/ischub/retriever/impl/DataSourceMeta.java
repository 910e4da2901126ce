/*
 * Describes a data source resource: a valid and an invalid event, the properties of the data
 * source and its database connection, and enum metadata for the connection type and state. Each
 * enum-typed property carries the Hash.mur32 value of a key, and appendMetaInfo supplies the
 * EnumInfo for that same key. Using one constant for both keeps the property and its enum
 * definition linked.
 */
package kd.isc.iscb.platform.core.connector.ischub.retriever.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.ischub.ResourceType;
import kd.isc.iscb.platform.core.connector.ischub.retriever.IscMetaRetriever;
import kd.isc.iscb.platform.core.connector.self.EnumInfo;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.misc.Hash;

public class DataSourceMeta extends IscMetaRetriever {
    /**
     * Each key is used twice, hashed in getProperties and looked up in appendMetaInfo, so renaming
     * it changes both sides together.
     */
    private static final String CONNECTION_TYPE = "isc_database_link.database_type";
    private static final String STATE = "isc_database_link.state";

    public DataSourceMeta(ResourceType type) {
        super(type);
    }

    @Override
    protected List<Map<String, Object>> getEvents(DynamicObject obj) {
        List<Map<String, Object>> list = new ArrayList<>(2);
        // Fixed indices 1 and 2 instead of a counter, since the list never grows beyond these two
        // events.
        addEvent(list, 1, "valid", "update", "活跃", null);
        addEvent(list, 2, "invalid", "update", "异常", null);
        return list;
    }


    @Override
    protected List<Map<String, Object>> appendMetaInfo(DynamicObject obj) {
        List<Map<String, Object>> list = new ArrayList<>(1);
        // The entry order matches the order of the enum properties declared in getProperties.
        list.add(EnumInfo.get(CONNECTION_TYPE));
        list.add(EnumInfo.get(STATE));
        return list;
    }

    @Override
    protected List<Map<String, Object>> getProperties(DynamicObject obj) {
        List<Map<String, Object>> props = new ArrayList<>(16);
        int index = 0;
        addProperty(props, ++index, "id", "数据源ID", "long", null);
        addProperty(props, ++index, "number", "数据源编码", "string", null);
        addProperty(props, ++index, "name", "数据源名称", "ml_string", null);
        // The extra argument is the hashed enum key, not a schema id, and it resolves against the
        // EnumInfo entry appended for CONNECTION_TYPE.
        addProperty(props, ++index, "conn_type", "连接类型", MetaType.ENUM.name(), Hash.mur32(CONNECTION_TYPE));
        addProperty(props, ++index, "conn_state", "连接状态", MetaType.ENUM.name(), Hash.mur32(STATE));

        // Connection fields are flattened into the data source payload under a "conn_" or
        // "server_" prefix rather than nested as a struct.
        addProperty(props, ++index, "conn_id", "连接ID", "long", null);
        addProperty(props, ++index, "conn_number", "连接编码", "string", null);
        addProperty(props, ++index, "conn_name", "连接名称", "ml_string", null);
        addProperty(props, ++index, "server_ip", "服务器IP或域名", "string", null);
        addProperty(props, ++index, "server_port", "服务器端口", "string", null);
        addProperty(props, ++index, "http_protocal", "HTTP协议", "string", null);


        // Error summary and stack fields, carried by the events in the same way as by the other
        // retrievers.
        addProperty(props, ++index, "$error", "错误内容摘要", "string", null);
        addProperty(props, ++index, "$error_tag", "错误堆栈", "string", null);
        return props;
    }

}
