/*
 * Receives the execution when a flow or node event fires.
 */
package kd.isc.iscb.util.flow.core.plugin;

import kd.isc.iscb.util.flow.core.Execution;

public interface Listener {

	void execute(Execution e);
}
