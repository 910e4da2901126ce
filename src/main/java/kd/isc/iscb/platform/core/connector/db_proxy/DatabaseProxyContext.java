/*
 * Supplies the database proxy's remote URL, version and key, each derived from the connection
 * config through Util helpers. Every getVersion call builds the version URL and asks
 * ConnectorVersion for the number.
 */
package kd.isc.iscb.platform.core.connector.db_proxy;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.AbstractRemoteContextProxy;
import kd.isc.iscb.platform.core.connector.ConnectorVersion;

class DatabaseProxyContext extends AbstractRemoteContextProxy {

	public DatabaseProxyContext(DynamicObject cfg) {
		super(cfg);
	}

	@Override
	public String getRemoteURL() {
		return Util.generateURL(cfg);
	}

	@Override
	public double getVersion() {
		String url = Util.generateVersionURL(cfg);
		return ConnectorVersion.get(url);
	}

	@Override
	public String getKey() {
		// The user info is fetched with false as the second argument, and the key is built from
		// the config together with that user.
		DynamicObject user = Util.getUserInfo(cfg, false);
		return Util.generateDbKey(cfg, user);
	}
}
