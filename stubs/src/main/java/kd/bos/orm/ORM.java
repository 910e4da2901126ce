// Stand-in for the host platform's API (kd.bos): entity queries (whole entities, counts, data sets) for a caller.
package kd.bos.orm;

import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class ORM {
	public static ORM create() {
		return new ORM();
	}

	public int count(String algoKey, String entity, QFilter[] filters) {
		return OrmStore.count(EntityMetadataCache.getDataEntityType(entity), filters);
	}

	/** Whole data entities (every field). */
	public DynamicObjectCollection query(String entity, QFilter[] filters) {
		MainEntityType t = EntityMetadataCache.getDataEntityType(entity);
		DynamicObjectCollection c = new DynamicObjectCollection(t, null);
		c.addAll(OrmStore.load(t, OrmStore.ids(t, filters, null, 0, -1)));
		return c;
	}

	/**
	 * The field list is ignored in this stub, as in queryOne below: whole entities with every
	 * field come back, whereas the platform's ORM reads only the named fields.
	 */
	public DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
		return query(entity, filters);
	}

	public DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
		MainEntityType t = EntityMetadataCache.getDataEntityType(entity);
		List<DynamicObject> l = OrmStore.load(t, OrmStore.ids(t, filters, null, 0, 1));
		return l.isEmpty() ? null : l.get(0);
	}

	public DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters) {
		return queryDataSet(algoKey, entity, fields, filters, null);
	}

	public DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy) {
		List<Map<String, Object>> rows = OrmStore.select(EntityMetadataCache.getDataEntityType(entity), fields, filters, orderBy, 0, -1);
		return new DataSet(rows);
	}
}
