/*
 * Script function that pushes one record or a list of records through a data copy schema, loaded
 * once when the function is built. A single map is wrapped in a one-element list, so both forms
 * reach pushBySchema as a batch.
 */
package kd.isc.iscb.platform.core.sf.res.dc;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.script.ScriptContext;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.cache.data.DataCopySchema;
import kd.isc.iscb.platform.core.dc.DataCopyOpenApi;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.core.NativeFunction;

public class PushFunction implements NativeFunction {

	private DynamicObject schema;

	public PushFunction(long dcId) {
		schema = DataCopySchema.get(dcId);
	}

	@SuppressWarnings("unchecked")
	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		if (args[0] == null) {
			throw new IscBizException("传入数据不能为空");
		}
		Object arg = args[0];
		List<Map<String, Object>> list;
		if (arg instanceof List) {
			list = (List<Map<String, Object>>) arg;
		} else if (arg instanceof Map) {
			list = Collections.singletonList((Map<String, Object>) arg);
		} else {
			throw new IscBizException("不支持的数据类型：" + arg.getClass());
		}
		boolean ignoreError = false;
		// ignoreError is read only when exactly two arguments are given; with three or more it
		// stays false.
		if (args.length == 2) {
			ignoreError = D.x(args[1]);
		}
		// Unlike convert, a single input map is not unwrapped: the caller gets pushBySchema's
		// result for the whole one-element batch.
		return DataCopyOpenApi.pushBySchema(schema, list, ignoreError);

	}

	@Override
	public String name() {
		return "push";
	}
}
