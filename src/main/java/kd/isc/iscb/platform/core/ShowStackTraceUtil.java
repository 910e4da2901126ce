/*
 * Decides whether error text shown to users carries full stack traces, and formats a Throwable to
 * match. The JVM system property exception_showstacktrace, when it is exactly "true", wins.
 * Otherwise the public parameter showstacktrace from the parameter cache decides. A null or empty
 * cache, a missing key or any exception during the lookup gives false.
 */
package kd.isc.iscb.platform.core;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.param.ParameterReader;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.StringUtil;

public class ShowStackTraceUtil {

    public static boolean isShowStackTrace() {

        // 系统属性方式
        String showStackTrace = System.getProperty("exception_showstacktrace");
        if (showStackTrace != null && "true".equals(showStackTrace)) {
            return true;
        }
        
        // 参数设置方式
        try {
            Map<String, Object> cache = ParameterReader.loadPublicParameterFromCache();
            if (cache == null || cache.size() <= 0)
                return false;
            Object isShowStackTrace = cache.get("showstacktrace");
            if (isShowStackTrace == null) { // 没有该参数时默认返回false
                return false;
            }
            // The stored parameter value is handed to D.x for the boolean result.
            return D.x(isShowStackTrace);
        } catch (Exception e) {
            // The failure is only logged and then falls through to false, so the caller still gets
            // a message.
            logger.warn("ParameterReader.loadPublicParameterFromCache() 失败", e);
        }
        return false;
    }

    public static String getErrorMsg(Throwable e) {
        if (isShowStackTrace()) {
            return StringUtil.toString(e);
        }
        return StringUtil.getCascadeMessage(e);
    }

    private static Log logger = LogFactory.getLog(ShowStackTraceUtil.class);
}
