/*
 * Builds the keys, URLs and remote commands used to reach a proxy server described by a connector
 * config object. generateEasKey hashes the config's server fields, its primary key, the current
 * tenant and account, and optionally a proxy user. That key then encrypts the login query in
 * generateURL and is embedded in the access key from getEasAccessKey. deploy and pushPermission
 * derive a second key from a password, using the digest algorithm the server reports through
 * getAlgorithm, and send asynchronous commands. Every key-building path reads RequestContext, so
 * callers need a current request context.
 */
package kd.isc.iscb.platform.core.connector.eas;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.platform.core.connector.ConnectorVersion;
import kd.isc.iscb.util.connector.PermissionMode;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Base64;
import kd.isc.iscb.util.misc.Cipher;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.NetUtil;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.encoding.EncryptUtil;

import org.bouncycastle.crypto.digests.SM3Digest;

public class Util {
	private static final String PARAM_COMMAND = "command";
	private static final String FIELD_USER = "user";
	private static final String FIELD_SECRET = "password";
	private static final String FIELD_DATA_CENTER = "data_center";
	private static final String FIELD_SERVER_PORT = "server_port";
	private static final String FIELD_SERVER_IP = "server_ip";

	/**
	 * Needs ierp_proxy_user_id > 0, or it throws before any lookup. The returned string is the
	 * JSON of the third-party login map plus a "key" entry, passed through the one-argument
	 * Cipher.encrypt.
	 */
	public static String getEasAccessKey(DynamicObject cfg) {
		// EAS连接类型的连接器，必须指定“苍穹代理用户”，用于授权
		long proxy_user_id = cfg.getLong("ierp_proxy_user_id");
		if (proxy_user_id <= 0L) {
			throw new IscBizException("必须指定“苍穹代理用户”才能生成访问键！");
		}
		DynamicObject user = BusinessDataServiceHelper.loadSingle(proxy_user_id, "bos_user");
		Map<String, String> info = ConnectorUtil.getThirdLoginInfo(cfg, user);
		info.put("key", generateEasKey(cfg, user));
		return Cipher.encrypt(Json.toString(info));
	}

	public static void save(DynamicObject obj) {
		ConnectorUtil.save(obj);
	}

	static String generateEasKey(DynamicObject cfg, DynamicObject user) {
		// key是由所有key字段值+当前租户id+当前账套id+代理用户信息生成
		StringBuilder sb = new StringBuilder();
		sb.append(cfg.get(FIELD_SERVER_IP)).append('/');
		sb.append(cfg.get(FIELD_SERVER_PORT)).append('/');
		sb.append(cfg.get(FIELD_USER)).append('/');
		sb.append(cfg.get(FIELD_DATA_CENTER)).append('/');
		sb.append(cfg.getPkValue()).append('/');

		// The key is tied to the tenant and account of the current request, so the same config
		// gives different keys in other tenants or accounts.
		RequestContext ctx = RequestContext.get();
		sb.append(ctx.getTenantId()).append('/');
		sb.append(ctx.getAccountId()).append('/');
		// 根据授权的用户生成
		if (user != null) {
			// The builder already ends with '/', so this part starts as "//".
			sb.append('/').append(user.getPkValue());
			sb.append('/').append(user.get(FIELD_SECRET));
		}
		// Callers comparing keys must compare against this upper-case hex form.
		return Hash.md5(sb.toString()).toUpperCase();
	}

	/**
	 * Appends the encrypted JSON of user, password, data center and current time to the base URI.
	 * The timestamp makes each URL different. Unlike getEasAccessKey, a missing proxy user does
	 * not throw; the key is then built without the user part.
	 */
	public static String generateURL(DynamicObject cfg) {
		StringBuilder url = generateURI(cfg);
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("u", cfg.get(FIELD_USER));
		map.put("p", cfg.get(FIELD_SECRET));
		map.put("d", cfg.get(FIELD_DATA_CENTER));
		map.put("t", System.currentTimeMillis());
		String json = Json.toString(map);
		DynamicObject user = getProxyUser(cfg);
		String key = generateEasKey(cfg, user);
		url.append(Cipher.encrypt(json, key));
		return url.toString();
	}

	/**
	 * 获取苍穹“代理用户”，未指定时返回null
	 */
	static DynamicObject getProxyUser(DynamicObject cfg) {
		// 这里是获取代理用户，不是租户的第一个管理员。
		long proxy_user_id = cfg.getLong("ierp_proxy_user_id");
		DynamicObject user = null;
		if (proxy_user_id > 0) {
			user = BusinessDataServiceHelper.loadSingle(proxy_user_id, "bos_user");
		}
		return user;
	}

	public static StringBuilder generateURI(DynamicObject cfg) {
		StringBuilder url = new StringBuilder();
		String ip = D.s(cfg.get("server_ip"));
		if (ip == null) {
			throw new IscBizException("EAS服务器的“IP或域名”没有填写。");
		}
		String dc = D.s(cfg.get("data_center"));
		if (dc == null) {
			throw new IscBizException("EAS服务器的“数据中心”没有填写。");
		}
		String protocal = getHttpProtocal(cfg);
		url.append(protocal).append("://").append(ip);
		int port = D.i(cfg.get("server_port"));
		url.append(':').append(port);
		String serviceURI = getServiceURI(cfg);
		url.append(serviceURI).append(dc).append('?');
		return url;
	}

	/**
	 * Uses the raw config values without the checks in generateURI, and appends "/version" after
	 * the service path. That path always ends in '/'.
	 */
	public static String generateVersionURL(DynamicObject cfg) {
		StringBuilder url = new StringBuilder();
		String protocal = getHttpProtocal(cfg);
		url.append(protocal).append("://").append(cfg.get("server_ip"));
		url.append(':').append(cfg.get("server_port"));
		String serviceURI = getServiceURI(cfg);
		url.append(serviceURI).append("/version");
		return url.toString();
	}

	private static String getHttpProtocal(DynamicObject cfg) {
		String protocal = D.s(cfg.getString("http_protocal"));
		if (protocal == null) {
			protocal = "http";
		}
		return protocal;
	}

	/**
	 * The result always ends with '/': "/api" becomes "/api/", and an absent value becomes
	 * "/isc/proxy/".
	 */
	private static String getServiceURI(DynamicObject cfg) {
		String serviceURI = D.s(cfg.getString("eas_service"));
		if (serviceURI == null) {
			serviceURI = "/isc/proxy/";
		}
		if (!serviceURI.endsWith("/")) {
			serviceURI += "/";
		}
		return serviceURI;
	}

	/**
	 * getAlgorithm makes network calls before anything is sent. The query "deploy.<q>" carries an
	 * encrypted hash of the server URL and access key with a timestamp. The access key travels
	 * encrypted with the same password-derived key, so the server must derive an identical key
	 * from the same password and algorithm.
	 */
	public static void deploy(DynamicObject cfg, String ierpServerURL, String password, PermissionMode mode) {
		String accessKey = getEasAccessKey(cfg); // EAS访问键
		String key = generateKey(password, getAlgorithm(cfg));// 替换认证用的key
		Map<String, Object> m = new HashMap<String, Object>();
		m.put("h", Hash.md5(ierpServerURL + accessKey));
		m.put("t", System.currentTimeMillis());
		String q = Cipher.encrypt(Json.toString(m), key);
		String url = generateURI(cfg).append("deploy.").append(q).toString();
		Map<String, String> param = new HashMap<String, String>();
		param.put(PARAM_COMMAND, "remote_deploy");
		param.put("ierp_server_url", ierpServerURL);
		param.put("access_key", Cipher.encrypt(accessKey, key));
		param.put("permission_mode", mode.toString());
		NetUtil.asyncHttpInvoke(url, param);
	}

	/**
	 * 获取指定eas机器上的数据中心列表
	 */
	public static List<String> getDataCenterList(String protocol, String ip, String port) {
		// All three parts must be non-empty. The URL uses a fixed path and ignores eas_service.
		// Any read failure is wrapped in IscBizException, and the body must be a JSON array of
		// strings.
		if (StringUtil.isEmpty(protocol) || StringUtil.isEmpty(ip) || StringUtil.isEmpty(port)) {
			throw new IscBizException("协议，ip，端口不能为空");
		}
		String url = protocol + "://" + ip + ":" + port + "/isc/queryEasInfo/getDataCenterList";
		String s;
		try {
			s = NetUtil.httpRead(url, "UTF-8");
		} catch (Exception e) {
			throw new IscBizException(e);
		}
		return JSON.parseObject(s, TypeReference.LIST_STRING, new Feature[0]);
	}

	/**
	 * Encrypts the permission map's JSON with a key derived from the admin password. It sends the
	 * result asynchronously to the URL that EasProxyContext builds from the config.
	 */
	public static void pushPermission(DynamicObject cfg, Map<Object, Object> permission, String adminPassword) {
		String key = generateKey(adminPassword, getAlgorithm(cfg));
		String data = Cipher.encrypt(Json.toString(permission), key);
		String url = new EasProxyContext(cfg).getRemoteURL();
		Map<String, String> param = new HashMap<String, String>();
		param.put(PARAM_COMMAND, "push_permission");
		param.put("data", data);
		NetUtil.asyncHttpInvoke(url, param);
	}

	public static List<String> getDataCenters(String url) {
		Map<String, String> param = new HashMap<String, String>();
		param.put(PARAM_COMMAND, "get_datacenters");
		// The value returned by NetUtil.asyncHttpInvoke is cast to List<String> as it stands.
		return (List<String>) NetUtil.asyncHttpInvoke(url, param);
	}

	public static String generateKey(String password) {
		return generateKey(password, "MD5");
	}

	/**
	 * A null or empty password returns Cipher.DEFAULT_KEY whatever the algorithm. Otherwise a
	 * fixed prefix is prepended to the password before digesting, and both ends must use the same
	 * prefix and algorithm.
	 */
	public static String generateKey(String password, String algorithm) {
		if (password == null || password.length() == 0) {
			return Cipher.DEFAULT_KEY;
		} else {
			if (StringUtil.isEmpty(algorithm)) {
				algorithm = "MD5";// 向后兼容MD5是加密默认值
			}

			return encryptStr("00000000-0000-0000-0000-00000000000013B7DE7F" + password, algorithm);
		}
	}

	/**
	 * Only MD5, SHA-256 and SM3 are accepted; any other name, including null, throws
	 * UnsupportedOperationException. SM3 output is Base64, while the other two come from
	 * EncryptUtil, so the output format depends on the algorithm.
	 */
	public static String encryptStr(String sourceStr, String algorithm) {
		if ("MD5".equals(algorithm) || "SHA-256".equals(algorithm)) {
			return EncryptUtil.encrypt(sourceStr, algorithm);
		} else if ("SM3".equals(algorithm)) {
			return encrytStrBySm3(sourceStr);
		} else {
			throw new UnsupportedOperationException("暂不支持加密算法类型：" + algorithm);
		}
	}

	private static String encrytStrBySm3(String str) {
		SM3Digest digest = new SM3Digest();
		// The buffer is sized from the digest itself, so doFinal writes the full hash.
		byte[] resBuf = new byte[digest.getDigestSize()];
		byte[] srcBytes = str.getBytes(D.UTF_8);
		digest.update(srcBytes, 0, srcBytes.length);
		digest.doFinal(resBuf, 0);
		return new String(Base64.encode(resBuf), D.UTF_8);
	}

	/**
	 * Servers reporting version 4.0 or above are asked for their algorithm, and the reply is
	 * decrypted with the one-argument Cipher.decrypt. Lower versions use MD5. Each call makes at
	 * least one HTTP request.
	 */
	public static String getAlgorithm(DynamicObject cfg) {
		double version = getVersionFromRemote(cfg);
		if (version >= 4.0) {
			String s = NetUtil.httpRead(getQueryPwdAlgorithmUrl(cfg), "UTF-8");
			return Cipher.decrypt(s);
		}
		return "MD5";
	}

	private static double getVersionFromRemote(DynamicObject cfg) {
		String getVersionUrl = generateVersionURL(cfg);
		ConnectorVersion.remove(getVersionUrl);
		return ConnectorVersion.get(getVersionUrl);
	}

	private static String getQueryPwdAlgorithmUrl(DynamicObject cfg) {
		StringBuilder url = new StringBuilder();
		String protocal = getHttpProtocal(cfg);
		url.append(protocal).append("://").append(cfg.get("server_ip"));
		url.append(':').append(cfg.get("server_port"));

		// 拼接查询密码加密算法url
		url.append("/isc/queryEasInfo/getPwdEncrytAlgorithm?dc=").append(cfg.getString("data_center"));
		return url.toString();
	}

	public static void checkEntityName(String entityName) {
		// A null name passes; any non-null name without '.' is rejected.
		if (entityName != null && !entityName.contains(".")) {
			throw new IscBizException(
					"EAS实体全名应包含小数点【.】，而当前全名为" + entityName + "，请检查数据源，可能是因为非EAS类型的数据源误配置了EAS连接，" + "最常见的是将“预置当前苍穹”数据源误配置了EAS连接。");
		}
	}
}
