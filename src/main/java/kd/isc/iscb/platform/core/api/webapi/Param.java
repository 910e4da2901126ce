/*
 * Models one web API parameter and also serves as the DataType of struct parameters. The
 * constructor derives the field type, the DataType and an optional value script from its
 * arguments. Struct children are added afterwards with addChildParam. eval yields the configured
 * value, getTestValue builds a sample value recursively through the children, and narrow checks an
 * incoming map against the children via Util.evalParam.
 */
package kd.isc.iscb.platform.core.api.webapi;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.isc.iscb.platform.core.api.parsers.model.IscFieldType;
import kd.isc.iscb.util.dt.DataType;
import kd.isc.iscb.util.dt.DataTypes;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.Script;

public class Param implements DataType {

	private long id;// id

	private String name;// 编码

	private String desc;// 描述

	private String paramValue;

	private String type;

	private IscFieldType iscFieldType;

	private DataType dataType;

	private boolean isArray;// 是否数组

	private boolean isRequired;// 是否必填

	private boolean isComplex;// 是否结构体

	private Script script;// 参数值脚本化

	private String exampleValue;

	/**
	 * Children in insertion order, keyed by name. This stays null until the first addChildParam,
	 * and a later child with the same name replaces the earlier one.
	 */
	private Map<String, Param> nameToChildParam;

	public Param(long id, String name, String desc, String type, boolean isArray, boolean isRequired,
			String exampleValue, String paramValue) {
		this.id = id;
		this.name = name;
		this.desc = desc;
		this.paramValue = paramValue;
		this.type = type;
		this.iscFieldType = IscFieldType.getIscTypeByTypeName(type);
		this.isComplex = IscFieldType.STRUCT == iscFieldType;
		// A struct is its own DataType, so its values are checked by narrow below against the
		// children; other types come from DataTypes by type name.
		if (isComplex) {
			this.dataType = this;
		} else {
			this.dataType = DataTypes.get(type);
		}
		this.isArray = isArray;
		if (isArray) {
			// Arrays wrap the element type, e.g. type "int" with isArray gives a list of the int
			// type.
			this.dataType = DataTypes.listType(this.dataType);
		}
		// Only values starting with "$" are compiled. eval runs that script against the context;
		// otherwise it returns the literal value, null included.
		if (paramValue != null && paramValue.startsWith("$")) {
			script = Script.compileSimpleScript(paramValue);
		}
		this.isRequired = isRequired;
		this.exampleValue = exampleValue;
	}

	public Object eval(Map<String, Object> ctx) {
		if (script != null) {
			return script.eval(ctx);
		}
		return paramValue;
	}

	public Object getTestValue(){
		if (isArray){
			// An array sample holds exactly one element, e.g. [0] for an int array.
			List<Object> ret = new ArrayList<>();
			ret.add(innerGetTestValue());
			return ret;
		}
		return innerGetTestValue();
	}

	private Object innerGetTestValue(){
		if (isComplex) {
			return handleStruct();
		}
		return handleBaseType();
	}

	private Object handleBaseType(){
		// A non-empty example is returned as given, as a string, with no conversion to the
		// declared type.
		if (Util.isEmpty(exampleValue)){
			return getDefaultValue(type);
		}
		return exampleValue;
	}

	private Object handleStruct(){
		Set<Map.Entry<String, Param>> entries = nameToChildParam.entrySet();
		LinkedHashMap<String, Object> example = new LinkedHashMap<>(entries.size());
		// E.g. children a of type int and b of type string give {a=0, b=""}.
		for (Map.Entry<String, Param> entry : entries){
			example.put(entry.getKey(), entry.getValue().getTestValue());
		}
		return example;
	}
	private Object getDefaultValue(String type){
		// Type names not listed here fall back to null; int and long both give Integer 0.
		switch (type){
			case "string" :
				return "";
			case "int" :
			case "long" :
				return 0;
			case "decimal" :
				return BigDecimal.ZERO;
			case "datetime" :
				return "1970-01-01 00:00:00";
			case "boolean" :
				return Boolean.FALSE;
			case "double" :
				return 0.0;
		}
		return null;
	}

	public void addChildParam(Param param) {
		if (nameToChildParam == null){
			nameToChildParam = new LinkedHashMap<String, Param>();
		}
		this.nameToChildParam.put(param.getName(), param);
	}

	public String getParamValue() {
		return paramValue;
	}

	public String getType() {
		return type;
	}

	public Script getScript() {
		return script;
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDesc() {
		return desc;
	}

	public IscFieldType getIscFieldType() {
		return iscFieldType;
	}

	public boolean isArray() {
		return isArray;
	}

	public boolean isRequired() {
		return isRequired;
	}

	public boolean isComplex() {
		return isComplex;
	}

	public Map<String, Param> getNameToChildParam() {
		return nameToChildParam;
	}

	public String getExampleValue() {
		return exampleValue;
	}

	@Override
	public Object narrow(Object outerValue) {
		// Null passes unless the field is required, and any non-map value is rejected. A map is
		// evaluated against the children.
		if (outerValue == null) {
			if (isRequired) {
				throw new IllegalArgumentException("字段（" + name + "）设置了必填，不允许为null");
			}
			return null;
		}
		if (!(outerValue instanceof Map)) {
			throw new IscBizException("字段（" + name + "）传入的参数类型应该为map，但当前传入的字段类型为："
					+ outerValue.getClass());
		}
		Map<String, Object> map = (Map<String, Object>) outerValue;
		return Util.evalParam(nameToChildParam, map, false);
	}

	public DataType getDataType() {
		return dataType;
	}

	@Override
	public Object forSave(Object innerValue) {
		// Struct parameters cannot be converted for saving; any call throws.
		throw new UnsupportedOperationException();
	}

	public Object forJson(Object object) {
		return object;
	}
}
