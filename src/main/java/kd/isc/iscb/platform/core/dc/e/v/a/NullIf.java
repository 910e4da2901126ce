/*
 * Filter that turns a value into null when its candidate matches the expectation and keeps it
 * otherwise; the spec is passed on from its first "(".
 */
package kd.isc.iscb.platform.core.dc.e.v.a;

public final class NullIf extends AbstractFilter {
	
	public NullIf( String property, String aggr) {
		super(property, aggr.substring(aggr.indexOf('(')));
	}

	@Override
	protected Object filter(Object value, Object candidate) {
		if (isExpected(candidate)) {
			return null;
		}
		return value;
	}

}
