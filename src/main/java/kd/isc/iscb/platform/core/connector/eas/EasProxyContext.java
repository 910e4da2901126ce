package kd.isc.iscb.platform.core.connector.eas;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.AbstractRemoteContextProxy;
import kd.isc.iscb.platform.core.connector.ConnectorVersion;

/** The remote context of an EAS link: the ISC proxy web application inside EAS. */
public class EasProxyContext extends AbstractRemoteContextProxy {

	public EasProxyContext(DynamicObject cfg) {
		super(cfg);
	}

	@Override
	public String getRemoteURL() {
		return Util.generateURL(cfg);
	}

	@Override
	public double getVersion() {
		return ConnectorVersion.get(Util.generateVersionURL(cfg));
	}

	@Override
	public String getKey() {
		return Util.generateEasKey(cfg, Util.getProxyUser(cfg));
	}
}
