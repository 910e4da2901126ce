/*
 * Holds one account's connections within a tenant, sorted into license groups by category.
 * LicenseCache builds it through TenantInfo and then calls getOrCreateGroup for each loaded
 * connection. Groups are keyed by GroupCategory and kept in the order they were first created, and
 * the lookups by connection id scan them in that order.
 */
package kd.isc.iscb.platform.core.license.n;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class AccountInfo {

	private TenantInfo tenant;

	private String accountId;

	private String accountName;

	/**
	 * One group per category; the LinkedHashMap keeps the order in which categories were first met
	 * during loading.
	 */
	private Map<GroupCategory, GroupInfo> groups = new LinkedHashMap<GroupCategory, GroupInfo>();

	public AccountInfo(TenantInfo tenant, String accountId, String accountName) {
		this.tenant = tenant;
		this.accountId = accountId;
		this.accountName = accountName;
	}

	public TenantInfo getTenant() {
		return tenant;
	}

	public String getAccountId() {
		return accountId;
	}

	public String getAccountName() {
		return accountName;
	}

	public Map<GroupCategory, GroupInfo> getGroups() {
		return Collections.unmodifiableMap(groups);
	}

	/**
	 * The category comes from the connection type, the MQ flag and this account's id. The group is
	 * created on first use, so later connections of the same category share its license budget.
	 */
	GroupInfo getOrCreateGroup(String connectionType, boolean isMQ) {
		GroupCategory category = GroupCategory.getCategory(connectionType, isMQ, accountId);
		GroupInfo group = groups.get(category);
		if (group == null) {
			group = new GroupInfo(this, category);
			groups.put(category, group);
		}

		return group;
	}

	/**
	 * Returns the first non-MQ connection with this id, or null. MQ groups answer null here, so
	 * ids from the MQ table are never matched by this lookup.
	 */
	public ConnectionInfo getSystemConnection(long connectionId) {
		for (GroupInfo g : groups.values()) {
			ConnectionInfo cn = g.getSystemConnection(connectionId);
			if (cn != null) {
				return cn;
			}
		}
		return null;
	}

	public ConnectionInfo getMqConnection(long connectionId) {
		for (GroupInfo g : groups.values()) {
			ConnectionInfo cn = g.getMqConnection(connectionId);
			if (cn != null) {
				return cn;
			}
		}
		return null;
	}
}
