/*
 * Holds one HTTP request (URL, headers, body, method, charset and timeout) that callers either
 * build directly or parse from a curl command string. The curl constructor validates the string,
 * tokenizes it with CurlTokenFinder, then walks the tokens, reading each option's value from the
 * token that follows it. After the walk it merges --data-urlencode parts into the body, requires a
 * URL, and picks a default method based on whether a body exists. Generators read the item back
 * through the getters, and getUrlItem parses the URL on first use.
 */
package kd.isc.iscb.platform.core.api.quick;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.platform.core.api.parsers.model.Model;
import kd.isc.iscb.platform.core.api.webapi.FormatType;
import kd.isc.iscb.platform.core.api.webapi.Util;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 一个Item为一次命令里的http调用请求，包括地址，请求头，body，请求方法等
 */
public class HttpItem implements Model {

    private static final String SHORT_HEADER_TAG = "-H";

    private static final String LONG_HEADER_TAG = "--header";

    private static final String SHORT_BODY_TAG = "-d";

    private static final String LONG_BODY_TAG = "--data";

    private static final String SHORT_REQUEST_METHOD = "-X";

    private static final String LONG_REQUEST_METHOD = "--request";

    private static final String DATA_URLENCODE = "--data-urlencode";

    private String url;

    private Map<String, Object> headers = new LinkedHashMap<>();

    private String data;

    private String charset;

    private String httpMethod;

    private int timeout;

    private UrlItem urlItem;

    private List<String> urlEncodedBodyItem = new ArrayList<>();

    public HttpItem(){}

    public HttpItem(String url, Map<String, Object> cookies, Map<String, Object> headers, String data, String httpMethod) {
        // Defaults: timeout 0 and charset UTF-8.
        this(url, cookies, headers, data, httpMethod, 0, "UTF-8");
    }

    public HttpItem(String url, Map<String, Object> cookies, Map<String, Object> headers, String data, String httpMethod,int timeout, String charset) {
        this.url = url;
        // Cookies become one Cookie header placed before the given headers; a "Cookie" key in
        // headers overwrites it.
        this.headers = getAllHeaderProperties(cookies, headers);
        this.data = data;
        // Must run after data is assigned, because a null method is defaulted from data.
        initHttpMethod(httpMethod);
        this.timeout = timeout;
        this.charset = charset;
    }

    public final Map<String, Object> getAllHeaderProperties(Map<String, Object> cookies, Map<String, Object> headers) {
        Map<String, Object> map = new LinkedHashMap<>();
        if (cookies != null && cookies.size() > 0) {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, Object> e : cookies.entrySet()) {
                String name = e.getKey();
                String value = D.s(e.getValue());
                if (sb.length() > 0) {
                    sb.append(';');
                }
                // Example: cookies {a=1, b=2} become "a=1;b=2", with no space after the semicolon.
                sb.append(name).append('=').append(value);
            }
            map.put("Cookie", sb.toString());
        }
        if (headers != null) {
            map.putAll(headers);
        }
        return map;
    }

    public UrlItem getUrlItem() {
        // Built once and cached; a later setUrl does not rebuild it.
        if (urlItem == null) {
            urlItem = new UrlItem(url);
        }
        return urlItem;
    }

    public HttpItem(String curlString){
        // The curl path leaves charset null and timeout 0.
        curlString = trimAndCheck(curlString);
        List<String> validStrings = new CurlTokenFinder(curlString).find();
        for (int i = 0; i < validStrings.size(); i++) {
            String currentStr = validStrings.get(i);
            if (currentStr.equals(SHORT_HEADER_TAG) || currentStr.equals(LONG_HEADER_TAG)) {
                // The option's value is the next token; an option as the last token makes get(++i)
                // throw IndexOutOfBoundsException.
                currentStr = validStrings.get(++i);
                // Splits at the first colon, so "Authorization: Bearer a:b" keeps "Bearer a:b" as
                // the value; index > 0 rejects values with no colon or a leading colon.
                int index = currentStr.indexOf(':');
                if (index > 0) {
                    headers.put(D.s(currentStr.substring(0, index)), D.s(currentStr.substring(index + 1)));
                } else {
                    throw new IscBizException("curl的header参数不合法:" + currentStr + ",应该以\":\"分割。");
                }
            } else if (currentStr.equals(DATA_URLENCODE)) {
                String encodedData = validStrings.get(++i);
                urlEncodedBodyItem.add(encodedData);
            } else if (currentStr.equals(SHORT_BODY_TAG) || currentStr.startsWith(LONG_BODY_TAG)) {
                data =validStrings.get(++i);
            } else if (currentStr.startsWith("http") || currentStr.startsWith("https")) {
                url = currentStr;
            } else if (currentStr.equals(SHORT_REQUEST_METHOD) || currentStr.startsWith(LONG_REQUEST_METHOD)) {
                httpMethod = validStrings.get(++i);
            } else if (currentStr.startsWith(SHORT_REQUEST_METHOD)) {
                httpMethod = currentStr.substring(SHORT_REQUEST_METHOD.length());
            }
        }
        // Order matters: urlencoded parts replace any -d body before the method is defaulted, so
        // --data-urlencode 'a=1' --data-urlencode 'b=2' gives the body a=1&b=2 and the method
        // POST.
        initDataWhenBodyIsEncoded();
        checkUrl();
        initHttpMethod(httpMethod);

    }

    private void initDataWhenBodyIsEncoded() {
        if (urlEncodedBodyItem.size() > 0) {
            data = StringUtil.join(urlEncodedBodyItem, "&");
        }
    }

    private void initHttpMethod(String httpMethod) {
        if (httpMethod != null) {
            this.httpMethod = httpMethod;
        }else {
            if (data == null) {
                this.httpMethod = "GET";
            }else {
                this.httpMethod = "POST";
            }
        }
    }

    private void checkUrl() {
        if (url == null) {
            throw new IscBizException("curl命令字符串不合法，找不到调用的url地址。");
        }
    }

    private String trimAndCheck(String curlString) {
        curlString = D.s(curlString);
        // D.s can yield null, which is rejected here; the prefix check below ignores case, so
        // "CURL" also passes.
        if (curlString == null){
            throw new IscBizException("传入的curl命令字符串为空。");
        }else {
            String start = curlString.substring(0, 4);
            if(!"curl".equalsIgnoreCase(start)) {
                throw new IscBizException("curl命令字符串应该以\"curl\"开头");
            }
        }
        return curlString;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setHeaders(Map<String, Object> headers) {
        this.headers = headers;
    }

    public void setData(String data) {
        this.data = data;
    }


    public void setHttpMethod(String httpMethod) {
        this.httpMethod = httpMethod;
    }

    public String getUrl() {
        return url;
    }

    public Map<String, Object> getHeaders() {
        return headers;
    }

    public String getData() {
        return data;
    }

    public Map<String,Object> getDataMap(){
        if (data != null) {
            // The parser is chosen from the Content-Type header through FormatType; without a body
            // the result is null.
            return FormatType.getFormatTypeByContentType(Util.getContentType(this.headers)).parse(data);
        }else {
            return null;
        }
    }

    public boolean isJson() {
        // Detection is by prefix only: leading whitespace or a top-level array is not treated as
        // JSON.
        return data != null && data.startsWith("{");
    }

    public boolean isXml() {
        return data != null && data.startsWith("<?xml");
    }

    public String getHttpMethod() {
        return httpMethod;
    }

    public String getCharset() {
        return charset;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    @Override
    public String toString() {
        return "HttpItem{" +
                "url='" + url + '\'' +
                ", headers=" + headers +
                ", data='" + data + '\'' +
                ", httpMethod='" + httpMethod + '\'' +
                ", charset='" + charset + '\'' +
                ", timeout=" + timeout +
                '}';
    }
}
