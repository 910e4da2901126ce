/*
 * Computes and checks the license state of whitelisted resources. getState verifies the stored
 * hash against the signature decrypted with the key pk, loads the resource if none was given, and
 * compares the hash with a feature hash rebuilt from the resource's current fields.
 * getWhiteListInfo dispatches by entity name to builders that share getBasics and setFeatureHash.
 * Each builder appends fields to a feature string, which is hashed with Murmur, and to a readable
 * description. refreshState and updateState write changed states to T_ISC_WHITE_LIST in a batch.
 */
package kd.isc.iscb.platform.core.license;

import java.sql.Connection;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.db.tx.TX;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Rsa;
import kd.isc.iscb.util.script.encoding.Murmur;

public class IscWhiteListUtil {

	public static final String pk = "8279870512416623814331406854743365863417800100708630777184060680516456074384236519194164444309831899126368055389363566528516619305791116595413197898720351,65537";

	/**
	 * The checks run in order (signature, existence, hash), and the first failure returns its
	 * state string. Because the signature is checked first, a bad signature is reported even for
	 * an undeployed resource.
	 */
	public static String getState(String type, long id, String hash, String sign, DynamicObject res) {
		if (!hash.equals(Rsa.decrypt(sign, pk))) {
			return "签名不合法";
		}
		if (res == null) {
			// The existence check runs only when the caller passed no object, and it avoids
			// calling loadSingle on an id with no record.
			if (!QueryServiceHelper.exists(type, Long.valueOf(id))) {
				return "资源未部署";
			}
			res = BusinessDataServiceHelper.loadSingle(Long.valueOf(id), type);
		}
		Map<String, String> item = getWhiteListInfo(res);
		// fhash is rebuilt from the current fields, so editing any hashed field, such as the
		// number, name or dependencies, changes it and yields "资源已篡改".
		if (!hash.equals(item.get("fhash"))) {
			return "资源已篡改";
		}
		return "正常";
	}

	public static boolean isValid(String state) {
		return "正常".equals(state);
	}

	public static Map<String, String> getWhiteListInfo(DynamicObject o) {
		String entity = o.getDataEntityType().getName();
		// Only these five entity names are supported. Any other name throws, and the exception
		// propagates out of getState and refreshState.
		switch (entity) {
		case "isc_apic_script":
			return getScriptApiWhiteListInfo(o);
		case "isc_service_flow":
			return getServiceFlowWhiteListInfo(o);
		case "isc_data_copy":
			return getDataCopySchemaWhiteListInfo(o);
		case "isc_apic_for_external_api":
			return getExternalApiWhiteListInfo(o);
		case "isc_metadata_schema":
			return getMetadataSchemaWhiteListInfo(o);
		default:
			throw new IllegalArgumentException("不支持资源类型：" + entity);
		}
	}

	private static Map<String, String> getScriptApiWhiteListInfo(DynamicObject o) {
		StringBuilder feature = new StringBuilder();
		StringBuilder description = new StringBuilder();
		Map<String, String> item = getBasics(o, feature);
		getResources(o, feature, description);
		item.put("fdescription", description.toString());
		setFeatureHash(item, feature);
		return item;
	}

	private static Map<String, String> getServiceFlowWhiteListInfo(DynamicObject o) {
		StringBuilder feature = new StringBuilder();
		StringBuilder description = new StringBuilder();

		Map<String, String> item = getBasics(o, feature);

		// The fullwidth comma '，' separates feature fields. Their order must stay fixed, or stored
		// hashes stop matching.
		feature.append('，').append(o.get("init_mode"));
		description.append("启动方式：").append(o.get("init_mode"));

		getResources(o, feature, description);
		item.put("fdescription", description.toString());

		setFeatureHash(item, feature);
		return item;
	}

	private static Map<String, String> getDataCopySchemaWhiteListInfo(DynamicObject o) {
		StringBuilder feature = new StringBuilder();
		StringBuilder description = new StringBuilder();

		Map<String, String> item = getBasics(o, feature);

		// The ids of the source and target go into the hashed feature, while only their names go
		// into the description.
		feature.append('，').append(o.get("source_schema_id"));
		description.append("源对象：").append(getResourceName(o, "source_schema"));
		feature.append('，').append(o.get("target_schema_id"));
		description.append("，目标对象：").append(getResourceName(o, "target_schema"));

		item.put("fdescription", description.toString());

		setFeatureHash(item, feature);
		return item;
	}

	private static Map<String, String> getExternalApiWhiteListInfo(DynamicObject o) {
		StringBuilder feature = new StringBuilder();
		StringBuilder description = new StringBuilder();
		Map<String, String> item = getBasics(o, feature);
		feature.append('，').append(o.get("group_id"));
		description.append("数据源：").append(getResourceName(o, "group"));
		feature.append('，').append(o.get("service"));
		description.append("，接口标识：").append(o.get("service"));

		item.put("fdescription", description.toString());

		setFeatureHash(item, feature);
		return item;
	}

	private static Map<String, String> getMetadataSchemaWhiteListInfo(DynamicObject o) {
		StringBuilder feature = new StringBuilder();
		StringBuilder description = new StringBuilder();
		Map<String, String> item = getBasics(o, feature);
		feature.append('，').append(o.get("group_id"));
		description.append("数据源：").append(getResourceName(o, "group"));
		feature.append('，').append(o.get("full_name"));
		description.append("，全名：").append(o.get("full_name"));
		item.put("fdescription", description.toString());

		setFeatureHash(item, feature);
		return item;
	}

	private static void getResources(DynamicObject o, StringBuilder feature, StringBuilder description) {
		// A fullwidth semicolon separates the basic fields from the dependency ids, and each id is
		// followed by an ASCII comma, e.g. "…；101,102,".
		feature.append('；');
		description.append("；依赖：");
		boolean noRes = true;
		for (DynamicObject resRefItem : (DynamicObjectCollection) o.get("resources")) {
			DynamicObject res = (DynamicObject) resRefItem.get("res_ref");
			// Entries without a referenced resource add nothing to either the feature or the
			// description.
			if (res == null) {
				continue;
			}
			noRes = false;
			feature.append(res.get("id")).append(',');
			description.append(getName(res)).append("; ");
		}
		// With no non-null references, the description ends in "；依赖：无".
		if (noRes) {
			description.append('无');
		}
	}

	private static void setFeatureHash(Map<String, String> item, StringBuilder feature) {
		// Upper-casing uses Locale.ENGLISH, so the hash text does not depend on the server's
		// default locale.
		item.put("fhash", Murmur.calc32(feature).toUpperCase(Locale.ENGLISH));
	}

	private static Map<String, String> getBasics(DynamicObject o, StringBuilder feature) {
		Map<String, String> item = new LinkedHashMap<String, String>();

		String type = o.getDataEntityType().getName();
		Object id = o.get("id");
		// fid is a Murmur hash of the text "id, type", so the same resource always produces the
		// same fid.
		byte[] bytes = (id + ", " + type).getBytes(D.UTF_8);
		item.put("fid", String.valueOf(Math.abs(Murmur.calc(bytes))));

		item.put("ftype", type);
		// The feature begins as type, id, number and name joined by '，', e.g.
		// "isc_service_flow，123，N1，Flow".
		feature.append(type);

		item.put("fspk", String.valueOf(id));
		feature.append('，').append(id);

		item.put("fnumber", o.getString("number"));
		feature.append('，').append(o.getString("number"));

		item.put("fname", getName(o));
		feature.append('，').append(getName(o));
		return item;
	}

	private static String getName(DynamicObject o) {
		Object name = o.get("name");
		// Localized names always use the zh_CN value, so the hash does not vary with the user's
		// language.
		if (name instanceof ILocaleString) {
			return ((ILocaleString) name).getLocaleValue_zh_CN();
		}
		return D.s(name);
	}

	private static String getResourceName(DynamicObject o, String field) {
		DynamicObject ref = (DynamicObject) o.get(field);
		if (ref == null) {
			// A missing reference returns null, which StringBuilder appends as the text "null".
			return null;
		}
		return getName(ref);
	}

	/**
	 * Loads whitelist rows by id, recomputes each state without a preloaded resource, and collects
	 * only the rows whose state changed. Returns true only if an update batch was written.
	 */
	public static boolean refreshState(Object... ids) {
		MainEntityType entity = EntityMetadataCache.getDataEntityType("isc_white_list");
		DynamicObject[] list = BusinessDataServiceHelper.load(ids, entity);
		List<List<Object>> batch = new ArrayList<List<Object>>();
		for (DynamicObject o : list) {
			String type = o.getString("type");
			long id = D.l(o.getString("spk"));
			String hash = o.getString("hash");
			String sign = o.getString("sign");
			String state = IscWhiteListUtil.getState(type, id, hash, sign, null);
			if (!state.equals(o.getString("state"))) {
				// The parameter order, state then id, matches the placeholders in the UPDATE
				// statement.
				batch.add(Arrays.asList(state, o.get("id")));
			}
		}
		if (batch.isEmpty()) {
			return false;
		}
		updateState(batch);
		return true;
	}

	static void updateState(long id, String state) {
		// Wraps a single update as a batch of one so both paths share the same SQL.
		List<Object> params = Arrays.asList(state, id);
		updateState(Collections.singletonList(params));
	}

	private static void updateState(List<List<Object>> batch) {
		// The connection is closed in the finally block, even when the batch update throws.
		Connection cn = TX.getConnection("ISCB", false);
		try {
			String sql = "UPDATE T_ISC_WHITE_LIST SET fstate=? WHERE fid=?";
			DbUtil.executeBatch(cn, sql, batch, Arrays.asList(Types.VARCHAR, Types.BIGINT));
		} finally {
			DbUtil.close(cn, true);
		}
	}
}
