/*
 * Chooses the handler that builds template data for an integration object according to its type
 * field. Handlers are registered once under the TYPES constant names. buildInfo is the usual entry
 * point: it reads the object's type, looks up the handler and returns the map that handler
 * produces.
 */
package kd.isc.iscb.platform.core.connector.meta.doc;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.meta.doc.handler.AbstractTypeHandler;
import kd.isc.iscb.platform.core.connector.meta.doc.handler.ElementHandler;
import kd.isc.iscb.platform.core.connector.meta.doc.handler.EntityHandler;
import kd.isc.iscb.platform.core.connector.meta.doc.handler.EnumHandler;
import kd.isc.iscb.platform.core.connector.meta.doc.handler.EvtRscHandler;
import kd.isc.iscb.platform.core.connector.meta.doc.handler.QueryHandler;
import kd.isc.iscb.platform.core.connector.meta.doc.handler.ServiceHandler;
import kd.isc.iscb.platform.core.connector.meta.doc.handler.StructHandler;
import kd.isc.iscb.platform.core.connector.meta.doc.handler.TableHandler;
import kd.isc.iscb.platform.core.connector.meta.doc.handler.ViewHandler;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

public class TypeHandlers {
    private static final Map<String, AbstractTypeHandler> handlers = new HashMap<>();

    static {
        handlers.put("ENTITY", new EntityHandler());
        handlers.put("TABLE", new TableHandler());
        handlers.put("ENUM", new EnumHandler());
        handlers.put("STRUCT", new StructHandler());
        handlers.put("EVT_RSC", new EvtRscHandler());
        handlers.put("QUERY", new QueryHandler());
        handlers.put("SERVICE", new ServiceHandler());
        handlers.put("VIEW", new ViewHandler());
        handlers.put("ELEMENT", new ElementHandler());
    }

    /**
     * Lookup fails fast: a type with no registered handler, null included, throws IscBizException
     * naming the type.
     */
    public static AbstractTypeHandler getHandler(String type) {
        if (handlers.get(type) == null) {
            throw new IscBizException("不支持导出" + type + "类型的集成对象");
        }
        return handlers.get(type);
    }

    /**
     * Example: an object whose type field yields "ENUM" is handled by EnumHandler, and the result
     * is whatever that handler's handle method builds.
     */
    public static Map<String, Object> buildInfo(DynamicObject object) {
        return getHandler(D.s(object.get("type"))).handle(object);
    }

}
