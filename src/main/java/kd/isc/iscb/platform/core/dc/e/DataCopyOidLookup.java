/*
 * Keeps a table of record-id mappings between a source and a target, one row per direction, keyed
 * by a 22-character hash of both connections, both object types and the source id. After a copy,
 * saveOidMapping writes the forward row and a reverse row for INSERT and UPDATE, and removes both
 * for DELETE. Before a copy, restoreFromOidMapping puts the stored target id and entry ids back
 * into the target map. The lookup methods read the same rows. Every read checks that the stored
 * source id equals the one that was hashed, and throws on a mismatch.
 */
package kd.isc.iscb.platform.core.dc.e;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Types;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.connector.SaveDataType;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Base64;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.Json;

public class DataCopyOidLookup {

	public static void restoreFromOidMapping(DataCopyParam param, Map<String, Object> src, Map<String, Object> tar) {
		if (!param.recordOidMappings()) {
			return;
		}
		Connection cn = TX.getConnection("ISCB", false);
		try {
			innerRestoreFromOidMapping(cn, param, src, tar);
		} finally {
			DbUtil.close(cn, true);
		}
	}

	private static void innerRestoreFromOidMapping(Connection cn, DataCopyParam param, Map<String, Object> src, Map<String, Object> tar) {
		String source_oid = D.s(src.get(param.getSourcePrimaryKey()));

		long source_connection = D.l(param.getSourceConnection().getConfig().getPkValue());
		long target_connection = D.l(param.getTargetConnection().getConfig().getPkValue());
		String sourceObjectType = getObjectType(param.getSourceSchema());
		String targetObjectType = getObjectType(param.getTargetSchema());
		// 计算 源头单据类型 目标单据类型 源头 ID 对应的 目标 ID
		String id = generateOidMappingId(source_oid, source_connection, sourceObjectType, target_connection, targetObjectType);

		String sql =
				"select fid, fsource_type, ftarget_type, fsource_oid, ftarget_oid, fentry_mapping, fentry_mapping_tag" +
						" from  " + DataCopyOidLookup.T_ISCB_OID_LOOKUP +
						" where fid=?";
		// No row means this source record has never been mapped for this pair, so the target map
		// is left as it is.
		DataRow row = DbUtil.executeRow(cn, sql, Collections.singletonList(id), Collections.singletonList(Types.VARCHAR));
		if (row == null) {
			return;
		}

		checkSourceId(row, id, source_oid, sourceObjectType, targetObjectType);

		// The stored target id overwrites whatever the target primary-key field held.
		tar.put(param.getTargetPrimaryKey(), row.get("ftarget_oid"));

		// JSON longer than 2000 characters goes to fentry_mapping_tag. Otherwise fentry_mapping
		// holds the JSON or a single-space placeholder.
		String json = D.s(row.get("fentry_mapping_tag"));// 超长映射关系
		if (json == null) {
			json = D.s(row.get("fentry_mapping"));
		}
		@SuppressWarnings("unchecked")
		Map<String, String> entry_mapping = (Map<String, String>) Json.toObject(json);
		if (entry_mapping != null) {
			resetOid(tar, entry_mapping);
		}
	}

	/**
	 * "$id" holds the source entry id and "$pk" names the field that receives the target id. "$pk"
	 * is removed even when no mapping applies. A matched id is removed from entry_mapping, so it
	 * is applied at most once. Example: {"$id":"s2","$pk":"fid"} with mapping {s2:t2} becomes
	 * {"fid":"t2","$id":"s2"}.
	 */
	private static void resetOid(Map<String, Object> tar, Map<String, String> entry_mapping) {
		String source_oid = D.s(tar.get("$id"));
		String pk = D.s(tar.remove("$pk"));
		if (source_oid != null) {
			String target_oid = entry_mapping.remove(source_oid);
			if (target_oid != null && pk != null) {
				tar.put(pk, target_oid);
			}
		}

		// Recurses into every Collection value, treating Map items as child entries at any depth.
		for (Object value : tar.values()) {
			if (value instanceof Collection) {
				@SuppressWarnings("rawtypes")
				Collection<?> values = (Collection) value;
				resetEntryOID(entry_mapping, values);
			}
		}
	}

	private static void resetEntryOID(Map<String, String> entry_mapping, Collection<?> values) {
		for (Object item : values) {
			if (item instanceof Map) {
				Map<?, ?> tar = (Map<?, ?>) item;
				DataCopyOidLookup.resetOid((Map) tar, entry_mapping);
			}
		}
	}

	/**
	 * Only DELETE, INSERT and UPDATE write anything. Other actions open and close a connection
	 * without touching the table.
	 */
	public static void saveOidMapping(DataCopyParam param, Map<String, Object> src, Map<String, Object> tar) {
		if (!param.recordOidMappings()) {
			return;
		}
		SaveDataType action = (SaveDataType) tar.get("$action");
		if (action == null) {
			return;
		}
		Connection cn = TX.getConnection("ISCB", false);
		try {
			switch (action) {
			case DELETE:
				deleteOidMapping(param, cn, src, tar);
				break;
			case INSERT:
				// fall-through
			case UPDATE:
				saveOidMapping(param, cn, src, tar);
				break;
			}
		} finally {
			DbUtil.close(cn, true);
		}
	}

	private static void saveOidMapping(DataCopyParam param, Connection cn, Map<String, Object> src, Map<String, Object> tar) {
		String target_oid = D.s(tar.get(param.getTargetPrimaryKey()));
		// A NOP save wrote nothing on the target, so the previous mapping is kept.
		if (target_oid == null || SaveDataType.NOP.equals(tar.get("$action"))) {// 实际没有写入任何数据
			return;
		}
		String source_oid = D.s(src.get(param.getSourcePrimaryKey()));
		if (source_oid == null) {
			return;
		}
		DynamicObject source_schema = param.getSourceSchema();
		DynamicObject target_schema = param.getTargetSchema();
		// One timestamp is shared by the forward and the reverse row.
		BigDecimal created_time = BigDecimal.valueOf(System.currentTimeMillis());

		@SuppressWarnings("unchecked")
		Map<String, String> entry_mapping = (Map<String, String>) tar.get("$entry_mapping");
		saveOidMapping(cn, param.getSourceConnection(), source_schema, source_oid, param.getTargetConnection(), target_schema, target_oid, created_time, entry_mapping);

		// The reverse row is keyed from the target side, so a lookup from the target record back
		// to the source works with the same hashing.
		Map<String, String> reverse_mapping = swap(entry_mapping);
		saveOidMapping(cn, param.getTargetConnection(), target_schema, target_oid, param.getSourceConnection(), source_schema, source_oid, created_time, reverse_mapping);
	}

	private static Map<String, String> swap(Map<String, String> entry_mapping) {
		if (entry_mapping == null) {
			return null;
		}
		Map<String, String> map = new HashMap<>(entry_mapping.size());
		for (Map.Entry<String, String> entry : entry_mapping.entrySet()) {
			// Example: {a:x, b:x} first stores x→a. Then put(x, b) returns a, so x is removed,
			// because the target entry x cannot be traced back to a single source.
			String duplicated = map.put(entry.getValue(), entry.getKey());
			if (duplicated != null) {
				map.remove(entry.getValue()); // 存在一对多的关系，目标系统中多个单据分录 引用 同一个源头单据ID，此场景下无法反查
			}
		}
		return map;
	}

	/**
	 * Both directions are removed. Their ids are recomputed from the current source and target
	 * primary-key values.
	 */
	private static void deleteOidMapping(DataCopyParam param, Connection cn, Map<String, Object> src, Map<String, Object> tar) {
		String sql = "delete from " + T_ISCB_OID_LOOKUP + " where fid=?";

		String source_oid = D.s(src.get(param.getSourcePrimaryKey()));
		String id1 = generateOidMappingId(source_oid, param.getSourceConnection(), param.getSourceSchema(), param.getTargetConnection(), param.getTargetSchema());
		DbUtil.executeUpdate(cn, sql, Collections.singletonList(id1), Collections.singletonList(Types.VARCHAR));

		String target_oid = D.s(tar.get(param.getTargetPrimaryKey()));
		String id2 = generateOidMappingId(target_oid, param.getTargetConnection(), param.getTargetSchema(), param.getSourceConnection(), param.getSourceSchema());
		DbUtil.executeUpdate(cn, sql, Collections.singletonList(id2), Collections.singletonList(Types.VARCHAR));
	}

	public static String lookup(String source_oid, long source_connection, DynamicObject source_schema, long target_connection, DynamicObject target_schema) {
		String sourceObjectType = getObjectType(source_schema);
		String targetObjectType = getObjectType(target_schema);
		return lookup(source_oid, source_connection, sourceObjectType, target_connection, targetObjectType);
	}

	/**
	 * Returns null when no row exists for the computed id. A row whose source id differs raises an
	 * exception instead.
	 */
	public static String lookup(String source_oid, long source_connection, String sourceObjectType, long target_connection, String targetObjectType) {
		String id = generateOidMappingId(source_oid, source_connection, sourceObjectType, target_connection, targetObjectType);
		Connection cn = TX.getConnection("ISCB", true);
		try {
			String sql = "select fid, fsource_type, ftarget_type, fsource_oid, ftarget_oid"
					+ " from T_ISCB_OID_LOOKUP"
					+ " where fid=?";
			DataRow row = DbUtil.executeRow(cn, sql, Collections.singletonList(id), Collections.singletonList(Types.VARCHAR));
			if (row == null) {
				return null;
			}

			checkSourceId(row, id, source_oid, sourceObjectType, targetObjectType);

			return (String) row.get("ftarget_oid");
		} finally {
			DbUtil.close(cn, true);
		}
	}

	/**
	 * Only fsource_oid is compared. A row stored under this id for another source record means two
	 * keys hashed the same, and the exception message carries both the expected and the stored
	 * values.
	 */
	private static void checkSourceId(DataRow row, String fid, String source_oid, String sourceObjectType, String targetObjectType) {
		if (!source_oid.equals(row.get("fsource_oid"))) {
			String message = "源单/目标单ID关联关系冲突，根据源单ID“" + source_oid + "”查询到目标单ID，但数据库中登记的信息与期望的不符，请联系管理员并提供以下信息供分析。\r\n实际参数：{fid=" + fid + ", fsource_type=" + sourceObjectType + ", ftarget_type" + targetObjectType + ", fsource_oid=" + source_oid + "}\r\n数据库记录：" + row;
			throw new IscBizException(message);
		}
	}

	/**
	 * Example: table_name "t_item" gives "T_ITEM". Without a table name, the metadata primary key
	 * is used as a string, unchanged.
	 */
	private static String getObjectType(DynamicObject meta) {
		String table_name = D.s(meta.get("table_name"));
		if (table_name == null) {
			return D.s(meta.getPkValue()); // 无表名时使用元数据主键
		}
		return table_name.toUpperCase();
	}

	public static String generateOidMappingId(String source_oid, ConnectionWrapper source_cn, DynamicObject source_schema, ConnectionWrapper target_cn, DynamicObject target_schema) {
		long source_connection = D.l(source_cn.getConfig().getPkValue());
		long target_connection = D.l(target_cn.getConfig().getPkValue());
		String sourceObjectType = getObjectType(source_schema);
		String targetObjectType = getObjectType(target_schema);
		return generateOidMappingId(source_oid, source_connection, sourceObjectType, target_connection, targetObjectType);
	}

	/**
	 * Example text: "1\nT_A\n2\nT_B\n1001". It is hashed with MD5 into 16 bytes, Base64-encoded,
	 * and the first 22 characters are kept. Any change to the parts, their order or the case
	 * handling gives new ids, and existing rows would no longer be found.
	 */
	public static String generateOidMappingId(String source_oid, long source_connection, String sourceObjectType, long target_connection, String targetObjectType) {
		String text = source_connection + "\n" + sourceObjectType.toUpperCase() + "\n" + target_connection + "\n" + targetObjectType.toUpperCase() + "\n" + source_oid;
		byte[] bytes = Hash.md5(text.getBytes(StandardCharsets.UTF_8));
		return new String(Base64.encode(bytes), 0, 22);
	}

	public static final String T_ISCB_OID_LOOKUP = "T_ISCB_OID_LOOKUP";

	private static void saveOidMapping(Connection cn, ConnectionWrapper source_cn, DynamicObject source_schema, String source_oid, ConnectionWrapper target_cn, DynamicObject target_schema, String target_oid, BigDecimal created_time, Map<String, String> entry_mapping) {
		// entry_mapping 为 null 或空时，fentry_mapping 保存为单个空格
		String json = toJson(entry_mapping);
		// Example: 2500-character JSON gives fentry_mapping " " and fentry_mapping_tag with the
		// JSON. 300 characters go to fentry_mapping with the tag null. Null JSON gives " " and
		// null.
		boolean isShort = json == null ? true : json.length() <= 2000;
		String entry_mapping_text = isShort ? json : " ";
		String entry_mapping_tag_text = isShort ? null : json;
		if (entry_mapping_text == null) {
			entry_mapping_text = " ";// 非空占位
		}

		String id = generateOidMappingId(source_oid, source_cn, source_schema, target_cn, target_schema);

		String source_type = getObjectType(source_schema);
		String target_type = getObjectType(target_schema);
		// existsTargetOid throws if the row under this id belongs to another source id, so a
		// conflicting row is never updated.
		if (existsTargetOid(cn, id, source_oid, target_oid, source_type, target_type)) {

			// 没必要更新 source_type source_oid target_type，它们与主键 id 一一对应
			String sql = "UPDATE T_ISCB_OID_LOOKUP SET ftarget_oid=?,fentry_mapping=?, fentry_mapping_tag=?,fcreated_time=? WHERE fid=?";
			List<Object> params = Arrays.asList(target_oid, entry_mapping_text, entry_mapping_tag_text, created_time, id);
			List<Integer> types = Arrays.asList(Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.DECIMAL, Types.VARCHAR);
			DbUtil.executeUpdate(cn, sql, params, types);
		} else {

			// Insert path: the row stores both sides' system, type and id so it can be checked
			// later.
			String sql = "INSERT INTO T_ISCB_OID_LOOKUP(fid, fsource_system, fsource_type, fsource_oid, ftarget_system, ftarget_type, ftarget_oid, fentry_mapping, fentry_mapping_tag, fcreated_time)"
					+ " VALUES(?,    ?, ?, ?,   ?, ?, ?,    ?,?,?)";
			// fid         *** - 由系统、单据类型和源单据ID生成的主键，修改生成策略会导致重复登记
			// system      *** - 源（目标）系统
			// type        *** - 源（目标）单据的数据类型
			// oid         *** - 源（目标）单据的数据ID
			// entry_mapping   - 分录 OID 映射关系
			// fentry_mapping_tag -- 超长映射关系，直接记录 JSON
			BigDecimal source_system = BigDecimal.valueOf(source_cn.getConfig().getLong("id"));
			BigDecimal target_system = BigDecimal.valueOf(target_cn.getConfig().getLong("id"));
			List<Object> params = Arrays.asList(id, source_system, source_type, source_oid, target_system, target_type, target_oid, entry_mapping_text, entry_mapping_tag_text, created_time);
			List<Integer> types = Arrays.asList(Types.VARCHAR, Types.DECIMAL, Types.VARCHAR, Types.VARCHAR, Types.DECIMAL, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.DECIMAL);
			DbUtil.executeUpdate(cn, sql, params, types);
		}

	}

	/**
	 * Returns false only when no row exists. A row with a different source id throws rather than
	 * returning.
	 */
	private static boolean existsTargetOid(Connection cn, String fid, String source_oid, String target_oid, String source_type, String target_type) {
		String sql = "select fid, fsource_type, ftarget_type, fsource_oid, ftarget_oid from T_ISCB_OID_LOOKUP where fid=?";
		DataRow row = DbUtil.executeRow(cn, sql, Collections.singletonList(fid), Collections.singletonList(Types.VARCHAR));
		if (row == null) {
			return false;
		}

		checkSourceId(row, fid, source_oid, source_type, target_type);// target_oid 不检查

		return true;
	}

	/**
	 * This mutates the caller's map: a null key is removed from it. Null or empty input gives
	 * null, and the caller turns that into the " " placeholder.
	 */
	private static String toJson(Map<String, String> entry_mapping) {
		if (entry_mapping == null) {
			return null;
		}
		entry_mapping.remove(null);
		if (entry_mapping.isEmpty()) {
			return null;
		}
		return Json.toString(entry_mapping, true);
	}

}
