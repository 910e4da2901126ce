/*
 * Runs as a scheduled platform job that calls one configured API. execute reads the trigger id
 * from the job parameters, and getApiInfo loads that trigger record and builds an ApiInfo from its
 * type, API id, caller id and script. The call is made with an empty argument map, and any failure
 * from loading or invoking is rethrown as a KDException carrying an iscb error code.
 */
package kd.isc.iscb.platform.core.task;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.api.ApiInfo;
import kd.isc.iscb.util.dt.D;

public class ApiTimerTask extends AbstractTask {

	@Override
	public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
		long apiTriggerId = D.l(params.get("apiTriggerId"));
		try {
			ApiInfo apiInfo = getApiInfo(apiTriggerId);
			apiInfo.invoke(new HashMap<String, Object>());
		} catch (Exception e) {
			throw new KDException(e, new ErrorCode("iscb", "API调度定时启动异常"));
		}
	}

	private ApiInfo getApiInfo(long apiTriggerId) {
		DynamicObject obj = BusinessDataServiceHelper.loadSingle(apiTriggerId, "isc_call_api_by_timer");
		String apiType = obj.getString("api_type");
		long apiId = obj.getLong("api_id");
		long callerId = obj.getLong("caller_id");
		String scriptStr = D.s(obj.get("format_script_tag"));
		// The tagged script field takes precedence; the plain format_script is read only when the
		// tagged value comes back as null.
		if (scriptStr == null) {
			scriptStr = D.s(obj.get("format_script"));
		}

		return new ApiInfo(apiType, apiId, callerId, scriptStr);
	}

}
