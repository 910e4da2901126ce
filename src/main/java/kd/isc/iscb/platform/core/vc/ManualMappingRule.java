/*
 * Resolves each source value to a target value through MappingDataUtil, using the rule's
 * configuration as lookup context.
 */
package kd.isc.iscb.platform.core.vc;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.util.MappingDataUtil;
import kd.isc.iscb.util.dt.D;

class ManualMappingRule extends AbstractValueConversionRule {

	ManualMappingRule(DynamicObject cfg, ConnectionWrapper src, ConnectionWrapper tar) {
		super(cfg, src, tar);
	}

	@Override
	public Object cast(String value) {
		// A null input returns null without a lookup.
		if (value == null) {
			return null;			
		}
		DynamicObject ruleConfig = super.getRuleConfig();
		Object targetId = MappingDataUtil.getMappingValue(value, ruleConfig);
		return targetId;
	}

	@Override
	public boolean useDbCache() {
		// Only the Redis cache can be enabled, and only when iscached is set.
		return false;
	}

	@Override
	public boolean useRedisCache() {
		DynamicObject cfg = getRuleConfig();
		return D.x(cfg.getString("iscached"));
	}

}
