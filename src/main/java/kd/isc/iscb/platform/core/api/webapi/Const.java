/*
 * String keys for the fields of the web_api entity and of its four entry lists: URL parameters,
 * request headers, request body and response body. Interface fields are implicitly public static
 * final, so classes can refer to them as Const.X or implement the interface to use them
 * unqualified.
 */
package kd.isc.iscb.platform.core.api.webapi;

public interface Const {
	// web_api
	String ID = "id";
	String NUMBER = "number";
	String NAME = "name";
	String OMIT_EMPTY_PARAMS = "omit_empty_params";
	String NEED_FORMAT_RESULT = "need_format_result";
	String GROUP = "group";
	String GROUP_ID = "group_id";
	String CREATOR = "creator";
	String TIMEOUT = "timeout";
	String CHARSET = "charset";
	String METHOD = "method";
	String URL_PREFIX = "url_prefix";
	String CONN_TYPE = "conn_type";
	String URL_PATH = "url_path";
	String INVOKE_SCRIPT_TAG = "invoke_script_tag";
	String SCRIPT_MODE = "script_mode";
	// web_api#url_params
	String PID = "pid";
	String SEQ = "seq";
	/**
	 * Each entry group begins with the key of its list, and that group's field keys share one
	 * prefix: url_param_, req_h_, req_b_ or resp_b_.
	 */
	String WEB_URL_PARAMS = "web_url_params";
	String URL_PARAM_NAME = "url_param_name";
	String URL_PARAM_VALUE = "url_param_value";
	String URL_PARAM_TYPE = "url_param_type";
	String URL_PARAM_DESC = "url_param_desc";
	String URL_PARAM_REQUIRED = "url_param_required";
	// web_api#request_header
	String WEB_REQ_HEADER = "web_req_header";
	String REQ_H_PARAM_NAME = "req_h_param_name";
	String REQ_H_PARAM_VALUE = "req_h_param_value";
	String REQ_H_PARAM_TYPE = "req_h_param_type";
	String REQ_H_PARAM_DESC = "req_h_param_desc";
	String REQ_H_PARAM_REQUIRED = "req_h_param_required";
	// web_api#request_body
	String WEB_REQ_BODY = "web_req_body";
	String REQ_B_PARAM_NAME = "req_b_param_name";
	String REQ_B_PARAM_VALUE = "req_b_param_value";
	String REQ_B_PARAM_TYPE = "req_b_param_type";
	String REQ_B_PARAM_DESC = "req_b_param_desc";
	/**
	 * Only the request body and response body groups carry is_array and example keys; the URL
	 * parameter and header groups have neither.
	 */
	String REQ_B_PARAM_IS_ARRAY = "req_b_param_is_array";
	String REQ_B_PARAM_REQUIRED = "req_b_param_required";
	String REQ_B_PARAM_EXAMPLE = "req_b_param_example";
	// web_api#response_body
	String WEB_RESP_BODY = "web_resp_body";
	String RESP_B_PARAM_NAME = "resp_b_param_name";
	String RESP_B_PARAM_VALUE = "resp_b_param_value";
	String RESP_B_PARAM_TYPE = "resp_b_param_type";
	String RESP_B_PARAM_DESC = "resp_b_param_desc";
	String RESP_B_PARAM_IS_ARRAY = "resp_b_param_is_array";
	String RESP_B_PARAM_REQUIRED = "resp_b_param_required";
	String RESP_B_PARAM_EXAMPLE = "resp_b_param_example";

}
