// Stand-in for the host platform's API (kd.bos): a web-API plug-in named in an open_apiservice row; the open-API gateway calls doCustomService.
package kd.bos.bill;

import java.util.Map;

import kd.bos.entity.api.ApiResult;
import kd.bos.entity.api.WebApiContext;

public interface IBillWebApiPlugin {
	default ApiResult doCustomService(Map<String, Object> params) {
		return ApiResult.fail("custom service not implemented by " + getClass().getName());
	}

	default ApiResult doCustomService(WebApiContext ctx) {
		return doCustomService(ctx.getData());
	}

	default ApiResult doMicroService(WebApiContext ctx) {
		return doCustomService(ctx);
	}

	default String getVersion() {
		return "1.0";
	}
}
