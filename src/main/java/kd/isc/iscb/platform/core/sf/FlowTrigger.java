/*
 * Switch contract for a flow trigger: enable turns it on, disable turns it off.
 */
package kd.isc.iscb.platform.core.sf;

public interface FlowTrigger {

	void enable();

	void disable();
}
