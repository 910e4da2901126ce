// Stand-in for the host platform's API (kd.bos): the log store (Elasticsearch in the real host); here log entities live in the host database.
package kd.bos.logorm;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logorm.impl.LogORMStandardImpl;
import kd.bos.orm.query.QFilter;

public abstract class LogORM {
	public static LogORM create() {
		return new LogORMStandardImpl();
	}

	/** At most {@code limit} rows from row {@code start} of the entity that match the filters. */
	public abstract DynamicObjectCollection query(String entity, String fields, QFilter[] filters, int limit, int start);

	public abstract void update(DynamicObjectCollection rows);
}
