/*
 * Caches "isc_service_flow" records together with the id of their released flow. The constructor
 * asks ServiceFlowParser for that id once, using the record's "id", and keeps it in the wrapper.
 * get and getByNumber return the raw record, while getSchema returns the wrapper.
 */
package kd.isc.iscb.platform.core.cache.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.cache.CacheableObjectFactory;
import kd.isc.iscb.platform.core.cache.CacheableObjectManager;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.mem.ObjectSizeIgnored;

public class ServiceFlow implements ObjectSizeIgnored {
    private DynamicObject flow;
    private long releasedFlowId;

	static {
		CacheableObjectManager.registerFactory(new CacheableObjectFactory<ServiceFlow>(){

			@Override
			public String entityType() {
				return "isc_service_flow";
			}

			@Override
			public ServiceFlow create(DynamicObject flow) {
				return new ServiceFlow(flow);
			}

			@Override
			public Class<ServiceFlow> target() {
				return ServiceFlow.class;
			}
		});
	}

	private ServiceFlow(DynamicObject flow) {
        this.flow = flow;
        // Computed only here, so getReleasedFlowId returns this same value for as long as this
        // instance lives.
        this.releasedFlowId = ServiceFlowParser.findReleasedFlowId(D.l(flow.get("id")));
    }

    public DynamicObject getFlow() {
        return flow;
    }

    public long getReleasedFlowId() {
        return releasedFlowId;
    }

    public static DynamicObject get(long id) {
        return CacheableObjectManager.get(ServiceFlow.class, id).flow;
    }

    public static DynamicObject getByNumber(String number) {
        return CacheableObjectManager.getByNumber(ServiceFlow.class, number).flow;
    }
    
    public static ServiceFlow getSchema(String number) {
    	return CacheableObjectManager.getByNumber(ServiceFlow.class, number);
    }
}
