/*
 * Three license states of a connection, each deciding validity and display text from the
 * connection itself. free is always valid and no never is. yes defers to the tenant's license
 * validity at call time and shows "expired" when that check fails.
 */
package kd.isc.iscb.platform.core.license.n;

public enum ConnectionState {

	/**
	 * 免费
	 */
	free {
		@Override
		public boolean isValid(ConnectionInfo cn) {
			return true;
		}

		@Override
		public String toString(ConnectionInfo cn) {
			return name();
		}
	},

	/**
	 * 已占用许可
	 */
	yes {
		@Override
		public boolean isValid(ConnectionInfo cn) {
			// Walks from connection to group, account and tenant, so the answer changes with the
			// tenant's license.
			return cn.getGroup().getAccount().getTenant().isLicenseValid();
		}

		@Override
		public String toString(ConnectionInfo cn) {
			return isValid(cn) ? name() : "expired";
		}
	},

	/**
	 * 未占用许可
	 */
	no {
		@Override
		public boolean isValid(ConnectionInfo cn) {
			return false;
		}

		@Override
		public String toString(ConnectionInfo cn) {
			return name();
		}
	};

	/**
	 * 是否有有效的许可
	 */
	public abstract boolean isValid(ConnectionInfo cn);

	/**
	 * 状态的字符串表示
	 */
	public abstract String toString(ConnectionInfo cn);
}
