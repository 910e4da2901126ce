/*
 * Builds and caches, per tenant, a TenantInfo listing every connection of every account of that
 * tenant with its license state. createTenant switches the request context to each account in turn
 * and loads its database links and MQ servers. It then sorts all rows by creation time and feeds
 * them oldest first through AccountInfo and GroupInfo, so earlier connections win licenses when
 * they run short. The cache is keyed by the current context's tenant id: getTenant fills it
 * lazily, the refresh methods replace the entry, and LicenseTask triggers rebuilds when license
 * figures change.
 */
package kd.isc.iscb.platform.core.license.n;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.factory.FactoryManager;
import kd.isc.iscb.platform.core.task.LightTask;
import kd.isc.iscb.platform.core.task.LightTaskManager;
import kd.isc.iscb.platform.core.util.ContextUtil;
import kd.isc.iscb.util.data.ReadLockFreeMap;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

public class LicenseCache {

	/**
	 * Builds without forcing, so an existing LicenseTask is reused as it stands and per-account
	 * load errors are only logged.
	 */
	public static TenantInfo getTenant() {
		String tenantId = RequestContext.get().getTenantId();
		TenantInfo tenant = tenants.get(tenantId);
		if (tenant == null) {
			tenant = createTenant(false);
			tenants.put(tenantId, tenant);
		}
		return tenant;
	}

	/**
	 * Forced rebuild: an existing license task re-reads its data, and a failure to load the
	 * caller's own account is thrown instead of logged.
	 */
	public static TenantInfo refreshTenant() {
		String tenantId = RequestContext.get().getTenantId();
		TenantInfo tenant = createTenant(true);
		tenants.put(tenantId, tenant);
		return tenant;
	}

	/**
	 * Unforced rebuild that always replaces the cached entry; LicenseTask calls it when expiry or
	 * count no longer match.
	 */
	public static TenantInfo refreshTenant2() {
		String tenantId = RequestContext.get().getTenantId();
		TenantInfo tenant = createTenant(false);
		tenants.put(tenantId, tenant);
		return tenant;
	}

	/**
	 * Runs refreshTenant2 on a background light task, and each submission gets a fresh random id.
	 */
	public static void asyncRefreshTenant() {
		LightTaskManager.submit(new LightTask() {

			private String id = UUID.randomUUID().toString();

			@Override
			public String getId() {
				return id;
			}

			@Override
			public void run() {
				refreshTenant2();
			}
		});
	}
	
	/**
	 * Restores a context for the given tenant and account on the calling thread, then submits the
	 * asynchronous refresh.
	 */
	public static void refreshTenantForMQ(String tenant, String account) {
		final RequestContext ctx = ContextUtil.createRequestContext(account, tenant);
		RequestContextCreator.restoreForMQ(ctx);
		
		asyncRefreshTenant();
	}

	public static void clear() {
		tenants.clear();
	}

	private static TenantInfo createTenant(boolean forceRefresh) {
		RequestContext current = RequestContext.get();
		List<Map<String, Object>> list = loadAllConnections(current, forceRefresh);
		// The tenant is built from the license task before the loop, because each addConnection
		// may deduct a license from it.
		TenantInfo tenant = new TenantInfo(LicenseTask.getTask(forceRefresh));
		for (Map<?, ?> item : list) {
			String accountId = (String) item.get(ACCOUNT_ID);
			String accountName = (String) item.get(ACCOUNT_NAME);
			AccountInfo c = tenant.getOrCreateAccount(accountId, accountName);

			// The casts rely on every row coming from toMap, which always sets isMQ and id.
			boolean isMQ = (Boolean) item.get(IS_MQ);
			String type = (String)item.get(TYPE);
			GroupInfo group = c.getOrCreateGroup(type, isMQ);

			long id = (Long) item.get(ID);
			String number = (String) item.get(NUMBER);
			String name = (String) item.get("name");
			Date createTime = D.t(item.get(CREATE_TIME));
			group.addConnection(id, type, number, name, createTime);
		}
		return tenant;
	}

	/**
	 * 加载所有数据中心的所有连接配置信息
	 *
	 * @return List of {@link Map}
	 */
	private static List<Map<String, Object>> loadAllConnections(RequestContext current, boolean forceRefresh) {
		try {
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			String tenantId = current.getTenantId();
			// Only accounts of the current tenant are loaded. isSelf marks the caller's own
			// account, whose load errors are rethrown on a forced refresh.
			for (Account c : AccountUtils.getAllAccountsOfCurrentEnv()) {
				if (tenantId.equals(c.getTenantId())) {
					loadConnections(list, c, forceRefresh, current.getAccountId().equals(c.getAccountId()));
				}
			}
			// Oldest first, so license assignment in createTenant follows creation order;
			// createtime values are compared as longs.
			list.sort(new Comparator<Map<String, Object>>() {
				@Override
				public int compare(Map<String, Object> o1, Map<String, Object> o2) {
					long a = D.l(o1.get(CREATE_TIME));
					long b = D.l(o2.get(CREATE_TIME));
					return Long.compare(a, b);
				}
			});
			return list;
		} finally {
			// loadConnections switches the thread's context for each account, and restoring here
			// returns the caller to its own context even after an exception.
			RequestContextCreator.restoreForMQ(current);
		}
	}

	private static void loadConnections(List<Map<String, Object>> list, Account c, boolean forceRefresh, boolean isSelf) {
		final RequestContext ctx = ContextUtil.createRequestContext(c.getAccountId(), c.getTenantId());
		// The queries run under the account's own context so they read that account's data.
		RequestContextCreator.restoreForMQ(ctx);
		try {
			// Connections come from two tables: database links, whose type is in database_type,
			// and MQ servers, whose type is in type.
			for (DynamicObject object : BusinessDataServiceHelper.load("isc_database_link", ID_CREATETIME_DATABASE_TYPE_NUMBER_NAME, null)) {
				list.add(toMap(c, object, false));
			}
			for (DynamicObject object : BusinessDataServiceHelper.load("isc_mq_server", ID_CREATETIME_TYPE_NUMBER_NAME, null)) {
				list.add(toMap(c, object, true));
			}
			FactoryManager.resetEnvironment();
		} catch (Exception e) {
			// 强制刷新当前数据中心时直接抛出错误，否则只记录日志
			if (forceRefresh && isSelf) {
				String message = "数据中心名“" + c.getAccountName() + "[" + c.getAccountId() + "]”" +
						"查询连接配置出错；\r\n" +
						"如果是因为“数据中心未配置数据源”请联系运维解决，其它情况请继续分析错误堆栈详情确定原因。\r\n" +
						"原始错误信息：" + e.getMessage();
				throw new IscBizException(message, e);
			}
			// In this case the account's rows are only partly added or left out, so some or all of
			// its connections are missing from the tenant.
			logger.warn("loadConnections，数据中心名" + c.getAccountName() + "[" + c.getAccountId() + "]" + "查询连接配置出错", e);
		}
	}

	private static Map<String, Object> toMap(Account c, DynamicObject obj, boolean isMQ) {
		Map<String, Object> item = new LinkedHashMap<String, Object>();
		item.put(ID, D.l(obj.getPkValue()));
		// Puts the type column of both tables under a single TYPE key.
		item.put(TYPE, obj.getString(isMQ ? TYPE : DATABASE_TYPE));
		item.put(NUMBER, obj.getString(NUMBER));
		item.put(NAME, obj.getString(NAME));
		item.put(ACCOUNT_ID, c.getAccountId());
		item.put(ACCOUNT_NUMBER, c.getAccountNumber());
		item.put(ACCOUNT_NAME, c.getAccountName());
		item.put(IS_MQ, isMQ);
		item.put(CREATE_TIME, obj.get(CREATE_TIME));
		return item;
	}

	/**
	 * Maps tenant id to its cached TenantInfo; clear() drops every entry, so the next getTenant
	 * rebuilds.
	 */
	private static final Map<String, TenantInfo> tenants = new ReadLockFreeMap<String, TenantInfo>();
	private static final Log logger = LogFactory.getLog(LicenseCache.class);
	private static final String ACCOUNT_NUMBER = "accountNumber";
	private static final String DATABASE_TYPE = "database_type";
	private static final String ACCOUNT_ID = "accountId";
	private static final String ACCOUNT_NAME = "accountName";
	private static final String IS_MQ = "isMQ";
	private static final String TYPE = "type";
	private static final String ID = "id";
	private static final String NUMBER = "number";
	private static final String NAME = "name";
	private static final String ID_CREATETIME_TYPE_NUMBER_NAME = "id,createtime,type,number,name";
	private static final String ID_CREATETIME_DATABASE_TYPE_NUMBER_NAME = "id,createtime,database_type,number,name";
	private static final String CREATE_TIME = "createtime";

}
