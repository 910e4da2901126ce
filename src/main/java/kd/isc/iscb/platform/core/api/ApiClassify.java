/*
 * Lists the kinds of ISC API. Each constant ties a metadata entity name to the dispatcher that
 * serves its calls, so code holding an entity name can find the matching prefix and handler. EX
 * and SCRIPT call handleRequest on shared INSTANCE dispatchers. The other six call static
 * dispatcher methods.
 */
package kd.isc.iscb.platform.core.api;

import java.util.Map;

import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDBizException;

public enum ApiClassify {
    TRIGGER {
        @Override
        public String getEntityName() {
            return "isc_apic_by_dc_trigger";
        }

        @Override
        public ApiResult handle(String apiNumber, String caller, Map<String, Object> data) {
            return DcTriggerApiDispatcher.handle(apiNumber, caller, data);
        }
    },
    
    META {
        @Override
        public String getEntityName() {
            return "isc_apic_by_meta_schema";
        }

        @Override
        public ApiResult handle(String apiNumber, String caller, Map<String, Object> data) {
            return IntegrateObjectApiDispatcher.handle(apiNumber, caller, data);
        }
    },
    
    DC {
        @Override
        public String getEntityName() {
            return "isc_apic_by_dc_schema";
        }

        @Override
        public ApiResult handle(String apiNumber, String caller, Map<String, Object> data) {
            return IntegrateSchemaApiDispatcher.handle(apiNumber, caller, data);
        }
    },
    
    EX {
        @Override
        public String getEntityName() {
            return "isc_apic_for_external_api";
        }

        @Override
        public ApiResult handle(String apiNumber, String caller, Map<String, Object> data) {
            return ExternalApiDispatcher.INSTANCE.handleRequest(apiNumber, caller, data);
        }
    },
    
    SCRIPT {
        @Override
        public String getEntityName() {
            return "isc_apic_script";
        }

        @Override
        public ApiResult handle(String apiNumber, String caller, Map<String, Object> data) {
            return ScriptApiDispatcher.INSTANCE.handleRequest(apiNumber, caller, data);
        }
    },
    
    VC {
        @Override
        public String getEntityName() {
            return "isc_apic_by_vc";
        }

        @Override
        public ApiResult handle(String apiNumber, String caller, Map<String, Object> data) {
            return IntegrateVcApiDispatcher.handle(apiNumber, caller, data);
        }
    },
    
    SF {
        @Override
        public String getEntityName() {
            return "isc_apic_by_sf";
        }

        @Override
        public ApiResult handle(String apiNumber, String caller, Map<String, Object> data) {
            return ServiceFlowApiDispatcher.handle(apiNumber, caller, data);
        }
    },

    MSERVICE {
        @Override
        public String getEntityName() {
            return "isc_apic_mservice";
        }

        @Override
        public ApiResult handle(String apiNumber, String caller, Map<String, Object> data) {
            return MicroServiceApiDispatcher.execute(apiNumber, caller, data);
        }
    },
    ;

    public String getPrefix() {
        // Lowercased constant name plus an underscore; MSERVICE gives mservice_.
        return name().toLowerCase() + "_";
    }

    /**
     * Each constant names the entity that stores its API definitions. getPrefix(String) depends on
     * these names being distinct, because the first match wins.
     */
    public abstract String getEntityName();

    public abstract ApiResult handle(String apiNumber, String caller, Map<String, Object> data);

    public static String getPrefix(String entityName) {
        // Scans the constants in declaration order and compares entity names exactly.
        // isc_apic_by_vc yields vc_, while an unmatched or null name ends in KDBizException.
        for (ApiClassify apiPrefix : ApiClassify.values()) {
            if (apiPrefix.getEntityName().equals(entityName)) {
                return apiPrefix.getPrefix();
            }
        }
        throw new KDBizException("不支持的参数：" + entityName);
    }
}
