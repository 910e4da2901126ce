/*
 * Script function calc_eas_pwd. It requires exactly two arguments, a source string and an
 * algorithm name, and rejects either one when D.s yields null. It returns Util.encryptStr applied
 * to the two.
 */
package kd.isc.iscb.platform.core.dc.e.v.a;

import javax.script.ScriptContext;

import kd.bos.orm.util.Assert;
import kd.isc.iscb.platform.core.connector.eas.Util;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.core.NativeFunction;

public class CalcEasPwd implements NativeFunction {

    @Override
    public Object call(ScriptContext ctx, Object[] args) {
        Assert.notNull(args, "calc_eas_pwd函数参数不能为空");
        Assert.isTrue(args.length == 2, "calc_eas_pwd的函数参数个数不对，应为2个，而实际个数为:" + args.length);
        String sourceStr = D.s(args[0]);
        Assert.notNull(sourceStr, "源字符串不能为空");
        String algorithm = D.s(args[1]);
        Assert.notNull(algorithm, "加密算法不能为空");
        return Util.encryptStr(sourceStr, algorithm);
    }

    @Override
    public String name() {
        return "calc_eas_pwd";
    }

}
