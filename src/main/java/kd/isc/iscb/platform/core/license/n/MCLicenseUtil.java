/*
 * Fetches the current tenant's license data from the MC server over HTTP and reads the ISC seat
 * count and expiry date from it. getProductInfo builds the request from the request-context tenant
 * id, and getLicenseInfo calls the endpoint and cuts each returned item's content down to three
 * keys. The loop then picks the item whose tenantId matches. getLicenseNum and getExpireDate take
 * the map that getProductInfo returns.
 */
package kd.isc.iscb.platform.core.license.n;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.util.CollectionUtils;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.NetUtil;

public class MCLicenseUtil {

    private static final Log logger = LogFactory.getLog(MCLicenseUtil.class);

    /**
     * Appended to the mc.server.url system property once its trailing slashes are removed.
     */
    private static final String LICENSE_SUFFIX = "/kapi/app/mc/getlicensebytenantid";
    private static final String PRODUCT_VERSION = "productVersion";
    private static final String EXPIRE_DATE = "expireDate";
    private static final String MODULE_DETAILS = "moduleDetails";
    private static final String CONTENT = "content";

    /**
     * Any Throwable is logged as a warning and turned into an empty map. That covers a missing
     * property, an HTTP failure, a bad cast or empty data, so callers cannot tell a failure apart
     * from a tenant with no license content.
     */
    public static Map<String, Object> getProductInfo() {
        try {
            return innerGetProductInfo();
        } catch (Throwable e) {
            logger.warn("从MC接口获取到的许可信息失败。", e);
            return new HashMap<>();
        }
    }

    private static Map<String, Object> innerGetProductInfo() {
        Map<Object, Object> params = new HashMap<>();
        // The tenant id is sent as the request parameter and is also used below to pick the
        // matching entry from the reply.
        String tenantId = RequestContext.get().getTenantId();
        params.put("tenantId", tenantId);

        List<Map<String, Object>> dataList = getLicenseInfo(params, tenantId);

        logger.info("从MC接口获取到的许可信息：" + Json.toString(dataList, true));
        Map<String, Object> content = null;
        // The first item whose tenantId equals the current one wins. If no item matches, content
        // stays null and an empty map is returned.
        for (Map<String, Object> item : dataList) {
            if (tenantId.equals(item.get("tenantId"))) {
                Map<String, Object> map = item;
                content = (Map<String, Object>) map.get(CONTENT);
                break;
            }
        }

        if (CollectionUtils.isEmpty(content)) {
            return new HashMap<>(1);
        }
        return content;
    }

    /**
     * Any Throwable, such as a null productInfo or a moduleDetails value of the wrong type, is
     * logged and gives -1, the same value as "no ISC module".
     */
    public static int getLicenseNum(Map<String, Object> productInfo) {
        try {
            return innerGetLicenseNum(productInfo);
        } catch (Throwable e) {
            logger.warn("从MC接口获取到的许可信息失败。", e);
            return -1;
        }
    }

    /**
     * Unlike getLicenseNum this is not guarded, so a null productInfo throws to the caller.
     */
    public static String getExpireDate(Map<String, Object> productInfo) {
        return D.s(productInfo.get(EXPIRE_DATE));
    }

    private static int innerGetLicenseNum(Map<String, Object> content) {
        // Version "1.0" content always gives -1, whatever modules it lists.
        if ("1.0".equals(content.get(PRODUCT_VERSION))) {
            return -1;
        }
        int licenseNum = -1;
        Object module_details = content.get(MODULE_DETAILS);
        if (module_details != null) {
            List<Map<String, Object>> moduleDetails = (List<Map<String, Object>>) module_details;
            // The loop does not break, so if two modules are named PRO_ISC the later one's
            // licenseNum is returned.
            for (Map<String, Object> module : moduleDetails) {
                if ("PRO_ISC".equals(module.get("moduleName"))) {
                    licenseNum = D.i(module.get("licenseNum"));
                }
            }
        }
        return licenseNum;
    }

    private static List<Map<String, Object>> getLicenseInfo(Map<Object, Object> params, String tenantId) {
        String url = System.getProperty("mc.server.url");
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }

        Object result = NetUtil.httpInvoke(url + LICENSE_SUFFIX, params);

        Object data = ((Map) result).get("data");

        // Null or empty data throws with the tenant and URL in the message. getProductInfo catches
        // this and returns an empty map.
        if (data == null || ((List<Map<String, Object>>) data).isEmpty()) {
            throw new IllegalArgumentException("根据" + tenantId + "从" + url + "中获取的data为空。");
        }

        List<Map<String, Object>> dataList = (List<Map<String, Object>>) data;
        removeSensitiveInfo(dataList);
        return dataList;
    }

    /**
     * Each item's content is replaced with a new map holding only productVersion, expireDate and
     * moduleDetails, so no other field reaches the info log or callers. A key that is absent
     * becomes a null value.
     */
    private static void removeSensitiveInfo(List<Map<String, Object>> dataList) {
        for (Map<String, Object> map : dataList) {
            Map<String, Object> content = (Map<String, Object>) map.get(CONTENT);
            Map<String, Object> remainContent = new HashMap<>(4);
            remainContent.put(PRODUCT_VERSION, content.get(PRODUCT_VERSION));
            remainContent.put(EXPIRE_DATE, content.get(EXPIRE_DATE));
            remainContent.put(MODULE_DETAILS, content.get(MODULE_DETAILS));
            map.put(CONTENT, remainContent);
        }
    }
}
