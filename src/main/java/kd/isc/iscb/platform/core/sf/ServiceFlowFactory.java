/*
 * Turns stored "isc_service_flow_r" records into Flow objects for the cache by reading the JSON
 * definition in define_json_tag and passing it to ServiceFlowParser. Any parse exception is
 * rethrown as IscBizException with the original as its cause.
 */
package kd.isc.iscb.platform.core.sf;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.cache.CacheableObjectFactory;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.Flow;
import kd.isc.iscb.util.misc.Json;

public class ServiceFlowFactory implements CacheableObjectFactory<Flow> {

  @Override
  public String entityType() {
    return "isc_service_flow_r";
  }

  @Override
  public Flow create(DynamicObject cfg) {
    String json = cfg.getString("define_json_tag");
    Map<String, Object> define = (Map<String, Object>) Json.toObject(json);
    try {
      return ServiceFlowParser.parse(define);
    } catch (Exception e) {
      throw new IscBizException(e.getMessage(), e);
    }
  }

  @Override
  public Class<Flow> target() {
    return Flow.class;
  }

}
