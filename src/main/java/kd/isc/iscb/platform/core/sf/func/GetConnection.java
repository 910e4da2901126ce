/*
 * Backs the script function __GET_CONNECTION: it looks up a system connection configuration by its
 * code through ConnectionConfig and returns the connection that DataSourceResource builds from
 * that configuration's id. When the code converts to null, a business exception is thrown instead.
 */
package kd.isc.iscb.platform.core.sf.func;

import javax.script.ScriptContext;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.cache.data.ConnectionConfig;
import kd.isc.iscb.platform.core.sf.res.DataSourceResource;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
* @desc 获取连接器的实例
**/
public class GetConnection implements NativeFunction{
    @Override
    public String name() {
        return "__GET_CONNECTION";
    }

    @Override
    public Object call(ScriptContext ctx, Object[] args) {
        String number = D.s(args[0]);
        if(number != null){
            DynamicObject cfg = ConnectionConfig.getByNumber(number);
            return DataSourceResource.getConnectionByDbLink(cfg.getLong("id"));
        }else{
            throw new IscBizException("必须提供系统连接的编码。");
        }
    }
}
