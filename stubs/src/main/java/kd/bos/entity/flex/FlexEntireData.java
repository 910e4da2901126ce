// Stand-in for the host platform's API (kd.bos): the values of one flex-field combination (id and field values).
package kd.bos.entity.flex;

import java.util.List;

public class FlexEntireData {
	private long id;
	private List<FlexData> flexDatas;

	public enum FlexFieldDataType {
		STRING, LONG
	}

	public class FlexData {
		private final String fieldName;
		private final Object value;
		private long id;
		private FlexFieldDataType dbType;

		public FlexData(String fieldName, Object value) {
			this.fieldName = fieldName;
			this.value = value;
		}

		public void setId(long id) { this.id = id; }
		public void setDbType(FlexFieldDataType dbType) { this.dbType = dbType; }
		public long getId() { return id; }
		public String getFieldName() { return fieldName; }
		public Object getValue() { return value; }
		public FlexFieldDataType getDbType() { return dbType; }
	}

	public long getId() { return id; }
	public void setId(long id) { this.id = id; }
	public List<FlexData> getFlexDatas() { return flexDatas; }
	public void setFlexDatas(List<FlexData> flexDatas) { this.flexDatas = flexDatas; }
}
