// Stand-in for the host platform's API (kd.bos): long ids = (milliseconds since 2020 << 22) | a counter drawn in blocks from the sequence iscb_id_seq.
package kd.bos.id;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import kd.bos.db.tx.TX;

public class IDService {
	static final long EPOCH = 1577836800000L; // 2020-01-01T00:00:00Z
	static final int SHIFT = 22;
	private static final int BLOCK = 1024;
	private static final IDService INSTANCE = new IDService();
	private long next, end;

	public static IDService get() {
		return INSTANCE;
	}

	public synchronized long genLongId() {
		if (next >= end) {
			long block = nextBlock();
			next = block * BLOCK;
			end = next + BLOCK;
		}
		return (System.currentTimeMillis() - EPOCH) << SHIFT | (next++ & ((1L << SHIFT) - 1));
	}

	public long genLongId(String table, String field) {
		return genLongId();
	}

	private static long nextBlock() {
		try (Connection cn = TX.__getAloneConnection("ISCB", false, null); Statement st = cn.createStatement()) {
			st.execute("CREATE SEQUENCE IF NOT EXISTS iscb_id_seq");
			try (ResultSet rs = st.executeQuery("SELECT nextval('iscb_id_seq')")) {
				rs.next();
				return rs.getLong(1);
			}
		} catch (Exception e) {
			throw new IllegalStateException("cannot draw ids from iscb_id_seq: " + e.getMessage(), e);
		}
	}
}
