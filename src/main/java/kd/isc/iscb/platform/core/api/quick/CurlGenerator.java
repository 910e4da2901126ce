/*
 * Renders an HttpItem back into a multi-line curl command: the method, the quoted URL, one -H line
 * per header in map order, and a -d body only when data is non-null. A null item yields an empty
 * string.
 */
package kd.isc.iscb.platform.core.api.quick;

import java.util.Map;

/**
 * 生成curl
 */
public class CurlGenerator implements CodeGenerator {

    @Override
    public String generate(HttpItem httpItem) {
        if (httpItem != null) {
            StringBuilder sb = new StringBuilder("curl");

            // Each line ends with a backslash and CRLF, so a shell reads the command as one
            // continued line.
            sb.append(" -X ").append(httpItem.getHttpMethod()).append(" \\\r\n ");
            sb.append('\'').append(httpItem.getUrl()).append("' \\\r\n");
            for (Map.Entry<String, Object> entry : httpItem.getHeaders().entrySet()) {
                sb.append("-H ").append('\'').append(entry.getKey()).append(": ").append(entry.getValue()).append("' \\\r\n");
            }
            if (httpItem.getData() != null) {
                sb.append("-d ")
                    .append('\'').append(httpItem.getData()).append('\'');
            }

            return sb.toString();
        } else {
            return "";
        }
    }
}
