/*
 * Builds an ApiResult from an exception via ApiResult.ex, then replaces its message with
 * StringUtil.getCascadeMessage of that exception.
 */
package kd.isc.iscb.platform.core.api;

import kd.bos.entity.api.ApiResult;
import kd.isc.iscb.util.misc.StringUtil;

public class IscApiResult extends ApiResult {

    public static ApiResult ex(Throwable ex) {
        ApiResult apiResult = ApiResult.ex(ex);
        apiResult.setMessage(StringUtil.getCascadeMessage(ex));
        return apiResult;
    }
}
