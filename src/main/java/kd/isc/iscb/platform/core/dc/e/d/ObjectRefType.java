/*
 * Checks document ID values. Null, a Number or a CharSequence passes unchanged. A Collection is
 * copied into a new list after each element passes the same check. Anything else raises
 * IscBizException. forSave and forJson return values untouched.
 */
package kd.isc.iscb.platform.core.dc.e.d;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.isc.iscb.util.dt.DataType;
import kd.isc.iscb.util.except.IscBizException;

/**
 * 表示一个单据 ID，此单据 ID 在 Json 中一般地应该是一个数字或文本串，也可以是它们的集合。
 */
public class ObjectRefType implements DataType {
    public static final DataType INS = new ObjectRefType();

    @Override
    public Object narrow(Object outerValue) {
        //单据ID只允许null、number或CharSequence
        if (isValid(outerValue)) {
            return outerValue;
        }
        // Only one level of nesting is allowed: [1,[2]] fails on [2], and the message quotes the
        // whole outer collection.
        if (outerValue instanceof Collection) {
            // The result is always a new ArrayList, even for a Set. It keeps the collection's
            // iteration order, and any duplicates stay in.
            List<Object> list = new ArrayList<>();
            for (Object o : (Collection) outerValue) {
                if (isValid(o)) {
                    list.add(o);
                    continue;
                }
                throw new IscBizException("非法的单据ID，值是：" + outerValue);
            }
            return list;
        }
        throw new IscBizException("非法的单据ID，值是：" + outerValue);
    }

    private boolean isValid(Object value) {
        return value == null || value instanceof Number || value instanceof CharSequence;
    }

    @Override
    public Object forSave(Object innerValue) {
        return innerValue;
    }

    public Object forJson(Object innerValue) {
        return innerValue;
    }
}
