/*
 * Template for finders that gather EachTriggerInfo objects for one database link. findTriggerList
 * asks the subclass for the matching record ids, then builds one info per id through
 * makeEventTriggerInfo.
 */
package kd.isc.iscb.platform.core.dc.s;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.util.bean.EachTriggerInfo;

public abstract class AbstractTriggerFinder implements TriggerFinder {

	protected long dbLinkId;

	protected AbstractTriggerFinder(long dbLinkId) {
		this.dbLinkId = dbLinkId;
	}

	@Override
	public List<EachTriggerInfo> findTriggerList() {
		DynamicObject[] justIds = getTriggerIds(dbLinkId);
		List<EachTriggerInfo> triggerInfoList = new ArrayList<>(justIds.length);
		for (DynamicObject justId : justIds) {
			EachTriggerInfo eachTriggerInfo = makeEventTriggerInfo(justId);
			// A subclass returns null to skip a record, as the service flow finder does for flows
			// bound to another link.
			if (eachTriggerInfo != null) {
				triggerInfoList.add(eachTriggerInfo);
			}
		}
		return triggerInfoList;
	}

	protected abstract EachTriggerInfo makeEventTriggerInfo(DynamicObject justId);

	protected abstract DynamicObject[] getTriggerIds(long dbLinkId);

}
