/*
 * Shared base for source and target repositories. It wraps one metadata object, derives the kind
 * of object from its "type" field and the primary key from MetaUtil. It also builds the Table
 * once, on first use, through the connection that the subclass picks.
 */
package kd.isc.iscb.platform.core.dc.meta;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

/**
 * 源数据仓库或目标数据仓库，表达对应的源数据仓库或目标数据仓库的字段、还有如何读数据/写数据。
 *
 */
public abstract class AbstractDataRepository {

	/**
	 * 集成对象或数据集对象
	 */
	private DynamicObject meta;

	/**
	 * 数据表
	 */
	private volatile Table table;

	protected AbstractDataRepository(DynamicObject meta) {
		this.meta = meta;
	}

	/**
	 * Subclasses return either the source or the target connection; initTable uses it to look up
	 * the table.
	 */
	protected abstract ConnectionWrapper getConnection();

	/**
	 * 数据对象
	 */
	public final DynamicObject getMeta() {
		return meta;
	}

	/**
	 * 是否表类型
	 */
	public final boolean isTable() {
		// The comparison is exact and case-sensitive, so a type of "table" would not count as a
		// table.
		return meta.get("type").equals("TABLE");
	}

	/**
	 * 数据表
	 */
	public final Table getTable() {

		// Double-checked locking: the volatile field is read without a lock, and initTable is
		// entered only while it is still null.
		Table table = this.table;
		if (table == null) {
			table = initTable();
		}
		return table;
	}

	/**
	 * Rechecks under the lock so concurrent first calls fetch the table only once. A non-table
	 * type throws instead of caching anything, so later calls throw again.
	 */
	private synchronized Table initTable() {
		Table table = this.table;
		if (table == null) {

			if(!isTable()) {
				throw new IscBizException("集成对象（" + meta.getString("number") + "）不是数据表！");
			}
			String tableName = getTableName();
			ConnectionWrapper cn = getConnection();
			this.table = table = ConnectionManager.getTable(cn, tableName);
		}

		return table;
	}

	/**
	 * 数据表名
	 */
	public final String getTableName() {
		
		return D.s(meta.get("table_name"));
	}

	/**
	 * 是否视图类型
	 */
	public final boolean isView() {
		return meta.get("type").equals("VIEW");
	}

	/**
	 * 实体类型
	 */
	public final boolean isEntity() {
		return meta.get("type").equals("ENTITY");
	}

	/**
	 * 查询类型
	 */
	public final boolean isQuery() {
		return meta.get("type").equals("QUERY");
	}

	/**
	 * 是否服务对象类型
	 */
	public final boolean isService() {
		return meta.get("type").equals("SERVICE");
	}

	/**
	 * 结构对象类型
	 */
	public final boolean isStruct() {
		return meta.get("type").equals("STRUCT");
	}

	/**
	 * 集成对象的主键
	 */
	public final String getPrimaryKey() {

		return MetaUtil.getPrimaryKey(meta);
	}

	
}
