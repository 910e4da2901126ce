/*
 * Normalizes values of ml_string fields to a map keyed by language, using the same narrow logic as
 * MultiLangStringK3CType. Null stays null. A Map whose keys are all zh_CN, zh_TW or en_US is
 * returned unchanged. Other values become text under zh_CN, with zh_TW from STConverter.sc2tc.
 * forSave throws, and forJson returns its input.
 */
package kd.isc.iscb.platform.core.dc.e.d;

import java.util.HashMap;
import java.util.Map;

import kd.bos.lang.STConverter;
import kd.isc.iscb.util.dt.DataType;
import kd.isc.iscb.util.except.IscBizException;

/**
 * 表示一个 JSON 中的多语言文本字段，作为输入时可以是文本字符串，也可以是 Map。
 * 返回时只返回 Map 表示。
 * 一般用于表示类型为 ml_string 的字段。
 */
public class MultiLangStringType implements DataType {
    public static final DataType INS = new MultiLangStringType();

    @Override
    public Object narrow(Object outerValue) {
        if (outerValue == null) {
            return outerValue;
        }
        if (outerValue instanceof Map) {
            Map<String, Object> map = (Map) outerValue;
            // A single other key, such as "fr_FR", rejects the whole map, and the message shows
            // every entry.
            for (String k : map.keySet()) {
                if ("zh_CN".equals(k) || "zh_TW".equals(k) || "en_US".equals(k)) {
                    continue;
                }
                throw new IscBizException("非法的多语言字段赋值：" + map);
            }
            return outerValue;
        }
        // A fresh HashMap is built on every call, so results never share state between fields.
        Map<String, Object> map = new HashMap<>();
        String s = outerValue.toString();
        map.put("zh_CN", s);
        map.put("zh_TW", STConverter.sc2tc(s));
        return map;
    }

    @Override
    public Object forSave(Object innerValue) {
        throw new UnsupportedOperationException();
    }

    public Object forJson(Object innerValue) {
        return innerValue;
    }
}
