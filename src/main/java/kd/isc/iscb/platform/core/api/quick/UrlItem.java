/*
 * Splits a full URL into protocol, domain, path and query string, and parses the query into a map
 * through Util.initUrlParamMap. All parsing happens in the constructor after checkUrl rejects
 * empty URLs and URLs without "://"; the getters only return the stored parts.
 */
package kd.isc.iscb.platform.core.api.quick;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.isc.iscb.platform.core.api.webapi.Util;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 用于解析url地址的成员
 */
public class UrlItem {

    private static final String PROTOCOL_TAG = "://";

    private String url;

    private String protocol;

    private String domain;

    private String path;

    private String queryParamStr;

    private Map<String,Object> queryParamMap = new LinkedHashMap<>();

    public UrlItem(String url){
        checkUrl(url);
        this.url = url;
        String[] split = url.split(PROTOCOL_TAG);
        this.protocol = split[0];
        String subUrl = split[1];
        int start = subUrl.indexOf('/');
        //找到第一个http路径
        if(start >= 0){
            // The domain keeps any port ("host:8080"), and subUrl becomes "/api/v1?a=1".
            this.domain = subUrl.substring(0,start);
            subUrl = subUrl.substring(start);
            int end = subUrl.indexOf('?');
            //找到第一个参数
            if(end > 0){
                this.path = subUrl.substring(0,end);
                this.queryParamStr = subUrl.substring(end+1);
                this.queryParamMap = Util.initUrlParamMap(queryParamStr);
            }else{
                this.path = subUrl;
            }
        }else{
            // With no slash, the whole remainder becomes the domain, and path and query stay null.
            this.domain = subUrl;
        }
    }

    private void checkUrl(String url) {
        if (StringUtil.isEmpty(url)) {
            throw new IscBizException("传入的url不允许为空");
        }
        if (!url.contains(PROTOCOL_TAG)) {
            throw new IscBizException("url不完整，需包含完整协议头");
        }
    }

    public String getUrl() {
        return url;
    }

    public String getUrlPrefix() {
        return this.protocol+PROTOCOL_TAG+this.domain;
    }

    public String getProtocol() {
        return protocol;
    }

    public String getDomain() {
        return domain;
    }

    public String getPath() {
        return path;
    }

    public String getQueryParamStr() {
        return queryParamStr;
    }

    public Map<String, Object> getQueryParamMap() {
        return queryParamMap;
    }

}
