// Stand-in for the host platform's API (kd.bos): reads entity types from metadata/<entity>.json and creates their tables.
package kd.bos.entity;

/*
 * metadata/<entity>.json (on the classpath) describes one entity; only the fields the code uses are listed:
 * {
 *   "table": "t_isc_x",              table; default "t_" + entity name
 *   "title": "...",                  display name
 *   "pk": "string",                  optional: string primary key (default: long)
 *   "fields": { "<field>": "<type>", ... },
 *   "entries": { "<entry>": { "table": "t_isc_x_e", "fields": { ... } } },
 *   "operations": { "<op>": ["<plug-in class>", ...]
 *                 | { "type": "save|delete", "title": "...", "set": {"<field>": value}, "plugins": [...] } }
 * }
 * Types: text, longtext, mtext (multilingual, in <table>_l(fid, flocaleid, f<field>)), int, long, decimal, boolean (char '1'/'0'),
 * datetime, combo [v1:title1,v2:title2], ref <entity> (id column; readable as x and x_id), mref <entity> (rows in
 * <table>_<field>(fpkid, fid, fbasedataid)), attachment (mref bd_attachment), itemclass <type field> (ref to the entity
 * named in that field), flex <entity>. A type may end with " @<name>" to give the column (or the mref table) another name
 * than "f" + field. The key is "id" (column fid; entry rows: id -> fentryid, seq -> fseq, parent key fid).
 * Operations save and delete always exist; any other listed operation sets its "set" values and saves; the plug-ins
 * (AbstractOperationServicePlugIn) run in the operation.
 * ensureTables() creates every missing table and column of every metadata file (the host calls it at start; tests may too)
 * and lists the entities in bos_entityobject;
 * an entity's tables are also made when its type is first read.
 */

import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.stream.Stream;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.tx.TX;
import kd.bos.entity.property.*;

public class EntityMetadataCache {
	private static final Map<String, MainEntityType> TYPES = new HashMap<>();

	public static synchronized MainEntityType getDataEntityType(String name) {
		MainEntityType t = TYPES.get(name);
		if (t == null) {
			t = read(name);
			ensureTables(t);
		}
		return t;
	}

	/** The operations of an entity as maps {key, type, name: {zh_CN: title}}. */
	public static List<Map<String, Object>> getDataEntityOperate(String entity) {
		List<Map<String, Object>> list = new ArrayList<>();
		for (OperationInfo op : getDataEntityType(entity).getOperations().values()) {
			Map<String, Object> m = new HashMap<>();
			m.put("key", op.key);
			m.put("type", op.type);
			Map<String, Object> title = new HashMap<>();
			title.put("zh_CN", op.title);
			m.put("name", title);
			list.add(m);
		}
		return list;
	}

	private static MainEntityType read(String name) {
		String text;
		try (InputStream in = Thread.currentThread().getContextClassLoader() != null
				? Thread.currentThread().getContextClassLoader().getResourceAsStream("metadata/" + name + ".json")
				: EntityMetadataCache.class.getResourceAsStream("/metadata/" + name + ".json")) {
			if (in == null) {
				throw new IllegalArgumentException("实体" + name + "不存在 (no metadata/" + name + ".json on the classpath)");
			}
			text = new String(readAll(in), StandardCharsets.UTF_8);
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
		JSONObject json = JSON.parseObject(text, Feature.OrderedField);
		MainEntityType t = new BasedataEntityType(name);
		t.setAlias(json.getString("table") != null ? json.getString("table") : "t_" + name);
		t.setDisplayName(new LocaleString(json.getString("title") != null ? json.getString("title") : name));
		t.setDBRouteKey("ISCB");
		boolean stringPk = "string".equals(json.getString("pk"));
		t.registerProperty(new PKFieldProp("id", "fid", stringPk ? String.class : Long.class));
		TYPES.put(name, t); // before the fields: references may lead back here
		try {
			addFields(t, t, json.getJSONObject("fields"));
			JSONObject entries = json.getJSONObject("entries");
			if (entries != null) {
				for (String en : entries.keySet()) {
					JSONObject ej = entries.getJSONObject(en);
					EntryType et = new EntryType(en);
					et.setAlias(ej.getString("table") != null ? ej.getString("table") : t.getAlias() + "_" + en);
					et.setParent(t);
					et.setDBRouteKey("ISCB");
					et.registerProperty(new PKFieldProp("id", "fentryid", Long.class));
					et.registerProperty(new IntegerProp("seq", "fseq", "integer"));
					addFields(t, et, ej.getJSONObject("fields"));
					t.registerProperty(new EntryProp(en, et));
					t.getAllEntities().put(en, et);
				}
			}
			addOperations(t, json.getJSONObject("operations"));
		} catch (RuntimeException e) {
			TYPES.remove(name);
			throw new IllegalArgumentException("bad metadata/" + name + ".json: " + e.getMessage(), e);
		}
		return t;
	}

	private static void addFields(MainEntityType main, EntityType t, JSONObject fields) {
		if (fields == null) {
			return;
		}
		boolean locale = false;
		for (String f : fields.keySet()) {
			String spec = fields.getString(f).trim();
			String column = "f" + f;
			int at = spec.lastIndexOf(" @");
			if (at > 0) {
				column = spec.substring(at + 2).trim();
				spec = spec.substring(0, at).trim();
			}
			String kind = spec.split("\\s+")[0];
			String arg = spec.substring(kind.length()).trim();
			switch (kind) {
			case "text": t.registerProperty(new VarcharProp(f, column, "varchar(255)")); break;
			case "longtext": t.registerProperty(new TextProp(f, column, "text")); break;
			case "mtext": t.registerProperty(new MuliLangTextProp(f, column)); locale = true; break;
			case "int": t.registerProperty(new IntegerProp(f, column, "integer")); break;
			case "long": t.registerProperty(new LongProp(f, column, "bigint")); break;
			case "decimal": t.registerProperty(new DecimalProp(f, column, "numeric(23,10)")); break;
			case "boolean": t.registerProperty(new BooleanProp(f, column, "char(1)")); break;
			case "datetime": t.registerProperty(new DateTimeProp(f, column, "timestamp")); break;
			case "combo": t.registerProperty(new ComboProp(f, column, comboItems(arg))); break;
			case "ref": case "itemclass": case "flex": {
				FieldProp id = refId(f + "_id", column, kind.equals("itemclass") ? null : arg);
				t.registerProperty(kind.equals("ref") ? new BasedataProp(f, column, arg, id)
						: kind.equals("flex") ? new FlexProp(f, column, arg, id) : new ItemClassProp(f, column, arg, id));
				t.registerProperty(id);
				break;
			}
			case "mref": case "attachment": {
				String ref = kind.equals("mref") ? arg : "bd_attachment";
				String table = at > 0 ? column : t.getAlias() + "_" + f;
				DynamicObjectType rowType = new DynamicObjectType(f);
				rowType.setAlias(table);
				rowType.setParent(t);
				rowType.registerProperty(new PKFieldProp("pkid", "fpkid", Long.class));
				FieldProp id = refId("fbasedataid_id", "fbasedataid", ref);
				rowType.registerProperty(new BasedataProp("fbasedataid", "fbasedataid", ref, id));
				rowType.registerProperty(id);
				t.registerProperty(kind.equals("mref") ? new MulBasedataProp(f, table, ref, rowType) : new AttachmentProp(f, table, rowType));
				break;
			}
			default:
				throw new IllegalArgumentException("unknown type " + kind + " of field " + f);
			}
		}
		if (locale) {
			t.registerProperty(new DynamicLocaleProperty());
		}
	}

	/** The x_id property: long unless the referenced entity has a string key. */
	private static FieldProp refId(String name, String column, String refEntity) {
		boolean str = false;
		if (refEntity != null && !refEntity.isEmpty()) {
			try {
				str = getDataEntityType(refEntity).getPrimaryKey().getPropertyType() == String.class;
			} catch (IllegalArgumentException e) {
				str = false; // no metadata for the referenced entity: long ids
			}
		}
		return str ? new VarcharProp(name, column, "varchar(64)") : new LongProp(name, column, "bigint");
	}

	private static List<ValueMapItem> comboItems(String arg) {
		List<ValueMapItem> items = new ArrayList<>();
		for (String s : arg.split(",")) {
			if (!s.trim().isEmpty()) {
				int i = s.indexOf(':');
				items.add(i < 0 ? new ValueMapItem(s.trim(), s.trim()) : new ValueMapItem(s.substring(0, i).trim(), s.substring(i + 1).trim()));
			}
		}
		return items;
	}

	private static void addOperations(MainEntityType t, JSONObject ops) {
		t.getOperations().put("save", new OperationInfo("save", "save", "保存"));
		t.getOperations().put("delete", new OperationInfo("delete", "delete", "删除"));
		if (ops == null) {
			return;
		}
		for (String key : ops.keySet()) {
			Object v = ops.get(key);
			JSONObject o = v instanceof JSONObject ? (JSONObject) v : new JSONObject();
			String type = o.getString("type") != null ? o.getString("type") : key.equals("delete") ? "delete" : "save";
			OperationInfo op = new OperationInfo(key, type, o.getString("title") != null ? o.getString("title") : key);
			if (o.getJSONObject("set") != null) {
				op.sets.putAll(o.getJSONObject("set"));
			}
			for (Object p : v instanceof JSONObject ? o.getJSONArray("plugins") == null ? new ArrayList<>() : o.getJSONArray("plugins") : (List<?>) v) {
				op.plugins.add(p.toString());
			}
			t.getOperations().put(key, op);
		}
	}

	/** Creates the missing tables and columns of every entity that has a metadata file on the classpath. */
	public static synchronized void ensureTables() {
		List<String> names = listEntities();
		try (Connection cn = TX.__getAloneConnection("ISCB", false, "bos_entityobject"); Statement st = cn.createStatement()) {
			cn.setAutoCommit(false);
			st.execute("SELECT pg_advisory_xact_lock(" + "iscb.ensureTables".hashCode() + ")"); // one process at a time, till the commit
			for (String name : names) {
				getDataEntityType(name);
			}
			String table = getDataEntityType("bos_entityobject").getAlias();
			st.execute("DELETE FROM " + table); // the host's register of form entities: one base data form per metadata file
			for (int i = 0; i < names.size(); i++) {
				st.execute("INSERT INTO " + table + " (fid, fnumber, fmodeltype) VALUES (" + (i + 1) + ", '" + names.get(i) + "', 'BaseFormModel')");
			}
			String types = getDataEntityType("bos_objecttype").getAlias(); // the business object types, keyed by entity number
			st.execute("DELETE FROM " + types);
			for (String n : names) {
				st.execute("INSERT INTO " + types + " (fid, fname) VALUES ('" + n + "', '" + getDataEntityType(n).getDisplayName().toString().replace("'", "''") + "')");
			}
			cn.commit();
		} catch (Exception e) {
			throw new IllegalStateException("cannot register the entities: " + e.getMessage(), e);
		}
	}

	/** Names of the entities described by metadata/*.json on the classpath (folders and jars). */
	public static List<String> listEntities() {
		TreeSet<String> names = new TreeSet<>();
		try {
			ClassLoader cl = Thread.currentThread().getContextClassLoader() != null ? Thread.currentThread().getContextClassLoader()
					: EntityMetadataCache.class.getClassLoader();
			Enumeration<URL> urls = cl.getResources("metadata");
			while (urls.hasMoreElements()) {
				URL u = urls.nextElement();
				if ("jar".equals(u.getProtocol())) {
					Enumeration<JarEntry> es = ((JarURLConnection) u.openConnection()).getJarFile().entries();
					while (es.hasMoreElements()) {
						String n = es.nextElement().getName();
						if (n.startsWith("metadata/") && n.endsWith(".json") && n.indexOf('/', 9) < 0) {
							names.add(n.substring(9, n.length() - 5));
						}
					}
				} else {
					try (Stream<Path> s = Files.list(Paths.get(u.toURI()))) {
						s.map(p -> p.getFileName().toString()).filter(n -> n.endsWith(".json")).forEach(n -> names.add(n.substring(0, n.length() - 5)));
					}
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException("cannot list metadata files: " + e.getMessage(), e);
		}
		return new ArrayList<>(names);
	}

	private static void ensureTables(MainEntityType t) {
		List<String> sql = new ArrayList<>();
		ddl(t, null, sql);
		try (Connection cn = TX.__getAloneConnection("ISCB", false, t.getAlias()); Statement st = cn.createStatement()) {
			for (String s : sql) {
				st.execute(s);
			}
		} catch (Exception e) {
			throw new IllegalStateException("cannot create the tables of " + t.getName() + ": " + e.getMessage(), e);
		}
	}

	private static void ddl(DynamicObjectType t, String parentPkType, List<String> sql) {
		String table = t.getAlias();
		sql.add("CREATE TABLE IF NOT EXISTS " + table + " (" + t.getPrimaryKey().getAlias() + " "
				+ ((FieldProp) t.getPrimaryKey()).getColumnType() + " PRIMARY KEY)");
		if (parentPkType != null) {
			sql.add("ALTER TABLE " + table + " ADD COLUMN IF NOT EXISTS fid " + parentPkType);
			sql.add("CREATE INDEX IF NOT EXISTS idx_" + table + "_fid ON " + table + " (fid)");
		}
		boolean locale = false;
		for (IDataEntityProperty p : t.getProperties()) {
			DynamicProperty d = (DynamicProperty) p;
			if (d.isPrimaryKey() || d instanceof DynamicLocaleProperty) {
				continue;
			}
			if (d.isLocale()) {
				locale = true;
			} else if (d instanceof FieldProp && !isRefId(t, d)) {
				sql.add("ALTER TABLE " + table + " ADD COLUMN IF NOT EXISTS " + d.getAlias() + " " + ((FieldProp) d).getColumnType()
						+ (d instanceof BooleanProp ? " DEFAULT '0'" : ""));
			} else if (d instanceof BasedataProp) {
				sql.add("ALTER TABLE " + table + " ADD COLUMN IF NOT EXISTS " + d.getAlias() + " " + ((BasedataProp) d).getColumnType());
			} else if (d instanceof EntryProp) {
				ddl(((EntryProp) d).getItemType(), ((FieldProp) t.getPrimaryKey()).getColumnType(), sql);
			} else if (d instanceof MulBasedataProp) {
				ddl(((MulBasedataProp) d).getDynamicCollectionItemPropertyType(), ((FieldProp) t.getPrimaryKey()).getColumnType(), sql);
			}
		}
		if (locale) {
			String pk = t.getPrimaryKey().getAlias();
			sql.add("CREATE TABLE IF NOT EXISTS " + table + "_l (" + pk + " " + ((FieldProp) t.getPrimaryKey()).getColumnType()
					+ ", flocaleid varchar(10), PRIMARY KEY (" + pk + ", flocaleid))");
			for (IDataEntityProperty p : t.getProperties()) {
				if (((DynamicProperty) p).isLocale()) {
					sql.add("ALTER TABLE " + table + "_l ADD COLUMN IF NOT EXISTS " + p.getAlias() + " varchar(255)");
				}
			}
		}
	}

	private static boolean isRefId(DynamicObjectType t, DynamicProperty d) {
		return d.getName().endsWith("_id") && t.getProperty(d.getName().substring(0, d.getName().length() - 3)) instanceof BasedataProp;
	}

	private static byte[] readAll(InputStream in) throws java.io.IOException {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		byte[] b = new byte[8192];
		for (int n; (n = in.read(b)) > 0;) {
			out.write(b, 0, n);
		}
		return out.toByteArray();
	}
}
