/*
 * Script function that converts records through a data copy schema, loaded once when the function
 * is built. A list of maps is converted as one batch and returned as a list. A single map is
 * wrapped in a one-element list, and only the first result is returned.
 */
package kd.isc.iscb.platform.core.sf.res.dc;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.script.ScriptContext;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.cache.data.DataCopySchema;
import kd.isc.iscb.platform.core.dc.DataCopyOpenApi;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.core.NativeFunction;

public class ConvertFunction implements NativeFunction {
	
	private DynamicObject schema;

	public ConvertFunction(long dcId) {
		schema=DataCopySchema.get(dcId);
	}

	@SuppressWarnings("unchecked")
	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		// A null first argument is rejected up front; any type other than List or Map is rejected
		// below.
		if (args[0] == null) {
			throw new IscBizException("传入数据不能为空");
		}
		Object arg = args[0];
		if (arg instanceof List) {
			List<Map<String, Object>> list = (List<Map<String, Object>>) arg;
			return DataCopyOpenApi.transferBySchema(schema, list);
		} else if (arg instanceof Map) {
			List<Map<String, Object>> result = DataCopyOpenApi.transferBySchema(schema, Collections.singletonList((Map<String, Object>) arg));
			return result.get(0);
		} else {
			throw new IscBizException("不支持的数据类型：" + arg.getClass());
		}
		
	}

	@Override
	public String name() {
		return "convert";
	}

}
