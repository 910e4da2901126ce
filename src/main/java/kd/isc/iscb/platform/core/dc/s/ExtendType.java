/*
 * Resolves one record related to a conversion rule, with a different kind per constant. The link
 * kinds return the connection config of the source or target link. The model kinds return the
 * source or target metadata schema, and the last kind returns the data copy schema. Each constant
 * reads its own id field from the rule and loads the record, and getValue returns its numeric
 * code.
 */
package kd.isc.iscb.platform.core.dc.s;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.cache.data.ConnectionConfig;

/**
 * scene 信息类型
 * 
 *
 */
public enum ExtendType {
	// 1:来源链接2:目标链接4:来源模型8:目标模型16:数据搬家
	SRC_LINK(1) {
		@Override
		public DynamicObject getDynamicObj(DynamicObject converRule) {
			DynamicObject obj = null;
			long source_data_source_id = converRule.getLong("source_data_source_id");
			DynamicObject dataSource = BusinessDataServiceHelper.loadSingle(source_data_source_id, "isc_data_source");
			// If the data source cannot be loaded the result stays null. Otherwise its dblink_id
			// is passed to ConnectionConfig.getConfig.
			if (dataSource != null) {
				long dblink_id = dataSource.getLong("dblink_id");
				obj = ConnectionConfig.getConfig(dblink_id);
			}
			return obj;
		}
	},
	TAR_LINK(2) {
		@Override
		// 由目标数据源获取dblink_id
		public DynamicObject getDynamicObj(DynamicObject converRule) {
			DynamicObject obj = null;
			long target_data_source_id = converRule.getLong("target_data_source_id");
			DynamicObject dataTarget = BusinessDataServiceHelper.loadSingle(target_data_source_id, "isc_data_source");
			if (dataTarget != null) {
				long dblink_id = dataTarget.getLong("dblink_id");
				obj = ConnectionConfig.getConfig(dblink_id);
			}
			return obj;
		}
	},
	SRC_MODEL(4) {
		@Override
		public DynamicObject getDynamicObj(DynamicObject converRule) {
			long source_data_schema_id = converRule.getLong("source_data_schema_id");
			// The model and data copy kinds return the loadSingle result directly, with no null
			// check of their own.
			DynamicObject obj = BusinessDataServiceHelper.loadSingle(source_data_schema_id, "isc_metadata_schema");
			return obj;
		}
	},
	TAR_MODEL(8) {
		@Override
		public DynamicObject getDynamicObj(DynamicObject converRule) {
			long target_data_schema_id = converRule.getLong("target_data_schema_id");
			DynamicObject obj = BusinessDataServiceHelper.loadSingle(target_data_schema_id, "isc_metadata_schema");
			return obj;
		}
	},
	DATACOPY_SCHEMA(16) {
		@Override
		public DynamicObject getDynamicObj(DynamicObject converRule) {
			long data_copy_schema_id = converRule.getLong("data_copy_schema_id");
			DynamicObject obj = BusinessDataServiceHelper.loadSingle(data_copy_schema_id, "isc_data_copy");
			return obj;
		}
	};

	private final int value;

	private ExtendType(int value) {
		this.value = value;
	}

	/**
	 * The codes are distinct powers of two: 1, 2, 4, 8 and 16.
	 */
	public int getValue() {
		return value;
	}

	public abstract DynamicObject getDynamicObj(DynamicObject converRule);
}
