/*
 * Finds the schema record that a metadata field points at. Only ENTRIES, STRUCT or ENUM fields
 * that name a data_schema qualify. The lookup is limited to the parent record's group, so a schema
 * with the same number in another group is not matched. Any other field yields null.
 */
package kd.isc.iscb.platform.core.dts.handler;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.dt.D;

public class MetaSchemaPreHandler implements PreHandler {

	@Override
	public DynamicObject getIndirectRef(String parent, DynamicObject current) {
		String data_schema = D.s(current.get("data_schema"));
		String dataType = D.s(current.getString("data_type"));

		if (null != data_schema && ("ENTRIES".equals(dataType)
				|| "STRUCT".equals(dataType) || "ENUM".equals(dataType))) {
			// parent must have at least two comma-separated parts, or indexing throws; split[1]
			// and split[0] go to loadSingle in that order, which reads only group_id.
			String[] split = parent.split(",");
			DynamicObject parentObject = BusinessDataServiceHelper.loadSingle(
					split[1], split[0], "group_id");
			long dataSourceId = D.l(parentObject.get("group_id"));

			QFilter qFilter = new QFilter("group", "=", dataSourceId)
					.and("number", "=", data_schema);

			DynamicObject schema = BusinessDataServiceHelper.loadSingleFromCache("isc_metadata_schema", new QFilter[] { qFilter });
			return schema;
		}
		return null;
	}

}
