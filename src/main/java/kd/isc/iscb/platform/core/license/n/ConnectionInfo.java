/*
 * Immutable record of one loaded connection: its identity, creation time, assigned license serial
 * and ConnectionState. Only GroupInfo.addConnection can construct it, and it passes the owning
 * group. State checks use that group to reach the tenant's current license status through group,
 * account and tenant.
 */
package kd.isc.iscb.platform.core.license.n;

import java.util.Date;

public class ConnectionInfo {

	private GroupInfo group;

	private long id;

	private String type;

	private String number;

	private String name;

	/**
	 * Serial taken from the tenant when the state is yes, and 0 for free and no. Once a group's
	 * budget is used up, later paid connections record the group's last serial, so several
	 * connections can share one.
	 */
	private int licenseSN;

	private Date createTime;

	private ConnectionState state;

	ConnectionInfo(long id, String type, String number, String name, ConnectionState state, Date createTime, int licenseSN, GroupInfo group) {
		this.id = id;
		this.type = type;
		this.number = number;
		this.name = name;
		this.state = state;
		this.group = group;
		this.createTime = createTime;
		this.licenseSN = licenseSN;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public int getLicenseSN() {
		return licenseSN;
	}

	public GroupInfo getGroup() {
		return group;
	}

	public long getId() {
		return id;
	}

	public String getType() {
		return type;
	}

	public String getNumber() {
		return number;
	}

	public String getName() {
		return name;
	}

	public ConnectionState getState() {
		return state;
	}

	/**
	 * Delegates to the state, so a yes connection shows "expired" whenever the tenant reports its
	 * license invalid.
	 */
	public String getStateString() {
		return state.toString(this);
	}

	/**
	 * 是否有有效的许可
	 */
	public boolean isValid() {
		// Validity is worked out on each call rather than stored, so it follows the tenant's
		// license without reloading the connection.
		return state.isValid(this);
	}

	@Override
	public String toString() {
		return "ConnectionInfo{" +
				"id=" + id +
				", type='" + type + '\'' +
				", number='" + number + '\'' +
				", name='" + name + '\'' +
				", licenseSN=" + licenseSN +
				", createTime=" + createTime +
				", state=" + state +
				'}';
	}
}
