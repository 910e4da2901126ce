package kd.isc.iscb.platform.core.connector.self;

import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.dt.D;

/** The integrable objects of the host: the entities of its bill and base data forms (form metadata bos_entityobject). */
public class MetaList {

	public static Map<String, MetaType> get() {
		Map<String, MetaType> list = new TreeMap<String, MetaType>();
		QFilter filter = new QFilter("modeltype", "in", Arrays.asList("BillFormModel", "BaseFormModel"));
		for (DynamicObject o : QueryServiceHelper.query("bos_entityobject", "number", new QFilter[] { filter })) {
			String number = D.s(o.get("number"));
			if (number != null) {
				list.put(number, MetaType.ENTITY);
			}
		}
		return list;
	}
}
