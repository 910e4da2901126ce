/*
 * Turns an HttpItem into script source that declares url, httpMethod, header and data variables
 * and then calls HttpAccess with them. generate fills a fixed template, and getData decides how
 * the body is written. For JSON bodies, the data argument is wrapped in String.FormatJson.
 */
package kd.isc.iscb.platform.core.api.quick;

import com.alibaba.fastjson.JSON;

/**
 * 生成代码内置http调用方法：
 * //POST Method
 * var url = "/xxx/httpInvokeService";
 * var httpMethod = "POST";
 * var header = {"Content-Type":"application/json"};
 * var data = {...json对象};
 * var result = HttpAccess(url, httpMethod, data, "UTF-8", null, header).result;
 *
 */
public class IscHttpFuncGenerator implements CodeGenerator {

    /**
     * Placeholders in order: URL, method, pretty-printed headers JSON, body literal, and the
     * expression passed as HttpAccess's data argument.
     */
    private static final String formatStr = "var url = \"%s\";\n" +
            "var httpMethod = \"%s\";\n" +
            "var header = %s;\n" +
            "var data = %s;\n" +
            "var result = HttpAccess(url, httpMethod, %s, \"UTF-8\", null, header).result;";

    @Override
    public String generate(HttpItem httpItem) {
        if (httpItem != null) {
            String data = getData(httpItem);
            String dataFormatStr = httpItem.isJson() ? "String.FormatJson(data)" : "data";
            return String.format(formatStr,
                    httpItem.getUrl(),
                    httpItem.getHttpMethod(),
                    JSON.toJSONString(httpItem.getHeaders(), true),
                    data,
                    dataFormatStr);
        } else {
            return "";
        }
    }

    private String getData(HttpItem httpItem) {

        String orignalData = httpItem.getData();
        if (orignalData == null) {
            // String.format prints a null body as "null", giving "var data = null;".
            return null;
        } else if (httpItem.isJson()) {
            return httpItem.getData();
        } else {
            // Non-JSON bodies become a single-quoted string literal, e.g. a=1&b=2 becomes
            // 'a=1&b=2'; JSON is emitted bare as an object literal.
            return "'" +httpItem.getData()+"'";
        }
    }
}
