/*
 * Acts as a remote context over a connector config, with its remote URL generated by K3CloudUtil
 * from the inherited cfg field.
 */
package kd.isc.iscb.platform.core.connector.k3cloud;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.AbstractRemoteContextProxy;
import kd.isc.iscb.platform.core.connector.k3cloud.metadata.K3CloudUtil;

public class K3CloudProxyContext extends AbstractRemoteContextProxy {

	public K3CloudProxyContext(DynamicObject cfg) {
		super(cfg);
	}

	@Override
	public String getRemoteURL() {
		return K3CloudUtil.generateURL(cfg);
	}
}
