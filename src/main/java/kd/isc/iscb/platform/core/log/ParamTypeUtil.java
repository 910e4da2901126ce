/*
 * Supplies the SQL parameter types and value conversion used when binding time-range filters on
 * log tables. Date-based tables get DATE pairs or one TIMESTAMP, and the event queue gets DECIMAL,
 * with its values changed to longs by changeEveQue.
 */
package kd.isc.iscb.platform.core.log;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.isc.iscb.util.dt.D;

public class ParamTypeUtil {
	/**
	 * Built once in the static block and returned as the same instances to every caller.
	 */
	private static List<Integer> _normalTypes = null;
	private static List<Integer> _evtTypes = null;

	static {
		_normalTypes = new ArrayList<Integer>(2);
		_normalTypes.add(Types.DATE);
		_normalTypes.add(Types.DATE);

		_evtTypes = new ArrayList<Integer>(2);
		_evtTypes.add(Types.DECIMAL);
		_evtTypes.add(Types.DECIMAL);
	}

	public static List<Integer> normalTypes(boolean isSingle) {
		if (isSingle) {
			return Collections.singletonList(Types.TIMESTAMP);
		}
		return _normalTypes;
	}

	public static List<Integer> evtTypes(boolean isSingle) {
		if (isSingle) {
			return Collections.singletonList(Types.DECIMAL);
		}
		return _evtTypes;
	}

	public static List<Object> changeEveQue(List<Object> range) {
		List<Object> eveQue = new ArrayList<Object>(range.size());
		for (int i = 0; i < range.size(); i++) {
			// Each value is converted with D.l, so a two-value range becomes two longs in the same
			// order.
			eveQue.add(D.l(range.get(i)));
		}
		return eveQue;
	}
}
