/*
 * Source-side repository: maps each source-named accessor of DataCopyProvider onto
 * AbstractDataRepository. The methods are final, so table, view, entity, query and struct checks,
 * the table, its name and the primary key all come from the one metadata object passed in.
 */
package kd.isc.iscb.platform.core.dc.meta;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.db.Table;

/**
 * 源数据仓库，表达对源数据仓库的字段、还有如何读数据。
 *
 */
public abstract class AbstractDataCopyProvider extends AbstractDataRepository implements DataCopyProvider {
	
	protected AbstractDataCopyProvider(DynamicObject meta) {
		super(meta);
	}

	@Override
	public final DynamicObject getSourceSchema() {
		return super.getMeta();
	}

	@Override
	public final boolean sourceIsTable() {
		return super.isTable();
	}

	@Override
	public final Table getSourceTable() {

		return super.getTable();
	}
	
	@Override
	public final String getSourceTableName() {
		
		return super.getTableName();
	}

	@Override
	public final boolean sourceIsView() {
		return super.isView();
	}

	@Override
	public final boolean sourceIsEntity() {
		return super.isEntity();
	}

	@Override
	public final boolean sourceIsQuery() {
		return super.isQuery();
	}
	
	@Override
	public final boolean sourceIsStruct() {
		return super.isStruct();
	}

	@Override
	public final String getSourcePrimaryKey() {
		return super.getPrimaryKey();
	}

	/**
	 * Binds the lazily built table in AbstractDataRepository to the source connection.
	 * getSourceConnection comes from DataCopyProvider and is implemented by the concrete subclass.
	 */
	@Override
	protected final ConnectionWrapper getConnection() {
		
		return getSourceConnection();
	}
	
	

}
