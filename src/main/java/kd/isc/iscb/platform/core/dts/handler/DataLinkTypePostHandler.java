/*
 * Copies enable from the isc_connection_type row with the same id, and leaves it unchanged when no
 * such row exists. For entity types that have a permit property, a blank permit then gets the
 * default ",INSERT,UPDATE,DELETE,".
 */
package kd.isc.iscb.platform.core.dts.handler;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.util.dt.D;

public class DataLinkTypePostHandler implements PostHandler {

    @Override
    public void handle(DynamicObject o) {
        // 单据启用状态与基础资料一致
        QFilter[] filters = {new QFilter("id", "=", o.get("id"))};
        DynamicObject object = QueryServiceHelper.queryOne("isc_connection_type", "enable", filters);
        if (object != null) {
            o.set("enable", object.getString("enable"));
        }
        handlePermit(o);
	}

    private void handlePermit(DynamicObject o) {
        boolean existPermit = o.getDataEntityType().getProperties().containsKey("permit");
        if (existPermit) {
            String permit = D.s(o.get("permit"));
            if (permit == null) {
                // The leading and trailing commas are part of the stored default.
                o.set("permit", ",INSERT,UPDATE,DELETE,");
            }
        }
    }
}
