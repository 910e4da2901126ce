/*
 * The queryOpenApi script function requests one page from an OpenAPI endpoint through
 * OpenApiSdkUtil.query, using a URL, a parameter map, a page size and a page number. It hands back
 * the result converted by JSON.toJSON.
 */
package kd.isc.iscb.platform.core.fn.openapi;

import com.alibaba.fastjson.JSON;

import java.util.Map;

import javax.script.ScriptContext;

import kd.bos.openapi.common.util.OpenApiSdkUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.core.NativeFunction;

public class QueryOpenApi implements NativeFunction {

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		// Only exactly four arguments pass; a null array or any other count throws
		// IllegalArgumentException reporting the count received.
		if(args != null && args.length == 4){
			String apiUrl=D.s(args[0]);//apiUrl
			Map<String,Object> params=(Map)args[1];//参数
			int pageSize=D.i(args[2]);//页大小。
			int pageNo=D.i(args[3]);//第几页。
			return JSON.toJSON(OpenApiSdkUtil.query(apiUrl, params,pageSize,pageNo));
		}
		throw new IllegalArgumentException("queryOpenApi(apiUrl, data, pageSize, pageNo)函数要求入参个数为4，当前参数个数为：" + (args == null ? 0 : args.length));
	}

	@Override
	public String name() {
		return "queryOpenApi";
	}

}
