/*
 * Writes each record by calling the target schema's service through ServiceUtil, then stores the
 * returned id and action on the record; commit does nothing and rollback reports false.
 */
package kd.isc.iscb.platform.core.dc.e;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.dc.meta.DataCopyConsumer;
import kd.isc.iscb.util.connector.SaveDataType;

public class ServiceWriter extends AbstractWriter {

    public ServiceWriter(DataCopyConsumer param) {
        super(param);
    }

    @Override
    public void write(Map<String, Object> data) {
        // Preset to FAILED so a record whose call throws keeps that action; setResponse overwrites
        // it on success.
        data.put("$action", SaveDataType.FAILED);
        ConnectionWrapper cn = param.getTargetConnection();
        DynamicObject meta = param.getTargetSchema();
        String proxy_user = param.getProxyUser(data);
        Map<String, Object> resp = (Map<String, Object>)ServiceUtil.callService(cn, meta, data, proxy_user);
        ServiceUtil.setResponse(data, resp, param);
    }
    
    @Override
    public void commit() {
    }

    @Override
    public boolean rollback(Throwable error) {
        return false;
    }

}
