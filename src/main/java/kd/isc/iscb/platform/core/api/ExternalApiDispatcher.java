/*
 * Supplies the external-system API settings to AbstractApiDispatcher: the entity to read, the meta
 * lookup by number, and the check applied to a loaded record.
 */
package kd.isc.iscb.platform.core.api;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.isc.iscb.platform.core.apic.ExternalApiMeta;
import kd.isc.iscb.platform.core.apic.IscApiMeta;

public class ExternalApiDispatcher extends AbstractApiDispatcher {

    public static final ExternalApiDispatcher INSTANCE = new ExternalApiDispatcher();
    @Override
    protected String getEntityNumber() {
        return "isc_apic_for_external_api";
    }

    @Override
    protected IscApiMeta getIscApiSchema(String number) {
        return ExternalApiMeta.getByNumber(number);
    }

    @Override
    protected ApiResult validateData(String apiNumber, DynamicObject api) {
        // A missing record fails with a message, and so does one whose enable flag is not "1".
        // Otherwise the result is a success with no data.
        if (api == null) {
            return ApiResult.fail("编码为：" + apiNumber + "的外部系统API不存在");
        }
        if (!"1".equals(api.get("enable"))) {
            return ApiResult.fail("外部系统API已禁用，禁止访问");
        }
        return ApiResult.success(null);
    }
}
