/*
 * Holds one flow variable's declaration until FlowBuilder.build() copies its name, title, type,
 * flags, initial value and a copy of its attributes into a VariableImpl. Only the title and the
 * attributes can change after FlowBuilder.variable creates it.
 */
package kd.isc.iscb.util.flow.core;

import java.util.HashMap;
import java.util.Map;

import kd.isc.iscb.util.dt.CollectionDataType;
import kd.isc.iscb.util.dt.DataType;

public class VariableBuilder {
	final String name;
	final DataType type;
	final boolean input, output;
	final Object initValue;
	String title;
	final Map<String, Object> attributes = new HashMap<>();

	VariableBuilder(String name, DataType type, boolean input, boolean output, Object initValue) {
		this.name = name;
		// The title defaults to the name until setTitle is called.
		this.title = name;
		this.type = type;
		this.input = input;
		this.output = output;
		this.initValue = initValue;
	}

	public String getName() {
		return name;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public DataType getDataType() {
		return type;
	}

	public boolean isArray() {
		// True for collection data types; a null type gives false.
		return type instanceof CollectionDataType;
	}

	public void setAttribute(String name, Object value) {
		attributes.put(name, value);
	}

	public Object getAttribute(String name) {
		return attributes.get(name);
	}
}
