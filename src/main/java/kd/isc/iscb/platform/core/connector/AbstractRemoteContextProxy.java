/*
 * Wraps the remote-context calls inherited from AbstractRemoteContext so that any exception they
 * throw is first passed, together with the connection config held by this proxy, to
 * ConnectionWrapper.rewrite, and then the same exception object is rethrown.
 */
package kd.isc.iscb.platform.core.connector;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.util.connector.client.AbstractRemoteContext;

public abstract class AbstractRemoteContextProxy extends AbstractRemoteContext {
	
	/**
	 * The subclass passes this connection configuration in, and every failure hands it to rewrite.
	 */
	protected final DynamicObject cfg;
	
	protected AbstractRemoteContextProxy(DynamicObject cfg) {
		this.cfg = cfg;
	}
	
	public final DynamicObject getConfig() {
		return cfg;
	}
	
	@Override
	public Object invoke(Map<String, Object> data) {
		try {
			return super.invoke(data);
		} catch (Exception e) {
			ConnectionWrapper.rewrite(e, cfg);
			throw e;
		}
	}
	
	@Override
	public final Object loadResult(Object result){
		try {
			return super.loadResult(result);
		} catch (Exception e) {
			ConnectionWrapper.rewrite(e, cfg);
			throw e;
		}
	}
	
	@Override
	public final void removeResult(Map<String, Object> handler){
		try {
			super.removeResult(handler);
		} catch (Exception e) {
			ConnectionWrapper.rewrite(e, cfg);
			throw e;
		}
	}
	
	

}
