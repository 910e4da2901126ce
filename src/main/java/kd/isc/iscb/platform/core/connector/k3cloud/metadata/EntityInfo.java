/*
 * Turns a K3 form's QueryBusinessInfo reply into entity metadata maps. The first element of Entrys
 * becomes the head entity, named by the form id. Each later element becomes an entity named
 * "form.Key" and is also added to the head's properties as a link to that entity. Each entity
 * lists a primary-key property first, then one string or REF property per field.
 */
package kd.isc.iscb.platform.core.connector.k3cloud.metadata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.platform.core.connector.k3cloud.CheckResult;
import kd.isc.iscb.platform.core.connector.k3cloud.K3CloudConstant;
import kd.isc.iscb.platform.core.connector.k3cloud.K3CloudProxyContext;
import kd.isc.iscb.platform.core.connector.k3cloud.cookie.CookieCache;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.NetUtil;

/**
 * The metadata of a K3Cloud form (DynamicFormService.QueryBusinessInfo): the head entity and one entity per entry
 * ("form.entry", ENTRIES properties of the head). prop_remark holds the K3 PropertyName the bill data is keyed by;
 * reference fields are REF to their lookup form.
 */
public class EntityInfo {

	@SuppressWarnings("unchecked")
	public static List<Map<String, Object>> getEntityInfo(K3CloudProxyContext ctx, String name) {
		// The request is a one-element parameter list holding only FormId.
		String url = ctx.getRemoteURL() + K3CloudConstant.GETENTITYAPI;
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("FormId", name);
		List<Object> params = new ArrayList<Object>(1);
		params.add(param);
		Object r = new CheckResult(ctx, params, url).check(NetUtil.asyncHttpInvoke(url, K3CloudUtil.getRequestParams(params), CookieCache.get(ctx.getConfig())));
		// The reply is read through Result, NeedReturnData and Entrys. A missing level at any
		// point leads to the exception, which includes the raw reply.
		Map<String, Object> result = r instanceof Map ? (Map<String, Object>) ((Map<String, Object>) r).get("Result") : null;
		Map<String, Object> data = result == null ? null : (Map<String, Object>) result.get("NeedReturnData");
		List<Map<String, Object>> entries = data == null ? null : (List<Map<String, Object>>) data.get("Entrys");
		if (entries == null || entries.isEmpty()) {
			throw new IscBizException("星空表单（" + name + "）没有元数据：" + r);
		}
		// The form title is the multi-language Name, falling back to the form id.
		String title = label(data.get("Name"), name);
		List<Map<String, Object>> metas = new ArrayList<Map<String, Object>>();
		Map<String, Object> head = entity(name, title, entries.get(0));
		metas.add(head);
		// headProps is the same list object stored in head, so the entry properties added below
		// appear in the returned head entity.
		List<Map<String, Object>> headProps = (List<Map<String, Object>>) head.get("properties");
		for (int i = 1; i < entries.size(); i++) {
			Map<String, Object> e = entries.get(i);
			String key = D.s(e.get("Key"));
			String full = name + "." + key;
			// An entry counts as a sub-head when EntityType is 0 or EntryType is SubHeadEntity;
			// otherwise it is an ENTRIES property. For example, form "A" with entry Key "FEntity"
			// gives entity "A.FEntity" and a head property FEntity whose schema is "A.FEntity".
			boolean sub = D.i(e.get("EntityType")) == 0 || "SubHeadEntity".equalsIgnoreCase(D.s(e.get("EntryType")));
			metas.add(entity(full, label(e.get("Name"), key), e));
			// The index is size + 1, so entry properties number on after the head's own fields.
			// The remark is EntryName, or Key when EntryName is missing.
			headProps.add(prop(headProps.size() + 1, key, label(e.get("Name"), key), sub ? "SubHeadEntity" : "ENTRIES", full, D.s(e.get("EntryName")) == null ? key : D.s(e.get("EntryName")), false));
		}
		return metas;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> entity(String fullName, String title, Map<String, Object> entry) {
		List<Map<String, Object>> props = new ArrayList<Map<String, Object>>();
		String pk = D.s(entry.get("PkFieldName"));
		// The primary key is always property 1, typed long with remark "Id", and named FID when
		// PkFieldName is missing. Fields whose key matches the pk, ignoring case, are skipped so
		// it is not listed twice; fields with no Key are skipped too.
		props.add(prop(1, pk == null ? "FID" : pk, "主键", "long", "", "Id", true));
		List<Map<String, Object>> fields = (List<Map<String, Object>>) entry.get("Fields");
		for (Map<String, Object> f : fields == null ? Collections.<Map<String, Object>> emptyList() : fields) {
			String key = D.s(f.get("Key"));
			if (key == null || key.equalsIgnoreCase(pk)) {
				continue;
			}
			// A field with LookUpObjectFormId becomes REF with the lookup form as its schema;
			// other fields become string with an empty schema. The remark is PropertyName, falling
			// back to the key.
			String lookup = D.s(f.get("LookUpObjectFormId"));
			String property = D.s(f.get("PropertyName"));
			props.add(prop(props.size() + 1, key, label(f.get("Name"), key), lookup == null ? "string" : "REF", lookup == null ? "" : lookup, property == null ? key : property, false));
		}
		// full_name and name are both the dotted full name; actions and events are always empty.
		Map<String, Object> meta = new HashMap<String, Object>();
		meta.put("full_name", fullName);
		meta.put("name", fullName);
		meta.put("type", MetaType.ENTITY.name());
		meta.put("title", title);
		meta.put("remark", "");
		meta.put("properties", props);
		meta.put("actions", Collections.emptyList());
		meta.put("events", Collections.emptyList());
		return meta;
	}

	/**
	 * is_nullable is always the opposite of the primary-key flag.
	 */
	private static Map<String, Object> prop(int index, String name, String label, String type, String schema, String remark, boolean pk) {
		Map<String, Object> p = new HashMap<String, Object>();
		p.put("index", index);
		p.put("name", name);
		p.put("label", label);
		p.put("data_type", type);
		p.put("data_schema", schema);
		p.put("is_primary_key", pk);
		p.put("is_nullable", !pk);
		p.put("remark", remark);
		return p;
	}

	/** the Chinese text of a K3 multi-language name [{Key: 2052, Value}], or the default */
	@SuppressWarnings("unchecked")
	private static String label(Object name, String def) {
		// A list with no matching item falls through to the default, because a list is not a
		// String. A plain String name is returned unchanged, and null gives the default.
		if (name instanceof List) {
			for (Object o : (List<Object>) name) {
				if (o instanceof Map && D.i(((Map<String, Object>) o).get("Key")) == 2052) {
					return D.s(((Map<String, Object>) o).get("Value"));
				}
			}
		}
		return name instanceof String ? (String) name : def;
	}
}
