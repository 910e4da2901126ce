// Stand-in for the host platform's API (kd.bos): saves flex-field values as rows of host entity bos_flexdata (one per field value),
// giving each combination a new id.
package kd.bos.flex;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.flex.FlexEntireData;
import kd.bos.id.IDService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class FlexService {
	public static void batchSaveFlexData(Object flexTypeId, List<FlexEntireData> datas) {
		List<DynamicObject> rows = new ArrayList<>();
		for (FlexEntireData d : datas) {
			d.setId(IDService.get().genLongId());
			for (FlexEntireData.FlexData f : d.getFlexDatas()) {
				DynamicObject o = BusinessDataServiceHelper.newDynamicObject("bos_flexdata");
				o.set("id", f.getId());
				o.set("flexid", d.getId());
				o.set("flextype", String.valueOf(flexTypeId));
				o.set("field", f.getFieldName());
				o.set("value", String.valueOf(f.getValue()));
				o.set("datatype", String.valueOf(f.getDbType()));
				rows.add(o);
			}
		}
		SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
	}
}
