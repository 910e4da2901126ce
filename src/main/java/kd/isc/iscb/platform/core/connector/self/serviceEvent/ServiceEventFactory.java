package kd.isc.iscb.platform.core.connector.self.serviceEvent;

import kd.isc.iscb.util.except.IscBizException;

public class ServiceEventFactory {
	public static ServiceEvent create(String fullName) {
		String evtNumber = fullName.substring(fullName.lastIndexOf('/') + 1);
		if (fullName.startsWith(AccountEvent.PROTOCOL + "://")) {
			return new AccountEvent(evtNumber);
		} else {
			throw new IscBizException("全名参数不正确，不支持同步全名为" + fullName + "的加载服务");
		}
	}
}
