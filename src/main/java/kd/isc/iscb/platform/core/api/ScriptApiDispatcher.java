/*
 * Supplies the script-API specifics for AbstractApiDispatcher: the isc_apic_script entity, schema
 * lookup by number, and a pre-check failing for a missing or disabled API.
 */
package kd.isc.iscb.platform.core.api;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.isc.iscb.platform.core.apic.IscApiMeta;
import kd.isc.iscb.platform.core.apic.ScriptApiMeta;

public class ScriptApiDispatcher extends AbstractApiDispatcher {
	public static final ScriptApiDispatcher INSTANCE = new ScriptApiDispatcher();
	
	@Override
	protected String getEntityNumber() {
		return "isc_apic_script";
	}

	@Override
	protected IscApiMeta getIscApiSchema(String number) {
		return ScriptApiMeta.getByNumber(number);
	}

	@Override
	protected ApiResult validateData(String apiNumber, DynamicObject api) {
		if (api == null){
			return ApiResult.fail("编码为："+ apiNumber +"的自定义API不存在");
		}

		// Only the exact string "1" counts as enabled; any other value, null included, fails.
		if (!"1".equals(api.get("enable"))){
			return ApiResult.fail("自定义API已禁用，禁止访问");
		}
		return ApiResult.success(null);
	}
}
