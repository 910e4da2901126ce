/*
 * Filter that keeps a value when its candidate matches the expectation held by AbstractFilter and
 * yields null otherwise. The spec is passed on starting at its first "(", so "if(x)" hands over
 * "(x)".
 */
package kd.isc.iscb.platform.core.dc.e.v.a;

public final class If extends AbstractFilter {
	
	public If( String property, String aggr) {
		super(property, aggr.substring(aggr.indexOf('(')));
	}
	
	@Override
	protected final Object filter(Object[] values, Object[] candidates) {
		for (int i = 0; i < candidates.length; i++) {
			if (!isExpected(candidates[i])) {
				values[i] = null;
			}
		}
		return values;
	}

	@Override
	protected Object filter(Object value, Object candidate) {
		if (isExpected(candidate)) {
			return value;
		}
		return null;
	}

}
