/*
 * Inspects a parsed response from the remote service and, when its status reports failure, retries
 * the same request or throws IscBizException. The constructor keeps the proxy context, request
 * params and url, so each retry rebuilds the original request with K3CloudUtil.getRequestParams
 * and resends it through NetUtil.asyncHttpInvoke with the cookie that CookieCache holds for the
 * context's config. A session-lost message leads to re-login and up to three attempts. A deadlock
 * message leads to one resend after five seconds. Any other error is thrown.
 */
package kd.isc.iscb.platform.core.connector.k3cloud;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.connector.k3cloud.cookie.CookieCache;
import kd.isc.iscb.platform.core.connector.k3cloud.metadata.K3CloudUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.NetUtil;

public class CheckResult {
    private final static Log log = LogFactory.getLog(CheckResult.class);

    private List<Object> params;
    private String url;
    private K3CloudProxyContext ctx;

    public CheckResult(K3CloudProxyContext ctx, List<Object> params, String url) {
        this.ctx = ctx;
        this.params = params;
        this.url = url;
    }

    /**
     * Accepts either a map or a list whose first inner list's first element is the map, so both
     * outer and inner lists must be non-empty. Empty input comes back unchanged, a list whose
     * first element is not a map is returned as is, and any other non-empty type yields null.
     */
    public Object check(Object result) {
        Object checkResult = null;
        if (ObjectUtils.isEmpty(result)) {
            return result;
        }
        if (result instanceof List) {
            Object re = ((List) ((List) result).get(0)).get(0);
            if (!(re instanceof Map)) {
                return result;
            }
            checkResult = check((Map) re);
        } else if (result instanceof Map) {
            checkResult = check((Map) result);
        }
        return checkResult;
    }

    @SuppressWarnings("unchecked")
    private Object check(Map<String, Object> responseResult) {
        Map<String, Object> result = (Map<String, Object>) responseResult.get("Result");
        Map<String, Object> responseStatus = (Map<String, Object>) result.get("ResponseStatus");
        Object retryResult = null;
        if (null != responseStatus && responseStatus.get("IsSuccess").equals(Boolean.FALSE)) {
            Map<String, Object> errors = ((List<Map<String, Object>>) responseStatus.get("Errors")).get(0);
            String message = D.s(errors.get("Message"));
            if (null != message && message.contains("会话信息已丢失，请重新登录")) {
                retryResult = this.loginFailedRetryInvoke();
            } else if (null != message && message.contains("死锁")) {//死锁，主动休眠5秒，让另一个线程修改完成，再执行该线程的业务
                retryResult = this.deadLockRetryInvoke();
            } else {
                throw new IscBizException(D.s(errors));
            }
        }
        return retryResult == null ? responseResult : retryResult;
    }

    /**
     * Resends once with the cookie already cached, without logging in again. An interrupted sleep
     * is only logged and the resend still happens. checkIsSuccess throws when a map response
     * reports failure or lacks Result or ResponseStatus. A response that is neither map nor list
     * is returned unchecked.
     */
    private Object deadLockRetryInvoke() {
        try {
            Thread.sleep(5000);
        } catch (InterruptedException e) {
            log.warn("星空接口返回死锁信息，执行线程睡眠5S然后重试调用时，线程睡眠失败。");
        }
        Object response = NetUtil.asyncHttpInvoke(url, K3CloudUtil.getRequestParams(params), CookieCache.get(ctx.getConfig()));
        if (response instanceof Map) {
            if (this.checkIsSuccess((Map<String, Object>) response)) {
                return response;
            }
        } else if (response instanceof List) {
            Object re = ((List) ((List) response).get(0)).get(0);
            if (re instanceof Map && this.checkIsSuccess((Map<String, Object>) re)) {
                return response;
            }
        }
        return response;
    }

    @SuppressWarnings("unchecked")
    private boolean checkIsSuccess(Map<String, Object> responseResult) {
        Map<String, Object> result = (Map<String, Object>) responseResult.get("Result");
        if (ObjectUtils.isEmpty(result)) {
            throw new IscBizException("调用星空URL:" + url + ",返回结果中Result参数为：" + result);
        }
        Map<String, Object> responseStatus = (Map<String, Object>) result.get("ResponseStatus");
        if (ObjectUtils.isEmpty(responseStatus)) {
            throw new IscBizException("调用星空URL:" + url + ",返回结果中ResponseStatus参数为：" + responseStatus);
        }
        if (responseStatus.get("IsSuccess").equals(Boolean.FALSE)) {
            Object errors = responseStatus.get("Errors");
            throw new IscBizException(D.s(errors));
        }
        return true;
    }

    /**
     * Each pass logs in again, then resends. The loop stops on success, on a non-map list element,
     * or on a response that is neither map nor list. A repeated session-lost error counts toward
     * checkMaxLimit, and any other error is thrown by checkError.
     */
    private Object loginFailedRetryInvoke() {
        int count = 0;
        Object result = null;
        while (true) {
            result = this.tryInvoke();
            if (result instanceof Map) {
                if (this.checkError((Map<String, Object>) result)) {
                    break;
                } else {
                    count = this.checkMaxLimit(count);
                }
            } else if (result instanceof List) {
                Object re = ((List) ((List) result).get(0)).get(0);
                if (re instanceof Map && !this.checkError((Map<String, Object>) re)) {
                    count = this.checkMaxLimit(count);
                } else {
                    break;
                }
            } else {
                break;
            }
        }
        return result;
    }

    /**
     * Worked case: the first failure gives count 1 and a 6000 ms D.sleep. The second gives 2 and
     * 12000 ms. The third reaches 3 and throws, so at most three login attempts are made.
     */
    public int checkMaxLimit(int count) {
        count++;
        if (count >= 3) {
            throw new IscBizException("数据集成过程中发现星空服务的登录操作存在异常，已重试登录3次仍然无法登录成功，请检查星空服务器当前状态是否正常。");
        }
        D.sleep(6 * count * 1000L);
        return count;
    }

    private Object tryInvoke() {
        // The session is refreshed before every attempt, so the resend below picks up the new
        // cookie from CookieCache.
        refreshCookie();
        return NetUtil.asyncHttpInvoke(url, K3CloudUtil.getRequestParams(params), CookieCache.get(ctx.getConfig()));
    }

    private void refreshCookie() {
        CookieCache.connectCloud(ctx);
    }

    /**
     * Returns false only for the session-lost message, which asks the caller to log in again. It
     * returns true on success or when ResponseStatus is missing, and throws for any other error.
     */
    public boolean checkError(Map<String, Object> responseResult) {
        Map<String, Object> result = (Map<String, Object>) responseResult.get("Result");
        Map<String, Object> responseStatus = (Map<String, Object>) result.get("ResponseStatus");
        if (null != responseStatus && responseStatus.get("IsSuccess").equals(Boolean.FALSE)) {
            Map<String, Object> errors = ((List<Map<String, Object>>) responseStatus.get("Errors")).get(0);
            String message = D.s(errors.get("Message"));
            if (null != message && message.contains("会话信息已丢失，请重新登录")) {
                return false;
            } else {
                throw new IscBizException(D.s(errors));
            }
        }
        return true;
    }

}
