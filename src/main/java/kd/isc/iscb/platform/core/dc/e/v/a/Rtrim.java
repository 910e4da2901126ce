/*
 * Aggregation that calls RTrim.rtrim with the comma-separated suffixes inside the spec's outermost
 * parentheses, at the BEFORE_VALUE_CONVERT stage. For example, "rtrim(.00,0)" gives the suffixes
 * ".00" and "0".
 */
package kd.isc.iscb.platform.core.dc.e.v.a;

import java.util.Map;

import kd.isc.iscb.platform.core.dc.e.v.Aggregation;
import kd.isc.iscb.util.script.feature.tool.string.RTrim;

public class Rtrim implements Aggregation {

	private String[] suffix;
	
	public Rtrim(String aggr) {
		int i = aggr.indexOf('(');
		int j = aggr.lastIndexOf(')');
		this.suffix = aggr.substring(i + 1, j).split(",");
	}

	@Override
	public Object calc(Object value, Map<String, Object> src) {
		return RTrim.rtrim(value, suffix);
	}

	@Override
	public RunAt runAt() {
		return RunAt.BEFORE_VALUE_CONVERT;
	}

}
