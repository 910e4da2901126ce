// Stand-in for the host platform's API (kd.bos): a thread-bound transaction scope; close() commits unless markRollback() was called.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

public class TXHandle implements AutoCloseable {
	final boolean transactional;
	final boolean owner; // false when joining an outer transaction (TX.required)
	final TXHandle outer;
	Connection cn;
	boolean rollback, closed;

	TXHandle(boolean transactional, boolean owner, TXHandle outer) {
		this.transactional = transactional;
		this.owner = owner;
		this.outer = outer;
	}

	public void commit() {
		finish(false);
	}

	public void markRollback() {
		rollback = true;
		if (!owner && outer != null) {
			outer.markRollback();
		}
	}

	@Override
	public void close() {
		finish(rollback);
	}

	private void finish(boolean undo) {
		if (closed) {
			return;
		}
		closed = true;
		TX.pop(this);
		if (cn != null && owner) {
			try {
				if (undo) {
					cn.rollback();
				} else {
					cn.commit();
				}
			} catch (SQLException e) {
				throw new IllegalStateException("transaction " + (undo ? "rollback" : "commit") + " failed", e);
			} finally {
				TX.release(cn);
				cn = null;
			}
		}
	}
}
