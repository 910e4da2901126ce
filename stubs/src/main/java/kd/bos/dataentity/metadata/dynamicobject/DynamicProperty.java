// Stand-in for the host platform's API (kd.bos): a property of a data entity type; reads and writes (converting) its value.
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {
	protected final String name;
	protected String alias;
	protected int ordinal;
	protected DynamicObjectType parent;
	protected LocaleString displayName;
	protected Class<?> propertyType;
	protected boolean mustInput, primaryKey;

	public DynamicProperty(String name, String alias, Class<?> propertyType) {
		this.name = name;
		this.alias = alias;
		this.propertyType = propertyType;
		this.displayName = new LocaleString(name);
	}

	@Override
	public String getName() { return name; }
	@Override
	public String getAlias() { return alias; }
	@Override
	public int getOrdinal() { return ordinal; }
	public void setOrdinal(int ordinal) { this.ordinal = ordinal; }
	@Override
	public DynamicObjectType getParent() { return parent; }
	public void setParent(DynamicObjectType parent) { this.parent = parent; }
	@Override
	public LocaleString getDisplayName() { return displayName; }
	public void setDisplayName(LocaleString displayName) { this.displayName = displayName; }
	@Override
	public Class<?> getPropertyType() { return propertyType; }
	public boolean isMustInput() { return mustInput; }
	public boolean isPrimaryKey() { return primaryKey; }
	public void setPrimaryKey(boolean primaryKey) { this.primaryKey = primaryKey; this.mustInput = primaryKey; }

	/** True for a multilingual text (kept per language). */
	public boolean isLocale() {
		return false;
	}

	/** java.sql.Types code of the stored value. */
	public int getDbType() {
		Class<?> t = propertyType;
		return t == Long.class ? Types.BIGINT : t == Integer.class ? Types.INTEGER : t == BigDecimal.class ? Types.DECIMAL
				: t == Boolean.class ? Types.CHAR : t == Date.class ? Types.TIMESTAMP : Types.VARCHAR;
	}

	/** The value of a new data entity. */
	public Object getDefaultValue() {
		Class<?> t = propertyType;
		return t == String.class ? "" : t == Long.class ? (Object) 0L : t == Integer.class ? (Object) 0
				: t == BigDecimal.class ? BigDecimal.ZERO : t == Boolean.class ? Boolean.FALSE : null;
	}

	public Object getValue(DynamicObject obj) {
		return obj.getDataStorage().get(name);
	}

	public void setValue(DynamicObject obj, Object value) {
		obj.getDataStorage().put(name, convert(propertyType, value));
	}

	/** Converts a value to the Java type of a property (String, Long, Integer, BigDecimal, Boolean, Date). */
	public static Object convert(Class<?> t, Object v) {
		if (v instanceof DynamicObject) {
			v = ((DynamicObject) v).getPkValue();
		}
		if (v == null || t == null || t == Object.class || t.isInstance(v) && t != Date.class) {
			return t == Boolean.class && v == null ? Boolean.FALSE : v;
		}
		String s = v instanceof Date ? null : v.toString().trim();
		if (t == String.class) {
			return v instanceof Date ? new Timestamp(((Date) v).getTime()).toString() : v.toString();
		} else if (t == Boolean.class) {
			return v instanceof Number ? ((Number) v).intValue() != 0 : "1".equals(s) || "true".equalsIgnoreCase(s);
		} else if (t == Date.class) {
			return v instanceof Date ? new Timestamp(((Date) v).getTime()) : v instanceof Number ? new Timestamp(((Number) v).longValue())
					: s.isEmpty() ? null : parseDate(s);
		} else if (v instanceof Boolean) {
			v = (Boolean) v ? 1 : 0;
			s = v.toString();
		}
		if (s != null && s.isEmpty()) {
			return t == Long.class ? (Object) 0L : t == Integer.class ? (Object) 0 : BigDecimal.ZERO;
		}
		BigDecimal n = v instanceof Number && !(v instanceof BigDecimal) ? new BigDecimal(v.toString()) : v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(s);
		return t == Long.class ? (Object) n.longValue() : t == Integer.class ? (Object) n.intValue() : n;
	}

	private static Timestamp parseDate(String s) {
		String[] formats = { "yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd" };
		for (String f : formats) {
			try {
				SimpleDateFormat p = new SimpleDateFormat(f);
				p.setLenient(false);
				return new Timestamp(p.parse(s).getTime());
			} catch (ParseException e) {
				// try the next format
			}
		}
		throw new IllegalArgumentException("not a date: " + s);
	}

	@Override
	public String toString() {
		return name;
	}
}
