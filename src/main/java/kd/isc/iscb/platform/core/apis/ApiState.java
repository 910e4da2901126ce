/*
 * Two publish states, each carrying the one-character code stored for it.
 */
package kd.isc.iscb.platform.core.apis;

/**
 * 接口发布状态, 写入 T_ISC_API_INVOKE_STAT.FAPI_STATE
 */
public enum ApiState {
	UNPUBLISHED("0"), PUBLISHED("1");

	private final String state;

	ApiState(String state) {
		this.state = state;
	}

	public String getState() {
		return state;
	}
}
