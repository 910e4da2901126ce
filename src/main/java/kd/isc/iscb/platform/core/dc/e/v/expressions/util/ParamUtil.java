/*
 * Reads the source record's primary key value, using the key name the transformer supplies, and
 * throws a business exception when that value is null. It can also prefix the value with the
 * transformer's ssid.
 */
package kd.isc.iscb.platform.core.dc.e.v.expressions.util;

import java.util.Map;

import kd.isc.iscb.platform.core.dc.meta.DataCopyTransformer;
import kd.isc.iscb.util.except.IscBizException;

public class ParamUtil {

	public static Object getSoid(DataCopyTransformer param, Map<String, Object> src) {
		String pk = param.getSourcePrimaryKey();
		Object soid = src.get(pk);
		if (soid == null) {
			throw new IscBizException("源单没有提供主键（" + pk + "）值！");
		}
		return soid;
	}

	/**
	 * Joins the two with a comma, e.g. ssid "S1" and key 42 give "S1,42". It throws in the same
	 * way when the key is absent.
	 */
	public static String getSsidPlusSoid(DataCopyTransformer param, Map<String, Object> src) {
		Object soid = getSoid(param, src);
		return param.getSsid() + "," + soid;
	}
}
