// Stand-in for the RPA cloud's RpaService (rpac/rpacp, not rebuilt here): keeps the processes saved as host entity rpa_process (number,
// version, entry params {name, value}) and the tasks it is given as rpa_task rows; no robot runs them here.
package kd.rpac.rpacp.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class RpaService {
	/** The parameters of a process version, each {Name, Value}. */
	public List<Map<String, String>> getProcessParms(String procCode, String version) {
		DynamicObject p = BusinessDataServiceHelper.loadSingle("rpa_process", "params",
				new QFilter[] { new QFilter("number", "=", procCode), new QFilter("version", "=", version) });
		if (p == null) {
			throw new KDBizException("RPA流程" + procCode + "(" + version + ")不存在 (no RPA process " + procCode + " version " + version + ")");
		}
		List<Map<String, String>> list = new ArrayList<>();
		for (DynamicObject r : p.getDynamicObjectCollection("params")) {
			Map<String, String> m = new LinkedHashMap<>();
			m.put("Name", r.getString("name"));
			m.put("Value", r.getString("value"));
			list.add(m);
		}
		return list;
	}

	/** Keeps a task of the process version for the robot with the parameters; gives its id. */
	public String addTask(String procCode, String robotId, String version, List<Map<String, String>> params) {
		DynamicObject t = BusinessDataServiceHelper.newDynamicObject("rpa_task");
		t.set("process", procCode);
		t.set("robot", robotId);
		t.set("version", version);
		t.set("params", JSON.toJSONString(params));
		t.set("createtime", new Date());
		SaveServiceHelper.save(new DynamicObject[] { t });
		return String.valueOf(t.getPkValue());
	}
}
