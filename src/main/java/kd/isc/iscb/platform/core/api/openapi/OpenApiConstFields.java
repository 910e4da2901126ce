/*
 * Shared string constants for entity names, field keys and an operation name used when building
 * and saving open API services; implementing types read them without qualification.
 */
package kd.isc.iscb.platform.core.api.openapi;

public interface OpenApiConstFields {
    /**
     * These name the version-1 service entity and the version-2 custom API entity that builders
     * create records in.
     */
    String OPEN_API_ENTITY_1_0 = "open_apiservice";
    String OPEN_API_ENTITY_2_0 = "openapi_customapi";
    String OPENAPI_APILIST = "openapi_apilist";

    String ID = "id";

    String NUMBER = "number";
    String NAME = "name";
    String APPID = "appid";
    String APISERVICETYPE = "apiservicetype";
    String ENABLE = "enable";
    String STATUS = "status";
    String URLFORMAT = "urlformat";
    String HTTPMETHOD = "httpmethod";
    String CREATOR = "creator";
    String CREATETIME = "createtime";
    String MODIFIER = "modifier";
    String NAMESPACE = "namespace";
    String VERSION = "version";
    String MODIFYTIME = "modifytime";
    String CLASSNAME = "classname";
    String METHODNAME = "methodname";
    String CUSTOMSORT = "customsort";
    String APIDEFTYPE = "apideftype";
    String WSINPUTPARAM = "wsinputparam";
    String WSOUTPUTPARAM = "wsoutputparam";
    /**
     * Request parameters are stored as rows of the body entry and response parameters as rows of
     * the resp entry, with separate field keys for each.
     */
    String BODYENTRYENTITY = "bodyentryentity";
    String RESPENTRYENTITY = "respentryentity";
    String PARAMTYPE = "paramtype";
    String EXAMPLE = "example";
    String IS_REQ_MUL_VALUE = "is_req_mul_value";
    String MUST = "must";
    String BODYPARAMDES = "bodyparamdes";
    String PARAMNAME = "paramname";
    /**
     * PID holds a parent row's id, and BODY_LEVEL and RESP_LEVEL hold nesting depth, so flat entry
     * rows can describe a tree of parameters.
     */
    String PID = "pid";
    String BODY_LEVEL = "body_level";

    String RESPPARAMTYPE = "respparamtype";
    String RESPEXAMPLE = "respexample";
    String IS_RESP_MUL_VALUE = "is_resp_mul_value";
    String RESPDES = "respdes";
    String RESPPARAMNAME = "respparamname";
    String RESP_LEVEL = "resp_level";

    String OPENAPI_VERSION = "openapi_version";

    String PLUGIN = "plugin";
    String DISCRIPTION = "discription";

    String REQTYPE = "reqtype";

    String CONTENTTYPE = "contenttype";

    /**
     * Operation name passed to the save call when a built service is stored.
     */
    String SAVE = "save";
    String WSMETHODNAME = "wsmethodname";

}
