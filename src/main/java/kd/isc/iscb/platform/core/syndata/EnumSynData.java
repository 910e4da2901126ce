/*
 * Reads the connector's enum description instead of querying rows. Each constant's name becomes
 * both oid and number, and its label becomes the name. Inserting is inherited, while saving here
 * copies only number and name.
 */
package kd.isc.iscb.platform.core.syndata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.io.ListAsReader;

/**
 * 枚举 (ENUM) 类型的参照数据: 枚举常量的值作为 oid 和编码, 标签作为名称; 参照数据的建立同实体类型.
 */
public class EnumSynData extends EntitySynData {

	public EnumSynData(DynamicObject baseSchema) {
		super(baseSchema);
	}

	public EnumSynData(DynamicObject baseSchema, boolean isLog) {
		super(baseSchema, isLog);
	}

	@Override
	public void updateBaseData(DynamicObject basicData, Map<String, Object> row) {
		basicData.set("number", D.s(row.get("number")));
		basicData.set("name", D.s(row.get("name")));
		SaveServiceHelper.save(new DynamicObject[] { basicData });
	}

	/**
	 * The inherited queryCount calls this override, so the count is the number of constants.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public DataResp<? extends Map<String, Object>> queryData(ConnectionWrapper cn, DynamicObject dataSchema) {
		Map<String, Object> info = ConnectionManager.getEnum(cn, dataSchema.getString("full_name"));
		List<Map<String, Object>> consts = (List<Map<String, Object>>) info.get("consts");
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		// A missing consts list yields an empty response with count 0.
		if (consts != null) {
			for (Map<String, Object> c : consts) {
				Map<String, Object> row = new HashMap<String, Object>(4);
				row.put("oid", c.get("name"));
				row.put("number", c.get("name"));
				row.put("name", c.get("label"));
				rows.add(row);
			}
		}
		return new DataResp<Map<String, Object>>(rows.size(), new ListAsReader<Map<String, Object>>(rows));
	}
}
