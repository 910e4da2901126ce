/*
 * Reads a link's stored properties into the transition builder.
 */
package kd.isc.iscb.platform.core.sf.parser;

import java.util.Map;

import kd.isc.iscb.util.flow.core.TransitionBuilder;

public interface TransitionParser {

	void parse(TransitionBuilder transition, Map<String, Object> props);
	
}
