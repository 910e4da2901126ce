/*
 * Builds copies of the current RequestContext with a different account, tenant or user, and
 * switches to a proxy user's context. createRequestContext only prepares a copy.
 * restoreAndGetContext looks the user up, copies the given context and activates it with
 * RequestContextCreator.restoreForMQ. Putting the previous context back is left to the caller.
 */
package kd.isc.iscb.platform.core.util;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.session.SystemPropertyUtils;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 创建和切换请求上下文.
 */
public final class ContextUtil {

	private ContextUtil() {
	}

	/**
	 * 指定数据中心的上下文 (当前上下文的副本), 不激活; 调用者用 RequestContextCreator.restoreForMQ 激活
	 */
	public static RequestContext createRequestContext(String accountId, String tenantId) {
		RequestContext ctx = RequestContext.copy(RequestContext.get());
		ctx.setAccountId(accountId);
		ctx.setTenantId(tenantId);
		return ctx;
	}

	public static RequestContext createRequestContext(String tenantId, String accountId, String userId, String userName) {
		// This overload takes tenant first, but the overload it delegates to takes account first,
		// hence the swapped arguments.
		RequestContext ctx = createRequestContext(accountId, tenantId);
		ctx.setUserId(userId);
		ctx.setUserName(userName);
		return ctx;
	}

	/**
	 * 以代理用户 (编码或 ID) 身份运行: 激活并返回新的上下文; 未指定代理用户时返回 null. 调用者随后恢复原上下文
	 */
	public static RequestContext restoreAndGetContext(RequestContext current, String proxyUser) {
		if (StringUtil.isEmpty(proxyUser)) {
			return null;
		}
		// The proxy user is matched by user number first; only when none matches and the text is 1
		// to 19 digits is it retried as a numeric id, e.g. "100234" tries number, then id.
		DynamicObject user = QueryServiceHelper.queryOne("bos_user", "id,name",
				new QFilter[] { new QFilter("number", "=", proxyUser) });
		if (user == null && proxyUser.matches("\\d{1,19}")) {
			user = QueryServiceHelper.queryOne("bos_user", "id,name",
					new QFilter[] { new QFilter("id", "=", Long.parseLong(proxyUser)) });
		}
		if (user == null) {
			throw new IscBizException("代理用户" + proxyUser + "不存在。");
		}
		RequestContext ctx = RequestContext.copy(current);
		ctx.setUserId(user.getString("id"));
		ctx.setUserName(user.getString("name"));
		RequestContextCreator.restoreForMQ(ctx);
		return ctx;
	}

	/**
	 * Reads a system property scoped to the tenant of the current thread's context.
	 */
	public static String getTenantProperty(String key) {
		return SystemPropertyUtils.getProptyByTenant(key, RequestContext.get().getTenantId());
	}
}
