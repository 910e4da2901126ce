// Stand-in for the host platform's API (kd.bos): a multilingual text, stored per language in <table>_l (fid, flocaleid, f<field>).
package kd.bos.entity.property;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;

public class MuliLangTextProp extends TextProp {
	public MuliLangTextProp(String name, String column) {
		super(name, column, "varchar(255)");
	}

	@Override
	public boolean isLocale() {
		return true;
	}

	@Override
	public Object getDefaultValue() {
		return new OrmLocaleValue();
	}

	@Override
	public Object getValue(DynamicObject obj) {
		return obj.getDataStorage().computeIfAbsent(name, k -> new OrmLocaleValue());
	}

	@Override
	public void setValue(DynamicObject obj, Object value) {
		OrmLocaleValue v = new OrmLocaleValue();
		if (value instanceof Map) {
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
				v.put(String.valueOf(e.getKey()), e.getValue() == null ? null : e.getValue().toString());
			}
		} else if (value != null) {
			v.putAll((LocaleString) getValue(obj));
			v.setLocaleValue(value.toString());
		}
		obj.getDataStorage().put(name, v);
	}
}
