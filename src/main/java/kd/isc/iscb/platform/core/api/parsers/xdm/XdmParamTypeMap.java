/*
 * Maps XDM parameter type names to ISC field types through a fixed table. Keys are lower case and
 * the input is lower-cased with the English locale, so the lookup ignores case.
 */
package kd.isc.iscb.platform.core.api.parsers.xdm;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.isc.iscb.platform.core.api.parsers.model.IscFieldType;

public class XdmParamTypeMap {
    private final static Map<String, IscFieldType> map = new HashMap<>();

    static {
        map.put("timestamp", IscFieldType.DATETIME);
        // "date" maps to DATETIME, the same as "timestamp", and not to DATE.
        map.put("date", IscFieldType.DATETIME);
        map.put("int", IscFieldType.INT);
        map.put("integer", IscFieldType.INT);
        map.put("string", IscFieldType.STRING);
        map.put("boolean", IscFieldType.BOOLEAN);
        map.put("decimal", IscFieldType.DECIMAL);
        map.put("double", IscFieldType.DOUBLE);
        map.put("long", IscFieldType.LONG);
    }

    public static IscFieldType getIscTypeByXdmType(String xdmParamType) {
        if (xdmParamType != null) {
            // Unlisted types such as "structure" return null rather than UNKNOWN, and ApiParam
            // treats null as the cue to infer the type from the example value.
            return map.get(xdmParamType.toLowerCase(Locale.ENGLISH));
        }
        return null;
    }
}
