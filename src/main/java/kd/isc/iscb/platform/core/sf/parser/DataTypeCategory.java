/*
 * Each category turns a type id into a DataType: only the simple-value category looks the id up in
 * SimpleDataTypes, while both schema categories ignore the id and return DataTypes.UNKNOWN.
 */
package kd.isc.iscb.platform.core.sf.parser;

import kd.isc.iscb.util.dt.DataType;
import kd.isc.iscb.util.dt.DataTypes;

/**
 * 数据格式的所在种类
 *
 */
public enum DataTypeCategory {

	/**
	 * 系统的简单的数据类型,详见<code>kd.isc.iscb.platform.core.sf.parser.SimpleDataTypes</code>
	 */
	ISC_TYPE_SIMPLE_VALUE {
  		@Override
  		public DataType getDataType(String id) {
  			return SimpleDataTypes.valueOf(id).getType();
  		}
  	},
	ISC_DATASET_SCHEMA {
		@Override
		public DataType getDataType(String id) {
			return DataTypes.UNKNOWN;
		}
	},
	ISC_METADATA_SCHEMA{
		@Override
		public DataType getDataType(String id) {
			return DataTypes.UNKNOWN;
		}
	};

	public abstract DataType getDataType(String id);
	
}
