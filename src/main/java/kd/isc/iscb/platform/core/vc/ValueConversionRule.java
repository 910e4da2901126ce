/*
 * Lets conversion rules be called from scripts as native functions. The function name is the
 * rule's "number". A call passes its first argument and the rule to the DataCopyMapping bound to
 * the script context, which performs the conversion. Both cache levels are off unless a rule
 * overrides them.
 */
package kd.isc.iscb.platform.core.vc;

import javax.script.ScriptContext;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.dc.e.DataCopyMapping;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * 公用的值转换规则
 */
public interface ValueConversionRule extends NativeFunction {

	DynamicObject getRuleConfig();

	ConnectionWrapper getSourceConnection();

	ConnectionWrapper getTargetConnection();

	Object cast(String param);

	@Override
	default String name() {
		return getRuleConfig().getString("number");
	}

	@Override
	default Object call(ScriptContext ctx, Object[] args) {
		DataCopyMapping mapping = DataCopyMapping.get(ctx);
		return mapping.convert(args[0], this);
	}

	default boolean useDbCache() {
		return false;
	}

	default boolean useRedisCache() {
		return false;
	}
}
