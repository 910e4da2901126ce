/*
 * Wraps an existing LogHandler, copies its configuration and replaces only the migration path.
 * Rows are queried through ORM.queryDataSet with the columns of isc_sf_proc_inst instead of
 * loading full entities. Each row is copied into a new object of the wrapped handler's metaNumber
 * and converted by the inherited convertToLogRecord. Batches are then saved under the same length
 * limit as LogHandler.
 */
package kd.isc.iscb.platform.core.log.es;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logorm.LogORM;
import kd.bos.logorm.impl.LogORMStandardImpl;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.StringUtil;

public class ProcInstHandler extends LogHandler {
	/**
	 * After construction only its metaNumber is read.
	 */
	private LogHandler logHandler;
	private List<String> fields;
	private String fieldString;
	
	/**
	 * initFields must run before the join, because fieldString is built from fields. The wrapped
	 * handler's settings are copied once, so later changes to it are not seen here.
	 */
	public ProcInstHandler(LogHandler logHandler) {
		initFields();
		this.fieldString = StringUtil.join(fields, ",");
		this.logHandler = logHandler;
		this.setBaseData(logHandler.isBaseData());
		this.setMetaNumber(logHandler.getMetaNumber());
		this.setDependMetas(logHandler.getDependMetas());
		this.setKeyWordFields(logHandler.getKeyWordFields());
		this.setSortTimeField(logHandler.getSortTimeField());
		this.setStateField(logHandler.getStateField());
		this.setTableName(logHandler.getTableName());
	}
	
	/**
	 * Columns come from the isc_sf_proc_inst metadata, not from metaNumber. A property is kept
	 * only when D.s of its alias is non-null.
	 */
	private void initFields() {
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("isc_sf_proc_inst");
		DataEntityPropertyCollection properties = dataEntityType.getProperties();
		this.fields = new ArrayList<>(properties.size());
		
		for(IDataEntityProperty property : properties) {
			if(D.s(property.getAlias()) != null) {
				fields.add(property.getName());
			}
		}
	}
	
	@Override
	public void migrateDynamicObjToEs(List<Object> ids){
		QFilter qFilter = new QFilter("id", "in", ids);
		ORM orm = ORM.create();
		// try-with-resources closes the DataSet even when a save throws partway through.
		try (DataSet dataSet = orm.queryDataSet("isc_find_proc_for_es", logHandler.getMetaNumber(),
				this.fieldString, new QFilter[] { qFilter })) {
			
			List<DynamicObject> list = new ArrayList<>(10);
			long dataSize = 0;
			while(dataSet.hasNext()) {
				Row row = dataSet.next();
				DynamicObject e = convertRowToLogRecord(row);
				dataSize += e.getString(BILLDATA_TAG).length();
				list.add(e);
				// Same flush rule as in LogHandler: save once the summed JSON length reaches the
				// limit, then start a new list.
				if (dataSize >= EsLogUtil.getMaxEsBatchSize()) {
			    	((LogORMStandardImpl)LogORM.create()).save(list);
					list = new ArrayList<>(10);
					dataSize = 0;
				}
			}
			if(list.size() > 0) {
				((LogORMStandardImpl)LogORM.create()).save(list);
			}
		}
	}

	private DynamicObject convertRowToLogRecord(Row row) {
		DynamicObject log = convertRowToObject(row);
		return super.convertToLogRecord(log);
	}
	
	/**
	 * Each selected column is set by name on a new metaNumber object, so every field name must
	 * also exist on that entity.
	 */
	private DynamicObject convertRowToObject(Row row) {
		DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(logHandler.getMetaNumber());
		for(String s : fields) {
			obj.set(s, row.get(s));
		}
		return obj;
	}
}
