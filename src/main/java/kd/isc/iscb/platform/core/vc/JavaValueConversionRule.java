/*
 * Contract for custom converters that JavaRule creates by class name.
 */
package kd.isc.iscb.platform.core.vc;

import kd.isc.iscb.platform.core.connector.ConnectionWrapper;

public interface JavaValueConversionRule {

	Object cast(String value, ConnectionWrapper sourceConn, ConnectionWrapper targetConn);

}
