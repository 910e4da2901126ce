// Replacement for the Kingdee K3Cloud (星空) WebAPI, for local runs and tests: its forms are the tables of a PostgreSQL database.
package remote;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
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
 * POST /&lt;app&gt;/Kingdee.BOS.WebApi.ServicesStub.&lt;service&gt;.&lt;method&gt;.common.kdsvc with {parameters: "[...]"} or {FormId, data}.
 * AuthService.ValidateUser [data centre, user, password, lcid] checks sec_user(fdatacenter, fname, fpassword) and sets the
 * cookie kdservice-sessionid. DynamicFormService ExecuteBillQuery, QueryBusinessInfo, View, Save, BatchSave, Submit,
 * Audit, UnAudit and Delete work on the table named by the FormId (field keys are its columns, a foreign key makes a
 * reference to another form, fdocumentstatus is the bill status A/B/C/D); the tables &lt;form&gt;__&lt;entry&gt; whose
 * foreign key points to the form are its entries. BOS_FormMetadata lists the forms, BOS_ASSISTANTDATA_DETAIL holds the
 * items of the enumerations (fid enum id, fnumber, fdatavalue).
 */
public final class K3CloudServer implements HttpHandler {
	private static final Pattern CALL = Pattern.compile("\\.ServicesStub\\.(\\w+)\\.(\\w+)\\.common\\.kdsvc$");
	private static final Pattern NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");
	private static final Pattern SESSION = Pattern.compile("kdservice-sessionid=([\\w-]+)");
	private final String url;
	private final Properties props = new Properties();
	private final Map<String, String> sessions = new ConcurrentHashMap<String, String>();

	private K3CloudServer(String url) {
		this.url = url;
		props.setProperty("user", "postgres"); // the URL's user and password win
		props.setProperty("password", "");
		props.setProperty("stringtype", "unspecified"); // text parameters take the column's type
	}

	/** java remote.K3CloudServer [port, default 8090] [JDBC URL of its PostgreSQL database] */
	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("k3cloud.port", "8090"));
		start(port, args.length > 1 ? args[1] : System.getProperty("k3cloud.db", "jdbc:postgresql://localhost:5432/k3cloud"));
		System.out.println("K3Cloud WebAPI on http://localhost:" + port + "/k3cloud/");
	}

	/** Creates the system tables that are missing and serves the WebAPI on localhost:port until stop(). */
	public static HttpServer start(int port, String jdbcUrl) throws IOException, SQLException {
		K3CloudServer s = new K3CloudServer(jdbcUrl);
		try (Connection cn = s.connect(); Statement st = cn.createStatement()) {
			st.execute("CREATE TABLE IF NOT EXISTS sec_user (fdatacenter varchar(100), fname varchar(100), fpassword varchar(100))");
			st.execute("CREATE TABLE IF NOT EXISTS bos_assistantdata_detail (fentryid serial PRIMARY KEY, fid varchar(100), fnumber varchar(100), fdatavalue varchar(255))");
			st.execute("CREATE OR REPLACE VIEW bos_formmetadata AS SELECT table_name::varchar AS fid, 100 AS fmodeltypeid FROM information_schema.tables"
					+ " WHERE table_schema = current_schema() AND table_type = 'BASE TABLE' AND table_name NOT LIKE '%\\_\\_%'"
					+ " AND table_name NOT IN ('sec_user', 'bos_assistantdata_detail')");
		}
		return Local.serve(port, s, "k3cloud-server");
	}

	private Connection connect() throws SQLException {
		return DriverManager.getConnection(url, props);
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		Matcher m = CALL.matcher(ex.getRequestURI().getPath());
		Object answer;
		int code = 200;
		if (!m.find()) {
			code = 404;
			answer = fail("没有此服务：" + ex.getRequestURI().getPath());
		} else {
			try {
				Map<?, ?> body = JSON.parseObject(new String(Local.read(ex.getRequestBody()), StandardCharsets.UTF_8));
				Object ps = body == null ? null : body.get("parameters");
				List<Object> params = ps instanceof String ? JSON.parseArray((String) ps) : ps instanceof List ? (List<Object>) ps : new ArrayList<Object>();
				if (ps == null && body != null && body.get("FormId") != null) { // the other body: {FormId, data}
					params = new ArrayList<Object>(java.util.Arrays.asList(body.get("FormId"), body.get("data")));
				}
				answer = "ValidateUser".equals(m.group(2)) ? login(ex, params) : call(ex, m.group(2), params);
			} catch (RuntimeException e) {
				answer = fail(String.valueOf(e));
			}
		}
		byte[] bytes = JSON.toJSONString(answer, SerializerFeature.WriteMapNullValue).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	private Object login(HttpExchange ex, List<Object> p) {
		Map<String, Object> r = new LinkedHashMap<String, Object>();
		try (Connection cn = connect()) {
			List<List<Object>> found = rows(cn, "SELECT fname FROM sec_user WHERE fdatacenter = ? AND fname = ? AND fpassword = ?",
					String.valueOf(at(p, 0)), String.valueOf(at(p, 1)), String.valueOf(at(p, 2)));
			if (found.isEmpty()) {
				r.put("Message", "用户名或密码错误！");
				r.put("LoginResultType", 0);
				return r;
			}
			String id = UUID.randomUUID().toString();
			sessions.put(id, String.valueOf(at(p, 1)));
			ex.getResponseHeaders().add("Set-Cookie", "kdservice-sessionid=" + id + "; path=/");
			r.put("Message", null);
			r.put("LoginResultType", 1);
			r.put("KDSVCSessionId", id);
			r.put("Context", Collections.singletonMap("UserName", at(p, 1)));
		} catch (SQLException e) {
			r.put("Message", e.getMessage());
			r.put("LoginResultType", -1);
		}
		return r;
	}

	private Object call(HttpExchange ex, String method, List<Object> p) {
		String cookie = ex.getRequestHeaders().getFirst("Cookie");
		Matcher s = SESSION.matcher(cookie == null ? "" : cookie);
		boolean query = "ExecuteBillQuery".equals(method);
		// Sessions stay in the map until the process stops and never time out here, unlike
		// K3Cloud, whose sessions expire and then need a new ValidateUser.
		if (!s.find() || !sessions.containsKey(s.group(1))) {
			return query ? wrap(fail("会话信息已丢失，请重新登录")) : fail("会话信息已丢失，请重新登录");
		}
		try (Connection cn = connect()) {
			cn.setAutoCommit(false);
			try {
				Object r = invoke(cn, method, p);
				cn.commit();
				return r;
			} catch (Exception e) {
				cn.rollback();
				return query ? wrap(fail(e.getMessage())) : fail(e.getMessage());
			}
		} catch (SQLException e) {
			return query ? wrap(fail(e.getMessage())) : fail(e.getMessage());
		}
	}

	@SuppressWarnings("unchecked")
	private Object invoke(Connection cn, String method, List<Object> p) throws SQLException {
		Map<String, Object> arg = (Map<String, Object>) (at(p, 0) instanceof Map ? at(p, 0) : at(p, 1));
		String form = String.valueOf(at(p, 0) instanceof Map ? arg.get("FormId") : at(p, 0));
		Map<String, Object> r = new LinkedHashMap<String, Object>();
		switch (method) {
		case "ExecuteBillQuery":
			return query(cn, form, arg);
		case "QueryBusinessInfo":
			Map<String, Object> info = new LinkedHashMap<String, Object>();
			info.put("Id", form);
			info.put("Name", Collections.singletonList(lang(form)));
			List<Object> entrys = new ArrayList<Object>();
			Entity head = entity(cn, table(form), null);
			entrys.add(head.info("FBillHead", 0));
			for (String e : entries(cn, head.table)) {
				entrys.add(entity(cn, head.table + "__" + e, head.table).info(e, 1));
			}
			info.put("Entrys", entrys);
			r.put("NeedReturnData", info);
			return ok(r, null);
		case "View":
			Entity h = entity(cn, table(form), null);
			Object id = arg.get("Id") != null && !"".equals(arg.get("Id")) ? arg.get("Id") : idByNumber(cn, h, arg.get("Number"));
			List<Map<String, Object>> bill = bills(cn, h, h.pk, id, true);
			if (bill.isEmpty()) {
				throw new IllegalArgumentException("单据（" + form + "）不存在：" + id);
			}
			r.put("Result", bill.get(0));
			return ok(r, null);
		case "Save":
			Object saved = save(cn, form, (Map<String, Object>) arg.get("Model"));
			r.put("Id", saved);
			r.put("NeedReturnData", Collections.singletonList(Collections.emptyMap()));
			return ok(r, Collections.singletonList(Collections.singletonMap("Id", saved)));
		case "BatchSave":
			List<Object> done = new ArrayList<Object>();
			for (Object model : (List<Object>) arg.get("Model")) {
				done.add(Collections.singletonMap("Id", save(cn, form, (Map<String, Object>) model)));
			}
			return ok(r, done);
		case "Submit":
		case "Audit":
		case "UnAudit":
		case "Delete":
			Entity t = entity(cn, table(form), null);
			List<Object> ids = new ArrayList<Object>();
			for (String i : String.valueOf(arg.get("Ids") == null ? "" : arg.get("Ids")).split(",")) {
				if (!i.trim().isEmpty()) {
					ids.add(i.trim());
				}
			}
			if (arg.get("Numbers") instanceof List) {
				for (Object n : (List<Object>) arg.get("Numbers")) {
					ids.add(idByNumber(cn, t, n));
				}
			}
			List<Object> acted = new ArrayList<Object>();
			for (Object i : ids) {
				act(cn, t, method, i);
				acted.add(Collections.singletonMap("Id", i));
			}
			return ok(r, acted);
		default:
			throw new IllegalArgumentException("不支持的接口：" + method);
		}
	}

	/** the rows of FieldKeys, with FilterString and OrderString as SQL ({ts'...'} is a timestamp), from StartRow, at most Limit */
	private List<List<Object>> query(Connection cn, String form, Map<String, Object> arg) throws SQLException {
		StringBuilder sql = new StringBuilder("SELECT ");
		// Each field key must be a bare column name here, so a key that follows a reference, such
		// as FMaterialId.FNumber, fails the name check, unlike K3Cloud, which reads the field of
		// the referenced form.
		for (String f : String.valueOf(arg.get("FieldKeys")).split(",")) {
			sql.append(sql.length() > 7 ? ", " : "").append(name(f.trim()));
		}
		sql.append(" FROM ").append(table(form));
		String filter = arg.get("FilterString") == null ? "" : arg.get("FilterString").toString().trim();
		if (!filter.isEmpty()) {
			sql.append(" WHERE ").append(filter.replaceAll("\\{ts\\s*'([^']*)'\\}", "timestamp '$1'").replaceAll("\\{d\\s*'([^']*)'\\}", "date '$1'"));
		}
		String order = arg.get("OrderString") == null ? "" : arg.get("OrderString").toString().trim();
		sql.append(" ORDER BY ").append(order.isEmpty() ? "1" : order);
		int limit = num(arg.get("Limit")) > 0 ? num(arg.get("Limit")) : num(arg.get("TopRowCount"));
		if (limit > 0) {
			sql.append(" LIMIT ").append(limit);
		}
		return rows(cn, sql.append(" OFFSET ").append(Math.max(0, num(arg.get("StartRow")))).toString());
	}

	/** saves a bill (an update when the model holds the primary key) and its entries; gives the bill's id */
	@SuppressWarnings("unchecked")
	private Object save(Connection cn, String form, Map<String, Object> model) throws SQLException {
		Entity h = entity(cn, table(form), null);
		List<String> entries = entries(cn, h.table);
		Object id = null;
		Map<String, Object> cols = new LinkedHashMap<String, Object>();
		Map<String, List<Map<String, Object>>> rows = new LinkedHashMap<String, List<Map<String, Object>>>();
		for (Map.Entry<String, Object> e : model.entrySet()) {
			String c = e.getKey().toLowerCase();
			if (c.equals(h.pk)) {
				id = blank(e.getValue()) ? null : e.getValue();
			} else if (entries.contains(c) && e.getValue() instanceof List) {
				rows.put(c, (List<Map<String, Object>>) e.getValue());
			} else {
				cols.put(c, h.value(cn, c, e.getValue()));
			}
		}
		if (id == null && h.names.containsKey("fdocumentstatus") && !cols.containsKey("fdocumentstatus")) {
			cols.put("fdocumentstatus", "A");
		}
		id = h.write(cn, id, cols);
		for (Map.Entry<String, List<Map<String, Object>>> e : rows.entrySet()) {
			Entity en = entity(cn, h.table + "__" + e.getKey(), h.table);
			List<Object> kept = new ArrayList<Object>();
			for (Map<String, Object> row : e.getValue()) {
				Object eid = null;
				Map<String, Object> ec = new LinkedHashMap<String, Object>();
				for (Map.Entry<String, Object> f : row.entrySet()) {
					String c = f.getKey().toLowerCase();
					if (c.equals(en.pk)) {
						eid = blank(f.getValue()) ? null : f.getValue();
					} else {
						ec.put(c, en.value(cn, c, f.getValue()));
					}
				}
				ec.put(en.parent, String.valueOf(id));
				kept.add(String.valueOf(en.write(cn, eid, ec)));
			}
			// Rows of a sent entry list that the model does not name are always deleted, and an
			// IsDeleteEntry of false in the request is ignored here, while K3Cloud keeps such rows
			// when that flag is false.
			String marks = String.join(", ", Collections.nCopies(kept.size(), "?"));
			kept.add(0, String.valueOf(id));
			update(cn, "DELETE FROM " + en.table + " WHERE " + en.parent + " = ?" + (marks.isEmpty() ? "" : " AND " + en.pk + " NOT IN (" + marks + ")"), kept.toArray());
		}
		return id;
	}

	private static void act(Connection cn, Entity t, String method, Object id) throws SQLException {
		String where = " WHERE " + t.pk + " = ?";
		// Delete removes the bill whatever its fdocumentstatus, unlike K3Cloud, which refuses to
		// delete bills that are submitted or audited.
		if ("Delete".equals(method)) {
			for (String e : entries(cn, t.table)) {
				Entity en = entity(cn, t.table + "__" + e, t.table);
				update(cn, "DELETE FROM " + en.table + " WHERE " + en.parent + " = ?", String.valueOf(id));
			}
			if (update(cn, "DELETE FROM " + t.table + where, String.valueOf(id)) == 0) {
				throw new IllegalArgumentException("单据（" + t.table + "）不存在：" + id);
			}
			return;
		}
		if (!t.names.containsKey("fdocumentstatus")) {
			throw new IllegalArgumentException("表单（" + t.table + "）没有单据状态，不能" + method);
		}
		String[] move = "Submit".equals(method) ? new String[] { "B", "A", "D" } : "Audit".equals(method) ? new String[] { "C", "B", "B" } : new String[] { "D", "C", "C" };
		if (update(cn, "UPDATE " + t.table + " SET fdocumentstatus = ?" + where + " AND fdocumentstatus IN (?, ?)", move[0], String.valueOf(id), move[1], move[2]) == 0) {
			throw new IllegalArgumentException("单据（" + t.table + "：" + id + "）不存在或其状态不允许" + method);
		}
	}

	private static Object idByNumber(Connection cn, Entity t, Object number) throws SQLException {
		String col = t.names.containsKey("fnumber") ? "fnumber" : "fbillno";
		List<List<Object>> r = rows(cn, "SELECT " + t.pk + " FROM " + t.table + " WHERE " + col + " = ?", String.valueOf(number));
		return r.isEmpty() ? null : r.get(0).get(0);
	}

	/** the rows whose column equals the value as bill data: columns, Id (the primary key); deep: references as objects, entries as lists */
	private static List<Map<String, Object>> bills(Connection cn, Entity t, String column, Object value, boolean deep) throws SQLException {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		try (PreparedStatement ps = cn.prepareStatement("SELECT * FROM " + t.table + " WHERE " + column + " = ? ORDER BY " + t.pk)) {
			ps.setString(1, value == null ? null : String.valueOf(value));
			try (ResultSet rs = ps.executeQuery()) {
				ResultSetMetaData md = rs.getMetaData();
				while (rs.next()) {
					Map<String, Object> row = new LinkedHashMap<String, Object>();
					for (int i = 1; i <= md.getColumnCount(); i++) {
						row.put(md.getColumnName(i), value(rs.getObject(i)));
					}
					row.put("Id", row.get(t.pk));
					list.add(row);
				}
			}
		}
		for (Map<String, Object> row : deep ? list : Collections.<Map<String, Object>> emptyList()) {
			for (Map.Entry<String, String> ref : t.refs.entrySet()) {
				if (row.get(ref.getKey()) != null && !ref.getValue().equals(t.head)) {
					Entity r = entity(cn, ref.getValue(), null);
					List<Map<String, Object>> found = bills(cn, r, r.pk, row.get(ref.getKey()), false);
					row.put(ref.getKey(), found.isEmpty() ? null : found.get(0));
				}
			}
			if (t.head == null) {
				for (String e : entries(cn, t.table)) {
					Entity en = entity(cn, t.table + "__" + e, t.table);
					row.put(e, bills(cn, en, en.parent, row.get(t.pk), true));
				}
			}
		}
		return list;
	}

	/** a table or an entry of a form: its columns with their types, primary key, references (column to table) */
	private static final class Entity {
		String table, head, pk, parent;
		final Map<String, String> names = new LinkedHashMap<String, String>(), refs = new LinkedHashMap<String, String>();

		Map<String, Object> info(String key, int type) {
			List<Object> fields = new ArrayList<Object>();
			for (String c : names.keySet()) {
				if (!c.equals(parent)) {
					Map<String, Object> f = new LinkedHashMap<String, Object>();
					f.put("Key", c);
					f.put("Name", Collections.singletonList(lang(names.get(c))));
					f.put("PropertyName", c);
					f.put("LookUpObjectFormId", refs.get(c));
					fields.add(f);
				}
			}
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			m.put("Key", key);
			m.put("Name", Collections.singletonList(lang(key)));
			m.put("EntityType", type);
			m.put("EntryName", key);
			m.put("TableName", table);
			m.put("PkFieldName", pk);
			m.put("Fields", fields);
			return m;
		}

		/** a model value as column text: a reference by its primary key or by the fields given, a multi-language text by its Chinese value */
		@SuppressWarnings("unchecked")
		Object value(Connection cn, String column, Object v) throws SQLException {
			if (!names.containsKey(column)) {
				throw new IllegalArgumentException("表单（" + table + "）没有字段：" + column);
			}
			if (v instanceof Map && refs.containsKey(column)) {
				Entity r = entity(cn, refs.get(column), null);
				List<Object> args = new ArrayList<Object>();
				StringBuilder sql = new StringBuilder("SELECT " + r.pk + " FROM " + r.table + " WHERE true");
				for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet()) {
					sql.append(" AND ").append(name(e.getKey())).append(" = ?");
					args.add(String.valueOf(e.getValue()));
				}
				List<List<Object>> found = rows(cn, sql.toString(), args.toArray());
				if (found.isEmpty()) {
					throw new IllegalArgumentException("基础资料（" + r.table + "）中没有 " + v);
				}
				return String.valueOf(found.get(0).get(0));
			}
			if (v instanceof List) {
				for (Map<String, Object> l : (List<Map<String, Object>>) v) {
					if ("2052".equals(String.valueOf(l.get("Key")))) {
						return String.valueOf(l.get("Value"));
					}
				}
				return ((List<Map<String, Object>>) v).isEmpty() ? null : String.valueOf(((List<Map<String, Object>>) v).get(0).get("Value"));
			}
			return v == null ? null : v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : String.valueOf(v);
		}

		/** inserts (no id) or updates the row; gives its id */
		Object write(Connection cn, Object id, Map<String, Object> cols) throws SQLException {
			List<Object> args = new ArrayList<Object>(cols.values());
			StringBuilder sql = new StringBuilder();
			for (String c : cols.keySet()) {
				sql.append(sql.length() == 0 ? "" : ", ").append(id == null ? "?" : c + " = ?");
			}
			if (id == null) {
				String text = cols.isEmpty() ? "INSERT INTO " + table + " DEFAULT VALUES RETURNING " + pk
						: "INSERT INTO " + table + " (" + String.join(", ", cols.keySet()) + ") VALUES (" + sql + ") RETURNING " + pk;
				return rows(cn, text, args.toArray()).get(0).get(0);
			}
			args.add(String.valueOf(id));
			if (!cols.isEmpty() && update(cn, "UPDATE " + table + " SET " + sql + " WHERE " + pk + " = ?", args.toArray()) == 0) {
				throw new IllegalArgumentException("单据（" + table + "）不存在：" + id);
			}
			return id;
		}
	}

	private static Entity entity(Connection cn, String table, String head) throws SQLException {
		DatabaseMetaData md = cn.getMetaData();
		Entity e = new Entity();
		e.table = table;
		e.head = head;
		try (ResultSet rs = md.getColumns(null, cn.getSchema(), table, null)) {
			while (rs.next()) {
				e.names.put(rs.getString("COLUMN_NAME"), rs.getString("REMARKS") == null ? rs.getString("COLUMN_NAME") : rs.getString("REMARKS"));
			}
		}
		if (e.names.isEmpty()) {
			throw new IllegalArgumentException("表单不存在：" + table);
		}
		try (ResultSet rs = md.getPrimaryKeys(null, cn.getSchema(), table)) {
			e.pk = rs.next() ? rs.getString("COLUMN_NAME") : e.names.keySet().iterator().next();
		}
		try (ResultSet rs = md.getImportedKeys(null, cn.getSchema(), table)) {
			while (rs.next()) {
				e.refs.put(rs.getString("FKCOLUMN_NAME"), rs.getString("PKTABLE_NAME"));
				if (rs.getString("PKTABLE_NAME").equals(head)) {
					e.parent = rs.getString("FKCOLUMN_NAME");
				}
			}
		}
		if (head != null && e.parent == null) {
			throw new IllegalArgumentException("分录表（" + table + "）没有指向 " + head + " 的外键");
		}
		return e;
	}

	/** the entry keys of a form: its tables form__key */
	private static List<String> entries(Connection cn, String table) throws SQLException {
		List<String> list = new ArrayList<String>();
		try (ResultSet rs = cn.getMetaData().getTables(null, cn.getSchema(), table + "\\_\\_%", new String[] { "TABLE" })) {
			while (rs.next()) {
				list.add(rs.getString("TABLE_NAME").substring(table.length() + 2));
			}
		}
		return list;
	}

	private static String table(String form) {
		return name(form).toLowerCase();
	}

	private static String name(String s) {
		if (s == null || !NAME.matcher(s).matches()) {
			throw new IllegalArgumentException("名称不合法：" + s);
		}
		return s;
	}

	private static List<List<Object>> rows(Connection cn, String sql, Object... args) throws SQLException {
		try (PreparedStatement ps = cn.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++) {
				ps.setObject(i + 1, args[i]);
			}
			List<List<Object>> list = new ArrayList<List<Object>>();
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					List<Object> row = new ArrayList<Object>();
					for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
						row.add(value(rs.getObject(i)));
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
				ps.setObject(i + 1, args[i]);
			}
			return ps.executeUpdate();
		}
	}

	/** dates as K3 writes them (2024-01-31T08:00:00) */
	private static Object value(Object v) {
		return v instanceof java.util.Date ? new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(v) : v;
	}

	private static Map<String, Object> lang(String text) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("Key", 2052);
		m.put("Value", text);
		return m;
	}

	private static Map<String, Object> ok(Map<String, Object> result, List<Object> entities) {
		Map<String, Object> status = new LinkedHashMap<String, Object>();
		status.put("IsSuccess", true);
		status.put("Errors", Collections.emptyList());
		status.put("SuccessEntitys", entities == null ? Collections.emptyList() : entities);
		Map<String, Object> r = new LinkedHashMap<String, Object>();
		r.put("ResponseStatus", status);
		r.putAll(result);
		return Collections.singletonMap("Result", (Object) r);
	}

	private static Map<String, Object> fail(String message) {
		Map<String, Object> error = new LinkedHashMap<String, Object>();
		error.put("FieldName", null);
		error.put("Message", message);
		error.put("DIndex", 0);
		Map<String, Object> status = new LinkedHashMap<String, Object>();
		status.put("ErrorCode", 500);
		status.put("IsSuccess", false);
		status.put("Errors", Collections.singletonList(error));
		return Collections.singletonMap("Result", (Object) Collections.singletonMap("ResponseStatus", status));
	}

	private static Object wrap(Object o) {
		return Collections.singletonList(Collections.singletonList(o));
	}

	private static Object at(List<Object> list, int i) {
		return list.size() > i ? list.get(i) : null;
	}

	private static boolean blank(Object v) {
		return v == null || "".equals(v) || "0".equals(String.valueOf(v));
	}

	private static int num(Object v) {
		return v == null || "".equals(v) ? 0 : new BigDecimal(String.valueOf(v)).intValue();
	}
}
