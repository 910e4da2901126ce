/*
 * Maps an API's metadata number to the kind of script function that invokes it. Each constant
 * builds its own function from the ApiInfo's api id and caller number.
 */
package kd.isc.iscb.platform.core.api;

import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.core.NativeFunction;

public enum ApiType {
    EXTERNAL("isc_apic_for_external_api") {
        @Override
        public NativeFunction generateFunc(ApiInfo apiInfo) {
            return new ExternalApiFunc(apiInfo.getApiId(), apiInfo.getCallerNumber());
        }
    },
    INTERNAL("isc_apic_script") {
        @Override
        public NativeFunction generateFunc(ApiInfo apiInfo) {
            return new ScriptApiFunc(apiInfo.getApiId(), apiInfo.getCallerNumber());
        }
    };

    private final String metaNumber;

    ApiType(String metaNumber) {
        this.metaNumber = metaNumber;
    }

    public String getMetaNumber() {
        return metaNumber;
    }

    /**
     * Scans the constants in order and returns the one whose metadata number equals the argument.
     * An unknown or null number throws IscBizException.
     */
    public static ApiType getType(String metaNumber) {
        for (ApiType apiType : ApiType.values()) {
            if (apiType.getMetaNumber().equals(metaNumber)) {
                return apiType;
            }
        }
        throw new IscBizException("根据元数据编码[" + metaNumber + "]找不到对应的API处理类");
    }

    public abstract NativeFunction generateFunc(ApiInfo apiInfo);
}
