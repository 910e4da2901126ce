// Stand-in for the host platform's API (kd.bos): JDBC connections to the host database and thread-bound transaction scopes.
package kd.bos.db.tx;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.context.HostSettings;

/**
 * Settings: iscb.db.url (default jdbc:postgresql://localhost:5432/iscb), iscb.db.user (postgres), iscb.db.password (empty).
 * Outside a transaction scope (and under notSupported) a connection is auto-commit (commit/rollback do nothing then) and
 * its close() gives it back to a small pool; inside required/requiresNew every connection is the scope's one (not
 * auto-commit; close/commit/rollback on it do nothing, the scope's handle decides).
 */
public class TX {
	private static final ThreadLocal<TXHandle> TOP = new ThreadLocal<>();
	private static final ConcurrentLinkedDeque<Connection> IDLE = new ConcurrentLinkedDeque<>();

	public static TXHandle required() {
		TXHandle top = TOP.get();
		return push(top != null && top.transactional ? new TXHandle(true, false, top) : new TXHandle(true, true, top));
	}

	public static TXHandle requiresNew() {
		return push(new TXHandle(true, true, TOP.get()));
	}

	public static TXHandle notSupported() {
		return push(new TXHandle(false, true, TOP.get()));
	}

	private static TXHandle push(TXHandle h) {
		TOP.set(h);
		return h;
	}

	static void pop(TXHandle h) {
		if (TOP.get() == h) {
			TOP.set(h.outer);
		}
	}

	public static Connection getConnection(String route, boolean readOnly) {
		TXHandle top = TOP.get();
		while (top != null && top.transactional && !top.owner) {
			top = top.outer;
		}
		if (top == null || !top.transactional) {
			return pooled();
		}
		try {
			if (top.cn == null) {
				top.cn = take();
				top.cn.setAutoCommit(false);
			}
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
		return wrap(top.cn, true);
	}

	public static Connection getConnection(String route, boolean readOnly, String[] tables) {
		return getConnection(route, readOnly);
	}

	/** A connection outside every transaction scope (auto-commit). */
	public static Connection __getAloneConnection(String route, boolean readOnly, String table) {
		return pooled();
	}

	private static Connection pooled() {
		return wrap(take(), false);
	}

	private static Connection take() {
		Connection c;
		try {
			while ((c = IDLE.pollFirst()) != null) {
				if (c.isValid(2)) {
					return c;
				}
				c.close();
			}
			java.util.Properties p = new java.util.Properties();
			p.setProperty("user", HostSettings.get("iscb.db.user", "postgres"));
			p.setProperty("password", HostSettings.get("iscb.db.password", ""));
			// text parameters typed by the server, as the host's database layer compares an id column with a text value
			p.setProperty("stringtype", "unspecified");
			return DriverManager.getConnection(HostSettings.get("iscb.db.url", "jdbc:postgresql://localhost:5432/iscb"), p);
		} catch (SQLException e) {
			throw new IllegalStateException("cannot connect to the host database: " + e.getMessage(), e);
		}
	}

	static void release(Connection c) {
		try {
			if (!c.getAutoCommit()) {
				c.rollback();
				c.setAutoCommit(true);
			}
			if (IDLE.size() < 16) {
				IDLE.addFirst(c);
			} else {
				c.close();
			}
		} catch (SQLException e) {
			try {
				c.close();
			} catch (SQLException ignored) {
				// already broken
			}
		}
	}

	private static Connection wrap(Connection real, boolean inTx) {
		boolean[] closed = new boolean[1];
		InvocationHandler h = (proxy, m, args) -> {
			String n = m.getName();
			if (n.equals("close")) {
				if (!closed[0] && !inTx) {
					release(real);
				}
				closed[0] = true;
				return null;
			}
			if (n.equals("isClosed")) {
				return closed[0] || real.isClosed();
			}
			if (inTx && (n.equals("commit") || n.equals("rollback") && (args == null || args.length == 0)
					|| n.equals("setAutoCommit"))) {
				return null;
			}
			if (!inTx && (n.equals("commit") || n.equals("rollback") && (args == null || args.length == 0)) && real.getAutoCommit()) {
				return null; // as the host's connections: nothing to end while auto-commit
			}
			if (n.equals("unwrap") && args[0] == Connection.class) {
				return real;
			}
			if (closed[0]) {
				throw new SQLException("connection is closed");
			}
			Object r = invoke(real, m, args);
			return r instanceof Statement && !(r instanceof PreparedStatement) ? translating((Statement) r) : r;
		};
		return (Connection) Proxy.newProxyInstance(TX.class.getClassLoader(), new Class<?>[] { Connection.class }, h);
	}

	/** Statements of a plain createStatement() get their SQL text translated like prepared ones. */
	private static Statement translating(Statement real) {
		InvocationHandler h = (proxy, m, args) -> invoke(real, m, args);
		return (Statement) Proxy.newProxyInstance(TX.class.getClassLoader(), new Class<?>[] { Statement.class }, h);
	}

	private static Object invoke(Object real, Method m, Object[] args) throws Throwable {
		if (args != null && args.length > 0 && args[0] instanceof String && !m.getName().startsWith("set")) {
			args[0] = toPostgreSql((String) args[0]);
		}
		try {
			return m.invoke(real, args);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}

	private static final Pattern TOP_N = Pattern.compile("^\\s*select\\s+top\\s+(\\d+)\\s", Pattern.CASE_INSENSITIVE);

	private static final Pattern USER_TABLES = Pattern.compile("\\bKSQL_USERTABLES\\b", Pattern.CASE_INSENSITIVE);

	/**
	 * The host's SQL dialect to PostgreSQL: a leading "SELECT TOP n ..." becomes "SELECT ... LIMIT n"; the catalog view
	 * KSQL_USERTABLES (KSQL_TABNAME: upper-case table names) becomes a query of information_schema.
	 */
	static String toPostgreSql(String sql) {
		Matcher t = TOP_N.matcher(sql);
		sql = t.find() ? "SELECT " + sql.substring(t.end()) + " LIMIT " + t.group(1) : sql;
		return USER_TABLES.matcher(sql).replaceAll("(SELECT upper(table_name) AS ksql_tabname FROM information_schema.tables"
				+ " WHERE table_schema = current_schema()) ksql_usertables");
	}
}
