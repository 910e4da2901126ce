package kd.isc.iscb.platform.core.connector.apic.doc;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.api.ApiClassify;
import kd.isc.iscb.platform.core.api.ApiUtil;
import kd.isc.iscb.util.dt.D;

/**
 * 普通 api 接口文档信息专用
 * <p> 注意，该类采用构造器模式创建，其属性无法改变
 */
public final class ApiInfo {

    /**
     * Deprecated constructors keep this default unless they set dispatchUrl themselves. The
     * builder carries its own copy of the same default.
     */
    private String dispatchUrl = "/kapi/app/iscb/IntegrateSchemaApiDispatcher";
    private Method method; // 请求方式

    private String queryString; // 请求参数
    private String contentType; // application/json
    private String charset; // UTF-8

    private String apiEntityName; // API 实体标识
    private String apiNumber; // api 编码

    /**
     * Instances built here keep queryString exactly as given, while the deprecated constructors
     * prefix it with "?". getUrl adds its own separator in both cases.
     */
    public static class Builder {
        private String dispatchUrl = "/kapi/app/iscb/IntegrateSchemaApiDispatcher";
        private Method method = Method.POST; // 请求方式，默认 post

        private String queryString; // 请求参数
        private String contentType = "application/json"; // application/json
        private String charset = "UTF-8"; // UTF-8

        private String apiEntityName; // API 实体标识
        private String apiNumber; // api 编码

        public Builder() {}

        /**
         * Replaces the default dispatch URL. A value for which D.s returns null makes getUrl
         * return only the query string.
         */
        public Builder(String url) {
            this.dispatchUrl = url;
        }

        public Builder setMethod(Method method) {
            this.method = method;
            return this;
        }

        public Builder setQueryString(String queryString) {
            this.queryString = queryString;
            return this;
        }

        public Builder setContentType(String contentType) {
            this.contentType = contentType;
            return this;
        }

        public Builder setCharset(String charset) {
            this.charset = charset;
            return this;
        }

        /**
         * Sets apiEntityName, which getNewUrl turns into a path prefix through
         * ApiClassify.getPrefix.
         */
        public Builder setApiEntityNumber(String apiEntityName) {
            this.apiEntityName = apiEntityName;
            return this;
        }

        public Builder setApiNumber(String apiNumber) {
            this.apiNumber = apiNumber;
            return this;
        }

        public ApiInfo build() {
            return new ApiInfo(this);
        }
    }

    public ApiInfo(Builder builder) {
        this.dispatchUrl = builder.dispatchUrl;
        this.method = builder.method;
        this.queryString = builder.queryString;
        this.contentType = builder.contentType;
        this.charset = builder.charset;
        this.apiEntityName = builder.apiEntityName;
        this.apiNumber = builder.apiNumber;
    }

    /**
     * 构造函数，请求方式：{@link ApiInfo.Method#POST}；请求类型：{@code application/json}；字符集：{@code UTF-8}。
     */
    @Deprecated
    public ApiInfo() {
        // dispatchUrl keeps the field default, and queryString, apiNumber and apiEntityName stay
        // null.
        this.method = Method.POST;
        this.contentType = "application/json";
        this.charset = "UTF-8";
    }

    /**
     * 构造函数，请求方式：{@link ApiInfo.Method#POST}；请求类型：{@code application/json}；字符集：{@code UTF-8}。
     *
     * @param queryString 请求参数
     */
    @Deprecated
    public ApiInfo(String queryString) {
        this();
        // Stored with a leading "?", so "api_number=A01" becomes "?api_number=A01".
        this.queryString = "?" + queryString;
    }

    /**
     * 构造函数，请求方式：{@link ApiInfo.Method#POST}；请求类型：{@code application/json}；字符集：{@code UTF-8}。
     *
     * @param dispatchUrl 请求的 url
     * @param queryString 请求参数
     */
    @Deprecated
    public ApiInfo(String dispatchUrl, String queryString) {
        // this(...) has to come first, so the dispatch URL is overwritten after the defaults are
        // applied.
        this(queryString);
        this.dispatchUrl = dispatchUrl;
    }

    /**
     * 构造函数
     *
     * @param dispatchUrl 请求的 url
     * @param method      请求方式，{@link ApiInfo.Method}
     * @param contentType 请求的内容类型，{@code application/json}
     * @param charset     编码格式，{@code UTF-8}
     * @param queryString 请求参数
     */
    @Deprecated
    public ApiInfo(String dispatchUrl, Method method, String contentType, String charset, String queryString) {
        // Unlike the other overloads, method, contentType and charset are taken as passed, and
        // apiNumber and apiEntityName stay null.
        this.dispatchUrl = dispatchUrl;
        this.method = method;
        this.contentType = contentType;
        this.charset = charset;
        this.queryString = "?" + queryString;
    }

    /**
     * 构造函数，请求方式：{@link ApiInfo.Method#POST}；请求类型：{@code application/json}；字符集：{@code UTF-8}。
     *
     * @param queryString   请求参数
     * @param apiNumber     API 编码
     * @param apiEntityName API 实体标识
     */
    @Deprecated
    public ApiInfo(String queryString, String apiNumber, String apiEntityName) {
        this(queryString);
        this.apiEntityName = apiEntityName;
        this.apiNumber = apiNumber;
    }

    /**
     * 构造函数，请求方式：{@link ApiInfo.Method#POST}；请求类型：{@code application/json}；字符集：{@code UTF-8}。
     *
     * @param dispatchUrl   请求的 url
     * @param queryString   请求参数
     * @param apiNumber     API 编码
     * @param apiEntityName API 实体标识
     */
    @Deprecated
    public ApiInfo(String dispatchUrl, String queryString, String apiNumber, String apiEntityName) {
        this(queryString, apiNumber, apiEntityName);
        this.dispatchUrl = dispatchUrl;
    }

    public enum Method {
        GET, POST, PUT, DELETE
    }

    @Override
    public String toString() {
        // Three lines: URL, method and content type, each already carrying its own label.
        return getUrl() + "\n" + getMethod() + "\n" + getContentType();
    }

    public String getContentType() {
        return "内容格式：" + contentType + "; charset=" + charset;
    }

    /**
     * 获取 api 接口请求方式 | {@link ApiInfo.Method}
     */
    public String getMethod() {
        // Throws NullPointerException when method is null. A builder given setMethod(null), or the
        // five-argument constructor given null, produces that state.
        return "调用方法：" + method.name();
    }

    /**
     * 获取 api 接口调用 url
     */
    public String getUrl() {
        // Without a usable dispatch URL only the query string is returned, with no "URL:" label.
        // Otherwise "&" is used when the URL already holds a query, so "/a?x=1" with "b=2" gives
        // "URL:/a?x=1&b=2".
        if (D.s(dispatchUrl) == null) {
            return queryString;
        } else {
            return "URL:" + dispatchUrl + (dispatchUrl.contains("?") ? "&" : "?") + queryString;
        }
    }

    /**
     * 获取调用路径，区分 v2 接口与普通接口
     *
     * @param api API 对象
     */
    public String getNewUrl(DynamicObject api) {
        // Ignores dispatchUrl and queryString. The path comes only from the API version, the
        // entity prefix and apiNumber, giving "URL:/kapi/app/iscb/" + prefix + "A01".
        String url;
        if (ApiUtil.isVersion2Api(api)) {
            url = "URL:/kapi/v2/iscb/route/";
        } else {
            url = "URL:/kapi/app/iscb/";
        }
        return url + ApiClassify.getPrefix(apiEntityName) + apiNumber;
    }

    public String getDispatchUrl() {
        return dispatchUrl;
    }

    public String getQueryString() {
        return queryString;
    }

    public String getCharset() {
        return charset;
    }

    public String getApiEntityName() {
        return apiEntityName;
    }

    public String getApiNumber() {
        return apiNumber;
    }

}
