/*
 * Lists the items of one K3 enumeration. It queries BOS_ASSISTANTDATA_DETAIL for FNumber and
 * FDataValue where FId equals the enum id, and returns an ENUM metadata map whose consts are
 * numbered from 1 in reply order.
 */
package kd.isc.iscb.platform.core.connector.k3cloud.metadata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.platform.core.connector.k3cloud.CheckResult;
import kd.isc.iscb.platform.core.connector.k3cloud.K3CloudConstant;
import kd.isc.iscb.platform.core.connector.k3cloud.K3CloudProxyContext;
import kd.isc.iscb.platform.core.connector.k3cloud.cookie.CookieCache;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.NetUtil;

/** A K3Cloud enumeration (BOS_ASSISTANTDATA_DETAIL items of an enum id) as enum metadata. */
public class EnumInfo {

	/** name: the enum id, or "form.field" whose last part is the enum id */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> getEnumInfo(K3CloudProxyContext ctx, String name) {
		// "a.b.X" gives "X"; a name without a dot is used whole, because lastIndexOf returns -1
		// and the substring starts at 0.
		String enumId = name.substring(name.lastIndexOf('.') + 1);
		String url = ctx.getRemoteURL() + K3CloudConstant.GETENUMAPI;
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("FormId", "BOS_ASSISTANTDATA_DETAIL");
		param.put("FieldKeys", "FNumber,FDataValue");
		// Single quotes in the id are doubled before it is placed inside the quoted filter value.
		param.put("FilterString", "FId = '" + enumId.replace("'", "''") + "'");
		List<Object> params = new ArrayList<Object>(1);
		params.add(param);
		Object r = new CheckResult(ctx, params, url).check(NetUtil.asyncHttpInvoke(url, K3CloudUtil.getRequestParams(params), CookieCache.get(ctx.getConfig())));
		List<Map<String, Object>> consts = new ArrayList<Map<String, Object>>();
		// A reply that is not a list yields an empty consts list, not an error. A row with one
		// column uses the number as its label too.
		if (r instanceof List) {
			int i = 0;
			for (List<Object> row : (List<List<Object>>) r) {
				Map<String, Object> c = new HashMap<String, Object>();
				c.put("index", ++i);
				c.put("name", D.s(row.get(0)));
				c.put("label", row.size() > 1 ? D.s(row.get(1)) : D.s(row.get(0)));
				consts.add(c);
			}
		}
		Map<String, Object> meta = new HashMap<String, Object>();
		meta.put("full_name", name);
		meta.put("name", name);
		meta.put("type", MetaType.ENUM.name());
		meta.put("title", name);
		meta.put("consts", consts);
		return meta;
	}
}
