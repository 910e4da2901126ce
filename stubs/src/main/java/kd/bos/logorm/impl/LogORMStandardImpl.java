// Stand-in for the host platform's API (kd.bos): the log store over the host database, through the host ORM.
package kd.bos.logorm.impl;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logorm.LogORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class LogORMStandardImpl extends LogORM {
	public DynamicObjectCollection query(String entity, String fields, QFilter[] filters, int limit, int start) {
		DynamicObject[] all = BusinessDataServiceHelper.load(entity, fields, filters, "id", start + limit);
		DynamicObjectCollection rows = new DynamicObjectCollection();
		for (int i = start; i < all.length && i < start + limit; i++) {
			rows.add(all[i]);
		}
		return rows;
	}

	public void update(DynamicObjectCollection rows) {
		SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
	}

	public void save(List<DynamicObject> rows) {
		SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
	}
}
