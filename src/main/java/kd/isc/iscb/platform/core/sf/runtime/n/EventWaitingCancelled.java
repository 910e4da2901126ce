/*
 * Listener that deletes the waiting-signal rows of one activity, matched by the process instance
 * id (parsed as a long) and the activity id, on an ISCB connection.
 */
package kd.isc.iscb.platform.core.sf.runtime.n;

import java.sql.Connection;
import java.sql.Types;
import java.util.Arrays;

import kd.bos.db.tx.TX;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.plugin.Listener;

/** When a waiting node is terminated, its waiting signal is dropped. */
public class EventWaitingCancelled implements Listener {
	/**
	 * Stateless shared instance; the private constructor keeps INS the only one.
	 */
	public static final EventWaitingCancelled INS = new EventWaitingCancelled();

	private EventWaitingCancelled() {
	}

	@Override
	public void execute(Execution e) {
		Connection cn = TX.getConnection("ISCB", false);
		try {
			DbUtil.executeUpdate(cn, "DELETE FROM t_isc_sf_waiting_signal WHERE fservice_process_id=? AND factivity_id=?",
					Arrays.asList(Long.parseLong(e.getRuntime().getId()), e.getId()),
					Arrays.asList(Types.BIGINT, Types.VARCHAR));
		} finally {
			// The connection is closed even when the delete throws.
			DbUtil.close(cn, true);
		}
	}
}
