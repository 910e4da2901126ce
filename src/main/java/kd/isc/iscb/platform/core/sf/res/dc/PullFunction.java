/*
 * Script function that pulls records through a data copy schema, loaded once when the function is
 * built, and returns whatever DataCopyOpenApi.pullBySchema produces.
 */
package kd.isc.iscb.platform.core.sf.res.dc;

import java.util.Map;

import javax.script.ScriptContext;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.cache.data.DataCopySchema;
import kd.isc.iscb.platform.core.dc.DataCopyOpenApi;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.core.NativeFunction;

public class PullFunction implements NativeFunction {
	private DynamicObject schema;

	public PullFunction(long dcId) {
		schema = DataCopySchema.get(dcId);
	}

	@Override
	public String name() {
		return "pull";
	}

	@SuppressWarnings("unchecked")
	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		// The filter is required; a non-map first argument fails with a cast exception on the next
		// line.
		if (args[0] == null) {
			throw new IscBizException("集成方案执行的过滤条件不能为空");
		}
		Map<String, Object> filter = (Map<String, Object>) args[0];
		// Optional arguments take their defaults: pull(f) passes limit 1 and ignoreError false,
		// while pull(f, 50) passes limit 50 and ignoreError false.
		long limit = 1L;
		if (args.length > 1) {
			limit = D.l(args[1]);
		}
		boolean ignoreError = false;
		if (args.length > 2) {
			ignoreError = D.x(args[2]);
		}
		return DataCopyOpenApi.pullBySchema(schema, filter, limit, ignoreError);
	}
}
