/*
 * Reads a disable_trace flag from a configuration object and calls TraceManager.disableTrace when
 * it is set; a null object, or one without that property, leaves tracing on.
 */
package kd.isc.iscb.platform.core.trace;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.trace.TraceManager;

/**
 * 按配置 (字段 disable_trace) 关闭业务跟踪.
 */
public final class TraceUtil {
	private static final String DISABLE_TRACE = "disable_trace";

	private TraceUtil() {
	}

	public static boolean isDisableTrace(DynamicObject cfg) {
		return cfg != null && cfg.containsProperty(DISABLE_TRACE) && D.x(cfg.get(DISABLE_TRACE));
	}

	public static void checkDisableTrace(DynamicObject cfg) {
		if (isDisableTrace(cfg)) {
			TraceManager.disableTrace();
		}
	}
}
