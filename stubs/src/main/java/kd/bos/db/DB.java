// Stand-in for the host platform's API (kd.bos): plain SQL against the host database and id generation.
package kd.bos.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import kd.bos.db.tx.TX;
import kd.bos.id.IDService;

public class DB {
	public static boolean execute(DBRoute route, String sql, Object[] params) {
		try (Connection cn = TX.getConnection(route.getRouteKey(), false); PreparedStatement ps = prepare(cn, sql, params)) {
			return ps.execute();
		} catch (Exception e) {
			throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
		}
	}

	public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
		try (Connection cn = TX.getConnection(route.getRouteKey(), true); PreparedStatement ps = prepare(cn, sql, params);
				ResultSet rs = ps.executeQuery()) {
			return handler.handle(rs);
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
		}
	}

	private static PreparedStatement prepare(Connection cn, String sql, Object[] params) throws Exception {
		PreparedStatement ps = cn.prepareStatement(sql);
		for (int i = 0; params != null && i < params.length; i++) {
			ps.setObject(i + 1, params[i]);
		}
		return ps;
	}

	public static long genLongId(String table) {
		return IDService.get().genLongId();
	}

	public static long genGlobalLongId() {
		return IDService.get().genLongId();
	}

	public static String genStringId(String table) {
		return Long.toString(IDService.get().genLongId(), 36).toUpperCase();
	}
}
