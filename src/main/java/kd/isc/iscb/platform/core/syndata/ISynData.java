/*
 * Contract for one reference data type. queryData and queryCount read from a source connection,
 * getOid gives a row's key, and insertBaseData or updateBaseData write a row into an
 * isc_basic_data record.
 */
package kd.isc.iscb.platform.core.syndata;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;

/**
 * 参照数据 (isc_basic_data) 的同步: 从数据源读取数据, 写入或更新参照数据.
 */
public interface ISynData {

	String getOid(Map<String, Object> row);

	void insertBaseData(long baseSchemaId, long dataSchemaId, Map<String, Object> row);

	void updateBaseData(DynamicObject basicData, Map<String, Object> row);

	DataResp<? extends Map<String, Object>> queryData(ConnectionWrapper cn, DynamicObject dataSchema);

	long queryCount(ConnectionWrapper cn, DynamicObject dataSchema);
}
