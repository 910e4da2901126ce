// Replacement for the remote ISC proxy agents (EAS proxy, database proxy db_proxy), for local runs and tests: serves their HTTP protocol over one PostgreSQL database.
package remote;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import kd.isc.iscb.util.connector.EventBindingUtil;
import kd.isc.iscb.util.connector.Response;
import kd.isc.iscb.util.connector.TableUtil;
import kd.isc.iscb.util.connector.server.e.GetIndexInfo;
import kd.isc.iscb.util.connector.server.e.GetTable;
import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Cipher;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.Pair;

/**
 * An ISC proxy agent on localhost. A call is POST /&lt;any path&gt;/&lt;name&gt;?&lt;login&gt; with the JSON body {command,
 * key, ...}: the login is the hex cipher (kd.isc.iscb.util.misc.Cipher with the body's key) of {u, p, d, t}; name and
 * d must be the database's name (the EAS data center or the proxied database) and u/p a row of the agent's user table
 * t_isc_proxy_user(fuser, fpassword). The answer is {success, result} or {success: false, error}. GET .../version
 * gives the agent's version. As an EAS proxy (eas = true) the agent lists entities, enums and services: every table
 * of the current schema is the entity "&lt;schema&gt;.&lt;table&gt;", a table named *_enum (value, label) an enum, a
 * function a service (call_service) or a conversion rule (invoke_botp: the function maps a source id to the new
 * target id); as a database proxy it lists tables and views.
 */
public final class ProxyServer {
	private static final String VERSION = "3.0";
	private final String url;
	private final boolean eas;
	private HttpServer http;

	private ProxyServer(String url, boolean eas) {
		this.url = url;
		this.eas = eas;
	}

	/** usage: ProxyServer &lt;port&gt; &lt;jdbc url of its PostgreSQL database&gt; [eas] */
	public static void main(String[] args) throws Exception {
		start(Integer.parseInt(args[0]), args[1], args.length > 2 && "eas".equals(args[2]));
		System.out.println("proxy agent on http://localhost:" + args[0] + "/isc/proxy/<database>");
	}

	public static ProxyServer start(int port, String jdbcUrl, boolean eas) throws Exception {
		ProxyServer s = new ProxyServer(jdbcUrl, eas);
		try (Connection cn = s.connect()) {
			DbUtil.executeUpdate(cn, "CREATE TABLE IF NOT EXISTS t_isc_proxy_user (fuser varchar(100) PRIMARY KEY, fpassword varchar(200))");
		}
		s.http = Local.serve(port, s::handle, "proxy-server");
		return s;
	}

	/** the port it listens on (start with port 0 for a free one) */
	public int port() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	private Connection connect() throws SQLException {
		Properties p = new Properties();
		if (!url.contains("user="))
			p.put("user", "postgres");
		return DriverManager.getConnection(url, p);
	}

	private void handle(HttpExchange ex) {
		Object answer;
		try (Connection cn = connect()) {
			String path = ex.getRequestURI().getPath();
			String db = D.s(DbUtil.executeScalar(cn, "SELECT current_database()"));
			if (path.endsWith("/version"))
				answer = VERSION;
			else if (path.endsWith("/getDataCenterList"))
				answer = Json.toString(Collections.singletonList(db));
			else {
				@SuppressWarnings("unchecked")
				Map<String, Object> req = (Map<String, Object>) Json.toObject(new String(Local.read(ex.getRequestBody()), StandardCharsets.UTF_8));
				answer = Json.toString(call(cn, db, path.substring(path.lastIndexOf('/') + 1), ex.getRequestURI().getRawQuery(), req));
			}
		} catch (Exception e) {
			answer = Json.toString(map("success", false, "error", String.valueOf(e.getMessage())));
		}
		try {
			byte[] b = String.valueOf(answer).getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, b.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(b);
			}
		} catch (Exception e) {
			ex.close();
		}
	}

	private Map<String, Object> call(Connection cn, String db, String name, String login, Map<String, Object> req) throws Exception {
		Map<String, Object> l;
		try {
			l = toMap(Json.toObject(Cipher.decrypt(login, D.s(req.get("key")))));
		} catch (Exception e) {
			throw new IllegalArgumentException("登录信息无法解密。");
		}
		if (!db.equals(name) || !db.equals(D.s(l.get("d"))))
			throw new IllegalArgumentException("数据中心或数据库不存在：" + name);
		Object pwd = DbUtil.executeScalar(cn, "SELECT fpassword FROM t_isc_proxy_user WHERE fuser = ?", Arrays.asList(D.s(l.get("u"))), null);
		if (pwd == null || !pwd.equals(D.s(l.get("p")) == null ? "" : D.s(l.get("p"))))
			throw new IllegalArgumentException("用户名或密码错误。");
		return map("success", true, "result", run(cn, D.s(req.get("command")), req));
	}

	/**
	 * The answer {success, result | error} to a proxy command whose caller is logged in otherwise: for the iERP
	 * replacement, whose links send SQL as the query command to /&lt;app&gt;/isc/proxy with their access token.
	 */
	static Map<String, Object> answer(Connection cn, Map<String, Object> req) {
		try {
			return map("success", true, "result", new ProxyServer(null, false).run(cn, D.s(req.get("command")), req));
		} catch (Exception e) {
			return map("success", false, "error", String.valueOf(e.getMessage()));
		}
	}

	@SuppressWarnings("unchecked")
	private Object run(Connection cn, String command, Map<String, Object> r) throws Exception {
		switch (command) {
		case "test":
			return "OK";
		case "echo":
			return r.get("data");
		case "get_db_type":
			return cn.getMetaData().getDatabaseProductName();
		case "get_tables":
			return new ArrayList<String>(tables(cn, "TABLE").keySet());
		case "get_meta_list":
			return eas ? easMetaList(cn) : tables(cn, "TABLE", "VIEW");
		case "get_table":
			Table t = new Table(cn, s(r, "table"), '"');
			DatabaseMetaData md = cn.getMetaData();
			List<Map<String, Object>> fields = GetTable.getTableFields(md, t.getName(), cn.getCatalog(), Table.getSchema(md));
			for (Map<String, Object> f : fields)
				f.replaceAll((k, v) -> v instanceof Number || v instanceof String || v == null ? v : String.valueOf(v));
			return map("name", t.getName(), "quote", "\"", "fields", fields, "primary_keys", GetTable.getPrimaryKeyFields(md, t.getName(), cn.getCatalog(), Table.getSchema(md)));
		case "get_index_info":
			return GetIndexInfo.get(cn, s(r, "table"));
		case "get_table_info":
			return info(new Table(cn, s(r, "table"), '"'), s(r, "table"), "TABLE");
		case "get_entity_info":
			return Collections.singletonList(info(entity(cn, s(r, "name")), s(r, "name"), "ENTITY"));
		case "get_enum_info":
			return enumInfo(cn, s(r, "name"));
		case "get_service_info":
			return serviceInfo(cn, s(r, "name"));
		case "call_service":
			return callService(cn, s(r, "service"), (Map<String, Object>) r.get("params"));
		case "invoke_botp":
			List<Object> ids = new ArrayList<Object>();
			for (Object id : (List<Object>) r.get("ids"))
				ids.add(D.s(DbUtil.executeScalar(cn, "SELECT " + function(cn, s(r, "botp")) + "(?)", Arrays.asList(D.s(id)), null)));
			return ids;
		case "top_sql":
			return "SELECT * FROM (" + s(r, "sql") + ") isc_top LIMIT " + D.i(r.get("top"));
		case "query":
			return r.get("sql") != null ? sqlQuery(cn, r) : entityQuery(cn, r);
		case "update":
			return DbUtil.executeUpdate(cn, s(r, "sql"), bytes((List<Object>) r.get("params"), (List<Object>) r.get("types")), (List<Object>) r.get("types"));
		case "batch":
			for (List<Object> row : (List<List<Object>>) r.get("rows"))
				bytes(row, (List<Object>) r.get("types"));
			int[] counts = DbUtil.executeBatch(cn, s(r, "sql"), (List<List<Object>>) r.get("rows"), (List<Object>) r.get("types"));
			List<Integer> list = new ArrayList<Integer>();
			for (int c : counts)
				list.add(c);
			return list;
		case "classify":
			return classify(cn, r);
		case "do_biz_action":
			return bizAction(cn, s(r, "entity"), toMap(r.get("data")), r, (List<String>) r.get("actions"));
		case "do_batch_biz_action":
			List<Object> result = new ArrayList<Object>();
			for (Object row : (List<Object>) r.get("batch"))
				result.add(bizAction(cn, s(r, "entity"), toMap(row), r, Collections.singletonList(s(r, "action"))));
			return result;
		case "is_event_enabled":
			return true;
		case "attach_events":
			EventBindingUtil.saveEvents(cn, s(r, "isc_hub"), s(r, "entity"), EventBindingUtil.TriggerType.get(s(r, "trigger_type")), D.l(r.get("trigger_id")),
					((List<String>) r.get("events")).toArray(new String[0]), (Map<String, Object>) r.get("requires"));
			return null;
		case "detach_events":
			EventBindingUtil.deleteEvents(cn, s(r, "isc_hub"), s(r, "entity"), EventBindingUtil.TriggerType.get(s(r, "trigger_type")), D.l(r.get("trigger_id")));
			return null;
		case "repush":
			EventBindingUtil.repush(cn, (List<Object>) r.get("ids"));
			return null;
		case "remove_logs":
			return EventBindingUtil.removeLog(cn, D.i(r.get("keep_days")), r.get("isc_hub"));
		default:
			throw new UnsupportedOperationException("不支持的命令：" + command);
		}
	}

	private static String s(Map<String, Object> r, String key) {
		return D.s(r.get(key));
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> toMap(Object o) {
		return (Map<String, Object>) o;
	}

	private static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2)
			m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	/** table name -> TABLE or VIEW, of the current schema */
	private static Map<String, Object> tables(Connection cn, String... types) throws SQLException {
		Map<String, Object> result = new LinkedHashMap<String, Object>();
		DatabaseMetaData md = cn.getMetaData();
		try (ResultSet rs = md.getTables(cn.getCatalog(), Table.getSchema(md), "%", types)) {
			while (rs.next())
				result.put(rs.getString("TABLE_NAME"), rs.getString("TABLE_TYPE"));
		}
		return result;
	}

	private static String schema(Connection cn) throws SQLException {
		return Table.getSchema(cn.getMetaData());
	}

	private static Map<String, Object> easMetaList(Connection cn) throws SQLException {
		Map<String, Object> result = new LinkedHashMap<String, Object>();
		String schema = schema(cn);
		for (String t : tables(cn, "TABLE").keySet())
			result.put(schema + "." + t, t.endsWith("_enum") ? "ENUM" : "ENTITY");
		for (DataRow f : DbUtil.executeList(cn, "SELECT routine_name FROM information_schema.routines WHERE routine_schema = ? AND routine_type = 'FUNCTION'",
				Arrays.asList(schema), null))
			result.put(schema + "." + f.get("routine_name"), "SERVICE");
		return result;
	}

	/** the table of the entity "&lt;schema&gt;.&lt;table&gt;" */
	private static Table entity(Connection cn, String name) throws SQLException {
		if (name == null || !name.startsWith(schema(cn) + "."))
			throw new IllegalArgumentException("实体不存在：" + name);
		return new Table(cn, name.substring(name.indexOf('.') + 1), '"');
	}

	private static Map<String, Object> info(Table t, String fullName, String type) {
		List<Map<String, Object>> props = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < t.getFieldCount(); i++) {
			Column c = t.getField(i);
			props.add(map("index", i + 1, "name", c.getName(), "label", c.getRealName(), "data_type", c.getDataType().toString(), "is_primary_key",
					c.isPrimaryKey(), "is_nullable", c.isNullable(), "remark", c.getRemark()));
		}
		return map("full_name", fullName, "name", t.getName(), "type", type, "title", t.getRemark() == null ? t.getName() : t.getRemark(), "table_name",
				t.getName(), "remark", t.getRemark(), "properties", props);
	}

	private static Map<String, Object> enumInfo(Connection cn, String name) throws SQLException {
		Table t = entity(cn, name);
		List<Map<String, Object>> consts = new ArrayList<Map<String, Object>>();
		for (DataRow row : DbUtil.executeList(cn, "SELECT * FROM " + t.getQuotedName() + " ORDER BY 1", null, null))
			consts.add(map("index", consts.size() + 1, "name", D.s(row.getValue(0)), "label", D.s(row.getValue(1))));
		return map("full_name", name, "name", t.getName(), "type", "ENUM", "title", t.getName(), "consts", consts);
	}

	/** the function name (quoted) of the service "&lt;schema&gt;.&lt;function&gt;" */
	private static String function(Connection cn, String name) throws SQLException {
		String schema = schema(cn);
		String f = name != null && name.startsWith(schema + ".") ? name.substring(schema.length() + 1) : name;
		if (DbUtil.executeScalar(cn, "SELECT 1 FROM information_schema.routines WHERE routine_schema = ? AND routine_name = ?", Arrays.asList(schema, f), null) == null)
			throw new IllegalArgumentException("服务不存在：" + name);
		return '"' + schema + "\".\"" + f + '"';
	}

	/** the IN parameters of the function: name -> data type */
	private static Map<String, String> params(Connection cn, String name) throws SQLException {
		String schema = schema(cn);
		Map<String, String> result = new LinkedHashMap<String, String>();
		for (DataRow p : DbUtil.executeList(cn, "SELECT p.parameter_name, p.data_type FROM information_schema.parameters p JOIN information_schema.routines r ON "
				+ "p.specific_name = r.specific_name WHERE r.routine_schema = ? AND r.routine_name = ? AND p.parameter_mode = 'IN' ORDER BY p.ordinal_position",
				Arrays.asList(schema, name.substring(schema.length() + 1)), null))
			result.put(D.s(p.get("parameter_name")), D.s(p.get("data_type")));
		return result;
	}

	private static Map<String, Object> serviceInfo(Connection cn, String name) throws SQLException {
		function(cn, name);
		List<Map<String, Object>> params = new ArrayList<Map<String, Object>>();
		for (Map.Entry<String, String> p : params(cn, name).entrySet())
			params.add(map("index", params.size() + 1, "name", p.getKey(), "data_type", p.getValue(), "label", p.getKey()));
		return map("full_name", name, "name", name.substring(name.indexOf('.') + 1), "type", "SERVICE", "title", name, "params", params);
	}

	private static Object callService(Connection cn, String name, Map<String, Object> args) throws SQLException {
		String f = function(cn, name);
		List<Object> values = new ArrayList<Object>();
		StringBuilder sql = new StringBuilder("SELECT ").append(f).append('(');
		for (Map.Entry<String, String> p : params(cn, name).entrySet()) {
			sql.append(values.isEmpty() ? "" : ", ").append("CAST(? AS ").append(p.getValue()).append(')');
			values.add(args == null ? null : D.s(args.get(p.getKey())));
		}
		return plain(DbUtil.executeScalar(cn, sql.append(')').toString(), values, null));
	}

	private static Object plain(Object v) {
		if (v instanceof java.util.Date)
			return ((java.util.Date) v).getTime();
		if (v instanceof byte[])
			return Base64.getEncoder().encodeToString((byte[]) v);
		return v;
	}

	@SuppressWarnings("unchecked")
	private static Object sqlQuery(Connection cn, Map<String, Object> r) throws SQLException {
		List<Object> types = (List<Object>) r.get("types");
		Pair<ResultSet, Statement> p = DbUtil.executeQuery2(cn, s(r, "sql"), bytes((List<Object>) r.get("params"), types), types, 1000);
		try {
			ResultSet rs = p.getA();
			ResultSetMetaData md = rs.getMetaData();
			List<Map<String, Object>> columns = new ArrayList<Map<String, Object>>();
			for (int i = 1; i <= md.getColumnCount(); i++)
				columns.add(map("label", md.getColumnLabel(i), "type", md.getColumnType(i), "type_name", md.getColumnTypeName(i), "precision", md.getPrecision(i),
						"scale", md.getScale(i), "nullable", md.isNullable(i) != ResultSetMetaData.columnNoNulls));
			List<List<Object>> rows = new ArrayList<List<Object>>();
			while ((D.i(r.get("max_rows")) <= 0 || rows.size() < D.i(r.get("max_rows"))) && rs.next()) {
				List<Object> row = new ArrayList<Object>();
				for (int i = 1; i <= columns.size(); i++)
					row.add(plain(DbUtil.read(rs, i)));
				rows.add(row);
			}
			return map("columns", columns, "rows", rows);
		} finally {
			DbUtil.close(p.getB(), p.getA());
		}
	}

	/** the parameters with Base64 text of binary columns decoded */
	private static List<Object> bytes(List<Object> params, List<Object> types) {
		for (int i = 0; params != null && types != null && i < params.size() && i < types.size(); i++)
			if (params.get(i) instanceof String && Arrays.asList(Types.BLOB, Types.BINARY, Types.VARBINARY, Types.LONGVARBINARY).contains(types.get(i)))
				params.set(i, Base64.getDecoder().decode((String) params.get(i)));
		return params;
	}

	private static final List<String> COMPARES = Arrays.asList("=", "<>", "!=", ">", ">=", "<", "<=", "like", "not like", "in", "not in", "is null", "is not null");

	/** rows of an entity as maps: {requires (field -> ...), filter [{filter_column, filter_compare, filter_value, ...}], order_by} */
	@SuppressWarnings("unchecked")
	private static Object entityQuery(Connection cn, Map<String, Object> r) throws SQLException {
		Table t = entity(cn, s(r, "entity"));
		StringBuilder sql = new StringBuilder("SELECT * FROM ").append(t.getQuotedName());
		List<Object> values = new ArrayList<Object>();
		List<Integer> types = new ArrayList<Integer>();
		List<Map<String, Object>> filter = (List<Map<String, Object>>) r.get("filter");
		for (int i = 0; filter != null && i < filter.size(); i++) {
			Map<String, Object> f = filter.get(i);
			String compare = D.s(f.get("filter_compare")) == null ? "=" : D.s(f.get("filter_compare")).toLowerCase();
			if (!COMPARES.contains(compare))
				throw new IllegalArgumentException("不支持的比较符：" + compare);
			Column c = t.getField(s(f, "filter_column"));
			sql.append(i == 0 ? " WHERE " : "OR".equalsIgnoreCase(s(f, "filter_link")) ? " OR " : " AND ").append(brackets(f.get("filter_left_bracket"), '('));
			sql.append(c.getBinding()).append(' ').append(compare);
			if (compare.endsWith("in")) {
				Object v = f.get("filter_value");
				List<Object> items = v instanceof List ? (List<Object>) v : Arrays.asList((Object[]) D.s(v).split(","));
				sql.append(" (");
				for (Object item : items) {
					sql.append(values.size() > 0 && sql.charAt(sql.length() - 1) != '(' ? ", ?" : "?");
					values.add(c.toSqlParam(item));
					types.add(c.getSqlType());
				}
				sql.append(')');
			} else if (!compare.endsWith("null")) {
				sql.append(" ?");
				values.add(compare.endsWith("like") ? f.get("filter_value") : c.toSqlParam(f.get("filter_value")));
				types.add(compare.endsWith("like") ? Types.VARCHAR : c.getSqlType());
			}
			sql.append(brackets(f.get("filter_right_bracket"), ')'));
		}
		List<Map<String, Object>> order = (List<Map<String, Object>>) r.get("order_by");
		for (int i = 0; order != null && i < order.size(); i++)
			sql.append(i == 0 ? " ORDER BY " : ", ").append(t.getField(s(order.get(i), "sort_field")).getBinding())
					.append("desc".equalsIgnoreCase(s(order.get(i), "sort_mode")) ? " DESC" : " ASC");
		Map<String, Object> requires = (Map<String, Object>) r.get("requires");
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (DataRow row : DbUtil.executeList(cn, sql.toString(), values, types)) {
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			for (int i = 0; i < t.getFieldCount(); i++)
				if (requires == null || requires.isEmpty() || requires.containsKey(t.getField(i).getName()) || t.getField(i).isPrimaryKey())
					m.put(t.getField(i).getName(), plain(row.getValue(i)));
			rows.add(m);
		}
		return rows;
	}

	private static String brackets(Object b, char c) {
		String s = D.s(b);
		return s == null ? "" : s.replaceAll("[^" + c + "]", "");
	}

	/** indexes of the rows (judge field values) the table holds */
	@SuppressWarnings("unchecked")
	private static Object classify(Connection cn, Map<String, Object> r) throws SQLException {
		Table t = new Table(cn, s(r, "table"), '"');
		List<Column> fields = new ArrayList<Column>();
		StringBuilder sql = new StringBuilder("SELECT 1 FROM ").append(t.getQuotedName()).append(" WHERE 1=1");
		for (String f : (List<String>) r.get("fields")) {
			fields.add(t.getField(f));
			sql.append(" AND ").append(t.getField(f).getBinding()).append(" = ?");
		}
		List<Integer> found = new ArrayList<Integer>();
		List<List<Object>> rows = (List<List<Object>>) r.get("rows");
		for (int i = 0; i < rows.size(); i++) {
			List<Object> values = new ArrayList<Object>();
			List<Integer> types = new ArrayList<Integer>();
			for (int j = 0; j < fields.size(); j++) {
				values.add(fields.get(j).toSqlParam(rows.get(i).get(j)));
				types.add(fields.get(j).getSqlType());
			}
			if (DbUtil.executeScalar(cn, sql.toString(), values, types) != null)
				found.add(i);
		}
		return found;
	}

	/** saves (or with a delete action deletes) one row of the entity's table, found by judge_fields["$"] */
	@SuppressWarnings("unchecked")
	private static Object bizAction(Connection cn, String entity, Map<String, Object> data, Map<String, Object> r, List<String> actions) throws SQLException {
		Table t = entity(cn, entity);
		String action = actions == null || actions.isEmpty() || actions.get(0) == null ? "_SAVE" : actions.get(0);
		action = action.toLowerCase().contains("delete") ? "_DELETE" : action.startsWith("_") ? action : "_SAVE";
		try {
			Response res = TableUtil.doAction(cn, data, t, null, (Map<String, List<String>>) r.get("judge_fields"), Collections.singletonList(action));
			return map("id", res.getId(), "type", res.getType().name());
		} catch (RuntimeException e) {
			return map("id", data.get(t.getPrimaryKeyName()), "error", String.valueOf(e.getMessage()));
		}
	}
}
