package kd.isc.iscb.util.flow.core;

import kd.isc.iscb.util.dt.DataType;

public interface Variable {

	String getName();

	String getTitle();

	DataType getType();

	/** The default value as given to the builder (a String[] of default values). */
	Object getInitValue();

	Object getAttribute(String name);
}
