/*
 * Joins the string form of one property of a data object after a default title and caps the result
 * at 400 characters, so the title fits a length-limited field.
 */
package kd.isc.iscb.platform.core.consume;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.StringUtil;

public class ConsumeUtil {
    /**
     * 构建标题：{原标题}{属性值}，截断至400字符
     */
    public static String innerGetTitle(DynamicObject schema, String scriptPro, String defaultTitle) {
        String value = D.s(schema.get(scriptPro));
        return StringUtil.trim((defaultTitle + value), 400);
    }
}
