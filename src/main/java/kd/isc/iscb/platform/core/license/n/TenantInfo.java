/*
 * Holds one tenant's license state, built from a LicenseTask: expiry deadline, main version and
 * seat counters. It also keeps the accounts created under that tenant. deductLicense moves seats
 * from unused to used, and getOrCreateAccount registers accounts in insertion order.
 */
package kd.isc.iscb.platform.core.license.n;

import java.sql.Timestamp;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.isc.iscb.util.dt.D;

public class TenantInfo {
	private String id;
	private String groupNumber;
	private String groupName;
	private String calcType;
	private String fileType;
	private String region;
	private String expiredDate;
	private String licenseVersion;
	private int licenseMainVersion;
	private int totalLicenseCount;
	private int usedLicenseCount;
	private int unusedLicenseCount;
	private long deadline;
	/**
	 * LinkedHashMap keeps accounts in creation order, and that is the order getAccounts and the
	 * snapshot logging iterate.
	 */
	private Map<String, AccountInfo> accounts = new LinkedHashMap<String, AccountInfo>();

	TenantInfo(LicenseTask task) {
		this.id = task.getTenantId();
		this.groupNumber = "PRO_ISC";
		this.groupName = "集成服务分组";
		this.calcType = "特性";
		// The deadline is the expiry time in milliseconds plus 777600000 (9 × 86400000) minus 1,
		// so it is the last millisecond before nine days past expiry.
		this.expiredDate = task.getExpiredDate();
		//在过期时间基础上增加9天
		this.deadline = D.t(expiredDate).getTime() + 777600000L  - 1L;
		this.fileType = task.getFileType();
		this.region = "集成服务云";
		this.licenseVersion = task.getVersion();
		// For example, a version of "4.2" gives main version 4. An empty or unparseable version
		// gives 3, which isNewLicense treats as old.
		try {
			this.licenseMainVersion = D.n(this.licenseVersion).intValue();
		} catch (Exception e) {
			// 为空或者异常时取3
			this.licenseMainVersion = 3;
		}
		// All seats start out unused.
		this.totalLicenseCount = this.unusedLicenseCount = task.getLicenseCount();
		this.usedLicenseCount = 0;
	}

	public int getLicenseMainVersion() {
		return this.licenseMainVersion;
	}

	/**
	 * Valid up to and including the deadline. isExpired is its exact complement at the same
	 * instant.
	 */
	public boolean isLicenseValid() {
		return System.currentTimeMillis() <= deadline;
	}

	public boolean isExpired() {
		return System.currentTimeMillis() > deadline;
	}

	/**
	 * Returns -1 and changes nothing when no seats remain. Otherwise it returns the new used
	 * count, for example 1 for the first seat taken.
	 */
	int deductLicense() {
		if (unusedLicenseCount == 0) {
			return -1;
		}
		unusedLicenseCount--;
		return ++usedLicenseCount;
	}

	/**
	 * The first call fixes the account name. Later calls with a different name return the existing
	 * account unchanged.
	 */
	AccountInfo getOrCreateAccount(String accountId, String accountName) {
		AccountInfo account = accounts.get(accountId);
		if (account == null) {
			account = new AccountInfo(this, accountId, accountName);
			accounts.put(accountId, account);
		}
		return account;
	}

	public AccountInfo getAccount(String accountId) {
		return accounts.get(accountId);
	}

	/**
	 * Null when the request's account was never registered through getOrCreateAccount.
	 */
	public AccountInfo getCurrentAccount() {
		String accountId = RequestContext.get().getAccountId();
		return getAccount(accountId);
	}

	public String getId() {
		return id;
	}

	public String getGroupNumber() {
		return groupNumber;
	}

	public String getGroupName() {
		return groupName;
	}

	public String getFileType() {
		return fileType;
	}

	public String getCalcType() {
		return calcType;
	}

	public String getRegion() {
		return region;
	}

	public long getDeadline() {
		return deadline;
	}

	public String getExpiredDate() {
		return expiredDate;
	}

	public String getLicenseVersion() {
		return licenseVersion;
	}

	public int getTotalLicenseCount() {
		return totalLicenseCount;
	}

	public int getUsedLicenseCount() {
		return usedLicenseCount;
	}

	public int getUnusedLicenseCount() {
		return unusedLicenseCount;
	}

	/**
	 * A read-only view. Accounts added later through getOrCreateAccount still show up in it.
	 */
	public Map<String, AccountInfo> getAccounts() {
		return Collections.unmodifiableMap(accounts);
	}

	/**
	 * True for main version 4 or higher.
	 */
	public boolean isNewLicense() {
		return this.licenseMainVersion>3;
	}

	public boolean hasValidLicense() {
		return this.getTotalLicenseCount() > 0 && !this.isExpired();
	}

	public Timestamp getStartTime() {
	    return START_TIME;
    }

    /**
     * Set once at class load and shared by every tenant instance.
     */
    private static final Timestamp START_TIME = new Timestamp(System.currentTimeMillis());
}
