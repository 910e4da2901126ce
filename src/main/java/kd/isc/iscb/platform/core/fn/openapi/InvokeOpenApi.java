/*
 * The invokeOpenApi script function calls an OpenAPI endpoint through OpenApiSdkUtil.invoke with a
 * URL, a parameter map and an optional header map. It returns the SDK result converted into
 * fastjson structures by JSON.toJSON.
 */
package kd.isc.iscb.platform.core.fn.openapi;

import com.alibaba.fastjson.JSON;

import java.util.Map;

import javax.script.ScriptContext;

import kd.bos.openapi.common.util.OpenApiSdkUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.core.NativeFunction;

public class InvokeOpenApi implements NativeFunction {

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		// Needs at least two arguments, and any after the third are ignored; a null array or fewer
		// than two arguments throws IllegalArgumentException reporting the count received.
		if(args != null && args.length >= 2){
			String apiUrl=D.s(args[0]);//apiUrl
			Map<String,Object> params=(Map)args[1];//参数
			// Stays null when only two arguments are passed, so the SDK is called without headers.
			Map<String,String> header=null;//表头参数
			if(args.length>2){
				header=(Map<String,String>)args[2];
			}
			return JSON.toJSON(OpenApiSdkUtil.invoke(apiUrl, params,header));
		}
		throw new IllegalArgumentException("invokeOpenApi函数要求入参个数为2或3，当前参数个数为：" + (args == null ? 0 : args.length));
	}

	@Override
	public String name() {
		return "invokeOpenApi";
	}

}
