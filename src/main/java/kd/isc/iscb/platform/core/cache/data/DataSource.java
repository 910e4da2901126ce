/*
 * Caches "isc_data_source" records as DataSource wrappers, registered with CacheableObjectManager
 * by the static block. The constructor copies the id, link id and number out of the record once,
 * so those getters return snapshot values while getConfig returns the record itself. Lookups go by
 * id, by number or by database link.
 */
package kd.isc.iscb.platform.core.cache.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.isc.iscb.platform.core.cache.CacheableObjectFactory;
import kd.isc.iscb.platform.core.cache.CacheableObjectManager;
import kd.isc.iscb.util.misc.mem.ObjectSizeIgnored;

public class DataSource implements ObjectSizeIgnored{

	private long id;
	private long dbLink;
	private String number;
    private DynamicObject cfg;

	static {
		CacheableObjectManager.registerFactory(new CacheableObjectFactory<DataSource>(){

			@Override
			public String entityType() {
				return "isc_data_source";
			}

			@Override
			public DataSource create(DynamicObject cfg) {
				return new DataSource(cfg);
			}

			@Override
			public Class<DataSource> target() {
				return DataSource.class;
			}
		});
	}

	/**
	 * Public, so a DataSource can also be built straight from a record outside the cache.
	 */
	public DataSource(DynamicObject cfg) {
		this.id = cfg.getLong("id");
		this.dbLink = cfg.getLong("dblink_id");
		this.number = cfg.getString("number");
		this.cfg = cfg;
	}

    public DynamicObject getConfig() {
        return cfg;
    }

	public long getId() {
		return id;
	}

	public long getDbLink() {
		return dbLink;
	}

	public String getNumber() {
		return number;
	}

	public static DataSource get(long id) {
		return CacheableObjectManager.get(DataSource.class, id);
	}

	public static DataSource get(String number) {
		return CacheableObjectManager.getByNumber(DataSource.class, number);
	}

	public static DataSource getByDbLink(long dbLink) {
		// Builds a filter of "dblink" equal to the given id and leaves the matching to
		// CacheableObjectManager.getByFilter.
		QFilter filter = new QFilter("dblink", "=", dbLink);
		return CacheableObjectManager.getByFilter(DataSource.class, filter);
	}

}
