/*
 * Cached wrapper around an isc_env_variable record that turns its stored text into a typed value.
 * The constructor reads the number, the array flag and the raw value, resolves the data type, then
 * parses the value with that type. A value enclosed in <% and %> is compiled as a script and
 * evaluated and narrowed on every getValue; any other value is narrowed once and held. The static
 * block registers a factory so CacheableObjectManager can build instances from records of that
 * entity type.
 */
package kd.isc.iscb.platform.core.env;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.cache.CacheableObjectFactory;
import kd.isc.iscb.platform.core.cache.CacheableObjectManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.dt.DataType;
import kd.isc.iscb.util.dt.DataTypes;
import kd.isc.iscb.util.misc.mem.ObjectSizeIgnored;
import kd.isc.iscb.util.script.Script;

public class VariableCache implements ObjectSizeIgnored {
	private String number;
	private Object val;

	private DynamicObject var;
	private final boolean isArray;
	private DataType dataType;
	private Script script;

	static {
		CacheableObjectManager.registerFactory(new CacheableObjectFactory<VariableCache>() {

			@Override
			public String entityType() {
				return "isc_env_variable";
			}

			@Override
			public VariableCache create(DynamicObject var) {
				return new VariableCache(var);
			}

			@Override
			public Class<VariableCache> target() {
				return VariableCache.class;
			}
		});
	}

	public VariableCache(DynamicObject var) {
		this.var = var;
		this.number = var.getString("number");
		this.isArray = var.getBoolean("is_array");
		String rawValue = var.getString("value");
		// parseDataType must run before parseRawValue, because parsing narrows through dataType.
		parseDataType();
		parseRawValue(rawValue);
	}

	/**
	 * 解析变量的数据类型，数组时转为对应的列表类型
	 */
	private void parseDataType() {
		String type = D.s(var.getDynamicObject("type").get("number"));
		dataType = DataTypes.get(type);
		if (isArray) {
			dataType = DataTypes.listType(dataType);
		}
	}

	private boolean isScript(String rawValue) {
		String tmp = D.s(rawValue);
		if (tmp == null) {
			return false;
		}
		// When D.s yields null the value is never a script; otherwise, for example, "<% a %>"
		// qualifies and "a %>" does not.
		return rawValue.startsWith("<%") && rawValue.endsWith("%>");
	}

	private void parseRawValue(String rawValue) {
		if (isScript(rawValue)) {
			// The leading two characters and everything from the last "%>" are dropped, so "<% x+1
			// %>" compiles " x+1 ".
			script = Script.compile(rawValue.substring(2, rawValue.lastIndexOf("%>")));
		} else {
			if (isArray) {
				// Array values are stored as JSON text and parsed before narrowing to the list
				// type.
				Object json = Script.parseJson(rawValue);
				val = dataType.narrow(json);
			} else {
				val = dataType.narrow(rawValue);
			}
		}
	}

	public Object getValue() {
		// When a script is set, val is ignored and the script runs again on each call, so its
		// result is never cached.
		if (script == null)
			return val;
		else
			return dataType.narrow(script.eval());
	}

	public static VariableCache getByNumber(String number) {
		return CacheableObjectManager.getByNumber(VariableCache.class, number);
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public Object getVal() {
		return val;
	}

	public void setVal(Object val) {
		this.val = val;
	}

	public DynamicObject getVar() {
		return var;
	}

	public void setVar(DynamicObject var) {
		this.var = var;
	}

	public Script getScript() {
		return script;
	}

	public void setScript(Script script) {
		this.script = script;
	}
}
