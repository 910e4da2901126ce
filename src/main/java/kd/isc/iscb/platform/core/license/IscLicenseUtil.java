/*
 * Checks whether whitelisted resources and integration connections are licensed for the account in
 * the current request context. Resource checks delegate to cached IscWhiteListItem entries.
 * Connection checks read the tenant snapshot held by LicenseCache, find the account and then the
 * system or MQ connection. On a miss they reload the whole tenant once through refreshLicense,
 * which throws rather than return null. refreshCache reloads the local snapshot and broadcasts the
 * same reload to other iscb nodes.
 */
package kd.isc.iscb.platform.core.license;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mq.broadcast.BroadcastService;
import kd.isc.iscb.platform.core.connector.ConnectorError;
import kd.isc.iscb.platform.core.license.n.AccountInfo;
import kd.isc.iscb.platform.core.license.n.ConnectionInfo;
import kd.isc.iscb.platform.core.license.n.LicenseCache;
import kd.isc.iscb.platform.core.license.n.TenantInfo;
import kd.isc.iscb.platform.core.license.n.TenantSnapshot;
import kd.isc.iscb.util.dt.D;

public class IscLicenseUtil {

	/**
	 * The whitelist entry is found by the entity's type name and its id, and a missing entry means
	 * unlicensed. Passing res lets the entry hash this object directly instead of loading the
	 * resource again.
	 */
	public static boolean resHasLicense(DynamicObject res) {
		String type = res.getDataEntityType().getName();
		long id = D.l(res.get("id"));
		IscWhiteListItem item = IscWhiteListItem.get(type, id);
		if (item == null) {
			return false;
		}
		return item.isValid(res);
	}

	/**
	 * Same lookup by type and id, but when validity is not yet cached the entry loads the resource
	 * itself.
	 */
	public static boolean resHasLicense(String type, long id) {
		IscWhiteListItem item = IscWhiteListItem.get(type, id);
		if (item == null) {
			return false;
		}
		return item.isValid();
	}

	/**
	 * Mirrors hasLicense but searches the account's MQ connections instead of system connections,
	 * and does no type or number check.
	 */
	public static boolean mqHasLicense(long connectionId) {
		RequestContext current = RequestContext.get();
		TenantInfo tenant = LicenseCache.getTenant();
		String accountId = current.getAccountId();
		AccountInfo account = tenant.getAccount(accountId);
		ConnectionInfo cn = account == null ? null : account.getMqConnection(connectionId);
		if (cn == null) {// 尝试从元数据拉取一次，避免缓存中还没有该连接的授权信息
			cn = refreshLicense(connectionId, accountId, true);
		}
		// cn cannot be null here, because refreshLicense throws instead of returning null.
		return cn.isValid();
	}

	/**
	 * 验证连接对应账套的授权信息是否有效，处理顺序
	 * <ol>
	 * <li>获取内存中的租户信息并找到连接对应的账套</li>
	 * <li>从账套下获取对应连接信息判断该连接是否已授权</li>
	 * <li>如果内存中没有该连接信息，则从元数据拉取一次该连接的授权信息</li>
	 * </ol>
	 * 为了提升性能，某些函数场景使用{@link #refreshCache()}手动维护缓存
	 */
	public static boolean hasLicense(long connectionId) {
		return hasLicense(connectionId, null, null, null);
	}

	/**
	 * 验证连接对应账套的授权信息是否有效，处理顺序
	 * <ol>
	 * <li>获取内存中的租户信息并找到连接对应的账套</li>
	 * <li>从账套下获取对应连接信息判断该连接是否已授权</li>
	 * <li>如果内存中没有该连接信息，则从元数据拉取一次该连接的授权信息</li>
	 * <li>如果传入了连接的名称、类型参数，且所传连接类型与真实连接类型不一致时抛异常</li>
	 * </ol>
	 * 为了提升性能，某些函数场景使用{@link #refreshCache()}手动维护缓存
	 *
	 * @param name         可以传null
	 * @param type         可以传null
	 */
	public static boolean hasLicense(long connectionId, String name, String number, String type) {
		// The account comes from the calling thread's request context, so the same connection id
		// can give different answers for different accounts.
		RequestContext current = RequestContext.get();
		TenantInfo tenant = LicenseCache.getTenant();
		String accountId = current.getAccountId();
		AccountInfo account = tenant.getAccount(accountId);
		ConnectionInfo cn = account == null ? null : account.getSystemConnection(connectionId);
		if (cn == null) {// 尝试从元数据拉取一次，避免缓存中还没有该连接的授权信息
			cn = refreshLicense(connectionId, accountId, false);
		}
		// Runs only when type is given. Both type and number must then equal the real connection's
		// values, so a matching type with a different number still throws.
		if (type != null && !(cn.getType().equals(type) && cn.getNumber().equals(number))) {
			throw ConnectorError.CONNECTION_TYPE_NOT_MATCHED.create(name, number, type, cn.getName(), cn.getNumber(),
					cn.getType());
		}
		return cn.isValid();
	}

	/**
	 * Reloads the entire tenant through refreshTenant2, not a single connection, then repeats the
	 * account and connection lookup. A missing account and a missing connection both raise
	 * IllegalArgumentException, so callers never get null.
	 */
	private static ConnectionInfo refreshLicense(long connectionId, String accountId, boolean isMQ) {
		TenantInfo tenant = LicenseCache.refreshTenant2();
		AccountInfo account = tenant.getAccount(accountId);
		if (account == null) {
			throw new IllegalArgumentException("当前账套下没有找到任何连接的配置信息！");
		}
		ConnectionInfo cn = isMQ ? account.getMqConnection(connectionId) : account.getSystemConnection(connectionId);
		if (cn == null) {
			throw new IllegalArgumentException("当前账套下没有找到连接(" + connectionId + " )的配置信息！");
		}
		return cn;
	}

	/**
	 * 判断当前租户是否有空闲licence数量。 <br>
	 * 注意，如果在循环中调用此方法来决定创建连接，请使用{@link #refreshCache()}手动刷新缓存
	 */
	public static boolean hasUnusedLicenseCount() {
		// Reads the cached tenant, so the count does not reflect connections created since the
		// last refresh.
		return LicenseCache.getTenant().getUnusedLicenseCount() > 0;
	}

	public static TenantInfo getTenantLicenseInfo() {
		return LicenseCache.getTenant();
	}

	/**
	 * 刷新缓存并广播到所有部署了iscb的集群节点
	 */
	public static void refreshCache() {
		// The local reload happens first. The broadcast then asks iscb nodes to run
		// LicenseCache.refreshTenantForMQ with this tenant id and account id.
		LicenseCache.refreshTenant();
		RequestContext ctx = RequestContext.get();
		BroadcastService.broadcastMessageWithApp("iscb", LicenseCache.class.getName(), "refreshTenantForMQ",
				new String[] { ctx.getTenantId(), ctx.getAccountId() });
	}

	/**
	 * 输出租户授权信息
	 */
	public static void printTenantLicenseInfo() {
		TenantSnapshot.getInstance().printSnapshot();
	}
}
