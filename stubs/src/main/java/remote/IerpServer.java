// Replacement for the open API of another Kingdee Cloud (苍穹, iERP) account, for local runs and tests: its forms are the tables of a PostgreSQL database.
package remote;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * POST /&lt;app&gt;/api/getAppToken.do {appId, appSecuret, tenantid, accountId} checks openapi_app(fappid, fsecret, ftenantid,
 * faccountid) and answers data.app_token; POST /&lt;app&gt;/api/login.do {user, apptoken, ...} checks the app token and
 * bos_user(fusername) and answers data.access_token. With the header access_token, POST
 * /&lt;app&gt;/kapi/v2/&lt;cloud app&gt;/&lt;form&gt;/&lt;query|save|delete&gt; works on the table named by the form: query
 * {column: value...} gives data.rows (the rows equal to the values) and data.totalCount; save {column: value...}
 * updates the row of the primary key given, else inserts, and gives data {id, type: INSERT|UPDATE}; delete {primary
 * key: value} gives data {id, type: DELETE|NOP}. Keys starting with $ are left out. Answers are {status, errorCode,
 * message, data}. With the access token, POST /&lt;app&gt;/isc/proxy {command, ...} is the ISC proxy's command (a link's SQL).
 */
public final class IerpServer implements HttpHandler {
	private static final Pattern CALL = Pattern.compile("/kapi/v2/\\w+/([A-Za-z_][A-Za-z0-9_]*)/(query|save|delete)$");
	private static final Pattern NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");
	private final String url;
	private final Properties props = new Properties();
	private final Map<String, String> appTokens = new ConcurrentHashMap<String, String>(), accessTokens = new ConcurrentHashMap<String, String>();

	private IerpServer(String url) {
		this.url = url;
		props.setProperty("user", "postgres"); // the URL's user and password win
		props.setProperty("password", "");
		props.setProperty("stringtype", "unspecified");
	}

	/** java remote.IerpServer [port, default 8091] [JDBC URL of its PostgreSQL database] */
	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("ierp.port", "8091"));
		start(port, args.length > 1 ? args[1] : System.getProperty("ierp.db", "jdbc:postgresql://localhost:5432/ierp"));
		System.out.println("iERP open API on http://localhost:" + port + "/ierp/");
	}

	/** Creates the app and user tables that are missing and serves the open API on localhost:port until stop(). */
	public static HttpServer start(int port, String jdbcUrl) throws IOException, SQLException {
		IerpServer s = new IerpServer(jdbcUrl);
		try (Connection cn = s.connect(); Statement st = cn.createStatement()) {
			st.execute("CREATE TABLE IF NOT EXISTS openapi_app (fappid varchar(100) PRIMARY KEY, fsecret varchar(100), ftenantid varchar(100), faccountid varchar(100))");
			st.execute("CREATE TABLE IF NOT EXISTS bos_user (fusername varchar(100) PRIMARY KEY)");
		}
		return Local.serve(port, s, "ierp-server");
	}

	private Connection connect() throws SQLException {
		return DriverManager.getConnection(url, props);
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, Object> answer = new LinkedHashMap<String, Object>();
		try (Connection cn = connect()) {
			Map<String, Object> body = JSON.parseObject(new String(Local.read(ex.getRequestBody()), StandardCharsets.UTF_8));
			body = body == null ? new LinkedHashMap<String, Object>() : body;
			Matcher m = CALL.matcher(path);
			Object data;
			if (path.endsWith("/isc/proxy") && accessTokens.containsKey(String.valueOf(ex.getRequestHeaders().getFirst("access_token")))) {
				respond(ex, ProxyServer.answer(cn, body)); // a link's SQL, sent as the ISC proxy's query command
				return;
			} else if (path.endsWith("/api/getAppToken.do")) {
				data = token(cn, "SELECT fappid FROM openapi_app WHERE fappid = ? AND fsecret = ? AND ftenantid = ? AND faccountid = ?", appTokens, "app_token",
						body.get("appId"), body.get("appSecuret"), body.get("tenantid"), body.get("accountId"));
			} else if (path.endsWith("/api/login.do")) {
				data = appTokens.containsKey(String.valueOf(body.get("apptoken")))
						? token(cn, "SELECT fusername FROM bos_user WHERE fusername = ?", accessTokens, "access_token", body.get("user"))
						: fail("app_token无效或已过期");
			} else if (!m.find()) {
				data = fail("没有此接口：" + path);
			} else if (!accessTokens.containsKey(String.valueOf(ex.getRequestHeaders().getFirst("access_token")))) {
				data = fail("access_token无效或已过期，请重新登录");
			} else {
				data = call(cn, m.group(1).toLowerCase(), m.group(2), body);
			}
			answer.put("status", !(data instanceof Failure));
			answer.put("errorCode", data instanceof Failure ? "400" : "0");
			answer.put("message", data instanceof Failure ? ((Failure) data).getMessage() : null);
			answer.put("data", data instanceof Failure ? null : data);
		} catch (Exception e) {
			answer.put("status", false);
			answer.put("errorCode", "500");
			answer.put("message", e.getMessage());
			answer.put("data", null);
		}
		respond(ex, answer);
	}

	private static void respond(HttpExchange ex, Map<String, Object> answer) throws IOException {
		byte[] bytes = JSON.toJSONStringWithDateFormat(answer, "yyyy-MM-dd HH:mm:ss", SerializerFeature.WriteMapNullValue).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** a new token in tokens when the query finds a row, else a failure */
	private static Object token(Connection cn, String sql, Map<String, String> tokens, String name, Object... args) throws SQLException {
		List<Map<String, Object>> found = rows(cn, sql, args);
		if (found.isEmpty()) {
			return fail("access_token".equals(name) ? "用户不存在" : "第三方应用不存在或appSecret错误");
		}
		String token = UUID.randomUUID().toString();
		tokens.put(token, String.valueOf(args[0]));
		Map<String, Object> data = new LinkedHashMap<String, Object>();
		data.put(name, token);
		data.put("expire_time", System.currentTimeMillis() + 7200000L);
		data.put("success", true);
		return data;
	}

	private static Object call(Connection cn, String table, String op, Map<String, Object> body) throws SQLException {
		List<String> cols = new ArrayList<String>();
		List<Object> args = new ArrayList<Object>();
		for (Map.Entry<String, Object> e : body.entrySet()) {
			if (!e.getKey().startsWith("$")) {
				if (!NAME.matcher(e.getKey()).matches()) {
					return fail("字段名不合法：" + e.getKey());
				}
				cols.add(e.getKey().toLowerCase());
				args.add(e.getValue() == null ? null : String.valueOf(e.getValue()));
			}
		}
		Map<String, Object> data = new LinkedHashMap<String, Object>();
		if ("query".equals(op)) {
			StringBuilder sql = new StringBuilder("SELECT * FROM " + table + " WHERE true");
			for (String c : cols) {
				sql.append(" AND ").append(c).append(" = ?");
			}
			List<Map<String, Object>> rows = rows(cn, sql.toString(), args.toArray());
			data.put("rows", rows);
			data.put("totalCount", rows.size());
			return data;
		}
		String pk;
		try (ResultSet rs = cn.getMetaData().getPrimaryKeys(null, cn.getSchema(), table)) {
			pk = rs.next() ? rs.getString("COLUMN_NAME") : "id";
		}
		int at = cols.indexOf(pk);
		Object id = at < 0 ? null : args.get(at);
		if ("delete".equals(op)) {
			data.put("id", id);
			data.put("type", id != null && update(cn, "DELETE FROM " + table + " WHERE " + pk + " = ?", id) > 0 ? "DELETE" : "NOP");
			return data;
		}
		StringBuilder set = new StringBuilder();
		for (String c : cols) {
			set.append(set.length() == 0 ? "" : ", ").append(c).append(" = ?");
		}
		List<Object> upd = new ArrayList<Object>(args);
		upd.add(id);
		if (id != null && !cols.isEmpty() && update(cn, "UPDATE " + table + " SET " + set + " WHERE " + pk + " = ?", upd.toArray()) > 0) {
			data.put("id", id);
			data.put("type", "UPDATE");
			return data;
		}
		String marks = String.join(", ", java.util.Collections.nCopies(cols.size(), "?"));
		String sql = cols.isEmpty() ? "INSERT INTO " + table + " DEFAULT VALUES RETURNING " + pk
				: "INSERT INTO " + table + " (" + String.join(", ", cols) + ") VALUES (" + marks + ") RETURNING " + pk;
		data.put("id", rows(cn, sql, args.toArray()).get(0).get(pk));
		data.put("type", "INSERT");
		return data;
	}

	private static List<Map<String, Object>> rows(Connection cn, String sql, Object... args) throws SQLException {
		try (PreparedStatement ps = cn.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++) {
				ps.setString(i + 1, args[i] == null ? null : String.valueOf(args[i]));
			}
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					Map<String, Object> row = new LinkedHashMap<String, Object>();
					for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
						row.put(rs.getMetaData().getColumnName(i), rs.getObject(i));
					}
					list.add(row);
				}
			}
			return list;
		}
	}

	private static int update(Connection cn, String sql, Object... args) throws SQLException {
		try (PreparedStatement ps = cn.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++) {
				ps.setString(i + 1, args[i] == null ? null : String.valueOf(args[i]));
			}
			return ps.executeUpdate();
		}
	}

	private static final class Failure extends RuntimeException {
		private static final long serialVersionUID = 1L;

		Failure(String message) {
			super(message);
		}
	}

	private static Failure fail(String message) {
		return new Failure(message);
	}
}
