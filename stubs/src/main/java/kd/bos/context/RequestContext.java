// Stand-in for the host platform's API (kd.bos): the thread-bound request context (tenant, account, user), first built from the settings.
package kd.bos.context;

import kd.bos.lang.Lang;

public class RequestContext implements Cloneable {
	private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();
	private String tenantId = HostSettings.get("iscb.tenant", "iscb");
	private String accountId = HostSettings.get("iscb.account", "1");
	private String userId = HostSettings.get("iscb.user.id", "1");
	private String userName = HostSettings.get("iscb.user.name", "admin");
	private String traceId = Long.toHexString(System.nanoTime());

	public static RequestContext get() {
		RequestContext c = CURRENT.get();
		if (c == null) {
			c = new RequestContext();
			CURRENT.set(c);
		}
		return c;
	}

	static void set(RequestContext c) {
		CURRENT.set(c);
	}

	public RequestContext copy() {
		return copy(this);
	}

	public static RequestContext copy(RequestContext c) {
		try {
			return (RequestContext) c.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	public String getTenantId() { return tenantId; }
	public String getTenantCode() { return tenantId; }
	public String getAccountId() { return accountId; }
	public String getUserId() { return userId; }
	public long getCurrUserId() { return Long.parseLong(userId); }
	public String getUid() { return userId; }
	public String getUserOpenId() { return userId; }
	public String getUserName() { return userName; }
	/**
	 * User type, org ids, user agent and language return fixed values in this stub, unlike the
	 * platform, where they follow the signed-in user and request.
	 */
	public String getUserType() { return "1"; }
	public String getTraceId() { return traceId; }
	public String getGlobalSessionId() { return traceId; }
	public long getOrgId() { return 0L; }
	public long getLoginOrg() { return 0L; }
	public String getUserAgent() { return "iscb-host"; }
	public Lang getLang() { return Lang.zh_CN; }

	public void setTenantId(String tenantId) { this.tenantId = tenantId; }
	public void setAccountId(String accountId) { this.accountId = accountId; }
	public void setUserId(String userId) { this.userId = userId; }
	public void setUserName(String userName) { this.userName = userName; }
}
