/*
 * Decides whether an imported resource row is skipped. It reads the row's operation, type and key
 * from the given staging table, resolves the local entity and primary key, and then checks local
 * existence and modify permission.
 */
package kd.isc.iscb.platform.core.permission;

import java.sql.Connection;
import java.sql.Types;
import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.platform.core.imp.FileResourceUtil;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;

/**
 * 资源导入的控制: 判断解析出的资源 (T_ISCB_DTS_IMP_MRS2/RRS2 的一行) 是否应忽略.
 */
public final class ImportController {

	private ImportController() {
	}

	/**
	 * 忽略: 操作既非 INSERT 也非 UPDATE (用户选择忽略); 只新增的引用资源本地已存在; 本地资源不允许修改.
	 */
	public static boolean isOmitted(String table, long entryId) {
		DataRow row;
		// The connection is closed in finally before the service-helper calls below, so none is
		// held while those checks run.
		Connection cn = TX.getConnection("ISCB", true);
		try {
			row = DbUtil.executeRow(cn, "SELECT foperation, ftype, fres_pk FROM " + table + " WHERE fentryid=?",
					Collections.singletonList(entryId), Collections.singletonList(Types.BIGINT));
		} finally {
			DbUtil.close(cn, false);
		}
		// A missing staging row counts as omitted, so an unknown entry id is skipped.
		if (row == null) {
			return true;
		}
		String operation = D.s(row.get("foperation"));
		if (!"INSERT".equals(operation) && !"UPDATE".equals(operation)) {
			return true;
		}
		String entity = FileResourceUtil.getEntityName(D.s(row.get("ftype")));
		Object pk = FileResourceUtil.parseResPK(D.s(row.get("fres_pk")), entity);
		// A resource that does not exist locally is never omitted, whether the operation is INSERT
		// or UPDATE.
		if (!QueryServiceHelper.exists(entity, pk)) {
			return false;
		}
		if ("INSERT".equals(operation)) {
			return true;
		}
		DynamicObject local = BusinessDataServiceHelper.loadSingle(pk, entity);
		// An UPDATE of an existing resource is omitted when checkModifyPermission returns anything
		// non-null for the loaded local object.
		return ResourceControl.checkModifyPermission(local) != null;
	}
}
