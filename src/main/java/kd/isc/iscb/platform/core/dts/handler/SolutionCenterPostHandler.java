/*
 * Flags an imported solution as new when no local record with the same id exists or when the
 * imported version is higher than the stored one. It also records how many main and reference
 * resources the solution carries.
 */
package kd.isc.iscb.platform.core.dts.handler;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.util.dt.D;

public class SolutionCenterPostHandler implements PostHandler {

	@Override
	public void handle(DynamicObject o) {
		DynamicObject object = QueryServiceHelper.queryOne("isc_solution_center_m", "version",
				new QFilter[] { new QFilter("id", "=", o.get("id")) });
		if (object == null) {
			o.set("isnew", true);// 本地不存在该解决方案要打标识
			o.set("is_deployed", false);
		} else {
			String oldVersion = D.s(object.get("version"));
			String newVersion = D.s(o.get("version"));
			// A null stored version always counts as an upgrade; when the imported version is not
			// higher, isnew keeps whatever value the record already had.
			if (oldVersion == null || compareTo(newVersion, oldVersion)) {
				o.set("isnew", true);// 版本号更新的要打标识
			}
		}
		// For example, 3 main and 2 reference resources give res_count 5.
		int count = o.getDynamicObjectCollection("main_resources").size()
				+ o.getDynamicObjectCollection("ref_resources").size();
		o.set("res_count", count);
	}

	/**
	 * 判断版本是否升级,版本号格式为时间-序号
	 * 
	 * @param newV
	 * @param oldV
	 * @return
	 */
	private boolean compareTo(String newV, String oldV) {
		// Both versions must contain '-', or substring(0, -1) throws. The part before the first
		// '-' is compared first and the rest only on a tie, so "5-3" beats "5-2" and "6-1" beats
		// "5-9".
		int index1 = newV.indexOf('-');
		int index2 = oldV.indexOf('-');
		int t1 = D.i(newV.substring(0, index1));
		int t2 = D.i(oldV.substring(0, index2));
		if (t1 > t2) {
			return true;
		} else if (t1 == t2) {
			int i1 = D.i(newV.substring(index1 + 1));
			int i2 = D.i(oldV.substring(index2 + 1));
			return i1 > i2;
		} else {
			return false;
		}
	}

}
