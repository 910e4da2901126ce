// Stand-in for the host platform's API (kd.bos): the "multilanguagetext" property: the per-language rows of the multilingual fields.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Map;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicLocaleProperty extends DynamicProperty {
	public DynamicLocaleProperty() {
		super("multilanguagetext", null, LocaleDynamicObjectCollection.class);
	}

	/** A fresh view: one row per language with localeid and each multilingual field. */
	@Override
	public Object getValue(DynamicObject obj) {
		DynamicObjectType rowType = new DynamicObjectType(name);
		rowType.registerProperty(new DynamicProperty("localeid", "flocaleid", String.class));
		TreeSet<String> locales = new TreeSet<>();
		for (IDataEntityProperty p : parent.getProperties()) {
			if (((DynamicProperty) p).isLocale()) {
				rowType.registerProperty(new DynamicProperty(p.getName(), p.getAlias(), String.class));
				Object v = obj.getDataStorage().get(p.getName());
				if (v instanceof Map) {
					locales.addAll(((Map<String, ?>) v).keySet());
				}
			}
		}
		LocaleDynamicObjectCollection rows = new LocaleDynamicObjectCollection(rowType, obj);
		for (String locale : locales) {
			DynamicObject row = rows.addNew();
			row.set("localeid", locale);
			for (IDataEntityProperty p : rowType.getProperties()) {
				Object v = obj.getDataStorage().get(p.getName());
				if (v instanceof LocaleString) {
					row.set(p.getName(), ((LocaleString) v).get(locale));
				}
			}
		}
		return rows;
	}

	@Override
	public void setValue(DynamicObject obj, Object value) {
		throw new IllegalArgumentException("multilanguagetext is read-only here; set the multilingual fields instead");
	}
}
