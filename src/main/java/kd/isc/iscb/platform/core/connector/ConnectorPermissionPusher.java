/*
 * Reads the schema permissions configured for a connector's data sources from the ISCB database
 * and hands them, with an admin password, to the connector's factory for pushing. push performs
 * the read first and then calls pushPermission. Each read opens and closes its own connection.
 */
package kd.isc.iscb.platform.core.connector;

import java.sql.Connection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.db.tx.TX;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.io.ObjectReader;

public class ConnectorPermissionPusher {
    public static void push(ConnectionWrapper connector, String adminPassword) {
        Map<Object, Object> permission = readPermission(connector);
        connector.getFactory().pushPermission(connector, permission, adminPassword);
    }

    public static Map<Object, Object> readPermission(ConnectionWrapper connector) {
        // The link's primary key is concatenated into the filter, which keeps rows whose data
        // source points at this link.
        String sql = "select s.ffull_name as fname, p.fpermission as fpermission"
                + " from t_iscb_connector_permit p"
                + " inner join t_isc_datasource d on p.fdata_source=d.fid"
                + " inner join t_isc_dataschema s on s.fid=p.fschema"
                + " where d.fdblink=" + (connector.getConfig().getPkValue());
        Connection cn = TX.getConnection("ISCB", true);
        try {
            ObjectReader<DataRow> reader = DbUtil.executeQuery(cn, sql, Collections.emptyList(),
                                                               Collections.emptyList());
            // The reader is closed before the connection, even when the conversion throws.
            try {
                return stream2map(reader);
            } finally {
                reader.close();
            }
        } finally {
            DbUtil.close(cn);
        }
    }

    private static Map<Object, Object> stream2map(ObjectReader<DataRow> reader) {
        Map<Object, Object> permission = new HashMap<>();
        for (DataRow row = reader.read(); row != null; row = reader.read()) {
            Object items = row.get("fpermission");
            if (",,".equals(items)) { // 空值，不包含任何的配置
                continue;
            }
            Object meta = row.get("fname");
            // Later rows with the same schema full name overwrite earlier ones in the map.
            permission.put(meta, items);
        }
        return permission;
    }
}
