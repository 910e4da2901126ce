package kd.isc.iscb.platform.core.connector.dummy;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.ConnectionFactory;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;

/**
 * Connection type "DummyConnector": a link to no system, for resources that need a data source but no connection
 * (it has no objects and nothing to test).
 */
public class DummyConnectionFactory implements ConnectionFactory {

	@Override
	public ConnectionWrapper create(DynamicObject cfg) {
		return new ConnectionWrapper(this, cfg);
	}

	@Override
	public void test(ConnectionWrapper cn) {
	}

	@Override
	public boolean supportsAttachment(ConnectionWrapper cn) {
		return false;
	}
}
