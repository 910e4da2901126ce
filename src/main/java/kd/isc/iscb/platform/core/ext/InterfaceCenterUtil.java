/*
 * Static helpers for database checks on integration configuration tables and for formatting
 * operation errors. The two duplicate checks look up a row by number or by index in the named
 * table and report a conflict only when the row found belongs to a different id. Every method that
 * queries opens its own connection and closes it in a finally block.
 */
package kd.isc.iscb.platform.core.ext;

import java.sql.Connection;
import java.sql.Types;
import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;

/**
 * 集成中心的工具方法
 */
public class InterfaceCenterUtil {
    public static boolean checkDuplicateNumber(String tableName, String id, String number) {
        Connection cn = getConnection();
        try {
            String sql = "SELECT fid FROM " + tableName + " WHERE fnumber = ?";
            DataRow dataRow = DbUtil.executeRow(cn, sql, Collections.singletonList((Object) number),
                    Collections.singletonList(Types.VARCHAR));

            // A match on the record's own id is not a duplicate, so saving an existing record with
            // its unchanged number passes; only the single row returned by executeRow is compared.
            return dataRow != null && !D.s(dataRow.getValue("fid")).equals(id);
        } finally {
            DbUtil.close(cn);
        }
    }


    public static boolean checkDuplicateIndex(String tableName, String id, long index) {
        Connection cn = getConnection();
        try {
            String sql = "SELECT fid FROM " + tableName + " WHERE findex = ?";
            // The stored findex is compared with the given index plus 100000, so index 5 is looked
            // up as 100005.
            DataRow dataRow = DbUtil.executeRow(cn, sql, Collections.singletonList((Object) (index + 100000)),
                    Collections.singletonList(Types.BIGINT));

            return dataRow != null && !D.s(dataRow.get("fid")).equals(id);
        } finally {
            DbUtil.close(cn);
        }
    }


    /**
     * Resolves the parent form's number through a subquery on fparentid in the sys.meta database.
     * It returns null for a null form or when no matching parent row exists.
     */
    public static String getParentForm(String form) {
        String sql = "SELECT FNUMBER FROM t_meta_formdesign WHERE FID"
                + " = (SELECT fparentid FROM t_meta_formdesign WHERE FNUMBER = ?)";
        if (form != null) {
            Connection cn = TX.getConnection("sys.meta", true);
            try {
                DataRow dataRow = DbUtil.executeRow(cn, sql, Collections.singletonList((Object) form),
                        Collections.singletonList(Types.VARCHAR));
                if (dataRow != null) {
                    return D.s(dataRow.get("fnumber"));
                }
            } finally {
                DbUtil.close(cn);
            }
        }
        return null;
    }

    /**
     * 判断连接对应的连接类型是否启用
     *
     * @param dataEntity 数据对象
     * @return 是否启用
     */
    public static boolean connectionTypeIsEnabled(DynamicObject dataEntity) {
        String sql = "SELECT fenable FROM t_iscb_connection_type WHERE fid = ?";
        Connection cn = TX.getConnection("ISCB", false);
        try {
            DataRow dataRow = DbUtil.executeRow(cn, sql, Collections.singletonList(dataEntity.get("database_type_id")),
                    Collections.singletonList(Types.VARCHAR));

            // A connection type with no row is reported as not enabled; otherwise fenable is
            // interpreted by D.x.
            return dataRow != null && D.x(dataRow.getValue("fenable"));
        } finally {
            DbUtil.close(cn, false);
        }
    }


    private static Connection getConnection() {
        return TX.getConnection("ISCB", true);
    }

    /**
     * 获取操作结果的错误信息
     *
     * @param result 操作结果
     * @return 错误信息
     */
    public static String getErrorMessage(OperationResult result) {

        StringBuilder sb = new StringBuilder();

        // Each error or validation entry becomes "title message", joined by CRLF; when there are
        // none, the result's own message is returned instead.
        for (IOperateInfo op : result.getAllErrorOrValidateInfo()) {
            if (sb.length() > 0) {
                sb.append("\r\n");
            }

            sb.append(op.getTitle()).append(' ').append(op.getMessage());
        }

        if (sb.length() == 0) {
            return result.getMessage();
        }

        return sb.toString();
    }
}
