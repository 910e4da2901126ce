/*
 * Looks up the target id mapped from a source value under a value conversion rule, reading only
 * enabled rows of the mapping data table.
 */
package kd.isc.iscb.platform.core.util;

import java.sql.Connection;
import java.sql.Types;
import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.isc.iscb.util.db.DbUtil;

/**
 * 手工映射 (isc_mapping_data) 的查询.
 */
public final class MappingDataUtil {

	private MappingDataUtil() {
	}

	/**
	 * 源值在映射规则中对应的目标 ID, 未映射时返回 null
	 */
	public static Object getMappingValue(String sourceValue, DynamicObject valueConvRule) {
		String sql = "SELECT ftarget_id FROM t_isc_mapping_data WHERE fmapping_rule=? AND fsource_id=? AND fenable='1'";
		// A connection is opened for each call and closed in the finally block, even when the
		// query throws.
		Connection cn = TX.getConnection("ISCB", true);
		try {
			return DbUtil.executeScalar(cn, sql, Arrays.<Object>asList(valueConvRule.getLong("id"), sourceValue),
					Arrays.asList(Types.BIGINT, Types.VARCHAR));
		} finally {
			DbUtil.close(cn, false);
		}
	}
}
