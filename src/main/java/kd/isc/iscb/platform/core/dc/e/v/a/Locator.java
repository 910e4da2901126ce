/*
 * Filter that returns the value at the first position whose candidate matches the expectation, or
 * null when none matches; the whole spec is passed on.
 */
package kd.isc.iscb.platform.core.dc.e.v.a;

public final class Locator extends AbstractFilter {

	public Locator(String property, String aggr) {
		super(property, aggr);
	}

	@Override
	protected Object filter(Object[] values, Object[] candidates) {
		for (int i = 0; i < candidates.length; i++) {
			if (isExpected(candidates[i])) {
				return values[i];
			}
		}
		return null;
	}
	
}
