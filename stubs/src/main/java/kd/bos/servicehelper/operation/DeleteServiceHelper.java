// Stand-in for the host platform's API (kd.bos): deletes data entities (with entries and languages) by filter or key.
package kd.bos.servicehelper.operation;

import java.util.Arrays;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.OrmStore;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
	public static int delete(String entity, QFilter[] filters) {
		MainEntityType t = EntityMetadataCache.getDataEntityType(entity);
		return OrmStore.delete(t, OrmStore.ids(t, filters, null, 0, -1));
	}

	public static int delete(MainEntityType type, Object[] pks) {
		return OrmStore.delete(type, Arrays.asList(pks));
	}
}
