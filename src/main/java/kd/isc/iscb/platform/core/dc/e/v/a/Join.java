/*
 * Aggregation that joins an array value with StringUtil.join. The separator is the text between
 * the spec's first "(" and last ")", so "join(;)" joins with ";".
 */
package kd.isc.iscb.platform.core.dc.e.v.a;

import java.util.Map;

import kd.isc.iscb.platform.core.dc.e.v.Aggregation;
import kd.isc.iscb.util.misc.StringUtil;

public class Join implements Aggregation {

	private String s;
	
	public Join(String aggr) {
		int i = aggr.indexOf('(');
		int j = aggr.lastIndexOf(')');
		s = aggr.substring(i + 1, j);
	}

	@Override
	public Object calc(Object value, Map<String, Object> src) {
		return StringUtil.join((Object[])value, s);
	}

	@Override
	public RunAt runAt() {
		return RunAt.AFTER_VALUE_CONVERT;
	}

}
