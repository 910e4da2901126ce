/*
 * Script function getCreateTimeByCosmicId: it returns the creation time that ID derives from an id
 * given as a Long or a String.
 */
package kd.isc.iscb.platform.core.fn.ext;

import javax.script.ScriptContext;

import kd.bos.id.ID;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * 根据宇宙ID，获取创建时间
 * */
public class GetCreateTimeByCosmicId implements NativeFunction {
    @Override
    public String name() {
        return "getCreateTimeByCosmicId";
    }

    @Override
    public Object call(ScriptContext ctx, Object[] args) {
        Object id = args[0];
        if (id == null) {
            throw new IscBizException("传入的id不允许为空");
        }
        // Only these exact types pass: an Integer id such as 5 falls through to the
        // IllegalArgumentException, and a null id has already been rejected above with
        // IscBizException.
        if (id instanceof Long) {
            return ID.getCreateTime(D.l(id));
        } else if (id instanceof String){
            return ID.getCreateTime(D.s(id));
        } else {
            throw new IllegalArgumentException("只允许传入Long或String类型的id，当前传入的id类型为：" + id.getClass());
        }
    }
}
