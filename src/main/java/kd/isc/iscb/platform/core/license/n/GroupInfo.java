/*
 * Tracks one category's connections within an account and fixes each connection's license state as
 * it is added. addConnection asks the category whether the type is free. If not, deductLicense
 * draws a serial from the tenant while the group is under its category budget, and after that
 * later paid connections reuse the last serial. States are fixed at insertion, so the order of
 * additions (oldest first in LicenseCache) decides which connections get licenses.
 */
package kd.isc.iscb.platform.core.license.n;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class GroupInfo {

	private GroupCategory category;

	private AccountInfo account;

	/**
	 * Number of serials this group has actually drawn from the tenant; it is compared against the
	 * category budget.
	 */
	private int usedLicenseCount;

	// 本次加载分配的许可序号
	private int lastLicenseSN = -1;

	private Map<Long, ConnectionInfo> connections = new LinkedHashMap<Long, ConnectionInfo>();

	public GroupInfo(AccountInfo account, GroupCategory category) {
		this.category = category;
		this.account = account;

		usedLicenseCount = 0;
	}

	public GroupCategory getCategory() {
		return category;
	}

	public AccountInfo getAccount() {
		return account;
	}

	/**
	 * 已占用许可数量
	 */
	public int getUsedLicenseCount() {
		return usedLicenseCount;
	}

	/**
	 * 免费连接数量
	 */
	public int getFreeConnectionCount() {
		ConnectionState target = ConnectionState.free;
		return count(target);
	}

	/**
	 * 未占用许可连接数量
	 */
	public int getWithoutLicenseConnectionCount() {
		ConnectionState target = ConnectionState.no;
		return count(target);
	}

	/**
	 * 已占用许可连接数量
	 */
	public int getWithLicenseConnectionCount() {
		ConnectionState target = ConnectionState.yes;
		return count(target);
	}

	/**
	 * 连接总数
	 */
	public int getConnectionCount() {
		return connections.size();
	}

	/**
	 * Linear scan over the stored states, which are fixed at insertion. A yes connection is
	 * counted here even if the tenant's license has since lapsed.
	 */
	private int count(ConnectionState target) {
		int count = 0;
		for (ConnectionInfo cn : connections.values()) {
			if (cn.getState() == target) {
				count++;
			}
		}
		return count;
	}

	void addConnection(long id, String type, String number, String name, Date createTime) {
		ConnectionState state = calcState(type);
		// Example with a budget of 1: the first paid connection draws serial n, and later paid
		// ones in the group also record n. free and no connections record 0.
		int licenseSN = state == ConnectionState.yes ? lastLicenseSN : 0;
		ConnectionInfo cn = new ConnectionInfo(id, type, number, name, state, createTime, licenseSN, this);
		// A repeated id replaces the earlier map entry, while usedLicenseCount keeps the count
		// from both additions.
		connections.put(id, cn);
	}

	public Map<Long, ConnectionInfo> getConnections() {
		return Collections.unmodifiableMap(connections);
	}

	private ConnectionState calcState(String type) {
		return category.isFree(type)
				? ConnectionState.free
				: deductLicense() ? ConnectionState.yes : ConnectionState.no;
	}

	/**
	 * Returns true either after drawing a new serial or, once the budget is used up, without
	 * drawing one. It returns false only when the group is under budget and the tenant gives a
	 * negative serial.
	 */
	private boolean deductLicense() {

		if (usedLicenseCount < category.maxLicenseBudgetCount(this)) {
			// 未达到最大限制时，从租户上扣减许可

			int sn = account.getTenant().deductLicense();
			if (sn < 0) {
				return false;
			}

			lastLicenseSN = sn;
			usedLicenseCount++;
		}

		return true;
	}

	/**
	 * MQ groups answer only getMqConnection and the others only getSystemConnection, so the same
	 * id in both tables is resolved by which lookup the caller uses.
	 */
	public ConnectionInfo getSystemConnection(long connectionId) {
		return category.isMQ() ? null : connections.get(connectionId);
	}

	public ConnectionInfo getMqConnection(long connectionId) {
		return category.isMQ() ? connections.get(connectionId) : null;
	}
}
