/*
 * Contract for deriving an HTTP URL from a connector configuration.
 */
package kd.isc.iscb.platform.core.connector;

import kd.bos.dataentity.entity.DynamicObject;

public interface HttpConnectionFactory {
	String getHttpURL(DynamicObject cfg);
}
