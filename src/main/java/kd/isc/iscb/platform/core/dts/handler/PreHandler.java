/*
 * Optional hooks that run before a record is written; each default does nothing or returns null,
 * so implementations override only the hooks they need.
 */
package kd.isc.iscb.platform.core.dts.handler;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityType;

public interface PreHandler {

	default DynamicObject getIndirectRef(String parent, DynamicObject current) {
		return null;
	}

	default void handle(DynamicObject o) {
	}

	default void handle(Map<String, Object> data, EntityType entityType) {
	}
}
