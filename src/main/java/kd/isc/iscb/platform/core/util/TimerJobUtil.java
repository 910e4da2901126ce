/*
 * Turns a user number into a user id and makes that user the run-by user of a scheduled job,
 * falling back to the current context user.
 */
package kd.isc.iscb.platform.core.util;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 调度作业的执行用户.
 */
public final class TimerJobUtil {

	private TimerJobUtil() {
	}

	/**
	 * 按用户编码取用户 ID, 为空或不存在时返回 0
	 */
	public static Object getUserIdByNumber(String userNumber) {
		if (StringUtil.isEmpty(userNumber)) {
			return 0L;
		}
		DynamicObject user = QueryServiceHelper.queryOne("bos_user", "id",
				new QFilter[] { new QFilter("number", "=", userNumber) });
		// Returns a boxed 0L, not null, for a blank or unknown number, which setRunJobUser treats
		// as not found.
		return user == null ? 0L : D.l(user.get("id"));
	}

	/**
	 * 设置调度作业 (sch_job) 的执行用户, 未指定或不存在时为当前用户
	 */
	public static void setRunJobUser(String userNumber, DynamicObject schJob) {
		long userId = D.l(getUserIdByNumber(userNumber));
		// Any non-positive id falls back to the current user, e.g. an unknown number gives 0 and
		// the job runs as the caller.
		if (userId <= 0) {
			userId = D.l(RequestContext.get().getUserId());
		}
		schJob.set("runbyuser", BusinessDataServiceHelper.loadSingleFromCache(userId, "bos_user"));
	}
}
