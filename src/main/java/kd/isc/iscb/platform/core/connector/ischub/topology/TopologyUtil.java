/*
 * Helpers shared by the node classes. combination builds each "type,id,enable" node string. The
 * other methods query the platform or the ISCB database for related nodes and either return them
 * or append them to a caller's list. The append helpers add entries in row order and do not remove
 * duplicates.
 */
package kd.isc.iscb.platform.core.connector.ischub.topology;

import java.sql.Connection;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.StringUtil;

public class TopologyUtil implements Const {

	
	/**
	 * 拼接 类型,ID,启用状态（false/true 转为 0/1）
	 */
	public static String combination(String type, long id, Object enable){
		// Enable is compared by its string form, so Boolean false, "FALSE" and "false" all yield 0
		// and the true forms yield 1; for example, ("isc_service_flow", 42, Boolean.TRUE) gives
		// "isc_service_flow,42,1".
		if("false".equalsIgnoreCase(String.valueOf(enable))){
			return type + COMMA + id + ',' + '0';
		}else if("true".equalsIgnoreCase(String.valueOf(enable))){
			return type + COMMA + id + ',' + '1';
		}else{
			// Any other value is kept as its string: the Integer 1 passed by callers gives
			// "...,1", and null gives "...,null".
			return type + COMMA + id + COMMA + enable;
		}
	}
	
	/**
	 * 获取主数据平台元数据节点
	 */
	public static List<String> getEvcMeta(String type, long id) {
		List<String> result = new ArrayList<String>(1);
		QFilter filter = new QFilter(ID, "=", id);
		DynamicObject obj = QueryServiceHelper.queryOne(type, NUMBER, new QFilter[] { filter });
		// The schema is matched by full name "type/number": type isc_data_source with number DS01
		// looks for "isc_data_source/DS01". If nothing matches, the list stays empty.
		String full_name = type + '/' + obj.getString(NUMBER);
		QFilter f = new QFilter("full_name", "=", full_name);
		DynamicObject hubMeta = QueryServiceHelper.queryOne("isc_metadata_schema", ID, new QFilter[] { f });
		if (hubMeta != null) {
			result.add(combination(ISC_METADATA_SCHEMA, hubMeta.getLong(ID), 1));
		}
		return result;
	}

	public static void addFlowIDList(List<String> upList, String type, long id) {
		String sql = "SELECT fid FROM t_isc_service_flow_res WHERE fcategory = ? AND fresouce = ?";
		Connection cn = TX.getConnection("ISCB", false);
		try {
			// Rows are the service flows whose resource entries have this category and resource
			// id. Each fid costs one more query to read that flow's enable field.
			ObjectReader<DataRow> reader = DbUtil.executeQuery(cn, sql, Arrays.asList(type, id), Arrays.asList(Types.VARCHAR, Types.BIGINT));
			for (DataRow data = reader.read(); data != null; data = reader.read()) {
				long fid = D.l(data.get("fid"));
				DynamicObject objEnable = QueryServiceHelper.queryOne("isc_service_flow", "enable", new QFilter[]{new QFilter(ID,"=",fid)});
				upList.add(combination(ISC_SERVICE_FLOW, fid,formatEnable(objEnable)));
			}
		} finally {
			DbUtil.close(cn, true);
		}
	}

	public static void addScriptApiIDList(List<String> lst, String type, long id) {
		String sql = "SELECT fid FROM t_iscb_apic_script_res WHERE fcategory = ? AND fresouce = ?";
		Connection cn = TX.getConnection("ISCB", false);
		try {
			// Same pattern as addFlowIDList, but over script API resource rows, and each enable is
			// read from isc_apic_script.
			ObjectReader<DataRow> reader = DbUtil.executeQuery(cn, sql, Arrays.asList(type, id), Arrays.asList(Types.VARCHAR, Types.BIGINT));
			for (DataRow data = reader.read(); data != null; data = reader.read()) {
				long fid = D.l(data.get("fid"));
				DynamicObject objEnable = QueryServiceHelper.queryOne("isc_apic_script", "enable", new QFilter[]{new QFilter(ID,"=",fid)});
				lst.add(combination(ISC_APIC_SCRIPT, fid,formatEnable(objEnable)));
			}
		} finally {
			DbUtil.close(cn, true);
		}
	}

	public static Object getLinkState(long dataSourcehId) {
		QFilter filter = new QFilter(ID, "=", dataSourcehId);
		DynamicObject dataSource = QueryServiceHelper.queryOne(ISC_DATA_SOURCE, "dblink", new QFilter[] { filter });

		QFilter f = new QFilter(ID, "=", dataSource.getLong("dblink"));
		DynamicObject dataBaseLink = QueryServiceHelper.queryOne("isc_database_link", ID + ",state",
				new QFilter[] { f });

		// Returns 0 when the database link record is absent or its state is "F", otherwise 1.
		if (dataBaseLink == null) {
			return 0;
		}
		return "F".equals(dataBaseLink.getString("state")) ? 0 : 1;

	}
	
	public static Object formatEnable(DynamicObject obj){
		// Empty enable values become 0, so combination never writes an empty third part; other
		// values pass through unchanged.
		return StringUtil.isEmpty(D.s(obj.get("enable"))) ? Integer.valueOf(0) : obj.get("enable");
	}
}
