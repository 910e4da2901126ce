/*
 * Turns one metadata record into a flat map of display strings for documentation. handle first
 * fills the shared basic fields, then merges in the map from each entry builder the subclass
 * returns. Subclasses only choose the builders. Builders run in list order, so a later builder
 * overwrites an earlier key of the same name.
 */
package kd.isc.iscb.platform.core.connector.meta.doc.handler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.meta.doc.Const;
import kd.isc.iscb.platform.core.connector.meta.doc.builder.EntryInfoBuilder;
import kd.isc.iscb.util.dt.D;

/**
 * 元数据公共部分
 */
public abstract class AbstractTypeHandler implements TypeHandler {

	public Map<String, Object> handle(DynamicObject meta) {
		Map<String, Object> info = new HashMap<String, Object>();
		setBasicInfo(info, meta);
		setEntryInfos(info,meta);
		return info;
	}

	private void setEntryInfos(Map<String, Object> info, DynamicObject meta) {
		for(EntryInfoBuilder entryInfoBuilder : getEntryBuilders()) {
			info.putAll(entryInfoBuilder.build(meta));
		}
	}

	protected abstract List<EntryInfoBuilder> getEntryBuilders(); 

	private void setBasicInfo(Map<String, Object> info, DynamicObject meta) {
		info.put("title", "集成对象信息");
		// The stored type string is resolved through TYPES.valueOf to get its display name.
		info.put("type", "元数据类型：" + TYPES.valueOf(D.s(meta.get("type"))).getName());
		// group must be present, since a null group makes source.get throw a NullPointerException.
		DynamicObject source = (DynamicObject)meta.get("group");
		info.put("source", "数据源：" + D.s(source.get("name")));
		info.put("number", "编码：" + D.s(meta.get("number")));
		info.put("name", "元数据名称：" + D.s(meta.get("name")));
		// These three values are concatenated directly, so a missing value shows as the text null.
		info.put("full_name", "全名：" + meta.get("full_name"));
		info.put("table_name", "数据表：" + meta.get("table_name"));
		info.put("remark", "备注：" + meta.get("remark"));
		// Only VIEW metadata gets the sql key.
		if ("VIEW".equals(D.s(meta.get("type")))) {
			info.put("sql", "视图sql：" + meta.get("view_sql_tag"));
		}
	}
}
