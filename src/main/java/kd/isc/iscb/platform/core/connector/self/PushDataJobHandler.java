/*
 * Drains the event queue table. Events in state R are read oldest first and claimed by a
 * conditional update to P, then pushed; each ends in S, or in F with the error text. SCHEDULED
 * holds the accounts that have a task submitted or running in this JVM, and AGAIN holds accounts
 * that received new events meanwhile. dataArrived, the task loop and finished() keep at most one
 * task per account.
 */
package kd.isc.iscb.platform.core.connector.self;

import java.sql.Connection;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.db.tx.TX;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.task.ScheduleManager;
import kd.isc.iscb.platform.core.task.Task;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * Pushes the stored host events (T_ISCB_CON_EVT_QUE, state R) of an account to their triggers through
 * {@link SelfEventPusher}: one task per account runs shortly after new events arrive, claims each event (state P),
 * and sets it to S when delivered or F with the error.
 */
public class PushDataJobHandler {

	private static final Log LOG = LogFactory.getLog(PushDataJobHandler.class);
	private static final String QUE = "T_ISCB_CON_EVT_QUE";
	/**
	 * PAGE is the most rows read per query. Both sets are read and changed only under the class
	 * lock.
	 */
	private static final int PAGE = 200;
	private static final Set<String> SCHEDULED = new HashSet<String>();
	private static final Set<String> AGAIN = new HashSet<String>();

	/** new events to push (or events set back to R) in the current account */
	public static void dataArrived() {
		// The first call for an account submits a task with the argument 1. Later calls made while
		// that task is scheduled only mark AGAIN, so the running task makes another pass.
		String account = RequestContext.get().getAccountId();
		synchronized (PushDataJobHandler.class) {
			if (!SCHEDULED.add(account)) {
				AGAIN.add(account);
				return;
			}
		}
		ScheduleManager.submit(new PushTask(account), 1);
	}

	private static final class PushTask implements Task {
		private final String account;

		PushTask(String account) {
			this.account = account;
		}

		@Override
		public String getId() {
			return "ISC_SELF_EVT_PUSH:" + account;
		}

		@Override
		public void run() {
			try {
				// AGAIN is cleared before reading, so events that arrive during a pass set it
				// again and force one more pass. The inner loop keeps reading while a full page
				// comes back.
				do {
					synchronized (PushDataJobHandler.class) {
						AGAIN.remove(account);
					}
					while (pushPage() == PAGE) {
						// next page
					}
				} while (!finished());
			} catch (Throwable e) {
				LOG.warn("推送单据事件失败，账套：" + account, e);
				// After a failure, a new task is submitted only if AGAIN was set; the account then
				// stays in SCHEDULED for that task. Otherwise it leaves SCHEDULED, and the next
				// dataArrived starts over.
				if (!finished()) {
					ScheduleManager.submit(new PushTask(account), 1);
				}
			}
		}

		/**
		 * Consumes the AGAIN flag and returns false, or else removes the account from SCHEDULED
		 * and returns true, all under the same lock.
		 */
		private boolean finished() {
			synchronized (PushDataJobHandler.class) {
				if (AGAIN.remove(account)) {
					return false;
				}
				SCHEDULED.remove(account);
				return true;
			}
		}
	}

	/** pushes the oldest ready events; returns how many were read */
	private static int pushPage() {
		Connection cn = TX.getConnection("ISCB", false);
		try {
			List<DataRow> rows = new ArrayList<DataRow>();
			ObjectReader<DataRow> reader = DbUtil.executeQuery(cn, "SELECT fid, fisc_hub, ftrigger_type, ftrigger_id, fdata FROM " + QUE
					+ " WHERE fstate = 'R' ORDER BY fcreated_time", Collections.emptyList(), Collections.<Integer> emptyList());
			try {
				DataRow r;
				// The reader is closed before any event is pushed, so the updates run on the same
				// connection with no cursor left open.
				while (rows.size() < PAGE && (r = reader.read()) != null) {
					rows.add(r);
				}
			} finally {
				DbUtil.close(reader);
			}
			// Returns the number of rows read, not the number pushed. Rows claimed by another node
			// still count, so a full page of 200 causes another read.
			int n = rows.size();
			for (DataRow r : rows) {
				push(cn, r);
			}
			return n;
		} finally {
			DbUtil.close(cn);
		}
	}

	private static void push(Connection cn, DataRow row) {
		String id = D.s(row.get("fid"));
		// The R-to-P update is the claim; 0 updated rows means the event is no longer in R.
		if (setState(cn, id, "R", "P", null) == 0) {
			return; // taken by another node
		}
		try {
			new SelfEventPusher().push(cn, D.s(row.get("fisc_hub")), D.s(row.get("ftrigger_type")), D.s(row.get("ftrigger_id")), values(D.s(row.get("fdata"))));
			setState(cn, id, "P", "S", null);
		} catch (Throwable e) {
			LOG.warn("推送单据事件失败，事件id：" + id, e);
			// Any Throwable marks the event F. Because only R rows are read, a failed event is not
			// retried by this handler.
			setState(cn, id, "P", "F", StringUtil.toString(e));
		}
	}

	@SuppressWarnings("unchecked")
	private static Collection<Map<String, Object>> values(String data) {
		// A JSON list is used as it is, a single object is wrapped in a one-element list, and null
		// data gives an empty collection.
		Object o = data == null ? null : Json.toObject(data);
		if (o instanceof List) {
			return (List<Map<String, Object>>) o;
		}
		return o == null ? Collections.<Map<String, Object>> emptyList() : Collections.singletonList((Map<String, Object>) o);
	}

	private static int setState(Connection cn, String id, String from, String to, String error) {
		// Updates only a row still in the expected from-state, and returns the affected row count.
		return DbUtil.executeUpdate(cn, "UPDATE " + QUE + " SET fstate = ?, ferror = ?, fmodified_time = ? WHERE fid = ? AND fstate = ?",
				Arrays.asList(to, error, System.currentTimeMillis(), id, from), Arrays.asList(Types.VARCHAR, Types.CLOB, Types.BIGINT, Types.VARCHAR, Types.VARCHAR));
	}
}
