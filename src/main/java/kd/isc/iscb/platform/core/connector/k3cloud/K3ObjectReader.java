/*
 * Serves bills one at a time from a fixed id list. Each read takes the next id, loads the bill and
 * the entity metadata through QueryCloudData, and maps them into a source record driven by
 * requires. It adds the attachment list when requested and returns null once the ids run out. Any
 * failure during a read is wrapped as K3CLOUD_READER_FAILURE.
 */
package kd.isc.iscb.platform.core.connector.k3cloud;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.isc.iscb.platform.core.connector.k3cloud.attachment.K3CloudAttachmentUtil;
import kd.isc.iscb.util.io.ObjectReader;

public class K3ObjectReader implements ObjectReader<Map<String, Object>> {

    private K3CloudProxyContext ctx;
    private Map<String, Object> requires;
    private Iterator<Object> id;
    private String entity;
    private int count;


    public K3ObjectReader(K3CloudProxyContext ctx, Map<String, Object> requires, List<Object> ids, String entity) {

        this.ctx = ctx;
        // This writes "id" into the caller's own map, so the caller sees the change and the map
        // must be mutable.
        requires.put("id", 1);
        this.requires = requires;
        this.id = ids.iterator();
        this.entity = entity;
        // The total is fixed when the reader is built; for example, 5 ids give 5 no matter how
        // many reads succeed.
        this.count = ids.size();
    }

    @Override
    public int getTotalCount() {
        return count;
    }

    @Override
    public Map<String, Object> read() {
        try{
            if (!this.id.hasNext()) {
                return null;
            }
            Object billId = this.id.next();
            Map<String, Object> billInfo = QueryCloudData.getBillInfo(this.ctx, billId, this.entity);
            // The entity metadata is requested again on every read; this class does not cache it.
            DynamicObjectCollection entityMeta = QueryCloudData.getEntityMeta(this.ctx, this.entity);
            Map<String, Object> sourceBill = QueryCloudData.getSrcData(this.ctx, billInfo, entityMeta, this.requires);
            // Only the presence of the key matters, not its value.
            if(this.requires.containsKey("$supports_file_copy")) {
                List<Map<String,Object>> attachmentList = K3CloudAttachmentUtil.getAttachmentList(this.ctx, billId);
                sourceBill.put("$file_list", attachmentList);
            }
            // Every record gets an empty, immutable key mapping.
            sourceBill.put("$keyMapping", Collections.emptyMap());
            return sourceBill;
        } catch(Exception e){
            throw K3CloudError.K3CLOUD_READER_FAILURE.wrap(e);
        }
    }

    @Override
    public void close() {

    }
}
