/*
 * Holds one flow variable's definition in final fields set once by the constructor and read
 * through the Variable getters. The given attribute map is kept as it is, not copied, so later
 * changes to it show through getAttribute.
 */
package kd.isc.iscb.util.flow.core.i.model;

import java.util.Map;

import kd.isc.iscb.util.dt.CollectionDataType;
import kd.isc.iscb.util.dt.DataType;
import kd.isc.iscb.util.flow.core.Variable;

public class VariableImpl implements Variable {
	private final String name, title;
	private final DataType type;
	private final boolean input, output;
	private final Object initValue;
	private final Map<String, Object> attributes;

	public VariableImpl(String name, String title, DataType type, boolean input, boolean output, Object initValue,
			Map<String, Object> attributes) {
		this.name = name;
		this.title = title;
		this.type = type;
		this.input = input;
		this.output = output;
		this.initValue = initValue;
		this.attributes = attributes;
	}

	public String getName() {
		return name;
	}

	public String getTitle() {
		return title;
	}

	public DataType getType() {
		return type;
	}

	public Object getInitValue() {
		return initValue;
	}

	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	/**
	 * A null type is not a CollectionDataType, so a variable with no type gives false.
	 */
	public boolean isArray() {
		return type instanceof CollectionDataType;
	}

	public boolean isInput() {
		return input;
	}

	public boolean isOutput() {
		return output;
	}

	@Override
	public String toString() {
		return name;
	}
}
