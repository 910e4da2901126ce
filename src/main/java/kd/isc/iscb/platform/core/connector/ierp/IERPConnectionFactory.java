package kd.isc.iscb.platform.core.connector.ierp;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.AbstractRemoteContextProxy;
import kd.isc.iscb.platform.core.connector.ConnectionFactory;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.HttpConnectionFactory;
import kd.isc.iscb.util.connector.client.RemoteSystem;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.NetUtil;

/**
 * Connection type "ierp": an account of another Kingdee Cloud (苍穹) tenant over its open API. A call logs in as a
 * third-party application (appid, appsecret, tenant, account, user of the link): getAppToken.do, then login.do for
 * the access token, then POSTs the service (an open API path) with the token.
 */
public class IERPConnectionFactory implements ConnectionFactory, HttpConnectionFactory {

	@Override
	public ConnectionWrapper create(DynamicObject cfg) {
		return new ConnectionWrapper(this, cfg) {
			/** SQL as the proxy's query command, posted to the account's /isc/proxy like a service call */
			@Override
			public ObjectReader<DataRow> executeQuery(String sql, List<Object> values, List<Integer> types) {
				final ConnectionWrapper cn = this;
				return DbUtil.executeQuery(RemoteSystem.getConnection(new AbstractRemoteContextProxy(getConfig()) {
					@Override
					public String getRemoteURL() {
						return getHttpURL(cfg) + "/isc/proxy";
					}

					@Override
					public Object invoke(Map<String, Object> data) {
						return loadResult(callService(cn, getRemoteURL(), data, null));
					}
				}), sql, values, types);
			}
		};
	}

	@Override
	public String getHttpURL(DynamicObject cfg) {
		String protocal = D.s(cfg.get("http_protocal"));
		String app = D.s(cfg.get("web_app"));
		return (protocal == null ? "http" : protocal) + "://" + cfg.get("server_ip") + ':' + D.i(cfg.get("server_port")) + '/' + (app == null ? "ierp" : app);
	}

	@Override
	public void test(ConnectionWrapper cn) {
		cn.ensureFluidControl();
		login(cn.getConfig());
	}

	/** service: an open API path (e.g. /kapi/v2/...) of the remote account; params: its JSON body */
	@Override
	public Object callService(ConnectionWrapper cn, String service, Map<String, Object> params, String proxyUser) {
		cn.ensureFluidControl();
		final String token = login(cn.getConfig());
		String url = service.startsWith("http") ? service : getHttpURL(cn.getConfig()) + (service.startsWith("/") ? "" : "/") + service;
		return NetUtil.httpInvoke(url, params, "UTF-8", new NetUtil.ConnectionDecorator() {
			@Override
			public void beforeSubmit(HttpURLConnection http) {
				http.setRequestProperty("access_token", token);
			}

			@Override
			public void afterSubmit(HttpURLConnection http) {
			}
		});
	}

	private String login(DynamicObject cfg) {
		String base = getHttpURL(cfg);
		Map<String, Object> app = new HashMap<String, Object>();
		app.put("appId", cfg.get("appid"));
		app.put("appSecuret", cfg.get("appsecret"));
		app.put("tenantid", cfg.get("tenant"));
		app.put("accountId", cfg.get("account"));
		String appToken = token(NetUtil.httpInvoke(base + "/api/getAppToken.do", app), "app_token");
		Map<String, Object> user = new HashMap<String, Object>();
		user.put("user", cfg.get("user"));
		user.put("usertype", "UserName");
		user.put("apptoken", appToken);
		user.put("tenantid", cfg.get("tenant"));
		user.put("accountId", cfg.get("account"));
		String language = D.s(cfg.get("icid"));
		user.put("language", language == null ? "zh_CN" : language);
		return token(NetUtil.httpInvoke(base + "/api/login.do", user), "access_token");
	}

	@SuppressWarnings("unchecked")
	private static String token(Object result, String name) {
		Map<String, Object> r = result instanceof Map ? (Map<String, Object>) result : null;
		Object data = r == null ? null : r.get("data");
		String token = data instanceof Map ? D.s(((Map<String, Object>) data).get(name)) : null;
		if (token == null) {
			throw new IscBizException("登录苍穹失败：" + result);
		}
		return token;
	}
}
