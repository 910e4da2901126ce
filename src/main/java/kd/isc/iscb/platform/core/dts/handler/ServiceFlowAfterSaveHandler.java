/*
 * After an imported service flow is saved, publishes it again if it is event-triggered and both
 * released and enabled, so the imported flow becomes active.
 */
package kd.isc.iscb.platform.core.dts.handler;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.ShowStackTraceUtil;
import kd.isc.iscb.platform.core.sf.ServiceFlowReleaser;
import kd.isc.iscb.util.dt.D;

public class ServiceFlowAfterSaveHandler implements AfterSaveHandler {
	private static Log logger = LogFactory.getLog(ServiceFlowAfterSaveHandler.class);

	@Override
	public void handle(DynamicObject o) {
		// Flows with any other init_mode, including a missing one, are left untouched.
		if (!"EVENT".equals(o.get("init_mode")))
			return;
		if (D.x(o.get("is_released")) && D.x(o.get("enable"))) {
			// 已发布且已启用的事件触发流程，导入后重新发布；失败只记录日志
			try {
				ServiceFlowReleaser.releaseDefine(D.l(o.getPkValue()));
			} catch (Throwable e) {
				String info = "在导入编码为（" + o.get("number") + "）的事件触发服务流程时，发布失败。原因："
						+ ShowStackTraceUtil.getErrorMsg(e);
				logger.error(info, e);
			}
		}

	}
}
