/*
 * Removes schema_category and schema_category_id from the import map when either counts as empty;
 * any other value stays in the map.
 */
package kd.isc.iscb.platform.core.dts.handler;

import java.util.Map;

import kd.bos.entity.EntityType;
import kd.isc.iscb.util.dt.D;

public class DataCopySchemaPreHandler implements PreHandler{

	@SuppressWarnings("deprecation")
	@Override
	public void handle(Map<String, Object> data, EntityType entityType) {
		removeEmptyField(data, "schema_category");
		removeEmptyField(data, "schema_category_id");
	}
	
	private void removeEmptyField(Map<String, Object> data, String field) {
        Object value = data.get(field);
        if (isEmpty(value)) {
            data.remove(field);
        }
    }
	
	/**
	 * A value counts as empty when D.s returns null, or when the trimmed text is a signed integer
	 * and D.l of the value is 0. Non-numeric text such as a name is kept.
	 */
	private boolean isEmpty(Object value) {
		String text = D.s(value);
		if (text == null) {
			return true;
		}
		if (text.trim().matches("-?\\d+") && D.l(value) == 0L) {
			return true;
		}
		return false;
	}

}
