/*
 * Chooses a Setter implementation for an entity property by testing its runtime class in a fixed
 * order. Anything unmatched falls back to GeneralValuePropSetter. Each setter wraps the property
 * it was built from. The basedata setter is given no explicit entity, so it resolves the
 * referenced entity from the property itself.
 */
package kd.isc.iscb.platform.core.util;

import java.math.BigDecimal;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.isc.iscb.platform.core.util.setter.BasedataPropSetter;
import kd.isc.iscb.platform.core.util.setter.DateTimePropSetter;
import kd.isc.iscb.platform.core.util.setter.DecimalPropSetter;
import kd.isc.iscb.platform.core.util.setter.DynamicLocalePropertySetter;
import kd.isc.iscb.platform.core.util.setter.EntryPropSetter;
import kd.isc.iscb.platform.core.util.setter.FieldPropSetter;
import kd.isc.iscb.platform.core.util.setter.FlexPropSetter;
import kd.isc.iscb.platform.core.util.setter.GeneralValuePropSetter;
import kd.isc.iscb.platform.core.util.setter.IntegerPropSetter;
import kd.isc.iscb.platform.core.util.setter.ItemClassPropSetter;
import kd.isc.iscb.platform.core.util.setter.LongPropSetter;
import kd.isc.iscb.platform.core.util.setter.MulBasedataPropSetter;
import kd.isc.iscb.platform.core.util.setter.MuliLangTextPropSetter;
import kd.isc.iscb.platform.core.util.setter.Setter;

/**
 * 按实体属性的类型选择读写器 (子类在前).
 */
public final class PropSetterFactory {

	private PropSetterFactory() {
	}

	public static Setter createSetter(IDataEntityProperty p) {
		// The checks run top to bottom and the first match wins, so a new property type must be
		// tested before any type it extends, or it will be caught by the broader branch.
		if (p instanceof ItemClassProp) {
			return new ItemClassPropSetter((ItemClassProp) p);
		} else if (p instanceof MulBasedataProp) {
			return new MulBasedataPropSetter((MulBasedataProp) p);
		} else if (p instanceof FlexProp) {
			return new FlexPropSetter((FlexProp) p);
		} else if (p instanceof BasedataProp) {
			// Passing null makes BasedataPropSetter take the property's own base entity id.
			return new BasedataPropSetter((BasedataProp) p, null);
		} else if (p instanceof EntryProp) {
			return new EntryPropSetter((EntryProp) p);
		} else if (p instanceof MuliLangTextProp) {
			return new MuliLangTextPropSetter((MuliLangTextProp) p);
		} else if (p instanceof DynamicLocaleProperty) {
			return new DynamicLocalePropertySetter(p);
		} else if (p instanceof DateTimeProp) {
			return new DateTimePropSetter((DateTimeProp) p);
		} else if (p instanceof IntegerProp) {
			return new IntegerPropSetter((FieldProp) p);
		} else if (p instanceof LongProp || p instanceof BigIntProp) {
			return new LongPropSetter((FieldProp) p);
		} else if (p instanceof FieldProp) {
			FieldProp f = (FieldProp) p;
			// A plain field property gets DecimalPropSetter only when its property type is exactly
			// BigDecimal; every other field type uses the generic field setter.
			return BigDecimal.class.equals(f.getPropertyType()) ? new DecimalPropSetter(f) : new FieldPropSetter(f);
		}
		return new GeneralValuePropSetter(p);
	}
}
