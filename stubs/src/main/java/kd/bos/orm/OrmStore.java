// Stand-in for the host platform's API (kd.bos): the ORM behind the service helpers: entity paths to SQL, load, query, save, delete.
package kd.bos.orm;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.id.IDService;
import kd.bos.orm.query.QFilter;

public final class OrmStore {
	private OrmStore() {
	}

	/** A column expression and the property it holds. */
	public static final class Col {
		public final String expr;
		public final DynamicProperty prop;

		Col(String expr, DynamicProperty prop) {
			this.expr = expr;
			this.prop = prop;
		}
	}

	/** One SELECT over an entity (alias t0): property paths become columns, references/entries/multilingual texts become LEFT JOINs. */
	public static final class Query {
		final MainEntityType type;
		final StringBuilder joins = new StringBuilder();
		final Map<String, String> aliases = new HashMap<>();
		boolean multi; // joined an entry or multi-reference: several rows per entity

		public Query(MainEntityType type) {
			this.type = type;
		}

		public Col resolve(String path) {
			return resolve(type, "t0", path.trim(), "");
		}

		private Col resolve(DynamicObjectType t, String alias, String path, String key) {
			int i = path.indexOf('.');
			String head = i < 0 ? path : path.substring(0, i), rest = i < 0 ? null : path.substring(i + 1);
			DynamicProperty p = t.getProperty(head);
			for (IDataEntityProperty q : t.getProperties()) {
				if (p == null && head.equalsIgnoreCase(q.getAlias()) && q instanceof FieldProp) {
					p = (DynamicProperty) q; // a column name used as a field name
				}
			}
			if (p == null) {
				throw new IllegalArgumentException("实体" + t.getName() + "没有属性" + head + " (entity " + t.getName() + " has no property " + head + ")");
			}
			String pk = t.getPrimaryKey().getAlias();
			key = key + "." + head;
			if (rest == null) {
				if (p.isLocale()) {
					String la = join(key, t.getAlias() + "_l", "%1$s." + pk + " = " + alias + "." + pk + " AND %1$s.flocaleid = '" + LocaleString.CURRENT + "'");
					return new Col(la + "." + p.getAlias(), p);
				}
				if (p instanceof EntryProp || p instanceof MulBasedataProp) {
					throw new IllegalArgumentException("分录" + head + "不能直接查询, 请用" + head + ".<field> (select a field of entry " + head + ")");
				}
				return new Col(alias + "." + p.getAlias(), p);
			}
			if (p instanceof BasedataProp) {
				DynamicObjectType rt = ((BasedataProp) p).getComplexType();
				return resolve(rt, join(key, rt.getAlias(), "%1$s.fid = " + alias + "." + p.getAlias()), rest, key);
			}
			DynamicObjectType ct = p instanceof EntryProp ? ((EntryProp) p).getItemType()
					: p instanceof MulBasedataProp ? ((MulBasedataProp) p).getDynamicCollectionItemPropertyType() : null;
			if (ct == null) {
				throw new IllegalArgumentException("属性" + head + "不是引用或分录 (property " + head + " of " + t.getName() + " is not a reference)");
			}
			multi = true;
			String ca = join(key, ct.getAlias(), "%1$s.fid = " + alias + "." + pk);
			if (p instanceof MulBasedataProp && ct.getProperty(rest.split("\\.")[0]) == null) {
				rest = "fbasedataid." + rest;
			}
			return resolve(ct, ca, rest, key);
		}

		private String join(String key, String table, String on) {
			String a = aliases.get(key);
			if (a == null) {
				a = "t" + (aliases.size() + 1);
				aliases.put(key, a);
				joins.append(" LEFT JOIN ").append(table).append(' ').append(a).append(" ON ").append(String.format(on, a));
			}
			return a;
		}

		/** WHERE clause (with its keyword) of the filters, or "". */
		public String where(QFilter[] filters, List<Object> params) {
			StringBuilder sb = new StringBuilder();
			for (QFilter f : filters == null ? new QFilter[0] : filters) {
				if (f != null) {
					sb.append(sb.length() == 0 ? " WHERE (" : " AND (").append(f.toSql(this, params)).append(')');
				}
			}
			return sb.toString();
		}

		/** ORDER BY clause of "path [asc|desc], ...", or "". With {@code agg}, each column is wrapped in min()/max(). */
		public String orderBy(String orderBy, boolean agg) {
			if (orderBy == null || orderBy.trim().isEmpty()) {
				return "";
			}
			StringBuilder sb = new StringBuilder();
			for (String part : orderBy.split(",")) {
				String[] w = part.trim().split("\\s+");
				boolean desc = w.length > 1 && w[1].equalsIgnoreCase("desc");
				String e = resolve(w[0]).expr;
				sb.append(sb.length() == 0 ? " ORDER BY " : ", ").append(agg ? (desc ? "max(" : "min(") + e + ")" : e).append(desc ? " DESC" : "");
			}
			return sb.toString();
		}

		String from() {
			return " FROM " + type.getAlias() + " t0" + joins;
		}
	}

	/** Converts a filter value to what the column holds (booleans as '1'/'0', reference ids by the referenced key type). */
	public static Object toDb(DynamicProperty p, Object v) {
		if (p == null || v == null) {
			return v instanceof Boolean ? ((Boolean) v ? "1" : "0") : v;
		}
		if (p instanceof BasedataProp) {
			p = ((BasedataProp) p).getRefIdProp();
		}
		Class<?> t = p.isLocale() ? String.class : p.getPropertyType();
		if (t == Boolean.class) {
			return (Boolean) DynamicProperty.convert(Boolean.class, v) ? "1" : "0";
		}
		if (v instanceof LocaleString && !p.isLocale()) {
			v = v.toString();
		}
		Object c = t == String.class || t == Long.class || t == Integer.class || t == Date.class || t == java.math.BigDecimal.class
				? DynamicProperty.convert(t, v) : v;
		return c instanceof LocaleString ? c.toString() : c;
	}

	/** The value of a column as the property's Java type; NULL as the property's default. */
	static Object fromDb(DynamicProperty p, Object raw) {
		if (p instanceof BasedataProp) {
			p = ((BasedataProp) p).getRefIdProp();
		}
		if (p.isLocale()) {
			return raw == null ? "" : raw.toString();
		}
		return raw == null ? p.getDefaultValue() : DynamicProperty.convert(p.getPropertyType(), raw);
	}

	static PreparedStatement prepare(Connection cn, String sql, List<Object> params) throws SQLException {
		PreparedStatement ps = cn.prepareStatement(sql);
		for (int i = 0; i < params.size(); i++) {
			ps.setObject(i + 1, params.get(i));
		}
		return ps;
	}

	private static RuntimeException fail(Exception e, String sql) {
		return e instanceof RuntimeException ? (RuntimeException) e : new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
	}

	/** Rows of the selected paths ("a, b.c, ..."), each a map from the path as written to its value. */
	public static List<Map<String, Object>> select(MainEntityType t, String fields, QFilter[] filters, String orderBy, int start, int limit) {
		Query q = new Query(t);
		List<String> names = new ArrayList<>();
		List<Col> cols = new ArrayList<>();
		for (String f : (fields == null || fields.trim().isEmpty() ? "id" : fields).split(",")) {
			if (!f.trim().isEmpty()) {
				names.add(f.trim());
				cols.add(q.resolve(f.trim()));
			}
		}
		List<Object> params = new ArrayList<>();
		String where = q.where(filters, params);
		String order = q.orderBy(orderBy, false);
		StringBuilder sql = new StringBuilder("SELECT ");
		for (int i = 0; i < cols.size(); i++) {
			sql.append(i == 0 ? "" : ", ").append(cols.get(i).expr);
		}
		sql.append(q.from()).append(where).append(order).append(page(start, limit));
		List<Map<String, Object>> rows = new ArrayList<>();
		try (Connection cn = TX.getConnection("ISCB", true); PreparedStatement ps = prepare(cn, sql.toString(), params); ResultSet rs = ps.executeQuery()) {
			while (rs.next()) {
				Map<String, Object> row = new LinkedHashMap<>();
				for (int i = 0; i < cols.size(); i++) {
					row.put(names.get(i), fromDb(cols.get(i).prop, rs.getObject(i + 1)));
				}
				rows.add(row);
			}
		} catch (Exception e) {
			throw fail(e, sql.toString());
		}
		return rows;
	}

	private static String page(int start, int limit) {
		return (limit >= 0 ? " LIMIT " + limit : "") + (start > 0 ? " OFFSET " + start : "");
	}

	/** Keys of the entities matching the filters, in order. */
	public static List<Object> ids(MainEntityType t, QFilter[] filters, String orderBy, int start, int limit) {
		Query q = new Query(t);
		List<Object> params = new ArrayList<>();
		String where = q.where(filters, params);
		String order = q.orderBy(orderBy, true);
		String sql = "SELECT t0.fid" + q.from() + where + " GROUP BY t0.fid" + (order.isEmpty() ? " ORDER BY t0.fid" : order) + page(start, limit);
		List<Object> ids = new ArrayList<>();
		try (Connection cn = TX.getConnection("ISCB", true); PreparedStatement ps = prepare(cn, sql, params); ResultSet rs = ps.executeQuery()) {
			while (rs.next()) {
				ids.add(rs.getObject(1));
			}
		} catch (Exception e) {
			throw fail(e, sql);
		}
		return ids;
	}

	public static int count(MainEntityType t, QFilter[] filters) {
		Query q = new Query(t);
		List<Object> params = new ArrayList<>();
		String where = q.where(filters, params);
		String sql = "SELECT COUNT(DISTINCT t0.fid)" + q.from() + where;
		try (Connection cn = TX.getConnection("ISCB", true); PreparedStatement ps = prepare(cn, sql, params); ResultSet rs = ps.executeQuery()) {
			rs.next();
			return rs.getInt(1);
		} catch (Exception e) {
			throw fail(e, sql);
		}
	}

	/** Loads whole entities (entries, multi-references and languages; references on demand) in the order of the keys; missing keys are left out. */
	public static List<DynamicObject> load(MainEntityType t, Collection<?> keys) {
		return load(t, keys, null);
	}

	/**
	 * With a field list ("a, b.c, entry.d, ..."), only the properties named first in each path (and the key) are read; a save writes
	 * only them and the fields set since.
	 */
	public static List<DynamicObject> load(MainEntityType t, Collection<?> keys, String fields) {
		List<Object> ids = new ArrayList<>();
		for (Object k : keys) {
			Object id = DynamicProperty.convert(t.getPrimaryKey().getPropertyType(), k);
			if (id != null && !ids.contains(id)) {
				ids.add(id);
			}
		}
		List<DynamicObject> list = new ArrayList<>();
		if (ids.isEmpty()) {
			return list;
		}
		try (Connection cn = TX.getConnection("ISCB", true)) {
			Map<Object, List<DynamicObject>> rows = rows(cn, t, t.getPrimaryKey().getAlias(), ids, selected(t, fields));
			for (Object id : ids) {
				if (rows.containsKey(id)) {
					list.addAll(rows.get(id));
				}
			}
		} catch (Exception e) {
			throw fail(e, "load " + t.getName());
		}
		return list;
	}

	/** The properties a field list names (a reference with its id, a multilingual text with the others, an entry by one of its fields), and the key; null for all. */
	private static Set<String> selected(DynamicObjectType t, String fields) {
		if (fields == null) {
			return null;
		}
		Set<String> sel = new HashSet<>();
		sel.add(t.getPrimaryKey().getName());
		for (String f : fields.split(",")) {
			String head = f.trim().split("\\.")[0];
			DynamicProperty p = t.getProperty(head);
			if (p instanceof BasedataProp) {
				sel.add(((BasedataProp) p).getRefIdProp().getName());
			}
			for (IDataEntityProperty q : t.getProperties()) {
				if (q == p || p == null && head.equalsIgnoreCase(q.getAlias()) && q instanceof FieldProp
						|| p != null && p.isLocale() && ((DynamicProperty) q).isLocale()
						|| p == null && q instanceof EntryProp && ((EntryProp) q).getItemType().getProperty(head) != null) {
					sel.add(q.getName());
				}
			}
		}
		return sel;
	}

	private static Map<Object, List<DynamicObject>> rows(Connection cn, DynamicObjectType t, String keyCol, List<Object> keys, Set<String> sel) throws SQLException {
		Map<Object, List<DynamicObject>> result = new HashMap<>();
		Map<Object, DynamicObject> byPk = new LinkedHashMap<>();
		String pk = t.getPrimaryKey().getAlias();
		boolean entry = t.getProperty("seq") != null && !(t instanceof MainEntityType);
		boolean locale = false;
		for (int from = 0; from < keys.size(); from += 500) {
			List<Object> part = keys.subList(from, Math.min(keys.size(), from + 500));
			String sql = "SELECT * FROM " + t.getAlias() + " WHERE " + keyCol + " IN (" + marks(part.size()) + ")" + (entry ? " ORDER BY fseq" : "");
			try (PreparedStatement ps = prepare(cn, sql, part); ResultSet rs = ps.executeQuery()) {
				Map<String, Integer> at = columns(rs);
				while (rs.next()) {
					DynamicObject o = new DynamicObject(t);
					for (IDataEntityProperty ip : t.getProperties()) {
						DynamicProperty p = (DynamicProperty) ip;
						if (p.isLocale()) {
							locale |= sel == null || sel.contains(p.getName());
						} else if (p instanceof FieldProp) {
							Integer i = at.get(p.getAlias().toLowerCase());
							o.getDataStorage().put(p.getName(), fromDb(p, i == null ? null : rs.getObject(i)));
						}
					}
					o.getDataEntityState().setFromDatabase(true);
					result.computeIfAbsent(rs.getObject(keyCol), k -> new ArrayList<>()).add(o);
					byPk.put(o.getPkValue(), o);
				}
			}
		}
		if (byPk.isEmpty()) {
			return result;
		}
		List<Object> pks = new ArrayList<>(byPk.keySet());
		if (locale) {
			for (int from = 0; from < pks.size(); from += 500) {
				List<Object> part = pks.subList(from, Math.min(pks.size(), from + 500));
				try (PreparedStatement ps = prepare(cn, "SELECT * FROM " + t.getAlias() + "_l WHERE " + pk + " IN (" + marks(part.size()) + ")", part);
						ResultSet rs = ps.executeQuery()) {
					Map<String, Integer> at = columns(rs);
					while (rs.next()) {
						DynamicObject o = byPk.get(rs.getObject(pk));
						for (IDataEntityProperty p : t.getProperties()) {
							Integer i = at.get(p.getAlias() == null ? "" : p.getAlias().toLowerCase());
							if (((DynamicProperty) p).isLocale() && o != null && i != null) {
								((OrmLocaleValue) o.getDataStorage().computeIfAbsent(p.getName(), k -> new OrmLocaleValue())).put(rs.getString("flocaleid"), rs.getString(i));
							}
						}
					}
				}
			}
		}
		for (IDataEntityProperty p : t.getProperties()) {
			DynamicObjectType ct = child(p);
			if (ct != null && (sel == null || sel.contains(p.getName()))) {
				Map<Object, List<DynamicObject>> children = rows(cn, ct, "fid", pks, null);
				for (Map.Entry<Object, DynamicObject> e : byPk.entrySet()) {
					DynamicObjectCollection c = e.getValue().getDynamicObjectCollection(p.getName());
					c.addAll(children.getOrDefault(e.getKey(), new ArrayList<>()));
				}
			}
		}
		if (sel != null) {
			for (DynamicObject o : byPk.values()) {
				o.getDataStorage().keySet().retainAll(sel);
				o.getDataEntityState().setLoadedProperties(sel);
			}
		}
		return result;
	}

	private static DynamicObjectType child(IDataEntityProperty p) {
		return p instanceof EntryProp ? ((EntryProp) p).getItemType()
				: p instanceof MulBasedataProp ? ((MulBasedataProp) p).getDynamicCollectionItemPropertyType() : null;
	}

	private static Map<String, Integer> columns(ResultSet rs) throws SQLException {
		ResultSetMetaData md = rs.getMetaData();
		Map<String, Integer> at = new HashMap<>();
		for (int i = 1; i <= md.getColumnCount(); i++) {
			at.put(md.getColumnLabel(i).toLowerCase(), i);
		}
		return at;
	}

	private static String marks(int n) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++) {
			sb.append(i == 0 ? "?" : ",?");
		}
		return sb.toString();
	}

	/** Saves entities (insert or update, entries and languages rewritten; of an entity loaded with a field list only what it read or was set) in one transaction. */
	public static void save(DynamicObject[] objs) {
		try (TXHandle tx = TX.required()) {
			try (Connection cn = TX.getConnection("ISCB", false)) {
				for (DynamicObject o : objs) {
					saveRow(cn, o.getDataEntityType(), o, null, 0);
				}
			} catch (Exception e) {
				tx.markRollback();
				throw fail(e, "save");
			}
		}
	}

	private static void saveRow(Connection cn, DynamicObjectType t, DynamicObject o, Object parentKey, int seq) throws SQLException {
		DynamicProperty pkProp = t.getPrimaryKey();
		Object pk = o.getPkValue();
		if (pk == null || "".equals(pk.toString().trim()) || Long.valueOf(0L).equals(pk)) {
			long id = IDService.get().genLongId();
			pk = pkProp.getPropertyType() == String.class ? DB.genStringId(t.getAlias()) : (Object) id;
			o.getDataStorage().put(pkProp.getName(), pk);
		}
		if (parentKey != null && t.getProperty("seq") != null) {
			o.getDataStorage().put("seq", seq);
		}
		List<String> cols = new ArrayList<>();
		List<Object> vals = new ArrayList<>();
		boolean locale = false;
		Set<String> sel = o.getDataEntityState().getLoadedProperties();
		for (IDataEntityProperty ip : t.getProperties()) {
			DynamicProperty p = (DynamicProperty) ip;
			if (sel != null && !sel.contains(p.getName()) && (p.isLocale() || !o.getDataStorage().containsKey(p.getName()))) {
				continue; // neither read by a load with a field list nor set since
			}
			if (p.isLocale()) {
				locale = true;
			} else if (p instanceof FieldProp && !p.isPrimaryKey() && !cols.contains(p.getAlias())) {
				cols.add(p.getAlias());
				vals.add(toDb(p, o.getDataStorage().containsKey(p.getName()) ? o.getDataStorage().get(p.getName()) : p.getDefaultValue()));
			}
		}
		if (parentKey != null) {
			cols.add("fid");
			vals.add(parentKey);
		}
		int n = 0;
		if (parentKey == null && !cols.isEmpty()) {
			StringBuilder sql = new StringBuilder("UPDATE " + t.getAlias() + " SET ");
			for (int i = 0; i < cols.size(); i++) {
				sql.append(i == 0 ? "" : ", ").append(cols.get(i)).append(" = ?");
			}
			List<Object> ps = new ArrayList<>(vals);
			ps.add(pk);
			n = update(cn, sql.append(" WHERE ").append(pkProp.getAlias()).append(" = ?").toString(), ps);
		} else if (parentKey == null) {
			n = update(cn, "UPDATE " + t.getAlias() + " SET " + pkProp.getAlias() + " = " + pkProp.getAlias() + " WHERE " + pkProp.getAlias() + " = ?", list(pk));
		}
		if (n == 0) {
			cols.add(0, pkProp.getAlias());
			vals.add(0, pk);
			update(cn, "INSERT INTO " + t.getAlias() + " (" + String.join(", ", cols) + ") VALUES (" + marks(cols.size()) + ")", vals);
		}
		if (locale) {
			update(cn, "DELETE FROM " + t.getAlias() + "_l WHERE " + pkProp.getAlias() + " = ?", list(pk));
			Map<String, Map<String, Object>> byLocale = new LinkedHashMap<>();
			for (IDataEntityProperty p : t.getProperties()) {
				Object v = ((DynamicProperty) p).isLocale() ? o.getDataStorage().get(p.getName()) : null;
				if (v instanceof LocaleString) {
					for (Map.Entry<String, String> e : ((LocaleString) v).entrySet()) {
						byLocale.computeIfAbsent(e.getKey(), k -> new LinkedHashMap<>()).put(p.getAlias(), e.getValue());
					}
				}
			}
			for (Map.Entry<String, Map<String, Object>> e : byLocale.entrySet()) {
				List<Object> ps = list(pk, e.getKey());
				ps.addAll(e.getValue().values());
				update(cn, "INSERT INTO " + t.getAlias() + "_l (" + pkProp.getAlias() + ", flocaleid" + (e.getValue().isEmpty() ? "" : ", ")
						+ String.join(", ", e.getValue().keySet()) + ") VALUES (" + marks(ps.size()) + ")", ps);
			}
		}
		for (IDataEntityProperty p : t.getProperties()) {
			DynamicObjectType ct = child(p);
			if (ct != null && (sel == null || sel.contains(p.getName()))) {
				deleteTree(cn, ct, "fid = ?", pk);
				int i = 0;
				for (DynamicObject row : o.getDynamicObjectCollection(p.getName())) {
					saveRow(cn, ct, row, pk, ++i);
				}
			}
		}
		o.getDataEntityState().setFromDatabase(true);
	}

	/** Deletes the rows of {@code t} matching {@code where} (one parameter), with their children and languages. */
	private static void deleteTree(Connection cn, DynamicObjectType t, String where, Object param) throws SQLException {
		String pk = t.getPrimaryKey().getAlias();
		boolean locale = false;
		for (IDataEntityProperty p : t.getProperties()) {
			DynamicObjectType ct = child(p);
			if (ct != null) {
				deleteTree(cn, ct, "fid IN (SELECT " + pk + " FROM " + t.getAlias() + " WHERE " + where + ")", param);
			}
			locale |= ((DynamicProperty) p).isLocale();
		}
		if (locale) {
			update(cn, "DELETE FROM " + t.getAlias() + "_l WHERE " + pk + " IN (SELECT " + pk + " FROM " + t.getAlias() + " WHERE " + where + ")", list(param));
		}
		update(cn, "DELETE FROM " + t.getAlias() + " WHERE " + where, list(param));
	}

	/** Deletes entities by key; returns how many existed. */
	public static int delete(MainEntityType t, Collection<?> keys) {
		int n = 0;
		try (TXHandle tx = TX.required()) {
			try (Connection cn = TX.getConnection("ISCB", false)) {
				for (Object k : keys) {
					Object id = DynamicProperty.convert(t.getPrimaryKey().getPropertyType(), k);
					n += update(cn, "UPDATE " + t.getAlias() + " SET fid = fid WHERE fid = ?", list(id));
					deleteTree(cn, t, "fid = ?", id);
				}
			} catch (Exception e) {
				tx.markRollback();
				throw fail(e, "delete " + t.getName());
			}
		}
		return n;
	}

	private static int update(Connection cn, String sql, List<Object> params) throws SQLException {
		try (PreparedStatement ps = prepare(cn, sql, params)) {
			return ps.executeUpdate();
		} catch (SQLException e) {
			throw new SQLException(e.getMessage() + " [" + sql + "]", e.getSQLState(), e);
		}
	}

	private static List<Object> list(Object... a) {
		List<Object> l = new ArrayList<>();
		for (Object o : a) {
			l.add(o);
		}
		return l;
	}
}
