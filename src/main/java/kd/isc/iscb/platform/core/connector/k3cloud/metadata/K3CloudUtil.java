/*
 * Holds the shared K3Cloud WebAPI plumbing. It builds the base service URL from a connection
 * config and assembles the login arguments. getRequestParams wraps any parameter list in the kdsvc
 * request body that the other K3 classes send. getMetaList pages through the form metadata list.
 */
package kd.isc.iscb.platform.core.connector.k3cloud.metadata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.platform.core.connector.k3cloud.CheckResult;
import kd.isc.iscb.platform.core.connector.k3cloud.K3CloudConstant;
import kd.isc.iscb.platform.core.connector.k3cloud.K3CloudProxyContext;
import kd.isc.iscb.platform.core.connector.k3cloud.cookie.CookieCache;
import kd.isc.iscb.platform.core.connector.k3cloud.setter.K3CloudMLStringSetter;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.NetUtil;

/** K3Cloud (星空) WebAPI basics: the service URL, the login parameters, the request envelope and the form list. */
public class K3CloudUtil {

	/** http(s)://ip:port/&lt;web app, default k3cloud&gt;/ */
	public static String generateURL(DynamicObject cfg) {
		String protocal = D.s(cfg.get("http_protocal"));
		String app = D.s(cfg.get(K3CloudConstant.WEB_APP));
		StringBuilder url = new StringBuilder(protocal == null ? "http" : protocal).append("://").append(cfg.get(K3CloudConstant.SERVER_IP));
		if (D.i(cfg.get(K3CloudConstant.SERVER_PORT)) > 0) {
			url.append(':').append(D.i(cfg.get(K3CloudConstant.SERVER_PORT)));
		}
		url.append('/').append(app == null ? "k3cloud" : app.replaceAll("^/+|/+$", ""));
		return url.append('/').toString();
	}

	/** the parameters of AuthService.ValidateUser: data center, user, password, language id */
	public static Object getParas(DynamicObject cfg) {
		return Arrays.asList(cfg.get(K3CloudConstant.DATA_CENTER), cfg.get(K3CloudConstant.USER), ConnectorUtil.getPwd(cfg),
				K3CloudMLStringSetter.getMLkay(D.s(cfg.get(K3CloudConstant.ICID))));
	}

	/** the body of a kdsvc request */
	public static Object getRequestParams(Object params) {
		// The parameters are sent as a JSON string inside the body. rid is the hash of a random
		// UUID, so it can be negative. The timestamp is in milliseconds.
		Map<String, Object> body = new HashMap<String, Object>();
		body.put("format", 1);
		body.put("useragent", "ApiClient");
		body.put("rid", UUID.randomUUID().toString().hashCode());
		body.put("parameters", Json.toString(params));
		body.put("timestamp", System.currentTimeMillis());
		body.put("v", "1.0");
		return body;
	}

	/** the bill forms of the system (BOS_FormMetadata via ExecuteBillQuery), as entities */
	@SuppressWarnings("unchecked")
	public static Map<String, MetaType> getMetaList(K3CloudProxyContext ctx) {
		// Reads pages of 2000 rows from StartRow and stops at the first page with fewer rows. A
		// total that is an exact multiple of 2000 therefore costs one extra empty request, and a
		// non-list reply counts as an empty page. The TreeMap keeps form ids sorted and drops
		// duplicates.
		String url = ctx.getRemoteURL() + K3CloudConstant.GETMEATELISTTYAPI;
		Map<String, MetaType> list = new TreeMap<String, MetaType>();
		int start = 0;
		int limit = 2000;
		while (true) {
			Map<String, Object> param = new HashMap<String, Object>();
			param.put("FormId", "BOS_FormMetadata");
			param.put("FieldKeys", "FID");
			param.put("FilterString", "FMODELTYPEID in (100, 400)");
			param.put("StartRow", start);
			param.put("Limit", limit);
			List<Object> params = new ArrayList<Object>(1);
			params.add(param);
			Object r = new CheckResult(ctx, params, url).check(NetUtil.asyncHttpInvoke(url, getRequestParams(params), CookieCache.get(ctx.getConfig())));
			List<List<Object>> rows = r instanceof List ? (List<List<Object>>) r : new ArrayList<List<Object>>();
			for (List<Object> row : rows) {
				if (!row.isEmpty() && D.s(row.get(0)) != null) {
					list.put(D.s(row.get(0)), MetaType.ENTITY);
				}
			}
			if (rows.size() < limit) {
				return list;
			}
			start += limit;
		}
	}
}
