/*
 * Delegates conversion to code named by the rule's class_name, either a service address called
 * with the value or a Java class instantiated once and reused.
 */
package kd.isc.iscb.platform.core.vc;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.self.SelfConnectionFactory;
import kd.isc.iscb.util.data.ReadLockFreeMap;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.ReflectionUtil;

class JavaRule extends AbstractValueConversionRule {

	JavaRule(DynamicObject cfg, ConnectionWrapper src, ConnectionWrapper tar) {
		super(cfg, src, tar);
	}

	@Override
	public Object cast(String value) {
		String className = D.s(super.getRuleConfig().get("class_name"));
		if (className.startsWith("msvc://")) {
			return SelfConnectionFactory.invokeService(className, new Object[] { value });
		} else {
			// The static map shares one instance per class name across every JavaRule, so that
			// class must tolerate reuse.
			JavaValueConversionRule rule = rules.get(className);
			if (rule == null) {
				rule = (JavaValueConversionRule) ReflectionUtil.newInstance(className);
				rules.put(className, rule);
			}
			return rule.cast(value, super.getSourceConnection(), super.getTargetConnection());
		}
	}

	@Override
	public boolean useDbCache() {
		DynamicObject cfg = getRuleConfig();
		// Both caches follow the iscached flag.
		return D.x(cfg.getString("iscached"));
	}

	@Override
	public boolean useRedisCache() {
		return useDbCache();
	}

	private static final ReadLockFreeMap<String, JavaValueConversionRule> rules = new ReadLockFreeMap<String, JavaValueConversionRule>();

}
