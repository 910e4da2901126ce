/*
 * Finds an object's single business key property by scanning its property rows flagged as primary
 * key.
 */
package kd.isc.iscb.platform.core.dc.meta;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.util.dt.D;

/**
 * 元数据帮助类
 */
public class MetaUtil {

	/**
	 * 获取数据集的业务主键
	 * 
	 * @param meta  数据集的元数据
	 * @return 数据集的业务主键，存在多个不同主键字段时返回null
	 */
	public static String getPrimaryKey(DynamicObject meta) {
		String js_field = null;
		for (DynamicObject item : meta.getDynamicObjectCollection("prop_entryentity")) {
			if (!item.getBoolean("is_primary_key")) {
				continue;
			}
			String prop = D.s(item.get("prop_name"));
			// Repeats of the same name keep it, and a different name clears the result and stops
			// the scan. For example, flagged rows a, a give "a"; a, b give null; and no flagged
			// rows also give null.
			if (js_field == null || prop.equals(js_field)) {
				js_field = prop;
				continue;
			}
			js_field = null;
			break;
		}
		return js_field;
	}

}
