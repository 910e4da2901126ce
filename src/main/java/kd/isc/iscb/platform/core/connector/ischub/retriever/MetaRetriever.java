/*
 * Defines the contract for listing available metadata by full name with its meta type, and for
 * describing one record as a list of metadata maps.
 */
package kd.isc.iscb.platform.core.connector.ischub.retriever;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.util.connector.server.MetaType;

public abstract interface MetaRetriever
{
  public abstract Map<String, MetaType> getMetaList();

  public abstract List<Map<String, Object>> getMetaInfo(DynamicObject paramDynamicObject);
}
