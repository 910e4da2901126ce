/*
 * Lists the kinds of metadata schema object, each constant carrying a fixed descriptive label
 * returned by getDesc.
 */
package kd.isc.iscb.platform.core.connector;

public enum MetaDataSchemaType {
	TABLE("数据表"), ENTITY("实体"), ENUM("枚举"), VIEW("视图"), SERVICE("加载服务"), QUERY("查询服务"), STRUCT("结构"),
	ELEMENT("元素"), EVT_RSC("事件源");

	private final String desc;

	private MetaDataSchemaType(String desc) {
		this.desc = desc;
	}


	public String getDesc() {
		return desc;
	}
}
