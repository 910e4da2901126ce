/*
 * Holds one tenant's license data (version, expiry date, licensed connection count and file type),
 * merged from the license service and the MC product info, and keeps it current by rescheduling
 * itself. getTask creates one task per tenant on first use, reads the data at once and schedules
 * the first run after 120 seconds. Each run re-reads the data, rebuilds the tenant cache if expiry
 * or count differ, and reschedules after 1800 seconds. Only the task held in tasks keeps running,
 * so after clear() a scheduled task stops at its next run.
 */
package kd.isc.iscb.platform.core.license.n;

import java.util.Collections;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.isc.iscb.platform.core.task.LightTask;
import kd.isc.iscb.platform.core.task.ScheduleManager;
import kd.isc.iscb.util.data.ReadLockFreeMap;
import kd.isc.iscb.util.dt.D;

final class LicenseTask implements LightTask {

	private String id = UUID.randomUUID().toString();
	private String tenantId;
	private String version = "1.0";
	/**
	 * Defaults until a successful read: an expiry in the past and zero licenses. Later reads keep
	 * the previous value when a source returns null or a non-positive count.
	 */
	private String expiredDate = "1999-12-31 23:59:59";
	private int licenseCount = 0;
	private String fileType = "未知";
	private Map<String,Object> productInfoFromMC = Collections.emptyMap();

	private LicenseTask(String tenantId) {
		this.tenantId = tenantId;
	}

	public String getId() {
		return id;
	}

	public String getTenantId() {
		return tenantId;
	}

	public String getVersion() {
		return version;
	}

	public String getExpiredDate() {
		return expiredDate;
	}

	public int getLicenseCount() {
		return licenseCount;
	}

	public String getFileType() {
		return fileType;
	}

	@Override
	public String toString() {
		return "LicenseTask " + tenantId;
	}

	@Override
	public void run() {
		if (tasks.get(tenantId) == this) {
			// 只有在任务列表中的任务才重复执行
			try {
				refreshLicense();
				refreshTenant();
			} catch (Throwable e) {
				logger.warn("刷新许可信息失败", e);
			}
			// Rescheduled even when the refresh fails, so an error is retried 1800 seconds later.
			submit(1800);
		}
	}

	private void refreshTenant() {
		TenantInfo tenant = LicenseCache.getTenant();
		// Rebuilds only when the cached tenant holds different figures; getTenant may itself build
		// a tenant if none is cached.
		if (!expiredDate.equals(tenant.getExpiredDate())
				|| licenseCount != tenant.getTotalLicenseCount()) {
			// 到期时间和总许可数发生了变化，需要重刷缓存
			LicenseCache.refreshTenant2();
		}
	}

	private void submit(int seconds) {
		ScheduleManager.submit(this, seconds);
	}

	/**
	 * The MC info must be fetched first because the count and expiry steps read productInfoFromMC.
	 * The version must be read before the count, which checks it.
	 */
	private void refreshLicense() {
		getLicenseInfoFromMC();
		refreshVersion();
		refreshLicenseCount();
		refreshProductInfo();
	}

	private void getLicenseInfoFromMC() {
		this.productInfoFromMC = MCLicenseUtil.getProductInfo();
	}

	private void refreshProductInfo() {
		Map<String, String> productInfo = LicenseServiceHelper.getProductInfo();
		logger.info("LicenseServiceHelper.getProductInfo()返回值: " + productInfo);
		if (productInfo != null) {
			String s = D.s(productInfo.get("expdate"));
			// Keeps the later of the service and MC expiry dates. If either is missing or the
			// comparison fails, the service value is used as is.
			s = compareToExpdateFromMC(s);
			if (s != null) {
				expiredDate = s;
			}

			s = D.s(productInfo.get("type"));
			if (s != null) {
				fileType = s;
			}
		}
	}

	private String compareToExpdateFromMC(String s) {
		try {
			String t = MCLicenseUtil.getExpireDate(productInfoFromMC);
			if (t != null && s != null) {
				if (D.t(t).after(D.t(s))) {
					s = t;//取最晚
				}
			}
			logger.info("MC中集成云许可的过期时间是：" + t);
		} catch (Exception e) {
			logger.warn("与从MC中获取的过期时间比较失败", e);
		}
		return s;
	}

	private void refreshLicenseCount() {
		int mode = LicenseServiceHelper.getModeType();
		logger.info("LicenseServiceHelper.getModeType返回值是: " + mode);
		// In mode 3 with version 1.0, the count comes from the isc_license_count system property,
		// and 10000 is used when that yields zero or less.
		if (mode == 3 && "1.0".equals(version)) {
			// 通过JVM参数isc_license_count控制最大授权数量
			int count = D.i(System.getProperty("isc_license_count"));
			licenseCount = count <= 0 ? 10000 : count;
		} else {

			int totalNumber = LicenseServiceHelper.getTotalNumber(41);
			int mcLicenseNum = MCLicenseUtil.getLicenseNum(productInfoFromMC);
			logger.info("LicenseServiceHelper.getTotalNumber返回值是: " + totalNumber + ", MC获取值是：" + mcLicenseNum);
			// Otherwise the larger of the service total and the MC count is taken: for example 0
			// and 50 give 50, while 0 and 0 leave the previous count unchanged.
			int max = Math.max(totalNumber, mcLicenseNum);
			if (max > 0) {
				licenseCount = max;
			}
		}
	}

	private void refreshVersion() {
		String s = D.s(LicenseServiceHelper.getProductVersion());
		logger.info("LicenseServiceHelper.getProductVersion返回值: " + s);
		if (s != null) {
			version = s;
		}
	}

	/**
	 * The first call for a tenant reads the license data at once, so forceRefresh only matters for
	 * an existing task.
	 */
	static LicenseTask getTask(boolean forceRefresh) {
		RequestContext ctx = RequestContext.get();
		String tenantId = ctx.getTenantId();
		LicenseTask task = tasks.get(tenantId);
		if (task == null) {
			task = new LicenseTask(tenantId);
			task.refreshLicense();
			tasks.put(tenantId, task);
			task.submit(120);
		} else if (forceRefresh) {
			task.refreshLicense();
		}
		return task;
	}

	public static void clear() {
		tasks.clear();
	}

	/**
	 * Maps tenant id to its single scheduled task; being in this map is what keeps a task
	 * rescheduling.
	 */
	private static final Map<String, LicenseTask> tasks = new ReadLockFreeMap<String, LicenseTask>();
	private static final Log logger = LogFactory.getLog(LicenseTask.class);
}
