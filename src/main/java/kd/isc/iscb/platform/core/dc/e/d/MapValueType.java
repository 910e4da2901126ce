/*
 * Checks values assigned to struct, map or meta fields. A Map passes through as the same object,
 * unless it holds a zh_CN, zh_TW or en_US key; then it is reduced to one text by SimpleValueType.
 * Any other value, null included, raises IscBizException.
 */
package kd.isc.iscb.platform.core.dc.e.d;

import java.util.Map;

import kd.isc.iscb.util.dt.DataType;
import kd.isc.iscb.util.except.IscBizException;

/**
 * 表示一个 JSON 中的一个 Map 对象。
 * 一般表示类型为 struct、map 或 meta 的字段。
 */
public class MapValueType implements DataType {
    public static final DataType INS = new MapValueType();

    @Override
    public Object narrow(Object outerValue) {
        if (outerValue instanceof Map) {
            Map map = (Map) outerValue;
            //判断是否是多语言字段
            if (map.containsKey("zh_CN") || map.containsKey("zh_TW") || map.containsKey("en_US")) {
                // For example, {"zh_CN":"a","en_US":"b"} becomes "a", and {"k":1} is returned
                // whole.
                return SimpleValueType.INS.narrow(outerValue);
            }
            return outerValue;
        }
        // Checked on its own because getClass on null in the next message would fail.
        if (outerValue == null) {
            throw new IscBizException("不支持将类型为NULL,值为null的数据赋值给map或struct类型字段");
        }
        throw new IscBizException("不支持将类型为" + outerValue.getClass() + ",值为" + outerValue + "的数据赋值给map或struct类型字段");
    }

    @Override
    public Object forSave(Object innerValue) {
        return innerValue;
    }

    public Object forJson(Object innerValue) {
        return innerValue;
    }
}
