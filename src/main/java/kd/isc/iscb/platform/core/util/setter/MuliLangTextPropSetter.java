/*
 * Handles multilingual text fields. Writes store the value unchanged, and reads gather one text
 * per locale into a map keyed by locale id. The schema reports the type ml_string, and
 * setRequiresMap reduces any nested request to a plain column flag.
 */
package kd.isc.iscb.platform.core.util.setter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.entity.property.MuliLangTextProp;

public class MuliLangTextPropSetter implements Setter {
	
	private MuliLangTextProp mulLangTextProp;
	
	public MuliLangTextPropSetter(MuliLangTextProp mulLangTextProp) {
		this.mulLangTextProp = mulLangTextProp;
	}

	@Override
	public void setObjValue(DynamicObject object, String property, Object value) {
		object.set(property, value);
	}

	@Override
	public void setMapValue(Map<String, Object> map, Map<String, Object> requires, String property, DynamicObject obj) {
		// Translations come from the object's multilanguagetext rows, not from the property
		// itself, so obj must carry that collection.
		LocaleDynamicObjectCollection collection = (LocaleDynamicObjectCollection) obj.get("multilanguagetext");
		Map<String, Object> localeMap = new HashMap<>();
		for (DynamicObject tempObj : collection) {
			// Each row maps its localeid to its text for this property; a repeated locale keeps
			// the text of the last such row.
			localeMap.put(tempObj.getString("localeid"), tempObj.get(property));
		}
		map.put(property, localeMap);
	}

	@Override
	public void setSchema(Map<String, Object> map, String parentEntityName, String property) {
		map.put(SchemaConstant.DATA_TYPE, "ml_string");
		map.put(SchemaConstant.IS_NULLABLE, !mulLangTextProp.isMustInput());
		map.put(SchemaConstant.LABEL, mulLangTextProp.getDisplayName().toString());
	}

	@Override
	public void setRequiresMap(String property, Map<String, Object> dbRequires, Map<String, Object> requires) {
		Object value = requires.get(property);
		// A nested request has no meaning for text, so it is replaced by 1, which only asks for
		// the column.
		if (value instanceof Map) {
			dbRequires.put(property, 1);
		} else {
			dbRequires.put(property, value);
		}
	}
}
