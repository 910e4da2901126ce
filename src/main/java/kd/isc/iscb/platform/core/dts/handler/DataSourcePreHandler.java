/*
 * Runs the default map handling, then strips dblink, dblink_id and connection_type from the import
 * data so those fields are not imported.
 */
package kd.isc.iscb.platform.core.dts.handler;

import java.util.Map;

import kd.bos.entity.EntityType;

public class DataSourcePreHandler implements PreHandler{

	@Override
	public void handle(Map<String, Object> data, EntityType entityType) {
		PreHandler.super.handle(data, entityType);
		data.remove("dblink");
		data.remove("dblink_id");
		data.remove("connection_type");
	}

}
