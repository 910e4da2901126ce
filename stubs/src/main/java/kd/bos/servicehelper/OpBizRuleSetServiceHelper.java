// Stand-in for the host platform's API (kd.bos): binds an operation business rule to operations of an entity, kept in host entity
// bos_opbizruleset (objecttype, opbizrule, entry entryentity{operationkey}) that OpBizRuleSetReader reads.
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class OpBizRuleSetServiceHelper {
	public static void saveOpBizRuleSet(String entity, String ruleId, List<?> operations) {
		deleteOpBizRuleSet(entity, ruleId);
		DynamicObject o = BusinessDataServiceHelper.newDynamicObject("bos_opbizruleset");
		o.set("objecttype", entity);
		o.set("opbizrule", ruleId);
		DynamicObjectCollection entries = o.getDynamicObjectCollection("entryentity");
		for (Object op : operations) {
			entries.addNew().set("operationkey", String.valueOf(op));
		}
		SaveServiceHelper.save(new DynamicObject[] { o });
	}

	public static void deleteOpBizRuleSet(String entity, String ruleId) {
		DeleteServiceHelper.delete("bos_opbizruleset", new QFilter[] { new QFilter("objecttype", "=", entity), new QFilter("opbizrule", "=", ruleId) });
	}
}
