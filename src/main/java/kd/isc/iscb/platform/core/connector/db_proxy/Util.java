package kd.isc.iscb.platform.core.connector.db_proxy;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Cipher;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.Json;

/**
 * Addresses and key of an ISC database proxy, like eas.Util for the EAS proxy: the URL is
 * http(s)://ip:port/isc/proxy/&lt;database&gt;?&lt;login encrypted with the key&gt;, the key is derived from the link, the
 * tenant, the account and the proxy user.
 */
class Util {

	static String generateURL(DynamicObject cfg) {
		String ip = D.s(cfg.get("server_ip"));
		if (ip == null) {
			throw new IscBizException("数据库代理的“IP或域名”没有填写。");
		}
		StringBuilder url = new StringBuilder(base(cfg)).append('/');
		String db = D.s(cfg.get("sql_database"));
		if (db != null) {
			url.append(db);
		}
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("u", cfg.get("user"));
		map.put("p", ConnectorUtil.getPwd(cfg));
		map.put("d", db);
		map.put("t", System.currentTimeMillis());
		url.append('?').append(Cipher.encrypt(Json.toString(map), generateDbKey(cfg, getUserInfo(cfg, false))));
		return url.toString();
	}

	static String generateVersionURL(DynamicObject cfg) {
		return base(cfg) + "/version";
	}

	private static String base(DynamicObject cfg) {
		String protocal = D.s(cfg.getString("http_protocal"));
		return (protocal == null ? "http" : protocal) + "://" + cfg.get("server_ip") + ':' + D.i(cfg.get("server_port")) + "/isc/proxy";
	}

	/** the host user the proxy works for (ierp_proxy_user_id), null when none is set and none is required */
	static DynamicObject getUserInfo(DynamicObject cfg, boolean required) {
		long id = cfg.getLong("ierp_proxy_user_id");
		if (id > 0) {
			return BusinessDataServiceHelper.loadSingle(id, "bos_user");
		}
		if (required) {
			throw new IscBizException("必须指定“苍穹代理用户”！");
		}
		return null;
	}

	static String generateDbKey(DynamicObject cfg, DynamicObject user) {
		StringBuilder sb = new StringBuilder();
		sb.append(cfg.get("server_ip")).append('/');
		sb.append(cfg.get("server_port")).append('/');
		sb.append(cfg.get("user")).append('/');
		sb.append(cfg.get("sql_database")).append('/');
		sb.append(cfg.getPkValue()).append('/');
		RequestContext ctx = RequestContext.get();
		sb.append(ctx.getTenantId()).append('/');
		sb.append(ctx.getAccountId());
		if (user != null) {
			sb.append('/').append(user.getPkValue());
			sb.append('/').append(user.get("password"));
		}
		return Hash.md5(sb.toString()).toUpperCase();
	}
}
