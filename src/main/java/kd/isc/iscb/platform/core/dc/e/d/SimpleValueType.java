/*
 * Passes plain values through unchanged. A Map is treated as multilingual text and reduced to one
 * value, trying zh_CN, then zh_TW, then en_US, and taking the first one that is not null.
 * MapValueType also relies on this reduction. forSave and forJson return values as given.
 */
package kd.isc.iscb.platform.core.dc.e.d;

import java.util.Map;

import kd.isc.iscb.util.dt.DataType;
import kd.isc.iscb.util.except.IscBizException;

/**
 * 表示 JSON 中的一个普通字段。对于 Map，取出 zh_CN 或 zh_TW 或 en_US 等第一个有值的文本。
 */
public class SimpleValueType implements DataType {
    public static final DataType INS = new SimpleValueType();

    @Override
    public Object narrow(Object outerValue) {
        if (outerValue instanceof Map) {
            Map<?, ?> map = (Map) outerValue;
            return getAsMultiLangString(map);
        }
        return outerValue;
    }

    private Object getAsMultiLangString(Map<?, ?> map) {
        // An empty map counts as no value, not as an error.
        if (map.isEmpty()) {
            return null;
        }
        // For example, {"zh_CN":null,"zh_TW":"x"} falls through to zh_TW and yields "x".
        Object value = map.get("zh_CN");
        if (value != null) {
            return value;
        }
        value = map.get("zh_TW");
        if (value != null) {
            return value;
        }
        value = map.get("en_US");
        if (value != null) {
            return value;
        }
        //如果map内有key是多语言的key，则map值为null，return null
        if (map.containsKey("zh_CN") || map.containsKey("zh_TW") || map.containsKey("en_US")) {
            // For example, {"en_US":null} gives null, while {"a":1} reaches the exception below.
            return null;
        }
        throw new IscBizException("非法的多语言值，Map是：" + map);
    }

    @Override
    public Object forSave(Object innerValue) {
        return innerValue;
    }

    public Object forJson(Object innerValue) {
        return innerValue;
    }
}
