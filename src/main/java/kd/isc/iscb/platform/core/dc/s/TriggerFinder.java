/*
 * Contract for collecting the EachTriggerInfo entries of one kind of trigger.
 */
package kd.isc.iscb.platform.core.dc.s;

import java.util.List;

import kd.isc.iscb.util.bean.EachTriggerInfo;

public interface TriggerFinder {

	List<EachTriggerInfo> findTriggerList();
}
