package kd.isc.iscb.platform.core.connector.self;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.util.except.IscBizException;

/** Host users that work is done for (proxy users), given by id, number or user name. */
public class ProxyUserUtil {

	private static final String FIELDS = "id,number,name,username";

	/** the bos_user (id, number, name, username) */
	public static DynamicObject get(String user) {
		DynamicObject u = null;
		if (user != null && user.matches("\\d{1,19}")) {
			u = QueryServiceHelper.queryOne("bos_user", FIELDS, new QFilter[] { new QFilter("id", "=", Long.parseLong(user)) });
		}
		if (u == null) {
			u = QueryServiceHelper.queryOne("bos_user", FIELDS, new QFilter[] { new QFilter("number", "=", user) });
		}
		if (u == null) {
			u = QueryServiceHelper.queryOne("bos_user", FIELDS, new QFilter[] { new QFilter("username", "=", user) });
		}
		if (u == null) {
			throw new IscBizException("代理用户" + user + "不存在。");
		}
		return u;
	}

	/** a copy of the current context (same tenant and account) running as the proxy user; not yet activated */
	public static RequestContext createRequestContext(RequestContext current, String proxyUser) {
		DynamicObject u = get(proxyUser);
		RequestContext ctx = RequestContext.copy(current);
		ctx.setUserId(u.getString("id"));
		ctx.setUserName(u.getString("name"));
		return ctx;
	}
}
