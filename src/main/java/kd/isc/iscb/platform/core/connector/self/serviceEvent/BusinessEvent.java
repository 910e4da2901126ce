/*
 * Holds only the wfevent protocol prefix and has no behaviour.
 */
package kd.isc.iscb.platform.core.connector.self.serviceEvent;

public class BusinessEvent {
	public static final String PROTOCOL = "wfevent";

}
