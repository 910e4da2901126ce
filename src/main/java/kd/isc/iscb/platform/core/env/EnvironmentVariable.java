/*
 * Script context that exposes environment variables as read-only properties keyed by variable
 * number. get resolves through VariableCache and throws a business error for an unregistered
 * number, set always refuses, and contains only reports whether the number is cached.
 */
package kd.isc.iscb.platform.core.env;

import kd.isc.iscb.platform.core.cache.CacheableObjectManager;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.context.Context;

/**
 * 取全局变量
 */
public class EnvironmentVariable implements Context {
	@Override
	public Object get(String property) {
		// 按编码读取环境变量
		VariableCache vc = VariableCache.getByNumber(property);
		if (vc == null) {
			throw new IscBizException( //
					"集成云环境变量（ISC_ENV）不存在编码为 "//
							+ property//
							+ " 的变量，请先在集成云环境变量中登记。");
		}
		return vc.getValue();
	}

	@Override
	public boolean set(String property, Object value) {
		// Writes are rejected by returning false, so scripts cannot change an environment variable
		// through this context.
		return false;
	}

	@Override
	public boolean contains(String property) {
		VariableCache vc = CacheableObjectManager.getByNumber(VariableCache.class, property);
		return vc != null;
	}
}
