/*
 * Registry that maps an entry kind to the builder that turns that kind of entry on a metadata
 * object into template data. The map is filled once in the static initializer and only read
 * afterwards. Callers get a builder with getInfoBuilder and then call its build method on the
 * metadata object.
 */
package kd.isc.iscb.platform.core.connector.meta.doc;

import java.util.HashMap;
import java.util.Map;

import kd.isc.iscb.platform.core.connector.meta.doc.builder.EntryInfoBuilder;
import kd.isc.iscb.platform.core.connector.meta.doc.builder.EnumBuilder;
import kd.isc.iscb.platform.core.connector.meta.doc.builder.EventBuilder;
import kd.isc.iscb.platform.core.connector.meta.doc.builder.FunctionBuilder;
import kd.isc.iscb.platform.core.connector.meta.doc.builder.OperationBuilder;
import kd.isc.iscb.platform.core.connector.meta.doc.builder.ParamsBuilder;
import kd.isc.iscb.platform.core.connector.meta.doc.builder.PropertyBuilder;
import kd.isc.iscb.platform.core.connector.meta.doc.builder.ResultBuilder;
import kd.isc.iscb.util.except.IscBizException;

public class EntryInfoUtil implements Const {
    private static final Map<String, EntryInfoBuilder> builders = new HashMap<>();
    static {
        builders.put(PROPERTY, new PropertyBuilder());
        builders.put(OPERATION, new OperationBuilder());
        builders.put(EVENT, new EventBuilder());
        // This key is the lowercase literal "enum", not Const.ENUM, which is upper-case.
        builders.put("enum", new EnumBuilder());

        builders.put(PARAMS, new ParamsBuilder());
        builders.put(RESULTS, new ResultBuilder());
        builders.put(FUNCTION, new FunctionBuilder());
    }

    /**
     * An unregistered kind, null included, throws IscBizException with the kind in its message, so
     * callers never receive a null builder.
     */
    public static EntryInfoBuilder getInfoBuilder(String type){
        if(builders.get(type) == null){
            throw new IscBizException("不支持导出"+type+"该类型的分录");
        }
        return builders.get(type);
    }

}
