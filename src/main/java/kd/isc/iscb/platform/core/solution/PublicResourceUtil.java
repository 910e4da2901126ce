/*
 * Calls the cloud resource application over HTTP with signed requests. getAppInfo loads the
 * application registration and checks that it is approved and bound to the current tenant and
 * account. queryListByGet and downloadImage then build a URL from its server_url and compute a
 * signature with getParams. A GET carries the signature fields as query parameters; a POST carries
 * them as headers. The signed text is the query string for a GET and the JSON body for a POST.
 */
package kd.isc.iscb.platform.core.solution;

import com.alibaba.fastjson.JSON;

import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.login.utils.ShaSignUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.util.DynamicObjectUtil;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.HttpConnectionDecorator;
import kd.isc.iscb.util.misc.NetUtil;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.Script;
import kd.isc.iscb.util.script.misc.HttpUtil;

public class PublicResourceUtil {

	/**
	 * 查询应用相关信息
	 */
	public static Map<String, Object> getAppInfo() {
		final String properties = "number,name,publickey,status,fileserver,server_accountid,phone,server_url,tenantid,accountid";
		// Loads with an empty filter array, so whichever single record the query returns is used;
		// a missing record and a status other than "B" both raise the same not-enabled error.
		DynamicObject apply = BusinessDataServiceHelper.loadSingle("iscr_app_apply", properties, new QFilter[0]);
		if (apply == null) {
			throw new KDBizException(
					"云资源应用未开通，请前往【资源中心】-【应用密钥申请】界面提交云资源密钥开通申请。");
		}
		if (!"B".equals(apply.get("status"))) {
			throw new KDBizException("云资源应用未开通，请前往【资源中心】-【应用密钥申请】界面提交云资源密钥开通申请。");
		}
		if (!isMatchEnvironment(apply)) {
			throw new KDBizException(
					"当前环境的租户ID或账套ID与申请信息不匹配，请前往【资源中心】-【应用密钥申请】界面提交云资源密钥开通申请。");
		}
		return DynamicObjectUtil.object2Map(apply);
	}

	/**
	 * 判断当前环境是否与云资源应用申请信息一致
	 */
	public static boolean isMatchEnvironment(DynamicObject apply) {
		String curTenantId = RequestContext.get().getTenantId();
		String curAccountId = RequestContext.get().getAccountId();
		// Both ids must be equal; a registration made under another tenant or account fails here
		// even when its status is "B".
		return curTenantId.equals(apply.getString("tenantid")) && curAccountId.equals(apply.getString("accountid"));
	}

	/**
	 * get方式请求云资源应用数据
	 */
	public static List<Map<String, Object>> queryListByGet(String api, Map<String, Object> param) {
		// 应用信息
		Map<String, Object> appInfo = PublicResourceUtil.getAppInfo();
		String serverUrl = D.s(appInfo.get("server_url"));
		// Appending the slash only when it is missing means a base of "srv" and a base of "srv/"
		// both become "srv/" before api is appended.
		serverUrl = serverUrl.endsWith("/") ? serverUrl : serverUrl + "/";
		String url = serverUrl + api;
		// 请求参数
		LinkedHashMap<String, Object> queryParam = new LinkedHashMap<>(PublicResourceUtil.getDefaultParams());
		if (param != null && !param.isEmpty()) {
			// Caller values replace the defaults under the same key and keep their position, so
			// passing pageNo 3 gives pageSize=200&pageNo=3 in the signed string.
			queryParam.putAll(param);
		}
		// 请求头
		Map<String, Object> params = PublicResourceUtil.getParams(appInfo,
				PublicResourceUtil.getQueryString(queryParam));
		params.putAll(queryParam);
		// The header fields and query values are merged into one map that is form-encoded into the
		// URL; "parameters" names the query keys in order, for example "pageSize,pageNo".
		params.put("parameters", StringUtil.join(queryParam.keySet(), ","));
		// 请求参数格式化：xxx&xxx
		url = HttpUtil.mergeToURL(url, HttpUtil.xFormEncode(params));
		String charset = "utf-8";
		Reader reader = NetUtil.httpGet(url, charset);
		return PublicResourceUtil.getResult(reader);
	}

	/**
	 * 以post方式请求从云资源应用下扒取图片
	 */
	public static InputStream downloadImage(String api, Map<String, Object> param) {
		// 应用信息
		Map<String, Object> appInfo = PublicResourceUtil.getAppInfo();
		String serverUrl = D.s(appInfo.get("server_url"));
		serverUrl = serverUrl.endsWith("/") ? serverUrl : serverUrl + "/";
		String url = serverUrl + api;
		// 请求头
		Map<String, Object> headers = PublicResourceUtil.getHeaders(appInfo, param);
		headers.put("Accept", "application/octet-stream");
		HttpConnectionDecorator dec = new HttpConnectionDecorator(new HashMap<>(), headers);
		// The body is serialized the same way getHeaders serialized it for signing, so the signed
		// text and the bytes sent both come from one map.
		byte[] bs = JSON.toJSONString(param).getBytes(StandardCharsets.UTF_8);
		return NetUtil.httpAccess(url, "POST", bs, "application/json", dec, NetUtil.TIMEOUT);
	}

	private static Map<String, Object> getDefaultParams() {
		Map<String, Object> queryParam = new LinkedHashMap<>(2);
		// 需要查询的页大小
		queryParam.put("pageSize", 200);
		// 需要查询的页码
		queryParam.put("pageNo", 1);
		return queryParam;
	}

	/**
	 * 获取头参数
	 */
	public static Map<String, Object> getParams(Map<String, Object> appInfo, String queryString) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String timestamp = sdf.format(new Date());
		String signatureNonce = UUID.randomUUID().toString();
		// The signed text is the query string, then the timestamp, then the nonce, joined without
		// separators and keyed with the application's publickey via HMAC-SHA256; any signing
		// exception is rethrown through D.e.
		String value = queryString + timestamp + signatureNonce;
		String signature;
		try {
			signature = ShaSignUtils.HMACSHA256StrByKey(value, D.s(appInfo.get("publickey")));
		} catch (Exception e) {
			throw D.e(e);
		}
		Map<String, Object> header = new LinkedHashMap<>(16);
		String appNumber = D.s(appInfo.get("number"));
		header.put("appId", appNumber);
		header.put("timestamp", timestamp);
		header.put("signature", signature);
		header.put("signatureNonce", signatureNonce);
		header.put("user", appNumber);
		header.put("usertype", "UserName");
		header.put("Content-Type", "application/json");
		// 服务端租户accountId
		header.put("accountId", D.s(appInfo.get("server_accountid")));
		return header;
	}

	private static String getQueryString(LinkedHashMap<String, Object> queryParam) {
		if (queryParam == null || queryParam.isEmpty()) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, Object> entry : queryParam.entrySet()) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			// Keys and values are joined unencoded in map order: {pageSize=200, pageNo=1} gives
			// "pageSize=200&pageNo=1".
			sb.append(entry.getKey()).append('=').append(entry.getValue());
		}
		return sb.toString();
	}

	private static List<Map<String, Object>> getResult(Reader reader) {
		try {
			String result = NetUtil.readText(reader);
			Map<String, Object> res = (Map<String, Object>) Script.parseJson(result);
			// When D.x does not accept the status value, the call aborts with the whole response
			// in the message; otherwise the rows list under data is returned.
			if (!D.x(res.get("status"))) {
				throw new KDBizException("校验获取的云端数据失败，原因是:" + res);
			}
			return (List<Map<String, Object>>) ((Map<String, Object>) res.get("data")).get("rows");
		} finally {
			// The reader is closed whether parsing succeeds or throws.
			DbUtil.close(reader);
		}
	}

	private static Map<String, Object> getHeaders(Map<String, Object> appInfo, Map<String, Object> body) {
		String s = JSON.toJSONString(body);
		return getParams(appInfo, s);
	}

}
