/*
 * Decides whether an integration resource may be created, copied, deleted or modified. Each check
 * returns null to allow the operation, or a message explaining why it is refused. The checks read
 * the resource's protection level, which is DEFAULT when the entity has no protect_level property.
 * In a production environment they then fall back to switches stored in the app parameters of the
 * root org. A READ_ONLY resource whose source_tenant differs from the current tenant is always
 * refused for delete and modify. A switch parameter that cannot be loaded counts as off, so
 * production refuses.
 */
package kd.isc.iscb.platform.core.permission;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.misc.SystemContext;

public class ResourceControl {

	/**
	 * Unknown operation names yield null, so they are let through without any check.
	 */
	public static String checkOpPermission(String op, DynamicObject resource) {
		switch(op) {
		case "copy":
			return checkCopyPermission(resource);
		case "delete":
			return checkDeletePermission(resource);
		case "modify":
			return checkModifyPermission(resource);
		default:
			return null;
		}
	}

	/**
	 * Outside production, creation is always allowed; in production it is allowed only when the
	 * allow_operation switch reads allow_operation_yes.
	 */
	public static String checkNewPermission() {
		if (!SystemContext.isProcEnv()) {
			return null;
		} else {
			if (allowOperation()) {
				return null;
			} else {
				return "当前环境为生产环境，没有【新增】资源的权限："
						+ "可通过管理员用户在【配置工具】->【系统参数】->【集成服务云】打开生产环境允许新增集成资源开关。";
			}
		}
	}

	public static String checkCopyPermission(DynamicObject resource) {
		String protectLevel = getProtectLevel(resource);
		// A READ_ONLY resource gets its own refusal message, but the rule applied is the same
		// production switch used for other levels.
		if("READ_ONLY".equals(protectLevel)) {
			return checkCopyReadOnly();
		}
		if(!SystemContext.isProcEnv()) {
			return null;
		}
		else {
			if(allowOperation()) {
				return null;
			} else {
				return "当前环境为生产环境，没有【复制】资源的权限："
					+ "可通过管理员用户在【配置工具】->【系统参数】->【集成服务云】打开生产环境允许复制集成资源开关。";
			}
		}
	}
	
	private static String checkCopyReadOnly() {
		if(!SystemContext.isProcEnv()) {
			return null;
		} else {
			if(allowOperation()) {
				return null;
			} else {
				return "当前环境为生产环境，不允许复制【只读】保护级别的数据；"
						+ "可通过管理员用户在【配置工具】->【系统参数】->【集成服务云】打开生产环境允许复制集成资源开关。";
			}
		}
	}

	public static String checkDeletePermission(DynamicObject resource) {
		String protectLevel = getProtectLevel(resource);
		// READ_ONLY resources must also have been created by the current tenant before the
		// environment switch is even consulted.
		if("READ_ONLY".equals(protectLevel)) {
			return checkDeleteReadOnly(resource);
		}
		if(!SystemContext.isProcEnv()) {
			return null;
		} else {
			if(allowOperation()) {
				return null;
			} else {
				return "当前环境为生产环境，没有【删除】资源的权限；"
						+ "可通过管理员用户在【配置工具】->【系统参数】->【集成服务云】打开生产环境允许删除集成资源开关。";
			}
		}
	}
	
	/**
	 * Origin is checked before the environment, so a foreign read-only resource is refused even
	 * outside production.
	 */
	private static String checkDeleteReadOnly(DynamicObject resource) {
		if(differentSource(resource)) {
			return "不是当前环境创建的资源，并且资源保护等级为【只读】，不允许删除。";
		}
		if(!SystemContext.isProcEnv()) {
			return null;
		} else {
			if(allowOperation()) {
				return null;
			} else {
				return "当前环境为生产环境，不允许删除【只读】保护级别的数据；"
						+ "可通过管理员用户在【配置工具】->【系统参数】->【集成服务云】打开生产环境允许删除集成资源开关。";
			}
		}
	}

	public static String checkModifyPermission(DynamicObject resource) {

		// The trace length is checked before the protection level, so even an UNPROTECTED resource
		// with an over-long trace is refused.
		if(checkSourceTraceLength(resource)) {
			return "该资源修改次数过多，记录的“来源追溯”信息过长，请复制资源再进行修改。";
		}

		String protectLevel = getProtectLevel(resource);

		// A READ_ONLY resource from this tenant may be modified in any environment; one from
		// another tenant never may.
		if("READ_ONLY".equals(protectLevel)) {
			if(differentSource(resource)) {
				return "不是当前环境创建的资源，并且资源保护等级为【只读】，不允许修改。";
			} else {
				return null;
			}
		}
		else if ("UNPROTECTED".equals(protectLevel)) {
			return null;
		} else {
			// default
			if(!SystemContext.isProcEnv()) {
				return null;
			} else {
				// In production, DEFAULT-level data is editable only when the default_invalid
				// switch reads default_invalid_yes.
				if(defaultProtectInvalid()) {
					return null;
				} else {
					return "当前环境为生产环境，不允许修改【默认】保护级别的数据；"
							+ "可通过管理员用户在【配置工具】->【系统参数】->【集成服务云】打开生产环境是否允许修改“默认”保护级别的集成资源开关。";
				}
			}
		}
	}

	private static boolean checkSourceTraceLength(DynamicObject resource) {
		DataEntityPropertyCollection properties = resource.getDataEntityType().getProperties();
		// Entities without a source_trace property have nothing to limit; a trace of 501
		// characters blocks modification, while 500 does not.
		if(!properties.containsKey("source_trace")) {
			return false;
		}
		String sourceTrace = D.s(resource.getString("source_trace"));
		if(sourceTrace == null) {
			return false;
		}
		return sourceTrace.length() > 500;
	}

	private static boolean allowOperation() {
		AppParam appParam = getAppParam();
		try {
			String allow = D.s(SystemParamServiceHelper.loadAppParameterFromCache(appParam, "allow_operation"));
			return "allow_operation_yes".equals(allow);
		}catch(Exception e) {
			return false;
		}
	}

	private static boolean defaultProtectInvalid() {
		AppParam appParam = getAppParam();
		try {
			String invalid = D.s(SystemParamServiceHelper.loadAppParameterFromCache(appParam, "default_invalid"));
			return "default_invalid_yes".equals(invalid);
		}catch(Exception e) {
			return false;
		}
	}

	private static AppParam getAppParam() {
		AppParam appParam = new AppParam();
		appParam.setAppId("TV3/VDJ86RC");
		// Parameters are read at the root org, so the switches are the same whichever org the
		// caller works in.
		appParam.setOrgId(OrgUnitServiceHelper.getRootOrgId());
		return appParam;
	}

	private static String getProtectLevel(DynamicObject resource) {
		DataEntityPropertyCollection properties = resource.getDataEntityType().getProperties();
		if (!properties.containsKey("protect_level")) {
			return "DEFAULT";
		}
		return cast(resource.get("protect_level"));
	}

	private static boolean differentSource(DynamicObject resource) {
		String sourceTenant = D.s(resource.getString("source_tenant"));
		String tenantId = D.s(RequestContext.get().getTenantId());
		// A null tenant id becomes "undefined", so it never equals a null source_tenant and the
		// resource counts as foreign.
		if (tenantId == null)
			tenantId = "undefined";
		if (!tenantId.equals(sourceTenant)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Accepts either the English code or the Chinese label of a level and returns the code. For
	 * example, 只读 gives READ_ONLY. When D.s yields null the result is DEFAULT, and any other value
	 * throws IllegalArgumentException.
	 */
	public static String cast(Object obj) {
		String protectLevel = D.s(obj);
		if(protectLevel == null) {
			return "DEFAULT";
		}
		switch(protectLevel) {
		case "DEFAULT":
		case "默认":
			return "DEFAULT";
		case "UNPROTECTED":
		case "无保护":
			return "UNPROTECTED";
		case "READ_ONLY":
		case "只读":
			return "READ_ONLY";
		default:
			throw new IllegalArgumentException("非法的保护级别值（" + obj + "）");
		}
	}

}
