/*
 * Something identified by a resource id that accepts breakpoints as line numbers.
 */
package kd.isc.iscb.util.script;

import java.util.List;

public interface DebuggableResource {
	String getResourceId();

	void attachBreakpoints(List<Integer> lines);
}
