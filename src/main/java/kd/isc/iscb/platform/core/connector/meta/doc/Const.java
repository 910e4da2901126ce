/*
 * Shared string keys for building document data from integration-object metadata. Some name fields
 * read from stored entries, and others name keys in the maps the template receives. The nested
 * TYPES enum pairs each object kind with a display label, and its constant names match the keys
 * under which TypeHandlers registers handlers.
 */
package kd.isc.iscb.platform.core.connector.meta.doc;

public interface Const {
	 String INFO = "info";
	 String INDEX = "index";
	 String NUMBER = "number";
	 String NAME = "name";
	 String TYPE = "type";
	 String VALUE = "value";
	 String REMARK = "remark";
	 String TITLE = "title";
	 String PK = "pk";
	 String DATATYPE = "datatype";
	 String MODALTYPE = "modaltype";
	 String FULL_NAME = "full_name";
	 String TABLE_NAME = "table_name";
	 /**
	  * These two are upper-case, unlike the lowercase keys above, because PropertyBuilder compares
	  * data_type values against them directly.
	  */
	 String ENTRIES = "ENTRIES";
	 String ENUM = "ENUM";
	 String DATA_TYPE = "data_type";
	 String CONSTS_ENTRYENTITY = "consts_entryentity";
	 String DESC = "desc";
	 String OTHER = "other";
	 String TABLE = "table";
	 String PROP_ENTRYENTITY = "prop_entryentity";
	 String PROPERTY = "property";
	 String OPERATION = "operation";
	 String PARAMS = "params";
	 String RESULTS = "results";
	 String EVENT = "event";
	 String FUNCTION = "function";

	 enum TYPES {
		ENTITY("实体"),
		ENUM("枚举"),
		TABLE("数据表"),
		VIEW("视图"),
		QUERY("查询服务"),
		STRUCT("结构"),
		ELEMENT("元素"),
		EVT_RSC("事件源"),
		SERVICE("加载服务");
		private final String name;

		public String getName() {
			return name;
		}

		TYPES(String name) {
			this.name = name;
		}
	}
}
