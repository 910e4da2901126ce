/*
 * Caches "isc_mq_publisher" records and links each one to its message queue server. The static
 * block registers the factory. get by number or id returns the wrapper, getConfig returns the raw
 * record, and getServer resolves the server from the record's "group_id" through
 * MessageQueueManager.
 */
package kd.isc.iscb.platform.core.cache.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.cache.CacheableObjectFactory;
import kd.isc.iscb.platform.core.cache.CacheableObjectManager;
import kd.isc.iscb.platform.core.dc.mq.MessageQueueManager;
import kd.isc.iscb.platform.core.dc.mq.MessageQueueServer;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.mem.ObjectSizeIgnored;

public class PublishTopicSchema implements ObjectSizeIgnored{

    private DynamicObject cfg;

    static {
        CacheableObjectManager.registerFactory(new CacheableObjectFactory<PublishTopicSchema>() {
            
            @Override
            public String entityType() {
                return "isc_mq_publisher";
            }

            @Override
            public PublishTopicSchema create(DynamicObject cfg) {
                return new PublishTopicSchema(cfg);
            }

            @Override
            public Class<PublishTopicSchema> target() {
                return PublishTopicSchema.class;
            }
        });
    }

    private PublishTopicSchema(DynamicObject cfg) {
        this.cfg = cfg;
    }
    
    public DynamicObject getConfig() {
        return cfg;
    }
    
    /**
     * Resolves the server on every call instead of storing it, so the result is whatever
     * MessageQueueManager.get returns at that moment. The group id is first converted to a long by
     * D.l.
     */
    public MessageQueueServer getServer() {
        long serverId = D.l(cfg.get("group_id"));
        return MessageQueueManager.get(serverId);
    }
    
    public static PublishTopicSchema get(String number) {
        return CacheableObjectManager.getByNumber(PublishTopicSchema.class, number);
    }
    
    public static PublishTopicSchema get(long id) {
        return CacheableObjectManager.get(PublishTopicSchema.class, id);
    }
}
