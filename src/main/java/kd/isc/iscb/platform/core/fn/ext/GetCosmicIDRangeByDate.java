/*
 * Script function getCosmicIDRangeByDate: it converts its first argument with D.t, asks ID for the
 * range of IDs on that day, and returns the range as a map with the keys minId and maxId.
 */
package kd.isc.iscb.platform.core.fn.ext;

import java.util.HashMap;
import java.util.Map;

import javax.script.ScriptContext;

import kd.bos.id.ID;
import kd.bos.id.IDRange;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * 根据日期获取当前天ID的范围
 *
 */
public class GetCosmicIDRangeByDate implements NativeFunction {
    @Override
    public Object call(ScriptContext ctx, Object[] args) {
        IDRange idRangeOfDay = ID.getIDRangeOfDay(D.t(args[0]));
        Map<String,Long> result = new HashMap<>(2);
        result.put("minId",idRangeOfDay.getMinId());
        result.put("maxId",idRangeOfDay.getMaxId());

        return result;
    }

    @Override
    public String name() {
        return "getCosmicIDRangeByDate";
    }
}
