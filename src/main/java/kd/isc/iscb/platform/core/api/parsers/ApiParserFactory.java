/*
 * Maps a format key to one shared parser instance per format, registered once in the static block.
 * Any key other than "XDM" or "CURL" raises UnsupportedOperationException.
 */
package kd.isc.iscb.platform.core.api.parsers;

import java.util.HashMap;
import java.util.Map;

import kd.isc.iscb.platform.core.api.parsers.xdm.XdmApiParser;

/**
 * Api解析器工厂.
 */
public class ApiParserFactory {

    /**
     * HashMap lookup is case-sensitive, so "xdm" is not found and ends in the exception.
     */
    private static Map<String, ApiParser> parsers = new HashMap<>();

    static {
        parsers.put("XDM", new XdmApiParser());
        parsers.put("CURL", new CurlApiParser());
    }

    public static ApiParser getParser(String formatType) {
        ApiParser apiParser = parsers.get(formatType);
        if (apiParser != null) {
            return apiParser;
        } else {
            throw new UnsupportedOperationException("API导入暂不支持" + formatType + "格式");
        }
    }


}
