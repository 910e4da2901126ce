/*
 * Describes one combo field of an entity as an enum. The name is "entity.field", where the entity
 * part may itself be "main.sub". The entity is loaded through EntityInfo.loadEntity, the ComboProp
 * is read, and its items are listed as constants. Any failure returns a placeholder map carrying
 * the throwable.
 */
package kd.isc.iscb.platform.core.connector.self;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.EntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.exception.KDBizException;
import kd.isc.iscb.platform.core.util.CollectionUtils;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Hash;

public class EnumInfo {
	public static Map<String, Object> get(String name) {
		try {
			// The split is at the last dot, so "a.e.combo" gives entity "a.e" and field "combo".
			int i = name.lastIndexOf('.');
			if (i < 0) {
				throw new KDBizException("不存在枚举对象：" + name + "，请检查是否填写有误。");
			}
			EntityType entity = EntityInfo.loadEntity(name.substring(0, i));
			// A field that is not a ComboProp makes the cast throw, and the catch below turns that
			// into the error map.
			ComboProp p = (ComboProp) entity.getProperties().get(name.substring(i+1));
			if (p == null) {
				return handlerError(name, new IscBizException("实体" + name.substring(0, i) + "不存在"+name.substring(i+1)+"枚举字段!"));
			}
			Map<String, Object> entityMap = new HashMap<>();
			entityMap.put("full_name", name);
			entityMap.put("name", Hash.mur32(name));
			entityMap.put("type", "ENUM");
			entityMap.put("title", EntityInfo.getTitle(entity) + "." + p.getDisplayName());
			
			List<Map<String, Object>> consts = getConsts(p);
			entityMap.put("consts", consts);

			// The remark is set only when no constants were produced.
			entityMap.put("remark", CollectionUtils.isEmpty(consts) ? "该枚举未定义常量" : null);
			return entityMap;
		} catch (Throwable e) {
			return handlerError(name, e);
		}
	}
	
	/**
	 * Items whose value D.s turns into null are skipped. The index counts only kept items, so it
	 * stays contiguous and 1-based.
	 */
	private static List<Map<String, Object>> getConsts(ComboProp p) {
		List<ValueMapItem> vItems = p.getComboItems();
		List<Map<String, Object>> mapList = new ArrayList<>(vItems.size());
		int i = 1;
		for (ValueMapItem item : vItems) {
			String value = D.s(item.getValue());
			if (value == null) {
				continue;
			}
			Map<String, Object> map = new HashMap<>();
			map.put("index", i++);
			map.put("name", value);
			map.put("label", item.getName().getDefaultItem());
			mapList.add(map);
		}
		return mapList;
	}

	private static Map<String, Object> handlerError(String name, Throwable e) {
		Map<String, Object> entityMap = new HashMap<>();
		entityMap.put("full_name", name);
		// On error, the name is the field part after the last dot, not a hash.
		entityMap.put("name", name.substring(name.lastIndexOf('.') + 1));
		entityMap.put("type", "ENUM");
		entityMap.put("title", "---deleted---");
		entityMap.put("error_stack", e);
		return entityMap;
	}
}
