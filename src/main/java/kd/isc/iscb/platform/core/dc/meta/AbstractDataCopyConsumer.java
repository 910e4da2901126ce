/*
 * Target-side repository: maps each target-named accessor of DataCopyConsumer onto the shared
 * logic in AbstractDataRepository. The methods are final, so every subclass reports the same
 * schema, type, table and key as the underlying metadata.
 */
package kd.isc.iscb.platform.core.dc.meta;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.db.Table;

/**
 * 目标数据仓库，表达对目标数据仓库的字段、还有如何写入数据。
 *
 */
public abstract class AbstractDataCopyConsumer extends AbstractDataRepository implements DataCopyConsumer {
	
	protected AbstractDataCopyConsumer(DynamicObject meta) {
		super(meta);
	}

	@Override
	public final DynamicObject getTargetSchema() {
		return super.getMeta();
	}

	@Override
	public final boolean targetIsTable() {
		return super.isTable();
	}
	
	@Override
	public final boolean targetIsEntity() {
		return super.isEntity();
	}

	@Override
	public final boolean targetIsService() {
		return super.isService();
	}

	@Override
	public final Table getTargetTable() {

		return super.getTable();
	}
	
	@Override
	public final String getTargetTableName() {
		
		return super.getTableName();
	}

	@Override
	public final String getTargetPrimaryKey() {

		return super.getPrimaryKey();
	}

	/**
	 * Binds the lazily built table in AbstractDataRepository to the target connection.
	 * getTargetConnection comes from DataCopyConsumer and must be implemented by the concrete
	 * subclass.
	 */
	@Override
	protected final ConnectionWrapper getConnection() {
		
		return getTargetConnection();
	}


}
