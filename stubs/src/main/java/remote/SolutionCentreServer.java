// Replacement for the maker's solution resource centre (the cloud the solution jobs call), for local runs and tests: serves its categories, solutions, resources and images from a PostgreSQL database and checks each request's HMAC-SHA256 signature.
package remote;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * The centre's tables (created when missing): rc_solution_category, rc_solution, its resources
 * rc_solution_mr / rc_solution_rr (rows of a solution by solution_id, in seq order),
 * rc_connection_type and rc_image (path, data). Every column of a row is answered as a field of
 * the same name; request parameters that name a column filter the rows by it.
 * <p>
 * GET /kapi/v2/kdec/iscb/&lt;form&gt;/&lt;query&gt;?appId&amp;timestamp&amp;signatureNonce&amp;signature&amp;parameters=a,b&amp;a=..&amp;b=..
 * is signed by hex HMAC-SHA256("a=..&amp;b=.." + timestamp + signatureNonce) with the app's secret and
 * answers {status, data:{rows}}; POST /kapi/v2/kdec/iscb/download/image {"path"} carries the same
 * values as headers, signed over its body, and answers the image's bytes.
 */
public class SolutionCentreServer {

	private static final String BASE = "/kapi/v2/kdec/iscb/";
	private static final String[] DDL = {
			"CREATE TABLE IF NOT EXISTS rc_solution_category (id bigint PRIMARY KEY, number varchar(100), name varchar(200),"
					+ " parent_id varchar(30) DEFAULT '0', logo varchar(500))",
			"CREATE TABLE IF NOT EXISTS rc_solution (id bigint PRIMARY KEY, number varchar(100), name varchar(200),"
					+ " version varchar(50), parent bigint, logo varchar(500), description text, detail_tag text)",
			"CREATE TABLE IF NOT EXISTS rc_solution_mr (solution_id bigint, seq int, main_res_type varchar(100),"
					+ " main_res_pk varchar(50), main_res_number varchar(100), main_res_name varchar(200),"
					+ " main_res_time timestamp, main_res_content_tag text, main_res_size bigint)",
			"CREATE TABLE IF NOT EXISTS rc_solution_rr (solution_id bigint, seq int, ref_res_type varchar(100),"
					+ " ref_res_pk varchar(50), ref_res_number varchar(100), ref_res_name varchar(200),"
					+ " ref_res_time timestamp, ref_res_content_tag text, ref_res_size bigint)",
			"CREATE TABLE IF NOT EXISTS rc_connection_type (id bigint PRIMARY KEY, number varchar(100), name varchar(200),"
					+ " enable boolean, factory_class varchar(200), test_script_tag text, invoke_script_tag text,"
					+ " kdec_is_shared varchar(1) DEFAULT '1')",
			"CREATE TABLE IF NOT EXISTS rc_image (path varchar(500) PRIMARY KEY, data bytea)" };

	private final String jdbcUrl;
	private final String appId;
	private final String secret;
	private final HttpServer http;

	private SolutionCentreServer(int port, String jdbcUrl, String appId, String secret) throws IOException {
		this.jdbcUrl = jdbcUrl;
		this.appId = appId;
		this.secret = secret;
		this.http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		http.createContext(BASE, this::handle);
		http.setExecutor(Executors.newFixedThreadPool(4));
	}

	/** Creates the missing tables and serves http://localhost:&lt;port&gt;/kapi/ (port 0: any free port). */
	public static SolutionCentreServer start(int port, String jdbcUrl, String appId, String secret) throws IOException, SQLException {
		SolutionCentreServer s = new SolutionCentreServer(port, jdbcUrl, appId, secret);
		try (Connection cn = s.connect(); Statement st = cn.createStatement()) {
			for (String ddl : DDL) {
				st.execute(ddl);
			}
		}
		s.http.start();
		return s;
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
		((java.util.concurrent.ExecutorService) http.getExecutor()).shutdown();
	}

	/** Arguments: port, JDBC URL, app id, app secret (else -Dremote.solution.port/.db/.app/.secret). */
	public static void main(String[] args) throws Exception {
		String port = args.length > 0 ? args[0] : System.getProperty("remote.solution.port", "8090");
		String db = args.length > 1 ? args[1] : System.getProperty("remote.solution.db", "jdbc:postgresql://localhost:5432/iscb_rc");
		String app = args.length > 2 ? args[2] : System.getProperty("remote.solution.app", "iscb_local");
		String key = args.length > 3 ? args[3] : System.getProperty("remote.solution.secret");
		if (key == null) {
			throw new IllegalArgumentException("usage: SolutionCentreServer <port> <jdbc url> <app id> <app secret>");
		}
		SolutionCentreServer s = start(Integer.parseInt(port), db, app, key);
		System.out.println("solution resource centre on http://localhost:" + s.getPort() + "/ (app " + app + ", database " + db + ")");
	}

	private Connection connect() throws SQLException {
		return DriverManager.getConnection(jdbcUrl, System.getProperty("remote.db.user", "postgres"),
				System.getProperty("remote.db.password", ""));
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String op = ex.getRequestURI().getPath().substring(BASE.length());
			if ("POST".equals(ex.getRequestMethod()) && "download/image".equals(op)) {
				byte[] body = Local.read(ex.getRequestBody());
				String text = new String(body, StandardCharsets.UTF_8);
				if (!signed(ex.getRequestHeaders().getFirst("appId"), text, ex.getRequestHeaders().getFirst("timestamp"),
						ex.getRequestHeaders().getFirst("signatureNonce"), ex.getRequestHeaders().getFirst("signature"))) {
					send(ex, 401, "application/json", refusal());
					return;
				}
				byte[] image = image(String.valueOf(JSON.parseObject(text).get("path")));
				send(ex, image == null ? 404 : 200, "application/octet-stream", image == null ? new byte[0] : image);
			} else if ("GET".equals(ex.getRequestMethod())) {
				Map<String, String> q = parseQuery(ex.getRequestURI().getRawQuery());
				if (!signed(q.get("appId"), queryString(q), q.get("timestamp"), q.get("signatureNonce"), q.get("signature"))) {
					send(ex, 200, "application/json", refusal());
					return;
				}
				Map<String, Object> data = new LinkedHashMap<>();
				data.put("rows", query(op, q));
				Map<String, Object> answer = new LinkedHashMap<>();
				answer.put("status", Boolean.TRUE);
				answer.put("data", data);
				send(ex, 200, "application/json", JSON.toJSONString(answer).getBytes(StandardCharsets.UTF_8));
			} else {
				send(ex, 404, "application/json", answer(false, "no such service: " + op));
			}
		} catch (Exception e) {
			send(ex, 500, "application/json", answer(false, String.valueOf(e)));
		}
	}

	private List<Map<String, Object>> query(String op, Map<String, String> q) throws SQLException {
		try (Connection cn = connect()) {
			switch (op) {
			case "isc_solution_category/query_solution_category_list":
				List<Map<String, Object>> rows = select(cn, "rc_solution_category", q);
				for (Map<String, Object> row : rows) {
					row.put("parent", row.get("parent_id"));
				}
				return rows;
			case "isc_solution_center/query_solution_list":
				return select(cn, "rc_solution", q);
			case "isc_connection_type/query_connection_type_list":
				return select(cn, "rc_connection_type", q);
			case "isc_solution_center/query_resources_by_number":
				List<Map<String, Object>> solutions = select(cn, "rc_solution", q);
				for (Map<String, Object> s : solutions) {
					s.put("main_resources", entries(cn, "rc_solution_mr", s.get("id")));
					s.put("ref_resources", entries(cn, "rc_solution_rr", s.get("id")));
				}
				return solutions;
			default:
				throw new IllegalArgumentException("no such service: " + op);
			}
		}
	}

	/** The rows of a table, filtered by the signed parameters that name its columns, one page (pageSize, pageNo). */
	private static List<Map<String, Object>> select(Connection cn, String table, Map<String, String> q) throws SQLException {
		Set<String> columns = new HashSet<>();
		try (Statement st = cn.createStatement(); ResultSet rs = st.executeQuery("SELECT * FROM " + table + " WHERE 1 = 0")) {
			ResultSetMetaData md = rs.getMetaData();
			for (int i = 1; i <= md.getColumnCount(); i++) {
				columns.add(md.getColumnName(i).toLowerCase());
			}
		}
		StringBuilder sql = new StringBuilder("SELECT * FROM " + table + " WHERE 1 = 1");
		List<Object> params = new ArrayList<>();
		for (String name : signedNames(q)) {
			if (columns.contains(name)) {
				sql.append(" AND CAST(").append(name).append(" AS varchar) = ?");
				params.add(q.get(name));
			}
		}
		int size = Integer.parseInt(q.getOrDefault("pageSize", "200"));
		int page = Integer.parseInt(q.getOrDefault("pageNo", "1"));
		sql.append(" ORDER BY id LIMIT ? OFFSET ?");
		params.add(size);
		params.add((page - 1) * size);
		return rows(cn, sql.toString(), params.toArray());
	}

	private static List<Map<String, Object>> entries(Connection cn, String table, Object solutionId) throws SQLException {
		List<Map<String, Object>> rows = rows(cn, "SELECT * FROM " + table + " WHERE solution_id = ? ORDER BY seq", solutionId);
		for (Map<String, Object> row : rows) {
			row.remove("solution_id");
			row.remove("seq");
		}
		return rows;
	}

	private static List<Map<String, Object>> rows(Connection cn, String sql, Object... params) throws SQLException {
		try (PreparedStatement ps = cn.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
			List<Map<String, Object>> rows = new ArrayList<>();
			try (ResultSet rs = ps.executeQuery()) {
				ResultSetMetaData md = rs.getMetaData();
				while (rs.next()) {
					Map<String, Object> row = new LinkedHashMap<>();
					for (int i = 1; i <= md.getColumnCount(); i++) {
						row.put(md.getColumnLabel(i).toLowerCase(), rs.getObject(i));
					}
					rows.add(row);
				}
			}
			return rows;
		}
	}

	private byte[] image(String path) throws SQLException {
		try (Connection cn = connect(); PreparedStatement ps = cn.prepareStatement("SELECT data FROM rc_image WHERE path = ?")) {
			ps.setString(1, path);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getBytes(1) : null;
			}
		}
	}

	/** The app is known and the signature is hex HMAC-SHA256(text + timestamp + nonce) with its secret. */
	private boolean signed(String app, String text, String timestamp, String nonce, String signature) throws Exception {
		if (!appId.equals(app) || timestamp == null || nonce == null || signature == null) {
			return false;
		}
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
		StringBuilder hex = new StringBuilder();
		for (byte b : mac.doFinal((text + timestamp + nonce).getBytes(StandardCharsets.UTF_8))) {
			hex.append(String.format("%02x", b));
		}
		return MessageDigest.isEqual(hex.toString().getBytes(StandardCharsets.UTF_8), signature.getBytes(StandardCharsets.UTF_8));
	}

	/** The names listed in "parameters", in their order. */
	private static List<String> signedNames(Map<String, String> q) {
		List<String> names = new ArrayList<>();
		String list = q.get("parameters");
		if (list != null && !list.isEmpty()) {
			for (String name : list.split(",")) {
				names.add(name.trim());
			}
		}
		return names;
	}

	/** The signed text of a GET: name=value of the names in "parameters", joined by '&amp;'. */
	private static String queryString(Map<String, String> q) {
		StringBuilder sb = new StringBuilder();
		for (String name : signedNames(q)) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(name).append('=').append(q.get(name));
		}
		return sb.toString();
	}

	private static Map<String, String> parseQuery(String raw) throws IOException {
		Map<String, String> q = new LinkedHashMap<>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
				q.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return q;
	}

	private static byte[] refusal() {
		return answer(false, "签名校验失败：应用不存在或签名不正确。");
	}

	private static byte[] answer(boolean status, String message) {
		Map<String, Object> answer = new LinkedHashMap<>();
		answer.put("status", status);
		answer.put("message", message);
		return JSON.toJSONString(answer).getBytes(StandardCharsets.UTF_8);
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
