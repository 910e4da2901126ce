/*
 * Holds a callback microservice target plus three free-form string parameters that are set after
 * construction.
 */
package kd.isc.iscb.platform.core.params;

/**
 * 数据集成执行完毕后回调的微服务.
 * param1: 回调处理器名称, param2: 回调追加内容 (位掩码或文本), param3: 数据源.
 */
public class Callback extends MicroService {
	private String param1;
	private String param2;
	private String param3;

	/**
	 * Passes the cloud id through, so ISV callbacks are still recognised by isIsv, and fills the
	 * reserved extend slot with null.
	 */
	public Callback(String cloudId, String appId, String serviceName, String methodName) {
		super(cloudId, appId, serviceName, methodName, null);
	}

	public String getParam1() {
		return param1;
	}

	public void setParam1(String param1) {
		this.param1 = param1;
	}

	public String getParam2() {
		return param2;
	}

	public void setParam2(String param2) {
		this.param2 = param2;
	}

	public String getParam3() {
		return param3;
	}

	public void setParam3(String param3) {
		this.param3 = param3;
	}
}
