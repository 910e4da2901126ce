/*
 * Requires that the current request's user has a fixed business app among the apps the permission
 * service grants them.
 */
package kd.isc.iscb.platform.core.api;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.isc.iscb.util.dt.D;

public class UserPermissionUtil {
	/**
	 * 检查当前用户是否具备集成云应用的业务权限
	 */
	public static void checkUserPermission(){
		long userId = D.l(RequestContext.get().getUserId());
		List<String> userBizApps = PermissionServiceHelper.getUserBizApps(userId);
		// If that app is absent, a business exception naming the user id is thrown, which stops
		// whatever operation called this check.
		if(!userBizApps.contains("TV3/VDJ86RC")){
			throw new KDBizException("人员id为："+userId+" 的用户不具备集成云业务操作权限！");
		}
	}
}
