/*
 * Reads the API log text size limit once at class load from the api_log_param_size system
 * property. It falls back to 8000 when the property is unset, not positive or cannot be read.
 */
package kd.isc.iscb.platform.core.apic;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.util.dt.D;

public class IscApiSetting {

	private static Log logger = LogFactory.getLog(IscApicUtil.class);
	
	/**
	 *  设置 API列日志 返回参数入库大小
	 */
	private static int API_LOG_PARAM_SIZE;
	static {
		try {
			API_LOG_PARAM_SIZE = D.i(System.getProperty("api_log_param_size", "8000"));
			// A value of 0 or below, such as -1, also falls back to 8000.
			if (API_LOG_PARAM_SIZE <= 0) {
				API_LOG_PARAM_SIZE = 8000;
			}
		} catch (Throwable e) {
			logger.error("初始化API日志的参数大小异常：" + e);
			API_LOG_PARAM_SIZE = 8000;
		}
	}

	public static int getApiLogParamSize() {
		return API_LOG_PARAM_SIZE;
	}

}
