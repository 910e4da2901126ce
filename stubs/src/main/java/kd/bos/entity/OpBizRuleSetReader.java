// Stand-in for the host platform's API (kd.bos): reads the operation business-rule sets (entity bos_opbizruleset).
package kd.bos.entity;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OpBizRuleSetReader {
	public static List<DynamicObject> load(QFilter[] filters) {
		return Arrays.asList(BusinessDataServiceHelper.load("bos_opbizruleset", "objecttype,opbizrule,entryentity", filters));
	}
}
