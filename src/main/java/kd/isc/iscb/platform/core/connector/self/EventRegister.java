/*
 * Keeps the ISCEventInterceptor operation-rule set of an entity, which lists the operation keys it
 * intercepts. register adds event names to the keys already stored and saves the union, so it
 * never removes keys. unRegister rebuilds the set solely from the comma-separated fevents of the
 * entity's rows in T_ISCB_CON_EVT_BND, and deletes the rule set when no events remain.
 */
package kd.isc.iscb.platform.core.connector.self;

import java.sql.Connection;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.OpBizRuleSetReader;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.OpBizRuleSetServiceHelper;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.StringUtil;

public class EventRegister {
	private static final String OP_BIZ_RULE_ID = "ISCEventInterceptor";

	public static void register(String entity, String[] events) {
		Set<String> addSet = toEventSet(events);
		register(entity, addSet);
	}

	/**
	 * Entries that D.s reduces to null are dropped, and duplicates collapse in the set.
	 */
	private static Set<String> toEventSet(String[] events) {
		Set<String> addSet = new HashSet<>();
		for (String e : events) {
			String evt = D.s(e);
			if (evt == null) {
				continue;
			}
			addSet.add(evt);
		}
		return addSet;
	}

	private static void register(String entity, Set<String> set) {
		Set<String> opSet = getOriginalEventSet(entity);
		// Existing keys are kept, so registering an event twice leaves one entry.
		opSet.addAll(set);
		OpBizRuleSetServiceHelper.saveOpBizRuleSet(entity, OP_BIZ_RULE_ID, new ArrayList<>(opSet));
	}

	private static Set<String> getOriginalEventSet(String entity) {
		QFilter qFilter1 = new QFilter("objecttype", "=", entity);
		QFilter qFilter2 = new QFilter("opbizrule", "=", OP_BIZ_RULE_ID);
		List<DynamicObject> objs = OpBizRuleSetReader.load(new QFilter[]{qFilter1, qFilter2});
		Set<String> opSet = new HashSet<>();
		for (DynamicObject obj : objs) {
			// Each stored rule set holds its operation keys in the "entryentity" rows.
			DynamicObjectCollection cols = obj.getDynamicObjectCollection("entryentity");
			for (DynamicObject d : cols) {
				opSet.add(d.getString("operationkey"));
			}
		}
		return opSet;
	}

	public static void unRegister(Connection cn, String entity) {
		ObjectReader<DataRow> reader = DbUtil.executeQuery(cn, "SELECT fentity, fevents FROM T_ISCB_CON_EVT_BND WHERE fentity = ? ", Collections.singletonList(entity), Collections.singletonList(Types.VARCHAR));
		Set<String> eventSet = new HashSet<>();
		try {
			// Events from all matching rows are merged, so overlapping bindings yield one key
			// each.
			for (DataRow data = reader.read(); data != null; data = reader.read()) {
				String[] events = StringUtil.split(D.s(data.get("fevents")), ',');
				eventSet.addAll(toEventSet(events));
			}
		} finally {
			// The reader is closed even when reading or splitting fails.
			DbUtil.close(reader);
		}
		// Existing rule-set keys are not consulted here, and the saved list is exactly the events
		// still bound in the table.
		if (eventSet.isEmpty()) {
			OpBizRuleSetServiceHelper.deleteOpBizRuleSet(entity, OP_BIZ_RULE_ID);
		} else {
			OpBizRuleSetServiceHelper.saveOpBizRuleSet(entity, OP_BIZ_RULE_ID, new ArrayList<>(eventSet));
		}
	}
}
