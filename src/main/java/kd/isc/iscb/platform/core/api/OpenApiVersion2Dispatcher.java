/*
 * Routes OpenAPI 2.0 posts to the integration APIs. The requested API number carries the API type
 * before the first underscore and the integration API number after it, while the caller comes from
 * the query string. The typed handler's ApiResult is copied into a CustomApiResult on success, or
 * its message is thrown as an IscBizException on failure.
 */
package kd.isc.iscb.platform.core.api;

import java.util.Map;

import kd.bos.entity.api.ApiResult;
import kd.bos.openapi.api.model.OpenApiRequest;
import kd.bos.openapi.api.model.ServiceApiData;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.openapi.service.context.ServiceApiContext;
import kd.bos.orm.util.Assert;
import kd.isc.iscb.util.except.IscBizException;

@ApiController(value = "iscb", desc = "openApi2.0集成转发类")
public class OpenApiVersion2Dispatcher {


	@ApiPostMapping(value = "/route", desc = "集成服务云转发")
	public CustomApiResult<Object> route(@ApiParam("入参") Map<String, Object> data) {

		// 获取请求参数;
		OpenApiRequest<Object> request = ServiceApiContext.getRequest();
		ServiceApiData serviceApiData = request.getServiceApiData();
		//接口编码格式：{API类型}_{API编码}
		String openApiNumber = serviceApiData.getApiNumber();
		Assert.isTrue(openApiNumber.contains("_"), "非法的请求URL: " + request.getHttpRequestUrl());

		// Only the first underscore splits, so "x_y_z" gives type "x" and number "y_z"; the type
		// is upper-cased before the ApiClassify lookup.
		String iscApiType = openApiNumber.substring(0, openApiNumber.indexOf('_'));
		String iscApiNumber = openApiNumber.substring(openApiNumber.indexOf('_') + 1);
		Map<String, String> paramMap = request.getHttpQueryString();
		// A request with no query string yields a null caller rather than an error.
		String caller = paramMap == null ? null : paramMap.get("caller");

		//按API类型路由
		ApiResult apiResult = ApiClassify.valueOf(iscApiType.toUpperCase()).handle(iscApiNumber, caller, data);

		if (apiResult.getSuccess()) {
			CustomApiResult<Object> customApiResult = new CustomApiResult<Object>();
            customApiResult.setStatus(apiResult.getSuccess());
            customApiResult.setErrorCode(apiResult.getErrorCode());
            Object resultData = apiResult.getData();
            customApiResult.setData(resultData);
            customApiResult.setMessage(apiResult.getMessage());

            return customApiResult;
		} else {
			throw new IscBizException(apiResult.getMessage());
		}
	}
}
