/*
 * Immutable address of a microservice method, split into cloud, app, service and method parts,
 * with a check for ISV clouds.
 */
package kd.isc.iscb.platform.core.params;

/**
 * 微服务名: cloudId.appId.serviceName.methodName; 三段式名称属于 bos 云; ISV 服务的 cloudId 以 "@isv" 结尾.
 */
public class MicroService {
	private final String cloudId;
	private final String appId;
	private final String serviceName;
	private final String methodName;

	/**
	 * @param extend 保留, 调用者传 null
	 */
	public MicroService(String appId, String serviceName, String methodName, String extend) {
		// Fills the cloud with "bos", so new MicroService("a", "s", "m", null) has cloud bos and
		// isIsv returns false.
		this("bos", appId, serviceName, methodName, extend);
	}

	public MicroService(String cloudId, String appId, String serviceName, String methodName, String extend) {
		this.cloudId = cloudId;
		this.appId = appId;
		this.serviceName = serviceName;
		this.methodName = methodName;
	}

	public String getCloudId() {
		return cloudId;
	}

	public String getAppId() {
		return appId;
	}

	public String getServiceName() {
		return serviceName;
	}

	public String getMethodName() {
		return methodName;
	}

	/**
	 * A null cloud gives false rather than an exception; "x@isv" gives true, "bos" gives false.
	 */
	public boolean isIsv() {
		return cloudId != null && cloudId.endsWith("@isv");
	}
}
